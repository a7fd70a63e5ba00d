package com._1c.dmf.v8.converters.entities.changerec;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.v8.converters.parameters.Parameters;

/**
 * Helpers of change-record tables. A change-record table names the metadata object whose changes
 * it records by its CHANGE_REC parameter, the MD_OBJECT_ID of that object.
 */
public final class ChangeRecUtils {

  private ChangeRecUtils() {
  }

  /**
   * The metadata object of the new model whose changes the table records.
   */
  public static INewEntityParameterHolder mdObject(final IComparisonContext context,
                                                   final INewEntityParameterHolder changeRecTable) {
    return changeRecTable.getOwner().find(context, Parameters.MD_OBJECT_ID,
      Parameters.CHANGE_REC.value(context, changeRecTable));
  }

  /**
   * The predicate applied to the recorded metadata object; false for a table that is not a
   * change-record table.
   */
  public static IPredicate<INewEntityParameterHolder, IComparisonContext> newMdObject(
    final IPredicate<? super INewEntityParameterHolder, ? super IComparisonContext> predicate) {
    return (context, changeRecTable) -> Parameters.CHANGE_REC.isPresent(context, changeRecTable)
      && predicate.match(context, mdObject(context, changeRecTable));
  }
}
