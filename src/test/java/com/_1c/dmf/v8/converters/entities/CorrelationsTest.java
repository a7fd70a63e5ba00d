/*
 * Checks the Correlations helpers that link a new-model entity to its old counterpart through
 * migrations, and that read identical attributes from a migration. The fields build entity A in
 * both models with the same object and extension ids and an attribute X each, plus a new child B
 * with its own id. A migration maps new X to old X from a reference to the old A; tests either add
 * it to the context or pass it in directly.
 */
package com._1c.dmf.v8.converters.entities;

import static com._1c.dmf.model.entities.CompatibilityMode.*;
import static com._1c.dmf.v8.converters.Fixture.*;
import static com._1c.dmf.v8.converters.entities.Correlations.*;
import static com._1c.dmf.v8.converters.parameters.Parameters.*;
import static org.junit.Assert.*;

import com._1c.dmf.comparator.Holders.NewEntity;
import com._1c.dmf.comparator.Holders.OldEntity;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.configuration.ParameterCollection;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.Fixture;
import com.google.common.collect.ImmutableMap;
import java.util.Map;
import org.junit.Test;

public class CorrelationsTest {

  /**
   * The old model is at 8.3.1 and the new one at 8.3.2, so compatibility832Enabled tells the two
   * sides apart.
   */
  private Fixture f = new Fixture(VERSION_8_3_1, VERSION_8_3_2);
  /**
   * Shared by the old and new A, so both carry the same MD_OBJECT_ID and EXTENSION.
   */
  private ParameterCollection p = params(param(MD_OBJECT_ID, uuid(1)), param(EXTENSION, uuid(5)));
  private OldEntity old = f.oldModel.entity("A", null, p);
  private NewEntity a = f.newModel.entity("A", null, p);
  private NewEntity b = f.newModel.entity("B", a, params(param(MD_OBJECT_ID, uuid(2))));
  private Attribute x = a.attribute("X", STR, false, params()).getAttribute();
  private Attribute oldX = old.attribute("X", STR, false, params()).getAttribute();

  /**
   * Each call makes a new reference to the old A, and the tests show identicalAttributes treating
   * two such references as different.
   */
  private EntityReference ref() {
    return RowSources.fromEntity(old.getEntity());
  }

  /**
   * Maps new X to old X read through ref, with no filter.
   */
  private Migration migration(EntityReference ref) {
    return new Migration(a.getEntity(), ref, null, ImmutableMap.of(x, Expressions.attribute(ref, oldX)));
  }

  @Test
  public void oldObjectOfNewOne() {
    f.context.addMigration(migration(ref()));
    // Through the migration, the old A is found as the old object and as the extension object, and
    // its EXTENSION value is read.
    assertSame(old, oldMdObject(f.context, a));
    assertSame(old, oldExtensionObject(f.context, a));
    assertEquals(uuid(5), oldMdObject(EXTENSION).value(f.context, a));
    assertTrue(oldMdObject((c, h) -> h == old).match(f.context, a));
    // A has an old counterpart. B has none, so it is new, yet its parent A passes the old-object
    // predicate.
    assertFalse(isNewMdObject().match(f.context, a));
    assertTrue(isNewMdObject().match(f.context, b));
    assertTrue(parent(oldMdObject((c, h) -> true)).match(f.context, b));
    assertEquals(ImmutableMap.of(x, oldX), identicalAttributes(f.context, a.getEntity()));
    // The old A sits in the 8.3.1 model, so only the new A passes.
    assertFalse(compatibility832Enabled().match(f.context, old));
    assertTrue(compatibility832Enabled().match(f.context, a));
  }

  @Test
  public void missingObjects() {
    // B has no migration: the null-returning form gives null, the predicates fail, and the plain
    // form throws.
    assertNull(oldMdObjectOrNull(f.context, b));
    assertFalse(oldMdObject((c, h) -> true).match(f.context, b));
    assertFalse(oldMdObject(MD_OBJECT_ID).isPresent(f.context, b));
    assertFalse(parent((c, h) -> true).match(f.context, a));
    try {
      oldMdObject(f.context, b);
      fail();
    } catch (java.util.NoSuchElementException e) {
      assertEquals("The old configuration model does not contain entity \"B\"", e.getMessage());
    }
    // An entity without MD_OBJECT_ID is rejected when tested for newness.
    try {
      isNewMdObject().match(f.context, f.newModel.entity("C", null, params()));
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Entity \"C\" must have MD_OBJECT_ID parameter", e.getMessage());
    }
  }

  @Test
  public void identicalOnlyFromOneUnfilteredCopy() {
    EntityReference ref = ref();
    Migration foreign = migration(ref);
    Map<Attribute, Expression> map = ImmutableMap.of(x, Expressions.attribute(ref, oldX));
    // The map reads through one reference while the migration's source is another, so nothing
    // counts as identical.
    assertTrue(identicalAttributes(new Migration(a.getEntity(), ref(), null, map)).isEmpty());
    // A migration with a filter gives nothing either, even with a matching map.
    assertTrue(identicalAttributes(new Migration(a.getEntity(), ref, Expressions.isTrue(map.get(x)), map)).isEmpty());
    // Two migrations for A in the context, each with its own reference, leave the result empty.
    f.context.addMigration(foreign).addMigration(migration(ref()));
    assertTrue(identicalAttributes(f.context, a.getEntity()).isEmpty());
    // The foreign migration on its own still gives X.
    assertEquals(ImmutableMap.of(x, oldX), identicalAttributes(foreign));
  }
}
