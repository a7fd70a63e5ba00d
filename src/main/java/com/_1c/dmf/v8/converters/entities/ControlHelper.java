/*
 * Builds Control objects, each pairing a check code and a metadata object's code and id with a
 * query over stored data. canBecomeNonUniqueDueToSeparators decides whether a uniqueness check is
 * needed by comparing the separator names of the old and the new metadata object. controlUnique
 * builds that check as a grouped count query wrapped in a filtering query. Separators are the
 * entity's items that carry the DB_SEPARATOR parameter.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INamedParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.query.Query.QueryColumn;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds the controls that check stored data before a structure change.
 */
public final class ControlHelper {

  /**
   * The inner query names its count column with this, and the outer query finds it by the same
   * name, so both uses must match.
   */
  private static final String COUNT_COLUMN_NAME = "count";

  /**
   * Which separators take part in a uniqueness check.
   */
  public enum SeparationMode {
    ALL
  }

  private ControlHelper() {
  }

  public static Control control(final String code, final String mdObjectCode, final UUID mdObjectId, final Query query) {
    return new Control(code, mdObjectCode, mdObjectId, query);
  }

  /**
   * The old metadata object had a separator attribute that the new one no longer has, so rows that
   * differed only by it can collide. False for a new metadata object.
   */
  public static IPredicate<INewEntityParameterHolder, IComparisonContext> canBecomeNonUniqueDueToSeparators(
    final SeparationMode mode) {
    return (context, entity) -> {
      IOldEntityParameterHolder oldMdObject = Correlations.oldMdObjectOrNull(context, entity);
      // Sets.difference keeps the names found among the old separators but not the new ones: old
      // {A, B} and new {A} give {B}, so the result is true; separators that were only added never
      // make it true.
      return oldMdObject != null
        && !Sets.difference(separatorNames(context, oldMdObject, mode), separatorNames(context, entity, mode)).isEmpty();
    };
  }

  /**
   * A control whose query returns the key values (the entity's separators, then the key attributes,
   * then the other attributes) that occur in more than one row of the entity.
   */
  public static Control controlUnique(final String code, final IEntityComparisonContext context,
                                      final INewEntityParameterHolder entity, final SeparationMode mode,
                                      final List<Attribute> keyAttributes, final List<Attribute> otherAttributes) {
    FromEntityReference source = RowSources.fromEntity(entity.getEntity());
    List<Attribute> attributes = Stream.of(separators(context, entity, mode).map(IAttributeParameterHolder::getAttribute),
        keyAttributes.stream(), otherAttributes.stream())
      .flatMap(stream -> stream)
      .collect(Collectors.toList());
    // Each column keeps its attribute's name, which the outer query uses to find it in the counted
    // row source.
    List<QueryColumn> groupColumns = attributes.stream()
      .map(attr -> Queries.column(attr.getName(), Expressions.attribute(source, attr)))
      .collect(Collectors.toList());
    // The inner query groups the entity's rows by all these columns and counts each group: two
    // rows with key (X, 5) and one with (Y, 5) give (X, 5, 2) and (Y, 5, 1).
    QueryRowSource counted = RowSources.fromQuery(Queries.select(
      ImmutableList.<QueryColumn>builder().addAll(groupColumns)
        .add(Queries.column(COUNT_COLUMN_NAME, Expressions.count())).build(),
      source,
      Queries.groupBy(groupColumns.stream().map(QueryColumn::getExpression).toArray(Expression[]::new))));
    // The outer query keeps the groups where 1 < count and returns only their key columns, so in
    // the example it yields the single row (X, 5).
    return control(code, Parameters.MD_OBJECT_CODE.value(context, entity), Parameters.MD_OBJECT_ID.value(context, entity),
      Queries.select(
        attributes.stream()
          .map(attr -> Queries.column(attr.getName(), Expressions.column(counted, attr.getName())))
          .collect(Collectors.toList()),
        counted,
        Queries.where(Expressions.lt(Expressions.numericValue(1), Expressions.column(counted, COUNT_COLUMN_NAME)))));
  }

  private static Stream<? extends IAttributeParameterHolder> separators(final IComparisonContext context,
                                                                        final IEntityParameterHolder entity,
                                                                        final SeparationMode mode) {
    // Filtering keeps the entity's own item order.
    return entity.getItems().filter(attr -> Parameters.DB_SEPARATOR.isPresent(context, attr));
  }

  private static Set<String> separatorNames(final IComparisonContext context, final IEntityParameterHolder entity,
                                            final SeparationMode mode) {
    // Collecting into a set makes the comparison ignore order and repeated names.
    return separators(context, entity, mode).map(INamedParameterHolder::getName).collect(Collectors.toSet());
  }
}
