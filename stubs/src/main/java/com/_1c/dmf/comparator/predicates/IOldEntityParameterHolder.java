// Stand-in for the framework: the entity holder of the old configuration.
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;

import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface IOldEntityParameterHolder extends IEntityParameterHolder {
  @Override
  Stream<IOldAttributeParameterHolder> getItems();

  @Override
  @Nullable
  IOldAttributeParameterHolder getItemByName(String name);

  @Override
  IOldAttributeParameterHolder find(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer);

  @Override
  @Nullable
  IOldAttributeParameterHolder tryFind(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer);

  @Override
  <V> IOldAttributeParameterHolder find(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer, V value);

  @Override
  @Nullable
  <V> IOldAttributeParameterHolder tryFind(IComparisonContext context, IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer, V value);

  @Override
  IOldEntitiesModelParameterHolder getOwner();

  @Override
  @Nullable
  IOldEntityParameterHolder getParent();
}
