/*
 * Checks when Compatibility832EnablesIdControl builds a control for a catalog. Each case builds a
 * fixture with old and new compatibility modes, optionally an old entity named Cat, and the new
 * catalog, then asks the fixture for the control. Only the rise from 8.3.1 to 8.3.2 with an old
 * catalog made by oldCatalog gives a control.
 */
package com._1c.dmf.v8.converters.controls;

import static com._1c.dmf.model.entities.CompatibilityMode.VERSION_8_3_1;
import static com._1c.dmf.model.entities.CompatibilityMode.VERSION_8_3_2;
import static com._1c.dmf.v8.converters.Fixture.param;
import static com._1c.dmf.v8.converters.Fixture.params;
import static com._1c.dmf.v8.converters.Fixture.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.v8.converters.Fixture;
import com._1c.dmf.v8.converters.parameters.Parameters;

import org.junit.Test;

public class Compatibility832EnablesIdControlTest {

  /** The catalog in the new model at newMode; in the old one at oldMode when old is 1, without PredefinedID when 2. */
  private static Control control(final CompatibilityMode oldMode, final CompatibilityMode newMode, final int old) {
    Fixture f = new Fixture(oldMode, newMode);
    if (old == 1) {
      f.oldCatalog("Cat", uuid(1), null);
    } else if (old == 2) {
      // A bare entity with the same object id and no attributes, unlike the one oldCatalog builds.
      f.oldModel.entity("Cat", null, params(param(Parameters.MD_OBJECT_ID, uuid(1))));
    }
    return f.control(new Compatibility832EnablesIdControl(), f.newCatalog("Cat", uuid(1), null));
  }

  @Test
  public void modeRisingTo832GivesControl() {
    // Alias numbers are stripped so the text does not depend on creation order. Given the first
    // conjunct, the whole condition reduces to PredefinedID being non-zero and equal to
    // REFID(Cat.ID).
    assertEquals("CONTROL PREDEFINEDDATA_REF_INCOMPATIBLE [Catalog." + uuid(1) + " " + uuid(1) + "]: "
        + "SELECT Cat.refSelf AS refSelf FROM Cat WHERE (NOT (Cat.PredefinedID = 0x" + "0".repeat(32)
        + ")) AND (NOT ((NOT (Cat.PredefinedID = 0x" + "0".repeat(32) + ")) AND (NOT (Cat.PredefinedID = "
        + "REFID(Cat.ID)))))", control(VERSION_8_3_1, VERSION_8_3_2, 1).toString().replaceAll("#\\d+", ""));
  }

  @Test
  public void staysOutUnlessModeRisesForOldPredefined() {
    // An unchanged mode, a falling mode, no old entity, or an old entity without catalog
    // attributes each give no control.
    assertNull(control(VERSION_8_3_2, VERSION_8_3_2, 1));
    assertNull(control(VERSION_8_3_1, VERSION_8_3_1, 1));
    assertNull(control(VERSION_8_3_2, VERSION_8_3_1, 1));
    assertNull(control(VERSION_8_3_1, VERSION_8_3_2, 0));
    assertNull(control(VERSION_8_3_1, VERSION_8_3_2, 2));
  }
}
