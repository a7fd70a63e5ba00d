package com._1c.dmf.v8.converters.entities.accounting;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.v8.converters.entities.EntityWrapper;
import com._1c.dmf.v8.converters.parameters.Parameters;

/**
 * The ext-dimension table of a chart of accounts: per account, the kinds of its ext dimensions.
 */
public class ChartOfAccountExtDimensions extends EntityWrapper {

  protected ChartOfAccountExtDimensions(final IComparisonContext context, final IEntityParameterHolder parameterHolder) {
    super(context, parameterHolder);
  }

  public Attribute dimKind() {
    return parameterHolder.find(context, Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND).getAttribute();
  }
}
