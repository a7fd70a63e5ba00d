/*
 * Checks LineNoChangedPredefinedExtDims, which renumbers the LineNo of an account's
 * extended-dimension rows when the predefined kinds change, and the cases where it produces
 * nothing. data, extDims, norm and the constants come from ChartOfAccountsExtDimUtilsTest, and
 * each expected string is compared with the normalized expression.
 */
package com._1c.dmf.v8.converters.attributes.predefined.extdims;

import static com._1c.dmf.v8.converters.Fixture.param;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtilsTest.*;
import static com._1c.dmf.v8.converters.parameters.Parameters.UPDATE_PREDEFINED_DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.Fixture;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;

import org.junit.Test;

public class LineNoChangedPredefinedExtDimsTest {

  private static Expression lineNo(ChartOfAccountsExtDimPredefinedData oldData,
                                   ChartOfAccountsExtDimPredefinedData newData, Object... extra) {
    // A fresh Fixture per call; the converter runs on the new LineNo attribute.
    Fixture f = new Fixture();
    return f.convert(new LineNoChangedPredefinedExtDims(),
      extDims(f, oldData, newData, extra).getItemByName("LineNo"));
  }

  @Test
  public void predefinedRowsFollowNewOrder() {
    // K1 kept, K2 dropped, K3 added before K1.
    String old = "COALESCE((SELECT COUNT(*) AS oldCount FROM ExtDims#2 WHERE (REF(PARENT(ExtDims#2) -> Acc)"
      + ".PredefinedID = x1) AND (REF(ExtDims#2.Kind -> Kinds).PredefinedID IN (xB))), 0)";
    String added = "COALESCE((SELECT COUNT(*) AS newCount FROM N WHERE (N.accountPredefinedId = x1)"
      + " AND (N.characteristicPredefinedId IN (xD))), 0)";
    String a = "(REF(PARENT(ExtDims#1) -> Acc).PredefinedID = x1) AND ";
    String kind = "(REF(ExtDims#1.Kind -> Kinds).PredefinedID";
    // The kind listed first gets (0 + 0) + 1, and the kind after it gets added + 1. Any other row
    // follows all predefined rows, after old + added rows and the non-predefined rows with a
    // smaller LineNo.
    assertEquals("CASE WHEN " + a + "(NOT " + kind + " IN (xB, xD))) THEN CAST(((" + old + " + " + added
      + ") + COALESCE((SELECT COUNT(*) AS notPredefined FROM ExtDims#3 WHERE ((REF(PARENT(ExtDims#3) -> Acc)"
      + ".PredefinedID = x1) AND (NOT (REF(ExtDims#3.Kind -> Kinds).PredefinedID IN (xB, xD)))) AND (ExtDims#3.LineNo"
      + " < ExtDims#1.LineNo)), 0)) + 1 AS [Number]) ELSE CASE WHEN " + a + kind + " = xB) THEN CAST((0 + "
      + added + ") + 1 AS [Number]) ELSE CASE WHEN " + a + kind
      + " = xD) THEN CAST((0 + 0) + 1 AS [Number]) ELSE ExtDims#1.LineNo END END END",
      norm(lineNo(data(K1, K2), data(K3, K1))));
  }

  @Test
  public void noPredefinedKindsLeftKeepsOldOrder() {
    // With no predefined kinds left both counts are 0, so each row gets the count of earlier rows
    // of its account plus one, which keeps the old order.
    assertEquals("CASE WHEN REF(PARENT(ExtDims#1) -> Acc).PredefinedID = x1 THEN CAST(((0 + 0) + COALESCE((SELECT"
      + " COUNT(*) AS notPredefined FROM ExtDims#2 WHERE (REF(PARENT(ExtDims#2) -> Acc).PredefinedID = x1) AND"
      + " (ExtDims#2.LineNo < ExtDims#1.LineNo)), 0)) + 1 AS [Number]) ELSE ExtDims#1.LineNo END",
      norm(lineNo(data(K1), data())));
  }

  @Test
  public void sameKindsOrNoUpdateStaysOut() {
    // Equal kinds give no change; changed kinds with updating turned off also give null.
    assertNull(lineNo(data(K1), data().addRow(A, K1, false)));
    assertNull(lineNo(data(K1), data(K2), param(UPDATE_PREDEFINED_DATA, false)));
  }
}
