/*
 * Wraps a comparison context and an entity holder as the table that initializes predefined data;
 * the static factory and the protected constructor both pass them unchanged to EntityWrapper.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;

/**
 * The table that initializes the predefined data of a metadata object.
 */
public class InitPDTable extends EntityWrapper {

  public static InitPDTable initPDTable(final IComparisonContext context, final IEntityParameterHolder parameterHolder) {
    return new InitPDTable(context, parameterHolder);
  }

  protected InitPDTable(final IComparisonContext context, final IEntityParameterHolder parameterHolder) {
    super(context, parameterHolder);
  }
}
