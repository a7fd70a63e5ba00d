/*
 * Checks that AccntRegExtDimesConverter reads a new ext-dimension set from the old set with the
 * same ACCNT_REG_EXTENSION_DIMENSION id, taking each attribute from the same-named old column. A
 * set whose id no old set carries gets no row source.
 */
package com._1c.dmf.v8.converters.entities;

import static com._1c.dmf.v8.converters.Fixture.*;
import static com._1c.dmf.v8.converters.parameters.Parameters.ACCNT_REG_EXTENSION_DIMENSION;
import static org.junit.Assert.*;

import com._1c.dmf.comparator.Holders.OldEntity;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.v8.converters.Fixture;

import com.google.common.collect.Iterables;

import org.junit.Test;

public class AccntRegExtDimesConverterTest {

  @Test
  public void existingSetReadsOldSet() {
    Fixture f = new Fixture();
    OldEntity old = f.oldModel.entity("Set", null, params(param(ACCNT_REG_EXTENSION_DIMENSION, uuid(1))));
    old.attribute("Value", NUM, false, params());
    IRowSourceParameterHolder source = Iterables.getOnlyElement(f.rowSources(new AccntRegExtDimesConverter(),
      f.newModel.entity("Set", null, params(param(ACCNT_REG_EXTENSION_DIMENSION, uuid(1))))));
    // The row source refers to the very old entity object.
    assertSame(old.getEntity(), ((FromEntityReference) source.getRowSource()).getEntity());
    // The item expression is the row source followed by the column name.
    assertEquals(source + ".Value", source.getItemByName("Value").getExpression().toString());
    assertNull(f.rowSources(new AccntRegExtDimesConverter(),
      f.newModel.entity("NewSet", null, params(param(ACCNT_REG_EXTENSION_DIMENSION, uuid(2))))));
  }
}
