package com._1c.dmf.v8.converters.entities.predefineddata;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Helpers over the predefined data of metadata objects.
 */
public final class PredefinedDataUtils {

  private PredefinedDataUtils() {
  }

  /**
   * Ids of the old metadata object's predefined items whose row differs in the new data (a value
   * or the parent) or is gone from it. Empty for a new metadata object or where either side has
   * no predefined data.
   */
  public static IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>> changedPredefinedForChangeRecRegister() {
    return new IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>>() {
      @Override
      public boolean isPresent(final IComparisonContext context, final INewEntityParameterHolder mdObject) {
        return true;
      }

      @Override
      public Set<UUID> value(final IComparisonContext context, final INewEntityParameterHolder mdObject) {
        IOldEntityParameterHolder oldMdObject = Parameters.MD_OBJECT_ID.isPresent(context, mdObject)
          ? Correlations.oldMdObjectOrNull(context, mdObject)
          : null;
        PredefinedData newData = Parameters.PREDEFINED_DATA.valueOrNull(context, mdObject);
        PredefinedData oldData = oldMdObject == null ? null : Parameters.PREDEFINED_DATA.valueOrNull(context, oldMdObject);
        if (newData == null || oldData == null) {
          return Collections.emptySet();
        }
        return oldData.getIds().stream()
          .filter(id -> !newData.getIds().contains(id)
            || !Objects.equals(oldData.getPredefinedParent(id), newData.getPredefinedParent(id))
            || Stream.concat(oldData.getColumns().stream(), newData.getColumns().stream())
            .anyMatch(column -> !Objects.deepEquals(oldData.getPredefinedDataValue(id, column),
              newData.getPredefinedDataValue(id, column))))
          .collect(ImmutableSet.toImmutableSet());
      }
    };
  }
}
