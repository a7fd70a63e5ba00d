// Stand-in for the framework (not the real framework): a SELECT query over a row source.
package com._1c.dmf.model.query;

import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.RowSource;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;
import javax.annotation.Nullable;

public final class Query {

  private final ImmutableList<QueryColumn> columns;
  private final RowSource from;
  @Nullable
  private final BooleanExpression where;
  private final ImmutableList<Expression> groupBy;

  Query(List<QueryColumn> columns, RowSource from, @Nullable BooleanExpression where, List<Expression> groupBy) {
    if (columns.stream().map(QueryColumn::getName).distinct().count() != columns.size()) {
      throw new IllegalArgumentException("Duplicate column names in " + columns);
    }
    this.columns = ImmutableList.copyOf(columns);
    this.from = from;
    this.where = where;
    this.groupBy = ImmutableList.copyOf(groupBy);
  }

  public List<QueryColumn> getColumns() {
    return columns;
  }

  public RowSource getFrom() {
    return from;
  }

  @Override
  public String toString() {
    return "SELECT " + Joiner.on(", ").join(columns) + " FROM " + from
        + (where == null ? "" : " WHERE " + where)
        + (groupBy.isEmpty() ? "" : " GROUP BY " + Joiner.on(", ").join(groupBy));
  }

  public static final class QueryColumn {

    private final String name;
    private final Expression expression;

    QueryColumn(String name, Expression expression) {
      this.name = name;
      this.expression = expression;
    }

    public String getName() {
      return name;
    }

    public Expression getExpression() {
      return expression;
    }

    @Override
    public String toString() {
      return expression + " AS " + name;
    }
  }
}
