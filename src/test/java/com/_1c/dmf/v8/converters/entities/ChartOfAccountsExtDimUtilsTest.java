/*
 * Checks the ChartOfAccountsExtDimUtils helpers that compare the old and new predefined
 * ext-dimension rows of a chart of accounts. The extDims method builds chart Acc and catalog Kinds
 * in both models and the new ExtDims table under the chart; it builds the old ExtDims table only
 * when old data is given. The predefined rows travel as a table parameter. The norm method renders
 * expressions with stable alias numbers, and changed applies one of the two changed-account
 * helpers to the chart.
 */
package com._1c.dmf.v8.converters.entities;

import static com._1c.dmf.v8.converters.Fixture.*;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils.*;
import static com._1c.dmf.v8.converters.parameters.Parameters.*;
import static org.junit.Assert.*;

import com._1c.dmf.comparator.Holders.NewEntity;
import com._1c.dmf.comparator.Holders.OldEntity;
import com._1c.dmf.model.configuration.ParameterCollection;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.v8.converters.Fixture;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.Test;

public class ChartOfAccountsExtDimUtilsTest {
  /**
   * A and B serve as predefined account ids of the chart, and K1 to K3 as ext-dimension kind ids.
   */
  public static final UUID A = uuid(1), B = uuid(2), K1 = uuid(11), K2 = uuid(12), K3 = uuid(13);

  /** A's rows, Turnover true. */
  public static ChartOfAccountsExtDimPredefinedData data(UUID... kinds) {
    // Each given kind becomes one row for account A, in the given order.
    ChartOfAccountsExtDimPredefinedData d = new ChartOfAccountsExtDimPredefinedData(List.of("Turnover"));
    for (UUID k : kinds) {
      d.addRow(A, k, true);
    }
    return d;
  }

  /**
   * Matches the attribute method of both OldEntity and NewEntity, so table can fill either through
   * a method reference.
   */
  private interface Add {
    Object a(String n, DataTypeList t, boolean nl, ParameterCollection p);
  }

  private static ParameterCollection tableParams(ChartOfAccountsExtDimPredefinedData d) {
    Object[] p = {param(CHART_OF_ACCOUNTS_EXTENSION_DIMENSION, uuid(10)),
      param(CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF, uuid(20)), param(CHART_OF_ACCOUNTS_EXT_DIM_PREDEFINED_DATA, d)};
    // Without data the predefined-data parameter is dropped, leaving the table id and the kinds
    // reference.
    return params(d == null ? Arrays.copyOf(p, 2) : p);
  }

  /**
   * The four columns of an ext-dimension table: line number, kind reference, metadata flag, and a
   * plain column named like the data's Turnover column.
   */
  private static void table(Add t) {
    t.a("LineNo", NUM, false, params(LINE_NO));
    t.a("Kind", ref("Kinds"), false, params(CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND));
    t.a("IsMetadata", BOOL, false, params(IS_METADATA));
    t.a("Turnover", BOOL, false, params());
  }

  /** Chart Acc (A; new: A, B; extra on new) with ExtDims; Kinds; old ExtDims (the row source) where oldData. */
  public static NewEntity extDims(final Fixture f, final ChartOfAccountsExtDimPredefinedData oldData,
                                  final ChartOfAccountsExtDimPredefinedData newData, final Object... extra) {
    // Kinds has id uuid(20) in both models, the id that tableParams gives as the kinds reference.
    f.newCatalog("Kinds", uuid(20), null);
    f.oldCatalog("Kinds", uuid(20), null);
    // The old chart has only A predefined; the new one has A and B.
    OldEntity oldChart = f.oldCatalog("Acc", uuid(10), new PredefinedData(List.of()).addRow(A, null));
    if (oldData != null) {
      OldEntity old = f.oldModel.entity("ExtDims", oldChart, tableParams(oldData));
      table(old::attribute);
      f.source(old);
    }
    // The extra parameters go to the new chart.
    NewEntity d = f.newModel.entity("ExtDims",
      f.newCatalog("Acc", uuid(10), new PredefinedData(List.of()).addRow(A, null).addRow(B, null), extra),
      tableParams(newData));
    table(d::attribute);
    return d;
  }

  /** Short ids (x1, xB), N for the named source, aliases numbered in order. */
  public static String norm(Object e) {
    List<String> seen = new ArrayList<>();
    // Shortens 0x followed by 31 zeros to x, so uuid(1) prints as x1 and K1 as xB, as the
    // assertion shows. The named source prefix with the chart id becomes N.
    return Pattern.compile("#\\d+").matcher(e.toString().replace("0x" + "0".repeat(31), "x")
      .replace("NewPredefinedExtDims_" + uuid(10), "N")).replaceAll(r -> {
        // Renumbers each distinct alias by first appearance, so #17 followed by #4 becomes #1
        // followed by #2.
        if (!seen.contains(r.group())) {
          seen.add(r.group());
        }
        return "#" + (seen.indexOf(r.group()) + 1);
      });
  }

  /**
   * When list is true this uses accountsWithChangedExtDimList, otherwise
   * accountsWithChangedExtDims. Either one is evaluated on the table's parent chart.
   */
  private static Set<UUID> changed(Fixture f, NewEntity d, boolean list) {
    return (list ? accountsWithChangedExtDimList() : accountsWithChangedExtDims()).value(f.context, d.getParent());
  }

  @Test
  public void helpersOnChangedList() {
    Fixture f = new Fixture();
    // A's old rows are K1 and K2 and its new rows are K3 and K1, so both kinds and order differ
    // and both helpers report A.
    ChartOfAccountsExtDimPredefinedData oldData = data(K1, K2), newData = data(K3, K1);
    NewEntity d = extDims(f, oldData, newData);
    assertEquals(Set.of(A), changed(f, d, false));
    assertEquals(Set.of(A), changed(f, d, true));
    // The condition picks the row of account A with kind K1 through the PredefinedID of the parent
    // chart and of the referenced kind.
    assertEquals("(REF(PARENT(ExtDims#1) -> Acc).PredefinedID = x1) AND (REF(ExtDims#1.Kind -> Kinds)"
      + ".PredefinedID = xB)", norm(predefinedCondition(f.context, A, K1)));
    // An old table exists, so ExtDims is not new, and the two getters return the very data objects
    // passed in.
    assertFalse(isNewExtDims().match(f.context, d));
    assertSame(newData, extDimsPredefinedData(f.context, d));
    assertSame(oldData, oldExtDimsPredefinedData(f.context, d));
  }

  @Test
  public void changedAccountsComparePerSide() {
    Fixture f = new Fixture();
    // Same kinds, another value: only the rows differ. Binary values compare by content.
    NewEntity d = extDims(f, data(K1), data().addRow(A, K1, false));
    // Only the Turnover value changed, so the row helper reports A and the list helper does not.
    assertEquals(Set.of(A), changed(f, d, false));
    assertEquals(Set.of(), changed(f, d, true));
    f = new Fixture();
    d = extDims(f, data().addRow(A, K1, new byte[1]), data().addRow(A, K1, new byte[1]));
    assertEquals(Set.of(), changed(f, d, false));
    // A only in the new data; B only in the new chart.
    f = new Fixture();
    // A goes from no rows to K1 and is reported; B is left out of the result.
    assertEquals(Set.of(A), changed(f, extDims(f, data(), data(K1).addRow(B, K1, true)), true));
    // No new data; no old table; no table.
    f = new Fixture();
    // Without new data the getter gives null, and A still counts as changed, from K1 to nothing.
    d = extDims(f, data(K1), null);
    assertNull(extDimsPredefinedData(f.context, d));
    assertEquals(Set.of(A), changed(f, d, true));
    f = new Fixture();
    // Without an old table the new one counts as new and has no old data.
    d = extDims(f, null, data(K1));
    assertTrue(isNewExtDims().match(f.context, d));
    assertNull(oldExtDimsPredefinedData(f.context, d));
    // A catalog with no ext-dimension table gives an empty set.
    assertEquals(Set.of(), accountsWithChangedExtDimList().value(f.context, f.newCatalog("C", uuid(40), null)));
  }
}
