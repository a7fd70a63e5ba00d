// Stand-in for the framework: a condition on a parameter holder in a context.
package com._1c.dmf.comparator.predicates;

@FunctionalInterface
public interface IPredicate<H, C> {
  boolean match(C context, H parametersHolder);
}
