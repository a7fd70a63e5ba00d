// Stand-in for the framework (not the real framework): rows of an entity reached through a reference expression.
package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.Expression;

import javax.annotation.Nullable;

public class EntityReference implements RowSource {

  @Nullable
  private final Expression refExpression;
  private final Entity entity;

  EntityReference(@Nullable Expression refExpression, Entity entity) {
    this.refExpression = refExpression;
    this.entity = entity;
  }

  public Entity getEntity() {
    return entity;
  }

  @Override
  public String toString() {
    return "REF(" + refExpression + " -> " + entity.getName() + ")";
  }
}
