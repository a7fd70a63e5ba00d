/*
 * Tests ChartOfAccountsExtDimPredefinedDataConverter by running it through a Fixture on an old and
 * a new set of predefined data and checking the one row source it produces. Each test calls
 * source, which returns null when the converter produces no row sources. It then checks the query
 * text, or it uses rows to read the fixed data rows at the bottom of the query's join.
 */
package com._1c.dmf.v8.converters.entities.predefineddata;

import static com._1c.dmf.v8.converters.Fixture.param;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtilsTest.*;
import static com._1c.dmf.v8.converters.parameters.Parameters.UPDATE_PREDEFINED_DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.rowsources.NamedRowSource;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSources.JoinRowSource;
import com._1c.dmf.v8.converters.Fixture;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;

import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.junit.Test;

public class ChartOfAccountsExtDimPredefinedDataConverterTest {

  /** The only row source; null where the condition fails. */
  private static IRowSourceParameterHolder source(ChartOfAccountsExtDimPredefinedData oldData,
                                                  ChartOfAccountsExtDimPredefinedData newData, Object... extra) {
    Fixture f = new Fixture();
    Collection<IRowSourceParameterHolder> sources =
      f.rowSources(new ChartOfAccountsExtDimPredefinedDataConverter(), extDims(f, oldData, newData, extra));
    // Guava's getOnlyElement throws unless the collection holds exactly one element. A null result
    // from rowSources passes through as null, but a non-null result must hold a single row source.
    return sources == null ? null : Iterables.getOnlyElement(sources);
  }

  /** The rows of the named fixed data. */
  private static String rows(IRowSourceParameterHolder source) {
    // The casts expect the layout shown in addedPairOnly: a query whose FROM is ((N JOIN Acc) JOIN
    // Kinds). A different layout fails here with ClassCastException.
    JoinRowSource join = (JoinRowSource) ((QueryRowSource) source.getRowSource()).getQuery().getFrom();
    // The outer join's left side is the inner join, and its left side is the named source N. Its
    // rows are joined with no separator, so several rows read as "[..][..]".
    return norm(((NamedRowSource) ((JoinRowSource) join.getLeft()).getLeft()).getData().getRows().stream()
      .map(Arrays::toString).collect(Collectors.joining()));
  }

  @Test
  public void addedPairOnly() {
    // Only the pair that is in the new data and not in the old should reach the fixed data, so one
    // row is expected.
    IRowSourceParameterHolder source = source(data(K1, K2), data(K3, K1));
    // The WHERE subquery drops any joined row when the account already has an ExtDims row of that
    // kind.
    assertEquals("(SELECT Acc#1.ID AS accountId, N.LineNo AS LineNo, Kinds#2.ID AS Kind, TRUE AS IsMetadata,"
      + " N.Turnover AS Turnover FROM ((N INNER JOIN Acc#1 ON N.accountPredefinedId = Acc#1.PredefinedID) INNER JOIN"
      + " Kinds#2 ON N.characteristicPredefinedId = Kinds#2.PredefinedID) WHERE (SELECT COUNT(*) AS count FROM"
      + " ExtDims#3 WHERE (PARENT(ExtDims#3) = Acc#1.ID) AND (ExtDims#3.Kind = Kinds#2.ID)) = 0)", norm(source));
    assertEquals(norm(source) + ".accountId", norm(source.getParentReferenceExpression()));
    assertEquals("[x1, xD, 1, TRUE]", rows(source));
  }

  @Test
  public void newAccountOrTableAddsAllItsRows() {
    IRowSourceParameterHolder source = source(null, data().addRow(B, K1, true).addRow(B, K2, false));
    assertEquals("[x2, xB, 1, TRUE][x2, xC, 2, FALSE]", rows(source));
    // With no old data, no existence filter applies, so the condition reduces to TRUE IS TRUE.
    assertTrue(source.toString().endsWith(" WHERE TRUE IS TRUE)"));
    assertEquals("[x2, xC, 1, TRUE]", rows(source(data(K1), data(K1).addRow(B, K2, true))));
  }

  @Test
  public void nothingNewOrNoUpdateStaysOut() {
    // New data with nothing beyond the old, absent new data, and UPDATE_PREDEFINED_DATA set to
    // false all give no row source.
    assertNull(source(data(K1, K2), data(K2)));
    assertNull(source(data(K1), null));
    assertNull(source(data(K1), data(K2), param(UPDATE_PREDEFINED_DATA, false)));
  }
}
