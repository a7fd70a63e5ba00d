// Stand-in for the framework: the entities model holder of the new configuration.
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;

import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface INewEntitiesModelParameterHolder extends IEntitiesModelParameterHolder {
  @Override
  Stream<INewEntityParameterHolder> getItems();

  @Override
  @Nullable
  INewEntityParameterHolder getItemByName(String name);

  @Override
  INewEntityParameterHolder find(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer);

  @Override
  @Nullable
  INewEntityParameterHolder tryFind(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer);

  @Override
  <V> INewEntityParameterHolder find(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer, V value);

  @Override
  @Nullable
  <V> INewEntityParameterHolder tryFind(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer, V value);
}
