/*
 * Checks that PredefinedChangesMessageNumberConverter sets a change-record table's message number
 * to NULL for rows that refer to changed predefined catalog items. It also checks that the
 * converter produces nothing when no item changed or UPDATE_PREDEFINED_DATA is false. Each run
 * builds both catalogs and a ChangeRec table tied to them by CHANGE_REC, then converts the new
 * MessageNo.
 */
package com._1c.dmf.v8.converters.attributes.messagenumber;

import static com._1c.dmf.v8.converters.Fixture.*;
import static org.junit.Assert.*;

import com._1c.dmf.comparator.Holders.NewEntity;
import com._1c.dmf.comparator.Holders.OldEntity;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.Fixture;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;

import java.util.List;

import org.junit.Test;

public class PredefinedChangesMessageNumberConverterTest {

  /** P (uuid 1) goes from oldValue to "b"; item 2 keeps an equal binary value. */
  private static String messageNumber(final String oldValue, final boolean update) {
    // A fresh Fixture per call keeps the two cases of a test apart.
    Fixture f = new Fixture();
    List<String> columns = List.of("Description");
    // Both catalogs and both change tables share uuid(100), which links the table to the catalog.
    f.oldCatalog("Catalog", uuid(100),
      new PredefinedData(columns).addRow(uuid(1), null, oldValue).addRow(uuid(2), null, new byte[1]));
    f.newCatalog("Catalog", uuid(100),
      new PredefinedData(columns).addRow(uuid(1), null, "b").addRow(uuid(2), null, new byte[1]),
      param(Parameters.UPDATE_PREDEFINED_DATA, update));
    OldEntity oldTable = f.oldModel.entity("ChangeRec", null, params(param(Parameters.CHANGE_REC, uuid(100))));
    oldTable.attribute("Ref", ref("Catalog"), false, params(Parameters.ID));
    oldTable.attribute("MessageNo", NUM, true, params(Parameters.MESSAGE_NUMBER));
    // The generated source alias is replaced by "S", so the expected strings do not depend on it.
    String alias = f.source(oldTable).toString();
    NewEntity table = f.newModel.entity("ChangeRec", null, params(param(Parameters.CHANGE_REC, uuid(100))));
    Expression result = f.convert(new PredefinedChangesMessageNumberConverter(),
      table.attribute("MessageNo", NUM, true, params(Parameters.MESSAGE_NUMBER)));
    return result == null ? null : result.toString().replace(alias, "S");
  }

  @Test
  public void changedPredefinedClearsMessageNumber() {
    // Only P, uuid(1), appears in the IN list, as 32 hex digits ending in 01; item 2 is absent
    // because its content is equal.
    assertEquals("CASE WHEN REF(S.Ref -> Catalog).PredefinedID IN (0x00000000000000000000000000000001) "
      + "THEN NULL ELSE S.MessageNo END", messageNumber("a", true));
  }

  @Test
  public void staysOutWithoutChangesOrUpdate() {
    // "b" to "b" changes nothing, and "a" with updating off is not converted.
    assertNull(messageNumber("b", true));
    assertNull(messageNumber("a", false));
  }
}
