/*
 * Checks how AccntRegConverter reads an accounting register: either straight from the old
 * register, or through a query that adds joined debit and credit columns from the ext-dimension
 * set and the chart. The joined method builds two parallel models (chart, its ext-dimension table,
 * register, set) and optionally adds copy migrations for the chart and the set. It then runs the
 * converter on the new register and prints the Joined columns with their parameters. The tests
 * vary MAX_EXT_DIMENSIONS, the hash attributes, the flag id and the migrations.
 */
package com._1c.dmf.v8.converters.entities;

import static com._1c.dmf.v8.converters.Fixture.NUM;
import static com._1c.dmf.v8.converters.Fixture.param;
import static com._1c.dmf.v8.converters.Fixture.params;
import static com._1c.dmf.v8.converters.Fixture.uuid;
import static com._1c.dmf.v8.converters.parameters.Parameters.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com._1c.dmf.comparator.Holders.NewEntity;
import com._1c.dmf.comparator.Holders.OldEntity;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.Fixture;
import com.google.common.collect.Iterables;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class AccntRegConverterTest {

  /**
   * Rebuilt by joined for each case; model and ent read it.
   */
  private Fixture f;

  /** Chart with flag id 9 (or 8 in the old model where oldFlag8), its ext-dimension table, register, its set. */
  private Object[] model(boolean old, int max, boolean hash, boolean oldFlag8) {
    // MAX_EXT_DIMENSIONS sets how many JoinedExtDim columns appear per side: a value of 2 gives
    // numbers 1 and 2.
    Object chart = ent(old, "Chart", null, param(MD_OBJECT_ID, uuid(1)), param(MAX_EXT_DIMENSIONS, max));
    attr(chart, "ID", ID);
    // The flag attribute's id is uuid(9), or uuid(8) on the old side when oldFlag8, which makes
    // the flags differ between the models.
    attr(chart, "Flag", param(ACCOUNTING_FLAG, uuid(old && oldFlag8 ? 8 : 9)));
    attr(ent(old, "ChartExtDims", chart, param(CHART_OF_ACCOUNTS_EXTENSION_DIMENSION, uuid(1))), "Kind",
      CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND);
    // The register points at the chart through ACCNT_REG = uuid(1), and the set points at the
    // register's id uuid(2).
    Object reg = ent(old, "Reg", null, param(MD_OBJECT_ID, uuid(2)), param(ACCNT_REG, uuid(1)));
    Object set = ent(old, "RegExtDims", null, param(ACCNT_REG_EXTENSION_DIMENSION, uuid(2)));
    for (Object e : new Object[] {reg, set}) {
      attr(e, "Period", PERIOD);
      attr(e, "Recorder", RECORDER);
      attr(e, "LineNo", LINE_NO);
    }
    attr(reg, "AccountDt", ACCOUNT, DEBIT);
    attr(reg, "AccountCt", ACCOUNT, CREDIT);
    // The hash attribute is optional, and the tests switch it on each side.
    if (hash) {
      attr(reg, "Hash", EXT_DIMENSION_HASH);
    }
    attr(set, "Correspond", CORRESPOND);
    attr(set, "Kind", CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND);
    attr(set, "Value", EXT_DIMENSION_VALUE);
    return new Object[] {chart, reg, set};
  }

  private Object ent(boolean old, String name, Object parent, Object... p) {
    // Casts by side, so the parent must come from the same model.
    return old ? f.oldModel.entity(name, (OldEntity) parent, params(p))
      : f.newModel.entity(name, (NewEntity) parent, params(p));
  }

  /**
   * Every attribute gets type NUM, since only the parameters matter here.
   */
  private static void attr(Object e, String name, Object... p) {
    if (e instanceof NewEntity) {
      ((NewEntity) e).attribute(name, NUM, false, params(p));
    } else {
      ((OldEntity) e).attribute(name, NUM, false, params(p));
    }
  }

  /**
   * Runs the converter on the register of two models; migrations (bit 1: chart, bit 2: ext-dimension set)
   * copy each same-named attribute. Gives the joined columns with their parameters, or "old" for the
   * old register itself.
   */
  private String joined(int newMax, boolean newHash, int oldMax, boolean oldHash, boolean oldFlag8, int migrations) {
    // A fresh fixture for each call, so both models are rebuilt.
    f = new Fixture();
    Object[] n = model(false, newMax, newHash, oldFlag8);
    Object[] o = model(true, oldMax, oldHash, oldFlag8);
    // Index 0 is the chart and index 2 is the set. 1 << i / 2 maps them to values 1 and 2, so
    // migrations 1 migrates the chart, 2 the set, and 3 both.
    for (int i : new int[] {0, 2}) {
      if ((migrations & 1 << i / 2) != 0) {
        NewEntity ne = (NewEntity) n[i];
        OldEntity oe = (OldEntity) o[i];
        FromEntityReference ref = RowSources.fromEntity(oe.getEntity());
        Map<Attribute, Expression> map = new HashMap<>();
        // Maps each new attribute to the old attribute of the same name, so every attribute is an
        // identical copy. This needs both sides to use the same names.
        ne.getItems().forEach(a -> map.put(a.getAttribute(),
          Expressions.attribute(ref, oe.getItemByName(a.getName()).getAttribute())));
        f.context.addMigration(new Migration(ne.getEntity(), ref, null, map));
      }
    }
    // The converter must give exactly one row source for the register.
    IRowSourceParameterHolder rs = Iterables.getOnlyElement(f.rowSources(new AccntRegConverter(), (NewEntity) n[1]));
    // A direct read must be of the old register entity itself; anything else prints ?, so the
    // assertion fails.
    if (rs.getRowSource() instanceof FromEntityReference) {
      return ((FromEntityReference) rs.getRowSource()).getEntity() == ((OldEntity) o[1]).getEntity() ? "old" : "?";
    }
    // Keeps only the Joined columns, each followed by its item's parameters. It strips alias
    // numbers and the leading zero groups of uuid text, so a fixture uuid keeps only its last
    // digit, as in =9.
    return ((QueryRowSource) rs.getRowSource()).getQuery().getColumns().stream()
      .filter(c -> c.getName().startsWith("Joined"))
      .map(c -> c + "" + rs.getItemByName(c.getName()).getParameters())
      .collect(Collectors.joining(" "))
      .replaceAll("#\\d+|0{8}-0{4}-0{4}-0{4}-0{11}", "");
  }

  @Test
  public void readsRegisterWithNewExtDimAndFlagColumns() {
    String dt = "RegExtDims.Value AS JoinedExtDim_DEBIT_";
    String ct = "RegExtDims.Value AS JoinedExtDim_CREDIT_";
    // The new chart allows two ext dimensions where the old one allowed one. With both hashes and
    // both migrations, one column appears per side and dimension number.
    assertEquals(dt + "1{JOINED_EXT_DIMENSION=1, DEBIT} " + ct + "1{JOINED_EXT_DIMENSION=1, CREDIT} "
        + dt + "2{JOINED_EXT_DIMENSION=2, DEBIT} " + ct + "2{JOINED_EXT_DIMENSION=2, CREDIT}",
      joined(2, true, 1, true, false, 3));
    // With flag uuid(8) on the old side and uuid(9) on the new one, the chart's flag is joined per
    // side under the new id.
    assertEquals("Chart.Flag AS JoinedAccountingFlag_DEBIT_9{JOINED_ACCOUNTING_FLAG=9, DEBIT} "
        + "Chart.Flag AS JoinedAccountingFlag_CREDIT_9{JOINED_ACCOUNTING_FLAG=9, CREDIT}",
      joined(1, true, 1, true, true, 3));
    // The same MAX_EXT_DIMENSIONS with everything else copied: the old register is read as it is.
    assertEquals("old", joined(2, true, 2, true, false, 3));
    // With no old model entities, the converter gives no row source at all.
    f = new Fixture();
    assertNull(f.rowSources(new AccntRegConverter(), (NewEntity) model(false, 2, true, false)[1]));
  }

  @Test
  public void needJoinExtDimensions() {
    String joinedDt1 = "RegExtDims.Value AS JoinedExtDim_DEBIT_1{JOINED_EXT_DIMENSION=1, DEBIT} ";
    // the set's attributes are not identical to the old ones
    assertEquals(true, joined(1, true, 1, true, false, 1).startsWith(joinedDt1));
    // the old register has no hash
    assertEquals(true, joined(1, true, 1, false, false, 3).startsWith(joinedDt1));
    // the new register has no hash, or its chart no ext dimensions
    assertEquals("old", joined(2, false, 1, true, false, 3));
    assertEquals("old", joined(0, true, 1, true, false, 3));
  }

  @Test
  public void changedAccountingFlags() {
    // same flag id, but the chart has no migration that makes its attribute identical
    assertEquals(true, joined(1, true, 1, true, false, 2).startsWith("Chart.Flag AS JoinedAccountingFlag_DEBIT_9"));
  }
}
