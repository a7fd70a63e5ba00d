// Stand-in for the framework (not the real framework): an expression of type Boolean (a condition).
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

public abstract class BooleanExpression extends Expression {

  private static final DataTypeList BOOLEAN = DataTypeList.typeList(DataType.bool());

  @Override
  public DataTypeList getTypes() {
    return BOOLEAN;
  }
}
