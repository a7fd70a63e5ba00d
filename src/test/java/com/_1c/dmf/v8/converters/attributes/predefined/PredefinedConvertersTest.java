/*
 * Tests four predefined-item attribute converters and the PredefinedUtils helpers on catalogs
 * built by Fixture. Each test fills old and new predefined data, sets the old catalog as row
 * source and converts one new attribute, with the alias replaced by "S". In the changed()
 * scenario, P's value goes from "a" to "b" and its parent from Q to N. Q is unchanged, R exists
 * only in the old data, and N only in the new data.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import static com._1c.dmf.v8.converters.Fixture.*;
import static org.junit.Assert.*;

import com._1c.dmf.comparator.Holders.NewEntity;
import com._1c.dmf.comparator.Holders.OldEntity;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.model.expressions.RefConstExpression.RefValue;
import com._1c.dmf.v8.converters.Fixture;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;

public class PredefinedConvertersTest {

  /**
   * uuid(1) to uuid(5); appending one digit to ID gives the 32-digit binary of uuid(n) for n below
   * 10, e.g. ID + "1" is P.
   */
  private static final UUID P = uuid(1), Q = uuid(2), N = uuid(3), R = uuid(4), S = uuid(5);
  private static final String ID = "0x0000000000000000000000000000000";
  /**
   * JUnit makes a new instance per test, so each test gets its own Fixture.
   */
  private final Fixture f = new Fixture();
  private String alias;
  private NewEntity catalog;

  /** Rows of (id, parent id, value); the value goes to the columns Description, Note and Code. */
  private static PredefinedData data(final Object... rows) {
    PredefinedData data = new PredefinedData(List.of("Description", "Note", "Code"));
    // Steps three entries at a time, so rows.length must be a multiple of 3; one value fills all
    // three columns.
    for (int i = 0; i < rows.length; i += 3) {
      data.addRow((UUID) rows[i], (UUID) rows[i + 1], rows[i + 2], rows[i + 2], rows[i + 2]);
    }
    return data;
  }

  /** Catalogs with a nullable Note; the new one also has Code, absent in the source. */
  private void catalogs(final PredefinedData oldData, final PredefinedData newData, final Object... extra) {
    // The old catalog has a nullable Note but no Code, so Code has no source item.
    OldEntity old = f.oldCatalog("Catalog", uuid(100), oldData);
    old.attribute("Note", STR, true, params());
    // The alias is read here, when the old catalog becomes the row source.
    alias = f.source(old).toString();
    catalog = f.newCatalog("Catalog", uuid(100), newData, extra);
    catalog.attribute("Note", STR, true, params());
    catalog.attribute("Code", STR, false, params());
  }

  private void changed(final Object... extra) {
    // P: Q to N and "a" to "b"; Q unchanged; R deleted; N added.
    catalogs(data(P, Q, "a", Q, null, "q", R, null, "r"), data(P, N, "b", Q, null, "q", N, null, "n"), extra);
  }

  private String convert(final IAttributeConverter converter, final String attr) {
    Object result = f.convert(converter, catalog.getItemByName(attr));
    return result == null ? null : result.toString().replace(alias, "S");
  }

  @Test
  public void changedValueApplied() {
    changed();
    // The row must match both P's ID and its old value "a" before "b" is applied.
    assertEquals("CASE WHEN (S.PredefinedID = " + ID + "1) AND (S.Description = 'a') THEN 'b' ELSE S.Description END",
      convert(new ChangedAttributeExistingPredefined(), "Description"));
  }

  @Test
  public void nullableColumnComparedWithNullCheck() {
    // Q's Note goes from null to "c", so its old value is tested with IS NULL; P's non-null "a" is
    // tested with NOT NULL and COALESCE.
    catalogs(data(P, null, "a", Q, null, null), data(P, null, "b", Q, null, "c"));
    assertEquals("CASE WHEN (S.PredefinedID = " + ID + "2) AND (S.Note IS NULL) THEN 'c' ELSE CASE WHEN "
      + "(S.PredefinedID = " + ID + "1) AND ((NOT (S.Note IS NULL)) AND (COALESCE(S.Note, 'a') = 'a')) THEN 'b' "
      + "ELSE S.Note END END", convert(new ChangedAttributeExistingPredefined(), "Note"));
  }

  @Test
  public void parentChangedToNewPredefined() {
    changed();
    String map = "NewPredefinedIdMap_" + uuid(100);
    // P's parent moves from Q to the added item N, so the new parent's reference is looked up by
    // N's ID in the map table named after uuid(100), with an empty reference if none is found.
    assertEquals("CASE WHEN (S.PredefinedID = " + ID + "1) AND (COALESCE(REF(S.Parent -> Catalog).PredefinedID, "
      + ID + "0) = " + ID + "2) THEN COALESCE((SELECT REFONE(" + map + ".ID) AS id FROM " + map + " WHERE " + map
      + ".PredefinedID = " + ID + "3), EMPTYREF(Catalog)) ELSE S.Parent END",
      convert(new ChangedParentToNewPredefined(), "Parent"));
  }

  @Test
  public void deletedPredefinedMarked() {
    changed();
    // Only R, uuid(4), is deleted, so only its row is marked.
    assertEquals("CASE WHEN S.PredefinedID = " + ID + "4 THEN TRUE ELSE S.Marked END",
      convert(new MarkedDeletedPredefined(), "Marked"));
  }

  @Test
  public void newAttributeFilled() {
    changed();
    // Code is absent in the source, so only Q and P, which exist on both sides, get their new
    // values; every other row gets NULL, and N is not listed.
    assertEquals("CASE WHEN S.PredefinedID = " + ID + "2 THEN 'q' ELSE CASE WHEN S.PredefinedID = " + ID
      + "1 THEN 'b' ELSE NULL END END", convert(new NewAttributeExistingPredefined(), "Code"));
  }

  @Test
  public void staysOutWithoutChangesOrUpdate() {
    PredefinedData same = data(P, Q, "a", Q, null, "q");
    // Equal data changes nothing; then the changed data with updating turned off must also give
    // null from all four converters.
    catalogs(same, same);
    assertNull(convert(new ChangedAttributeExistingPredefined(), "Description"));
    assertNull(convert(new ChangedParentToNewPredefined(), "Parent"));
    assertNull(convert(new MarkedDeletedPredefined(), "Marked"));
    assertNull(convert(new NewAttributeExistingPredefined(), "Note"));
    changed(param(Parameters.UPDATE_PREDEFINED_DATA, false));
    assertNull(convert(new ChangedAttributeExistingPredefined(), "Description"));
    assertNull(convert(new ChangedParentToNewPredefined(), "Parent"));
    assertNull(convert(new MarkedDeletedPredefined(), "Marked"));
    assertNull(convert(new NewAttributeExistingPredefined(), "Code"));
  }

  @Test
  public void nullArgumentRefused() {
    changed();
    for (IAttributeConverter converter : new IAttributeConverter[] {new ChangedAttributeExistingPredefined(),
      new ChangedParentToNewPredefined(), new MarkedDeletedPredefined(), new NewAttributeExistingPredefined()}) {
      try {
        // A null source expression must throw at once, with the stated message.
        converter.getConvertExpression(f.context, null, catalog.getItemByName("Marked"));
        fail();
      } catch (NullPointerException e) {
        assertEquals("argument must not be null", e.getMessage());
      }
    }
  }

  @Test
  public void idRules() {
    // binary values compare by content
    catalogs(data(P, Q, "a", Q, null, new byte[1], R, Q, "r", S, Q, "s", uuid(9), null, "d"),
      data(P, N, "b", Q, null, new byte[1], R, S, "r", S, null, "s", N, null, null));
    INewAttributeParameterHolder description = catalog.getItemByName("Description");
    assertEquals(Set.of(P), PredefinedUtils.changedPredefined().value(f.context, description));
    assertEquals(Set.of(uuid(9)), PredefinedUtils.deletedPredefined().value(f.context, description));
    assertEquals(Set.of(P), PredefinedUtils.changedParentToNewPredefined().value(f.context, description));
    // The keys are the items on both sides, so neither the deleted uuid(9) nor the added N
    // appears; the value is the new one, "b" for P.
    assertEquals(Set.of(P, Q, R, S), PredefinedUtils.predefinedValues().value(f.context, description).keySet());
    assertEquals("b", PredefinedUtils.predefinedValues().value(f.context, description).get(P));
  }

  @Test
  public void constantOfEachKind() {
    // One constant per supported kind: null, Boolean, number, string, byte array as hex, and
    // RefValue.
    assertEquals("NULL TRUE 5 'x' 0x0102 REF(Catalog, " + P + ")", Arrays.asList(null, true, 5, "x",
      new byte[] {1, 2}, new RefValue("Catalog", P)).stream().map(v -> PredefinedUtils.createConstant(v, STR)
      .toString()).collect(Collectors.joining(" ")));
    // The NULL constant carries the types it was given.
    assertEquals(STR, PredefinedUtils.createConstant(null, STR).getTypes());
    // An object of any other kind is refused.
    assertThrows(IllegalArgumentException.class, () -> PredefinedUtils.createConstant(new Object(), STR));
  }
}
