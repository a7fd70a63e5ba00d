// Stand-in for the framework: a model object that carries parameters.
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.model.configuration.ParameterCollection;

public interface IParametersHolder {
  ParameterCollection getParameters();
}
