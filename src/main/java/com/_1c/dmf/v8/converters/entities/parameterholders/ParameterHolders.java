/*
 * Builds row-source parameter holders that say where rows come from, what items each row has and
 * which parameters apply, either straight from an entity reference or from a query. Each factory
 * wraps the row source, the entity and an optional parent reference expression in a
 * RowSourceParameterHolder. That holder reads its parent and parameters through the entity but
 * keeps its own fixed item list. Items are RowSourceItem values that pair a name and an expression
 * with parameters, and their types and nullability come from the expression. Lookups by name or by
 * parameter pointer scan the items in order and take the first match; find throws where tryFind
 * returns null.
 */
package com._1c.dmf.v8.converters.entities.parameterholders;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.configuration.ParameterCollection;
import com._1c.dmf.model.configuration.ParameterCollection.ParameterCollectionBuilder;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.query.Query.QueryColumn;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.model.rowsources.RowSources;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Row sources that converters hand on, each with its items and parameters.
 */
public final class ParameterHolders {

  private ParameterHolders() {
  }

  /**
   * The entity's rows: one item per attribute, read from one reference to the entity, with the
   * attribute's parameters. The row source carries the entity's parameters and parent.
   */
  public static IRowSourceParameterHolder fromEntity(final IEntityParameterHolder entity) {
    FromEntityReference reference = RowSources.fromEntity(entity.getEntity());
    // The parent reference expression is built only where the entity has a parent, and otherwise
    // stays null. The items keep the entity's item order in an immutable list.
    return new RowSourceParameterHolder(
      reference,
      entity,
      entity.getParent() == null ? null : Expressions.parentRef(reference),
      entity.getItems()
        .map(attr -> new RowSourceItem(attr.getName(), Expressions.attribute(reference, attr.getAttribute()),
          attr.getParameters()))
        .collect(ImmutableList.toImmutableList()));
  }

  /**
   * The query's rows: one item per column. A column takes the parameters given for it, else those of
   * the entity's attribute of that name.
   */
  public static IRowSourceParameterHolder fromQuery(final IEntityParameterHolder entity, final Query query,
                                                    final Map<String, ParameterCollection> parameters) {
    // No parent column is named, so this holder's getParentReferenceExpression always returns
    // null.
    QueryRowSource rowSource = RowSources.fromQuery(query);
    return new RowSourceParameterHolder(rowSource, entity, null, items(entity, rowSource, parameters));
  }

  /**
   * As fromQuery, where the parent column holds each row's parent reference.
   */
  public static IRowSourceParameterHolder fromQuery(final IEntityParameterHolder entity, final Query query,
                                                    final String parentColumn) {
    // The parent expression reads the named column of the same row source. That column is still
    // turned into an ordinary item, because items covers every query column. An empty override map
    // makes each column fall back to the same-named attribute or to an empty collection.
    QueryRowSource rowSource = RowSources.fromQuery(query);
    return new RowSourceParameterHolder(rowSource, entity, Expressions.column(rowSource, parentColumn),
      items(entity, rowSource, Collections.emptyMap()));
  }

  /**
   * Builds one item per query column, in column order, and each expression reads that column from
   * the row source.
   */
  private static List<IRowSourceItem> items(final IEntityParameterHolder entity, final QueryRowSource rowSource,
                                            final Map<String, ParameterCollection> parameters) {
    ImmutableList.Builder<IRowSourceItem> items = ImmutableList.builder();
    for (QueryColumn column : rowSource.getQuery().getColumns()) {
      IAttributeParameterHolder attr = entity.getItemByName(column.getName());
      // An explicit entry in parameters comes first. Because containsKey is tested rather than the
      // result of get, a key mapped to null still wins. Next comes the same-named entity
      // attribute, then a new empty collection. Example: columns A, B and C with parameters {A:
      // p}, where only B matches an attribute, gives A→p, B→B's attribute parameters and C→empty.
      ParameterCollection columnParameters = parameters.containsKey(column.getName())
        ? parameters.get(column.getName())
        : attr != null ? attr.getParameters() : ParameterCollectionBuilder.parameterCollection().build();
      items.add(new RowSourceItem(column.getName(), Expressions.column(rowSource, column.getName()), columnParameters));
    }
    return items.build();
  }

  /**
   * Immutable item of a row source. Its types and nullability are not stored but are read from the
   * expression on each call.
   */
  private static final class RowSourceItem implements IRowSourceItem {
    private final String name;
    private final Expression expression;
    private final ParameterCollection parameters;

    private RowSourceItem(final String name, final Expression expression, final ParameterCollection parameters) {
      this.name = name;
      this.expression = expression;
      this.parameters = parameters;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Expression getExpression() {
      return expression;
    }

    @Override
    public DataTypeList getTypes() {
      return expression.getTypes();
    }

    @Override
    public boolean isNullable() {
      return expression.isNullable();
    }

    @Override
    public ParameterCollection getParameters() {
      return parameters;
    }

    @Override
    public String toString() {
      return name + " = " + expression;
    }
  }

  /**
   * Joins a row source with the entity it came from. Parent and parameters are read through the
   * entity on every call, while the items and the parent reference expression are fixed at
   * construction.
   */
  private static final class RowSourceParameterHolder implements IRowSourceParameterHolder {
    private final RowSource rowSource;
    private final IEntityParameterHolder entity;
    /**
     * Null where rows carry no parent link, as in fromQuery with a parameter map or an entity
     * without a parent.
     */
    @Nullable
    private final Expression parentReference;
    private final List<IRowSourceItem> items;

    private RowSourceParameterHolder(final RowSource rowSource, final IEntityParameterHolder entity,
                                     @Nullable final Expression parentReference, final List<IRowSourceItem> items) {
      this.rowSource = rowSource;
      this.entity = entity;
      this.parentReference = parentReference;
      this.items = items;
    }

    @Override
    public RowSource getRowSource() {
      return rowSource;
    }

    @Nullable
    @Override
    public IEntityParameterHolder getParent() {
      return entity.getParent();
    }

    @Nullable
    @Override
    public Expression getParentReferenceExpression() {
      return parentReference;
    }

    @Override
    public ParameterCollection getParameters() {
      return entity.getParameters();
    }

    @Override
    public Stream<IRowSourceItem> getItems() {
      return items.stream();
    }

    @Nullable
    @Override
    public IRowSourceItem getItemByName(final String name) {
      // Names are compared with equals, so case matters; an unknown name gives null.
      return first(item -> item.getName().equals(name));
    }

    @Override
    public IRowSourceItem find(final IComparisonContext context,
                               final IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer) {
      // Same search as tryFind, but a missing item becomes a NoSuchElementException that names the
      // entity and the pointer.
      return found(tryFind(context, pointer), pointer);
    }

    @Nullable
    @Override
    public IRowSourceItem tryFind(final IComparisonContext context,
                                  final IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer) {
      return first(item -> pointer.isPresent(context, item));
    }

    @Override
    public <V> IRowSourceItem find(final IComparisonContext context,
                                   final IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer,
                                   final V value) {
      return found(tryFind(context, pointer, value), pointer);
    }

    @Nullable
    @Override
    public <V> IRowSourceItem tryFind(final IComparisonContext context,
                                      final IParameterPointer<? super IParametersHolder, ? super IComparisonContext, V> pointer,
                                      final V value) {
      // isPresent is tested first, so value is read only on items that carry the parameter, which
      // avoids the exception ParameterPointer.value throws for an absent one. Objects.equals lets
      // a null value match a stored null.
      return first(item -> pointer.isPresent(context, item) && Objects.equals(pointer.value(context, item), value));
    }

    @Nullable
    private IRowSourceItem first(final Predicate<IRowSourceItem> predicate) {
      // Linear scan in item order; where several items match, the earliest wins.
      return items.stream().filter(predicate).findFirst().orElse(null);
    }

    /**
     * The pointer is typed Object because it is used only through its toString in the message.
     */
    private IRowSourceItem found(@Nullable final IRowSourceItem item, final Object pointer) {
      if (item == null) {
        throw new NoSuchElementException(String.format("row source of \"%s\" has no item with %s", entity, pointer));
      }
      return item;
    }

    @Override
    public String toString() {
      return rowSource.toString();
    }
  }
}
