// Stand-in for the framework: the attribute holder of the old configuration.
package com._1c.dmf.comparator.predicates;

public interface IOldAttributeParameterHolder extends IAttributeParameterHolder {
  @Override
  IOldEntityParameterHolder getOwner();
}
