/*
 * Base wrapper that pairs a comparison context with an entity parameter holder. Both are checked
 * non-null at construction, so subclasses can resolve the entity's parameters against that context
 * and build row sources over the wrapped entity.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com.google.common.base.Preconditions;

public class EntityWrapper {

  protected final IComparisonContext context;
  protected final IEntityParameterHolder parameterHolder;

  protected EntityWrapper(final IComparisonContext context, final IEntityParameterHolder parameterHolder) {
    Preconditions.checkNotNull(context, "context must not be null");
    Preconditions.checkNotNull(parameterHolder, "parameterHolder must not be null");
    this.context = context;
    this.parameterHolder = parameterHolder;
  }

  /**
   * Builds a row source that reads directly from the wrapped entity, with no filter of its own.
   */
  public FromEntityReference createEntityReference() {
    return RowSources.fromEntity(parameterHolder.getEntity());
  }

  public IEntityParameterHolder parameterHolder() {
    return parameterHolder;
  }

  public Entity entity() {
    return parameterHolder.getEntity();
  }
}
