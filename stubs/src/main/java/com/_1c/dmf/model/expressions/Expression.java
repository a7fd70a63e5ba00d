// Stand-in for the framework (not the real framework): base of the immutable expression tree.
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;

public abstract class Expression {

  public abstract DataTypeList getTypes();

  public abstract boolean isNullable();
}
