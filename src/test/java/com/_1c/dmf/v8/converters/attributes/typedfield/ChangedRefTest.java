/*
 * Checks ChangedRef, which converts a reference column whose DB_FIELD_DOMAIN loses tables or fixed
 * values. References to removed tables or values become EMPTYREF of the remaining table, other
 * references are cast to its type, and values that are not references stay as they are. Each case
 * converts F from a T1-or-T2 source column to a T1 column with the given domains.
 */
package com._1c.dmf.v8.converters.attributes.typedfield;

import static com._1c.dmf.model.entities.DataTypeList.union;
import static com._1c.dmf.v8.converters.Fixture.param;
import static com._1c.dmf.v8.converters.Fixture.params;
import static com._1c.dmf.v8.converters.Fixture.ref;
import static com._1c.dmf.v8.converters.Fixture.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com._1c.dmf.comparator.Holders.OldEntity;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.RefConstExpression.RefValue;
import com._1c.dmf.v8.converters.Fixture;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain.Kind;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain.Ref;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.Test;

public class ChangedRefTest {

  /**
   * Two fixed values of table T1.
   */
  private static final RefValue A = new RefValue("T1", uuid(1));
  private static final RefValue B = new RefValue("T1", uuid(2));

  // Several tables make a composite domain, which has the undefined type.
  private static DbFieldDomain refs(final Ref... refs) {
    // More than one reference gives the kinds UNDEFINED and REF; one gives REF alone.
    return new DbFieldDomain(refs.length > 1 ? EnumSet.of(Kind.UNDEFINED, Kind.REF) : EnumSet.of(Kind.REF),
      0, false, 0, false, false, Arrays.asList(refs));
  }

  // The source reference's number depends on the order of the tests: it is left out.
  private static String convert(final boolean nullable, final DbFieldDomain from, final DbFieldDomain to) {
    Fixture f = new Fixture();
    OldEntity d = f.oldModel.entity("D", null, params());
    // The old column allows T1 or T2 and may be nullable; the new one is T1, not nullable.
    d.attribute("F", union(ref("T1"), ref("T2")), nullable, params(param(Parameters.DB_FIELD_DOMAIN, from)));
    f.source(d);
    Expression e = f.convert(new ChangedRef(), f.newModel.entity("D", null, params())
      .attribute("F", ref("T1"), false, params(param(Parameters.DB_FIELD_DOMAIN, to))));
    // Every D#n alias becomes plain D.
    return e == null ? null : e.toString().replaceAll("D#\\d+", "D");
  }

  @Test
  public void removedTableOfNullableColumnGivesDefault() {
    // A nullable source is tested for NULL first and wrapped in COALESCE with UNDEFINED before the
    // type tests.
    String v = "REDUCE(COALESCE(D.F, UNDEFINED), REF)";
    assertEquals("CASE WHEN D.F IS NULL THEN NULL ELSE CASE WHEN HASTYPEKIND(COALESCE(D.F, UNDEFINED), REF) THEN "
        + "CASE WHEN " + v + " REFERS TO (T2) THEN EMPTYREF(T1) ELSE CAST(" + v + " AS [Ref(T1)]) END ELSE D.F END END",
      convert(true, refs(new Ref("T1"), new Ref("T2")), refs(new Ref("T1"))));
  }

  @Test
  public void removedFixedValueGivesDefault() {
    // B is dropped from T1's fixed values, so only B is mapped to EMPTYREF(T1).
    assertEquals("CASE WHEN HASTYPEKIND(D.F, REF) THEN CASE WHEN REDUCE(D.F, REF) IN (REF(T1, " + B.getId()
        + ")) THEN EMPTYREF(T1) ELSE CAST(REDUCE(D.F, REF) AS [Ref(T1)]) END ELSE D.F END",
      convert(false, refs(new Ref("T1", A, B)), refs(new Ref("T1", A))));
  }

  @Test
  public void staysOutWhereNothingWasRemoved() {
    // Nothing is removed when the domains are equal, when a table or fixed value is added, or when
    // either domain has no references.
    assertNull(convert(false, refs(new Ref("T1"), new Ref("T2")), refs(new Ref("T1"), new Ref("T2"))));
    assertNull(convert(false, refs(new Ref("T1")), refs(new Ref("T1"), new Ref("T2"))));
    assertNull(convert(false, refs(new Ref("T1", A)), refs(new Ref("T1", A, B))));
    assertNull(convert(false, refs(new Ref("T1"), new Ref("T2")), DbFieldDomain.of(Kind.STRING)));
    assertNull(convert(false, DbFieldDomain.of(Kind.STRING), refs(new Ref("T1"))));
  }

  @Test
  public void fixedValuesOfRemovedTablesAreCoveredByTheTable() {
    RefValue c = new RefValue("T2", uuid(3));
    // T2 is removed, so REFERS TO (T2) already covers c; only B, dropped from the kept T1, is
    // listed. The regex keeps the condition of the EMPTYREF branch.
    assertEquals("(REDUCE(D.F, REF) REFERS TO (T2)) OR (REDUCE(D.F, REF) IN (REF(T1, " + B.getId() + ")))",
      convert(false, refs(new Ref("T1", A, B), new Ref("T2", c)), refs(new Ref("T1", A)))
        .replaceAll(".*CASE WHEN (.*) THEN EMPTYREF.*", "$1"));
  }
}
