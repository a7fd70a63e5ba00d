// Stand-in for the framework: points at a value of a parameter holder.
package com._1c.dmf.comparator.predicates;

public interface IParameterPointer<H, C, V> {
  boolean isPresent(C context, H parametersHolder);

  V value(C context, H parametersHolder);
}
