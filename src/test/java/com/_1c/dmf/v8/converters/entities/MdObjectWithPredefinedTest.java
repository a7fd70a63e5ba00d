/*
 * Checks how MdObjectWithPredefined wraps a catalog. It covers the attributes picked for id,
 * predefined id, metadata flag, parent and mark; the condition for predefined rows; and what is
 * read from the predefined data and the init table. A second case wraps an entity that has only an
 * ID attribute, and the last test shows MdObjectWithId refusing an entity without one.
 */
package com._1c.dmf.v8.converters.entities;

import static com._1c.dmf.v8.converters.Fixture.BOOL;
import static com._1c.dmf.v8.converters.Fixture.param;
import static com._1c.dmf.v8.converters.Fixture.params;
import static com._1c.dmf.v8.converters.Fixture.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com._1c.dmf.comparator.Holders.NewEntity;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.Fixture;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;

import java.util.Arrays;

import org.junit.Test;

public class MdObjectWithPredefinedTest {

  @Test
  public void wrapsCatalogByRoles() {
    Fixture f = new Fixture();
    // One predefined row, uuid(5), with columns Description and Code.
    NewEntity cat = f.newCatalog("Cat", uuid(1),
      new PredefinedData(Arrays.asList("Description", "Code")).addRow(uuid(5), null, "a", "c"));
    cat.attribute("IsMeta", BOOL, false, params(Parameters.IS_METADATA));
    // The init table points at the catalog through INIT_PREDEFINED_DATA = uuid(1), the catalog's
    // id.
    NewEntity init = f.newModel.entity("CatInit", null, params(param(Parameters.INIT_PREDEFINED_DATA, uuid(1))));
    MdObjectWithPredefined w = MdObjectWithPredefined.mdObjectWithPredefined(f.context, cat);
    // ID, PredefinedID, Parent and Marked come from newCatalog, and IsMeta carries the IS_METADATA
    // parameter.
    assertEquals("Cat.ID Cat.PredefinedID Cat.IsMeta Cat.Parent Cat.Marked",
      w.id() + " " + w.predefinedId() + " " + w.isMetadata() + " " + w.parentId() + " " + w.marked());
    // The condition is built over the row source passed in, with alias numbers stripped.
    assertEquals("NOT (Cat.PredefinedID = 0x" + "0".repeat(32) + ")",
      w.isPredefined(RowSources.fromEntity(cat.getEntity())).toString().replaceAll("#\\d+", ""));
    // A row source over another entity is rejected.
    assertThrows(IllegalArgumentException.class, () -> w.isPredefined(RowSources.fromEntity(init.getEntity())));
    assertEquals("[" + uuid(5) + "]", w.predefinedIds().toString());
    // Only Description is listed, though the data also has Code.
    assertEquals("[Cat.Description]", w.canBePredefinedAttributes().toString());
    // The holder is the very init entity built above.
    assertSame(init, w.initPDTable().parameterHolder());
    // no predefined data, no parent
    NewEntity plain = f.newModel.entity("Plain", null, params());
    plain.attribute("ID", BOOL, false, params(Parameters.ID));
    MdObjectWithPredefined p = MdObjectWithPredefined.mdObjectWithPredefined(f.context, plain);
    // Without predefined data both lists are empty, and without a Parent attribute parentId is
    // null.
    assertEquals("[] [] null", p.predefinedIds() + " " + p.canBePredefinedAttributes() + " " + p.parentId());
  }

  @Test
  public void refusesEntityWithoutId() {
    Fixture f = new Fixture();
    // The message quotes the entity name.
    assertEquals("entity \"NoId\" must have id attribute", assertThrows(IllegalArgumentException.class,
      () -> MdObjectWithId.mdObjectWithId(f.context, f.newModel.entity("NoId", null, params()))).getMessage());
  }
}
