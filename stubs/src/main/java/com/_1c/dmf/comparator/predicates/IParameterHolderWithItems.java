// Stand-in for the framework: a parameter holder whose items are parameter holders too.
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;

import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface IParameterHolderWithItems<T> extends IParametersHolder {
  Stream<? extends T> getItems();

  @Nullable
  T getItemByName(String name);

  /** The first item where the pointer is present; NoSuchElementException where there is none. */
  T find(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer);

  @Nullable
  T tryFind(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer);

  /** The first item where the pointer is present with the given value. */
  <V> T find(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer, V value);

  @Nullable
  <V> T tryFind(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer, V value);
}
