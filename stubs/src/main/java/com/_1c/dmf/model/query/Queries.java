// Stand-in for the framework (not the real framework): factories of queries and their parts.
package com._1c.dmf.model.query;

import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.query.Query.QueryColumn;
import com._1c.dmf.model.rowsources.RowSource;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class Queries {

  private Queries() {
  }

  public static QueryColumn column(String name, Expression expression) {
    return new QueryColumn(name, expression);
  }

  public static List<QueryColumn> columns(QueryColumn... columns) {
    return ImmutableList.copyOf(columns);
  }

  public static RowSource from(RowSource source) {
    return source;
  }

  public static Where where(BooleanExpression condition) {
    return new Where(condition);
  }

  public static GroupBy groupBy(Expression... expressions) {
    return new GroupBy(ImmutableList.copyOf(expressions));
  }

  public static Query select(List<QueryColumn> columns, RowSource from) {
    return new Query(columns, from, null, ImmutableList.of());
  }

  public static Query select(List<QueryColumn> columns, RowSource from, Where where) {
    return new Query(columns, from, where.condition, ImmutableList.of());
  }

  public static Query select(List<QueryColumn> columns, RowSource from, GroupBy groupBy) {
    return new Query(columns, from, null, groupBy.expressions);
  }

  public static final class Where {

    private final BooleanExpression condition;

    private Where(BooleanExpression condition) {
      this.condition = condition;
    }
  }

  public static final class GroupBy {

    private final List<Expression> expressions;

    private GroupBy(List<Expression> expressions) {
      this.expressions = expressions;
    }
  }
}
