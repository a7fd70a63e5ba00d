/*
 * Checks the default value expression that defaultValue builds for a field domain, one kind at a
 * time, and the errors it raises for domains it cannot serve. The value helper wraps a single kind
 * in a domain, so each test compares only the printed form of the result.
 */
package com._1c.dmf.v8.converters.attributes.typedfield;

import static com._1c.dmf.v8.converters.attributes.typedfield.TypedFieldUtils.defaultValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com._1c.dmf.v8.converters.common.ValueStorageUtils;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain.Kind;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain.Ref;

import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

public class TypedFieldUtilsTest {

  /**
   * Builds a domain of one kind with no reference tables. It passes length and varying into both
   * pairs of constructor slots and returns the printed default.
   */
  private static String value(final Kind kind, final int length, final boolean varying) {
    return defaultValue(new DbFieldDomain(EnumSet.of(kind), length, varying, length, varying, false, List.of()))
      .toString();
  }

  @Test
  public void eachKindGivesItsDefault() {
    // Fixed-length defaults fill the given length: a string of length 3 gives three spaces, and
    // binary of length 4 gives four zero bytes. A reference domain with one table gives the empty
    // reference of that table.
    assertEquals("UNDEFINED FALSE 0 DATETIME(0001-01-01 00:00:00) '   ' 0x00000000 0x"
        + "0".repeat(32) + " EMPTYREF(T1)",
      String.join(" ", value(Kind.UNDEFINED, 0, false), value(Kind.BOOL, 0, false), value(Kind.NUMERIC, 0, false),
        value(Kind.DATE_TIME, 0, false), value(Kind.STRING, 3, false), value(Kind.BINARY, 4, false),
        value(Kind.UUID_VALUE, 0, false), defaultValue(DbFieldDomain.refs(new Ref("T1"))).toString()));
    // The value storage default is a byte array, and ValueStorageUtils reads it back to the text
    // shown.
    assertEquals("{\"U\"}", ValueStorageUtils.fromValueStorage(
      (byte[]) defaultValue(DbFieldDomain.of(Kind.VALUE_STORAGE)).getValue()));
    DbFieldDomain twoTables = DbFieldDomain.refs(new Ref("T1"), new Ref("T2"));
    // A reference domain with two tables has no single empty reference, so defaultValue refuses
    // it.
    assertEquals("Domain [REF] [T1, T2] must have exactly one reference table or the undefined type",
      assertThrows(IllegalArgumentException.class, () -> defaultValue(twoTables)).getMessage());
  }

  @Test
  public void varyingLengthsGiveEmptyValues() {
    // With varying set, the length no longer matters and both defaults are empty.
    assertEquals("'' 0x", value(Kind.STRING, 3, true) + " " + value(Kind.BINARY, 4, true));
  }

  @Test
  public void firstKindInCheckOrderWins() {
    // Kind lists the kinds in the order that defaultValue checks them.
    for (Kind kind : EnumSet.range(Kind.UNDEFINED, Kind.UUID_VALUE)) {
      // For each kind up to UUID_VALUE, a domain holding that kind and every later one up to REF
      // must print the same default as the kind alone. It has two tables, which fail on their own
      // at REF.
      assertEquals(kind.toString(), defaultValue(DbFieldDomain.of(kind)).toString(),
        defaultValue(new DbFieldDomain(EnumSet.range(kind, Kind.REF), 0, false, 0, false, false,
          List.of(new Ref("T1"), new Ref("T2")))).toString());
    }
    // An empty kind set matches no kind, and defaultValue rejects it.
    DbFieldDomain none = new DbFieldDomain(EnumSet.noneOf(Kind.class), 0, false, 0, false, false, List.of());
    assertEquals("Cannot create a default value expression for domain []",
      assertThrows(IllegalArgumentException.class, () -> defaultValue(none)).getMessage());
  }
}
