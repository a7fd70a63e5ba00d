// Stand-in for the framework (not the real framework): how an entity's rows are filled from a row source.
package com._1c.dmf.model.changes;

import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.RowSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;

public final class Migration {

  private final Entity entity;
  private final RowSource rowSource;
  @Nullable
  private final BooleanExpression filter;
  private final Map<Attribute, Expression> attributeExpressions;

  public Migration(Entity entity, RowSource rowSource, @Nullable BooleanExpression filter,
      Map<Attribute, Expression> attributeExpressions) {
    this.entity = entity;
    this.rowSource = rowSource;
    this.filter = filter;
    this.attributeExpressions = Collections.unmodifiableMap(new LinkedHashMap<>(attributeExpressions));
  }

  public Entity getEntity() {
    return entity;
  }

  public RowSource getRowSource() {
    return rowSource;
  }

  @Nullable
  public BooleanExpression getFilter() {
    return filter;
  }

  @Nullable
  public Expression getAttributeExpression(Attribute a) {
    return attributeExpressions.get(a);
  }
}
