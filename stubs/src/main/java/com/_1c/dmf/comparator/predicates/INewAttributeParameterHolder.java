// Stand-in for the framework: the attribute holder of the new configuration.
package com._1c.dmf.comparator.predicates;

public interface INewAttributeParameterHolder extends IAttributeParameterHolder {
  @Override
  INewEntityParameterHolder getOwner();
}
