package com._1c.dmf.v8.converters.entities.accounting;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.v8.converters.entities.MdObjectWithPredefined;
import com._1c.dmf.v8.converters.parameters.Parameters;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * A chart of accounts. Its ext-dimension table is the entity whose
 * CHART_OF_ACCOUNTS_EXTENSION_DIMENSION is the chart's MD_OBJECT_ID.
 */
public class ChartOfAccounts extends MdObjectWithPredefined {

  public static ChartOfAccounts chartOfAccounts(final IComparisonContext context,
                                                final IEntityParameterHolder parameterHolder) {
    return new ChartOfAccounts(context, parameterHolder);
  }

  protected ChartOfAccounts(final IComparisonContext context, final IEntityParameterHolder parameterHolder) {
    super(context, parameterHolder);
  }

  /**
   * The maximum number of ext dimensions of an account; 0 where the chart has none.
   */
  public int maxExtDimensions() {
    Integer max = Parameters.MAX_EXT_DIMENSIONS.valueOrNull(context, parameterHolder);
    return max == null ? 0 : max;
  }

  public ChartOfAccountExtDimensions extDimensions() {
    return new ChartOfAccountExtDimensions(context, parameterHolder.getOwner().find(context,
      Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION, mdObjectId()));
  }

  public List<AccountingFlag> accountingFlags() {
    return parameterHolder.getItems()
      .filter(item -> Parameters.ACCOUNTING_FLAG.isPresent(context, item))
      .map(item -> new AccountingFlag(Parameters.ACCOUNTING_FLAG.value(context, item), item.getAttribute()))
      .collect(Collectors.toList());
  }

  /**
   * An accounting flag of the chart: its id and its attribute.
   */
  public static final class AccountingFlag {
    private final UUID id;
    private final Attribute attribute;

    private AccountingFlag(final UUID id, final Attribute attribute) {
      this.id = id;
      this.attribute = attribute;
    }

    public UUID getId() {
      return id;
    }

    public Attribute getAttribute() {
      return attribute;
    }
  }
}
