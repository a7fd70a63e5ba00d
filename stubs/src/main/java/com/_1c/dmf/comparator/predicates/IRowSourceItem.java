// Stand-in for the framework: a named item (column) of a row source, with its expression.
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.Expression;

public interface IRowSourceItem extends INamedParameterHolder {
  Expression getExpression();

  DataTypeList getTypes();

  boolean isNullable();
}
