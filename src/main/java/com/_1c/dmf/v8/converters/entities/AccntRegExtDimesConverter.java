/*
 * Converts an accounting register's extension-dimension set that already existed in the old
 * configuration. getConvertCondition admits an entity only when it has the
 * ACCNT_REG_EXTENSION_DIMENSION parameter and an old set with the same value exists.
 * createRowSources then builds the single row source from that old set. Both steps find the old
 * set through oldExtDims.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Конвертер набора дополнительных измерений регистра бухгалтерии. Строит таблицу значений из соответствующего
 * набора старой конфигурации.
 */
public class AccntRegExtDimesConverter implements IEntityConverter {

  @Override
  public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
    // Конвертер применяется только к наборам, которые уже были в старой конфигурации.
    return CommonPredicates.and(
      CommonPredicates.has(Parameters.ACCNT_REG_EXTENSION_DIMENSION),
      CommonPredicates.not(isNewExtDims()));
  }

  @Override
  public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
    // Дополнительных проверок нет.
    return (context, parameterHolder) -> true;
  }

  @Override
  public Collection<IRowSourceParameterHolder> createRowSources(
    IEntityComparisonContext context,
    INewEntityParameterHolder entity) {
    // The list holds exactly one row source. oldExtDims is non-null here only for entities that
    // passed the not(isNewExtDims) part of getConvertCondition.
    return ImmutableList.of(ParameterHolders.fromEntity(oldExtDims(context, entity)));
  }

  private static IPredicate<INewEntityParameterHolder, IEntityComparisonContext> isNewExtDims() {
    // A set counts as new when the old model has no entry with the same
    // ACCNT_REG_EXTENSION_DIMENSION value.
    return (context, parameterHolder) -> oldExtDims(context, parameterHolder) == null;
  }

  @Nullable
  private static IOldEntityParameterHolder oldExtDims(IEntityComparisonContext context,
                                                      INewEntityParameterHolder extDims) {
    // The old model is chosen by the new entity's ext zone, so a set is matched only against old
    // sets of that zone. tryFind gives null when nothing matches, hence @Nullable.
    return context.getOldModel(extDims.getEntity().getExtZone()).tryFind(
      context, Parameters.ACCNT_REG_EXTENSION_DIMENSION,
      Parameters.ACCNT_REG_EXTENSION_DIMENSION.value(context, extDims));
  }
}
