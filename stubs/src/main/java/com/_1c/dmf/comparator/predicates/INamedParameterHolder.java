// Stand-in for the framework: a parameter holder with a name.
package com._1c.dmf.comparator.predicates;

public interface INamedParameterHolder extends IParametersHolder {
  String getName();
}
