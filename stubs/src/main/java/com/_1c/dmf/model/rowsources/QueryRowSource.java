// Stand-in for the framework (not the real framework): a subquery used as a row source.
package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.query.Query.QueryColumn;

import java.util.List;
import java.util.stream.Collectors;

public final class QueryRowSource implements RowSourceWithColumns {

  private final Query query;

  QueryRowSource(Query query) {
    this.query = query;
  }

  public Query getQuery() {
    return query;
  }

  @Override
  public List<String> getColumnNames() {
    return query.getColumns().stream().map(QueryColumn::getName).collect(Collectors.toUnmodifiableList());
  }

  @Override
  public DataTypeList getColumnTypes(String name) {
    return expression(name).getTypes();
  }

  @Override
  public boolean isColumnNullable(String name) {
    return expression(name).isNullable();
  }

  private Expression expression(String name) {
    return query.getColumns().stream().filter(c -> c.getName().equals(name)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No column " + name + " in " + this))
        .getExpression();
  }

  @Override
  public String toString() {
    return "(" + query + ")";
  }
}
