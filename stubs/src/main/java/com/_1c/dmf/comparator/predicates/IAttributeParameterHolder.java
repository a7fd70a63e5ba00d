// Stand-in for the framework: the parameter holder of an attribute.
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.DataTypeList;

public interface IAttributeParameterHolder extends INamedParameterHolder {
  Attribute getAttribute();

  IEntityParameterHolder getOwner();

  DataTypeList getTypes();

  boolean isNullable();
}
