// Stand-in for the framework: the entities model holder of the old configuration.
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;

import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface IOldEntitiesModelParameterHolder extends IEntitiesModelParameterHolder {
  @Override
  Stream<IOldEntityParameterHolder> getItems();

  @Override
  @Nullable
  IOldEntityParameterHolder getItemByName(String name);

  @Override
  IOldEntityParameterHolder find(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer);

  @Override
  @Nullable
  IOldEntityParameterHolder tryFind(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer);

  @Override
  <V> IOldEntityParameterHolder find(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer, V value);

  @Override
  @Nullable
  <V> IOldEntityParameterHolder tryFind(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer, V value);
}
