// Stand-in for the framework (not the real framework): the NULL constant of given types.
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;

public class NullConstExpression extends ConstExpression {

  NullConstExpression(DataTypeList types) {
    super(null, types, true);
  }

  @Override
  public String toString() {
    return "NULL";
  }
}
