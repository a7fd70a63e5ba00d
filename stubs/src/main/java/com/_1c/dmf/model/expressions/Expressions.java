// Stand-in for the framework (not the real framework): expression factories with types, nullability and text.
package com._1c.dmf.model.expressions;

import static com._1c.dmf.model.entities.DataTypeList.typeList;
import static com._1c.dmf.model.entities.DataTypeList.union;

import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.RefConstExpression.RefValue;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

public final class Expressions {

  private Expressions() {
  }

  // Constants

  public static ConstExpression boolValue(boolean value) {
    return new ConstExpression(value, typeList(DataType.bool()), false);
  }

  public static ConstExpression numericValue(BigDecimal value) {
    return new ConstExpression(value, typeList(DataType.numeric()), false);
  }

  public static ConstExpression numericValue(long value) {
    return numericValue(BigDecimal.valueOf(value));
  }

  public static ConstExpression stringValue(String value) {
    return new ConstExpression(value, typeList(DataType.string(value.length())), false);
  }

  public static ConstExpression binaryValue(byte[] value) {
    return new ConstExpression(value, typeList(DataType.binary(value.length)), false);
  }

  public static ConstExpression zeroDate() {
    return new ConstExpression(LocalDateTime.of(1, 1, 1, 0, 0, 0), typeList(DataType.dateTime()), false);
  }

  public static ConstExpression undefinedValue() {
    return new ConstExpression(null, typeList(), false);
  }

  public static ConstExpression nullRef(String table) {
    return new ConstExpression(new RefValue(table, new UUID(0, 0)), typeList(DataType.refOne(table)), false);
  }

  public static ConstExpression refValue(RefValue value) {
    return new RefConstExpression(value);
  }

  public static NullConstExpression nullValue(DataTypeList types) {
    return new NullConstExpression(types);
  }

  public static Expression zero() {
    return numericValue(0);
  }

  // References

  public static AttributeExpression attribute(EntityReference ref, Attribute attr) {
    return new AttributeExpression(ref, attr);
  }

  public static Expression column(RowSourceWithColumns source, String name) {
    Preconditions.checkArgument(source.getColumnNames().contains(name), "No column %s in %s", name, source);
    return new Node(source.getColumnTypes(name), source.isColumnNullable(name), false, source + "." + name);
  }

  public static Expression parentRef(EntityReference ref) {
    Entity parent = ref.getEntity().getParent();
    Preconditions.checkArgument(parent != null, "%s has no parent", ref.getEntity());
    return new Node(typeList(DataType.refOne(parent.getName())), false, false, "PARENT(" + ref + ")");
  }

  public static Expression refSelfToRefOne(Expression e) {
    return new Node(e.getTypes(), e.isNullable(), false, "REFONE(" + e + ")");
  }

  public static Expression refIdToBinary(Expression e) {
    return new Node(typeList(DataType.binary(16)), e.isNullable(), false, "REFID(" + e + ")");
  }

  public static Expression scalar(QueryRowSource q) {
    Query query = q.getQuery();
    return new Node(query.getColumns().get(0).getExpression().getTypes(), true, false, "(" + query + ")");
  }

  // Boolean

  public static BooleanExpression eq(Expression a, Expression b) {
    return new BoolNode(true, operand(a) + " = " + operand(b));
  }

  public static BooleanExpression lt(Expression a, Expression b) {
    return new BoolNode(true, operand(a) + " < " + operand(b));
  }

  public static BooleanExpression not(BooleanExpression e) {
    return new BoolNode(true, "NOT (" + e + ")");
  }

  public static BooleanExpression and(BooleanExpression a, BooleanExpression b) {
    return new BoolNode(true, "(" + a + ") AND (" + b + ")");
  }

  public static BooleanExpression or(BooleanExpression a, BooleanExpression b) {
    return new BoolNode(true, "(" + a + ") OR (" + b + ")");
  }

  public static BooleanExpression isNull(Expression e) {
    return new BoolNode(true, operand(e) + " IS NULL");
  }

  public static BooleanExpression isTrue(Expression e) {
    return new BoolNode(true, operand(e) + " IS TRUE");
  }

  public static BooleanExpression in(Expression e, List<? extends Expression> values) {
    String list = values.stream().map(Expressions::operand).collect(Collectors.joining(", "));
    return new BoolNode(true, operand(e) + " IN (" + list + ")");
  }

  public static BooleanExpression isRefTo(Expression e, Set<String> tables) {
    return new BoolNode(true, operand(e) + " REFERS TO (" + String.join(", ", new TreeSet<>(tables)) + ")");
  }

  public static BooleanExpression hasTypeKind(Expression e, DataTypeKind kind) {
    return new BoolNode(false, "HASTYPEKIND(" + e + ", " + kind + ")");
  }

  // Others

  public static Expression if_(BooleanExpression condition, Then then, Else else_) {
    Expression a = then.expression;
    Expression b = else_.expression;
    return new Node(union(a.getTypes(), b.getTypes()), a.isNullable() || b.isNullable(), false,
        "CASE WHEN " + condition + " THEN " + a + " ELSE " + b + " END");
  }

  public static Then then(Expression e) {
    return new Then(e);
  }

  public static Else else_(Expression e) {
    return new Else(e);
  }

  public static Expression coalesce(Expression a, Expression b) {
    return new Node(union(a.getTypes(), b.getTypes()), a.isNullable() && b.isNullable(), false,
        "COALESCE(" + a + ", " + b + ")");
  }

  public static Expression extendToTypes(Expression e, DataTypeList types) {
    // A widening only: prints as the expression itself.
    return new Node(union(e.getTypes(), types), e.isNullable(), isInfix(e), e.toString());
  }

  public static Expression cast(Expression e, DataTypeList types) {
    return new Node(types, e.isNullable(), false, "CAST(" + e + " AS " + types + ")");
  }

  public static Expression reduceToType(Expression e, DataTypeKind kind) {
    DataTypeList types = typeList(e.getTypes().getTypes().stream()
        .filter(t -> t.getKind() == kind).toArray(DataType[]::new));
    return new Node(types, e.isNullable(), false, "REDUCE(" + e + ", " + kind + ")");
  }

  public static Expression plus(Expression a, Expression b) {
    return new Node(typeList(DataType.numeric()), a.isNullable() || b.isNullable(), true,
        operand(a) + " + " + operand(b));
  }

  public static Expression count() {
    return new Node(typeList(DataType.numeric()), false, false, "COUNT(*)");
  }

  public static final class Then {

    private final Expression expression;

    private Then(Expression expression) {
      this.expression = expression;
    }
  }

  public static final class Else {

    private final Expression expression;

    private Else(Expression expression) {
      this.expression = expression;
    }
  }

  // Infix operations are put in parentheses when they are operands of another infix operation.
  private static String operand(Expression e) {
    return isInfix(e) ? "(" + e + ")" : e.toString();
  }

  private static boolean isInfix(Expression e) {
    return e instanceof Node && ((Node) e).infix || e instanceof BoolNode && ((BoolNode) e).infix;
  }

  private static final class Node extends Expression {

    private final DataTypeList types;
    private final boolean nullable;
    private final boolean infix;
    private final String text;

    Node(DataTypeList types, boolean nullable, boolean infix, String text) {
      this.types = types;
      this.nullable = nullable;
      this.infix = infix;
      this.text = text;
    }

    @Override
    public DataTypeList getTypes() {
      return types;
    }

    @Override
    public boolean isNullable() {
      return nullable;
    }

    @Override
    public String toString() {
      return text;
    }
  }

  private static final class BoolNode extends BooleanExpression {

    private final boolean infix;
    private final String text;

    BoolNode(boolean infix, String text) {
      this.infix = infix;
      this.text = text;
    }

    @Override
    public boolean isNullable() {
      return false;
    }

    @Override
    public String toString() {
      return text;
    }
  }
}
