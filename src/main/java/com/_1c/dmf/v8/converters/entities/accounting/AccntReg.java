package com._1c.dmf.v8.converters.entities.accounting;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.entities.EntityWrapper;
import com._1c.dmf.v8.converters.entities.MdObject;
import com._1c.dmf.v8.converters.parameters.Parameters;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * An accounting register. Its chart of accounts is the entity whose MD_OBJECT_ID is the register's
 * ACCNT_REG value; its ext-dimension set is the entity whose ACCNT_REG_EXTENSION_DIMENSION is the
 * register's MD_OBJECT_ID.
 */
public class AccntReg extends MdObject {

  public static AccntReg accntReg(final IComparisonContext context, final IEntityParameterHolder parameterHolder) {
    return new AccntReg(context, parameterHolder);
  }

  protected AccntReg(final IComparisonContext context, final IEntityParameterHolder parameterHolder) {
    super(context, parameterHolder);
  }

  public boolean hasChartOfAccounts() {
    return Parameters.ACCNT_REG.isPresent(context, parameterHolder)
      && parameterHolder.getOwner().tryFind(context, Parameters.MD_OBJECT_ID,
      Parameters.ACCNT_REG.value(context, parameterHolder)) != null;
  }

  public ChartOfAccounts chartOfAccounts() {
    return ChartOfAccounts.chartOfAccounts(context, parameterHolder.getOwner().find(context, Parameters.MD_OBJECT_ID,
      Parameters.ACCNT_REG.value(context, parameterHolder)));
  }

  public ExtDimensions extDimensions() {
    return new ExtDimensions(context, parameterHolder.getOwner().find(context, Parameters.ACCNT_REG_EXTENSION_DIMENSION,
      mdObjectId()));
  }

  /**
   * The register stores a hash of its ext-dimension values.
   */
  public boolean hasExtDimensionHash() {
    return parameterHolder.tryFind(context, Parameters.EXT_DIMENSION_HASH) != null;
  }

  /**
   * The account attributes: one, or one per correspondence side.
   */
  public List<Account> accounts() {
    return parameterHolder.getItems()
      .filter(item -> Parameters.ACCOUNT.isPresent(context, item))
      .map(item -> new Account(item.getAttribute(),
        Parameters.DEBIT.isPresent(context, item) ? Correspondence.DEBIT
          : Parameters.CREDIT.isPresent(context, item) ? Correspondence.CREDIT : null))
      .collect(Collectors.toList());
  }

  public Attribute period() {
    return attribute(Parameters.PERIOD);
  }

  public Attribute recorder() {
    return attribute(Parameters.RECORDER);
  }

  public Attribute lineNo() {
    return attribute(Parameters.LINE_NO);
  }

  private Attribute attribute(final IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer) {
    return parameterHolder.find(context, pointer).getAttribute();
  }

  /**
   * The side of an account in a register with correspondence: its marker parameter, and its value
   * in the correspond column of the ext-dimension set.
   */
  public enum Correspondence {
    DEBIT(Parameters.DEBIT, 0), CREDIT(Parameters.CREDIT, 1);

    private final Parameters.ParameterPointer<Void> marker;
    private final int constValue;

    Correspondence(final Parameters.ParameterPointer<Void> marker, final int constValue) {
      this.marker = marker;
      this.constValue = constValue;
    }

    public Parameters.ParameterPointer<Void> getMarker() {
      return marker;
    }

    public ConstExpression getConstValue() {
      return Expressions.numericValue(constValue);
    }
  }

  /**
   * An account attribute of the register.
   */
  public static final class Account {
    private final Attribute attribute;
    @Nullable
    private final Correspondence correspondence;

    private Account(final Attribute attribute, @Nullable final Correspondence correspondence) {
      this.attribute = attribute;
      this.correspondence = correspondence;
    }

    public Attribute attribute() {
      return attribute;
    }

    public boolean hasCorrespondence() {
      return correspondence != null;
    }

    /**
     * The account's side; null where the register has no correspondence.
     */
    @Nullable
    public Correspondence correspondence() {
      return correspondence;
    }
  }

  /**
   * The ext-dimension set of the register: one row per ext-dimension value of a record line.
   */
  public static final class ExtDimensions extends EntityWrapper {

    private ExtDimensions(final IComparisonContext context, final IEntityParameterHolder parameterHolder) {
      super(context, parameterHolder);
    }

    public Attribute value() {
      return attribute(Parameters.EXT_DIMENSION_VALUE);
    }

    public Attribute period() {
      return attribute(Parameters.PERIOD);
    }

    public Attribute recorder() {
      return attribute(Parameters.RECORDER);
    }

    public Attribute lineNo() {
      return attribute(Parameters.LINE_NO);
    }

    public Attribute correspond() {
      return attribute(Parameters.CORRESPOND);
    }

    public Attribute dimKind() {
      return attribute(Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND);
    }

    private Attribute attribute(final IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer) {
      return parameterHolder.find(context, pointer).getAttribute();
    }
  }
}
