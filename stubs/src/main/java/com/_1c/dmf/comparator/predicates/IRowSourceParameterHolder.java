// Stand-in for the framework: a row source that a converter hands on, with its items and parameters.
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.RowSource;

import javax.annotation.Nullable;

public interface IRowSourceParameterHolder extends IParameterHolderWithItems<IRowSourceItem> {
  RowSource getRowSource();

  /** The holder of the entity whose rows are the parents of these rows; null where there is none. */
  @Nullable
  IEntityParameterHolder getParent();

  /** The expression of a row's parent reference; null where there is no parent. */
  @Nullable
  Expression getParentReferenceExpression();
}
