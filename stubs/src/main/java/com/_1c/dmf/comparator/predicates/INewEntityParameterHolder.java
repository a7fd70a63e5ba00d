// Stand-in for the framework: the entity holder of the new configuration.
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;

import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface INewEntityParameterHolder extends IEntityParameterHolder {
  @Override
  Stream<INewAttributeParameterHolder> getItems();

  @Override
  @Nullable
  INewAttributeParameterHolder getItemByName(String name);

  @Override
  INewAttributeParameterHolder find(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer);

  @Override
  @Nullable
  INewAttributeParameterHolder tryFind(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer);

  @Override
  <V> INewAttributeParameterHolder find(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer, V value);

  @Override
  @Nullable
  <V> INewAttributeParameterHolder tryFind(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer, V value);

  @Override
  INewEntitiesModelParameterHolder getOwner();

  @Override
  @Nullable
  INewEntityParameterHolder getParent();
}
