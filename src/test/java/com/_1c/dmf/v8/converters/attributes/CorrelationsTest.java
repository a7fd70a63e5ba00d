/*
 * Checks that Correlations.changed(MD_OBJECT_CODE) matches a new attribute only when it has a
 * source item and its value differs from that item's.
 */
package com._1c.dmf.v8.converters.attributes;

import static com._1c.dmf.v8.converters.Fixture.*;
import static org.junit.Assert.*;

import com._1c.dmf.comparator.Holders.NewEntity;
import com._1c.dmf.comparator.Holders.OldEntity;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.v8.converters.Fixture;
import com._1c.dmf.v8.converters.parameters.Parameters;

import org.junit.Test;

public class CorrelationsTest {

  @Test
  public void changedComparesValueWithSourceItem() {
    Fixture f = new Fixture();
    OldEntity old = f.oldModel.entity("Doc", null, params());
    old.attribute("A", STR, false, params(param(Parameters.MD_OBJECT_CODE, "x")));
    old.attribute("B", STR, false, params(param(Parameters.MD_OBJECT_CODE, "x")));
    old.attribute("C", STR, false, params());
    // The old entity becomes the row source, where the new attributes look for their items.
    f.source(old);
    NewEntity doc = f.newModel.entity("Doc", null, params());
    IPredicate<IAttributeParameterHolder, IRowSourceComparisonContext> changed =
      Correlations.changed(Parameters.MD_OBJECT_CODE);
    // A changes "x" to "y" and matches; B keeps "x" and C has no value on either side, so neither
    // matches.
    assertTrue(changed.match(f.context, doc.attribute("A", STR, false, params(param(Parameters.MD_OBJECT_CODE, "y")))));
    assertFalse(changed.match(f.context, doc.attribute("B", STR, false, params(param(Parameters.MD_OBJECT_CODE, "x")))));
    assertFalse(changed.match(f.context, doc.attribute("C", STR, false, params())));
    // no source item
    assertFalse(changed.match(f.context, doc.attribute("D", STR, false, params(param(Parameters.MD_OBJECT_CODE, "y")))));
  }
}
