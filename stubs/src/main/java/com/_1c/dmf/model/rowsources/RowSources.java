// Stand-in for the framework (not the real framework): factories of row sources, fixed data and joins.
package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Query;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

public final class RowSources {

  private RowSources() {
  }

  public static FromEntityReference fromEntity(Entity entity) {
    return new FromEntityReference(entity);
  }

  public static EntityReference reference(Expression refExpression, Entity entity) {
    return new EntityReference(refExpression, entity);
  }

  public static EntityReference parent(EntityReference ref) {
    return reference(Expressions.parentRef(ref), ref.getEntity().getParent());
  }

  public static QueryRowSource fromQuery(Query query) {
    return new QueryRowSource(query);
  }

  public static NamedRowSource namedRowSource(String name, FixedData data) {
    return new NamedRowSource(name, data);
  }

  public static FixedData fixedData(List<String> columns, List<ConstExpression[]> rows) {
    for (ConstExpression[] row : rows) {
      if (row.length != columns.size()) {
        throw new IllegalArgumentException("Row has " + row.length + " values for " + columns.size() + " columns");
      }
    }
    return new FixedData(columns, rows);
  }

  public static NamedRowSourceReference namedRowSourceReference(String name, List<String> columns,
      List<DataTypeList> types, List<Boolean> nullable) {
    return new NamedRowSourceReference(name, columns, types, nullable);
  }

  public static RowSource innerJoin(RowSource left, RowSource right, BooleanExpression on) {
    return new JoinRowSource(left, right, on, false);
  }

  public static RowSource leftJoin(RowSource left, RowSource right, BooleanExpression on) {
    return new JoinRowSource(left, right, on, true);
  }

  public static BooleanExpression on(BooleanExpression condition) {
    return condition;
  }

  public static final class FixedData {

    private final ImmutableList<String> columns;
    private final ImmutableList<ConstExpression[]> rows;

    private FixedData(List<String> columns, List<ConstExpression[]> rows) {
      this.columns = ImmutableList.copyOf(columns);
      this.rows = rows.stream().map(ConstExpression[]::clone).collect(ImmutableList.toImmutableList());
    }

    public List<String> getColumns() {
      return columns;
    }

    public List<ConstExpression[]> getRows() {
      return rows.stream().map(ConstExpression[]::clone).collect(Collectors.toUnmodifiableList());
    }
  }

  public static final class JoinRowSource implements RowSource {

    private final RowSource left;
    private final RowSource right;
    private final BooleanExpression condition;
    private final boolean isLeft;

    private JoinRowSource(RowSource left, RowSource right, BooleanExpression condition, boolean isLeft) {
      this.left = left;
      this.right = right;
      this.condition = condition;
      this.isLeft = isLeft;
    }

    public RowSource getLeft() {
      return left;
    }

    @Override
    public String toString() {
      return "(" + left + (isLeft ? " LEFT JOIN " : " INNER JOIN ") + right + " ON " + condition + ")";
    }
  }
}
