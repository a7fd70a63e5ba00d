/*
 * Checks when InfoRegUniqueControl emits a duplicate-key query for an information register, and
 * which key columns it groups on. Helpers build an old and a new register named Reg with object id
 * uuid(1), from a periodicity, a space-separated list of short attribute codes and optional extra
 * parameters. The keys method runs the control on the new register and resets the fixture. The
 * last test checks which combinations of periodicity and Period/Recorder attributes the validator
 * accepts.
 */
package com._1c.dmf.v8.converters.controls;

import static com._1c.dmf.v8.converters.Fixture.STR;
import static com._1c.dmf.v8.converters.Fixture.param;
import static com._1c.dmf.v8.converters.Fixture.params;
import static com._1c.dmf.v8.converters.Fixture.uuid;
import static com._1c.dmf.v8.converters.parameters.Parameters.RECORDING_MODE;
import static com._1c.dmf.v8.converters.parameters.inforegperiod.InfoRegPeriodicity.DAY;
import static com._1c.dmf.v8.converters.parameters.inforegperiod.InfoRegPeriodicity.NON_PERIODICAL;
import static com._1c.dmf.v8.converters.parameters.inforegperiod.InfoRegPeriodicity.RECORDER_POS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com._1c.dmf.comparator.Holders.NewEntity;
import com._1c.dmf.comparator.Holders.OldEntity;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.configuration.ParameterCollection;
import com._1c.dmf.v8.converters.Fixture;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.inforegperiod.InfoRegPeriodicity;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain.Kind;

import com.google.common.collect.ObjectArrays;

import java.util.stream.Collectors;

import org.junit.Test;

public class InfoRegUniqueControlTest {

  /**
   * Replaced by keys after every run, so each assertion builds into fresh models.
   */
  private Fixture f = new Fixture();

  private static ParameterCollection reg(final InfoRegPeriodicity p, final Object... extra) {
    // Every register gets the INFO_REG flag, object id uuid(1), code Reg and the periodicity,
    // followed by any extra parameters.
    return params(ObjectArrays.concat(new Object[] {Parameters.INFO_REG, param(Parameters.MD_OBJECT_ID, uuid(1)),
      param(Parameters.MD_OBJECT_CODE, "Reg"), param(Parameters.INFO_REG_PERIODICITY, p)}, extra, Object.class));
  }

  /** S…: separator, Period, Recorder, D<id>: a string dimension, N<id>: a numeric one. */
  private static ParameterCollection attr(final String name) {
    // Only the first letter picks the role. For a dimension, the char code of the second character
    // is passed to uuid, so D1 and N1 share one id and differ only in domain kind.
    char c = name.charAt(0);
    return c == 'S' ? params(Parameters.DB_SEPARATOR) : c == 'P' ? params(Parameters.PERIOD)
      : c == 'R' ? params(Parameters.RECORDER) : params(Parameters.INFO_REG_DIMENSION,
      param(Parameters.MD_OBJECT_ID, uuid(name.charAt(1))),
      param(Parameters.DB_FIELD_DOMAIN, DbFieldDomain.of(c == 'D' ? Kind.STRING : Kind.NUMERIC)));
  }

  /**
   * Builds the old register, with each attribute name also serving as the code that attr reads.
   */
  private OldEntity old(final InfoRegPeriodicity p, final String attrs, final Object... extra) {
    OldEntity e = f.oldModel.entity("Reg", null, reg(p, extra));
    for (String a : attrs.split(" ")) {
      e.attribute(a, STR, false, attr(a));
    }
    return e;
  }

  /**
   * Does the same as old but in the new model; it overloads the static reg that returns only
   * parameters.
   */
  private NewEntity reg(final InfoRegPeriodicity p, final String attrs, final Object... extra) {
    NewEntity e = f.newModel.entity("Reg", null, reg(p, extra));
    for (String a : attrs.split(" ")) {
      e.attribute(a, STR, false, attr(a));
    }
    return e;
  }

  /** The control's columns for the register just built (null where it stays out); then a fresh fixture. */
  private String keys(final OldEntity old, final NewEntity reg) {
    // A null control means the control stays out for this register.
    Control c = f.control(new InfoRegUniqueControl(), reg);
    // The old and reg calls in an assertion run before keys, so resetting here gives the next
    // assertion empty models.
    f = new Fixture();
    // Each column prints as an expression, then AS and a name. Only the names are kept, in query
    // column order.
    return c == null ? null : c.getQuery().getColumns().stream().map(Object::toString).map(s -> s.replaceAll(".* AS ", ""))
      .collect(Collectors.joining(" "));
  }

  @Test
  public void dimensionRemovedGivesControl() {
    // The old register is keyed by D1 and D2. The new one drops D2, so rows that differed only in
    // D2 may now collide.
    old(RECORDER_POS, "D1 D2");
    Control c = f.control(new InfoRegUniqueControl(), reg(RECORDER_POS, "Recorder D1 Period"));
    // The from clause is the grouping subquery, with alias numbers removed.
    String from = c.getQuery().getFrom().toString().replaceAll("#\\d+", "");
    assertEquals("INFO_REG_NOT_UNIQUE Reg " + uuid(1), c.getCode() + " " + c.getMdObjectCode() + " " + c.getMdObjectId());
    // The key columns come out as D1, Period, Recorder, whatever order the attributes were added
    // in, followed by a row count.
    assertEquals("(SELECT Reg.D1 AS D1, Reg.Period AS Period, Reg.Recorder AS Recorder, COUNT(*) AS count "
      + "FROM Reg GROUP BY Reg.D1, Reg.Period, Reg.Recorder)", from);
    // Replacing the subquery text with Q shows the outer query: it keeps groups with more than one
    // row.
    assertEquals("SELECT Q.D1 AS D1, Q.Period AS Period, Q.Recorder AS Recorder FROM Q WHERE 1 < Q.count",
      c.getQuery().toString().replaceAll("#\\d+", "").replace(from, "Q"));
  }

  @Test
  public void eachTriggerGivesControl() {
    // The periodicity goes from none to DAY, so Period joins the key.
    assertEquals("D1 Period", keys(old(NON_PERIODICAL, "D1"), reg(DAY, "D1 Period")));
    // The new register carries RECORDING_MODE, which the old one lacks, and the key includes
    // Period and Recorder.
    assertEquals("D1 Period Recorder", keys(old(RECORDER_POS, "D1"), reg(RECORDER_POS, "D1 Period Recorder", RECORDING_MODE)));
    // The same dimension id, uuid('1'), changes its domain from string to numeric.
    assertEquals("N1", keys(old(NON_PERIODICAL, "D1"), reg(NON_PERIODICAL, "N1")));
    // Separator S2 is dropped, and the key lists the separator before the dimension.
    assertEquals("S1 D1", keys(old(NON_PERIODICAL, "S1 S2 D1"), reg(NON_PERIODICAL, "D1 S1")));
  }

  @Test
  public void unchangedStaysOut() {
    // Reordered dimensions and an added Period attribute under an unchanged DAY periodicity give
    // no control.
    assertNull(keys(old(DAY, "S1 D1 D2", RECORDING_MODE), reg(DAY, "S1 D2 D1 Period", RECORDING_MODE)));
    // Without an old register there is nothing to compare.
    assertNull(keys(null, reg(DAY, "D1 Period")));
    // Adding a dimension only widens the key, and this gives no control.
    assertNull(keys(old(NON_PERIODICAL, "D1 D2"), reg(NON_PERIODICAL, "D1 D2 D3")));
  }

  @Test
  public void validatorWantsPeriodAndRecorderAsPeriodicitySays() {
    InfoRegUniqueControl control = new InfoRegUniqueControl();
    // NON_PERIODICAL passes with neither Period nor Recorder. DAY without Period fails.
    // RECORDER_POS passes only with both.
    assertTrue(control.getValidator().match(f.context, reg(NON_PERIODICAL, "D1")));
    assertFalse(control.getValidator().match(f.context, reg(DAY, "D1")));
    assertFalse(control.getValidator().match(f.context, reg(RECORDER_POS, "D1 Period")));
    assertTrue(control.getValidator().match(f.context, reg(RECORDER_POS, "D1 Period Recorder")));
  }
}
