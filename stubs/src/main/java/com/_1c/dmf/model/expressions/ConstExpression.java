// Stand-in for the framework (not the real framework): a constant value with its types; prints as a literal.
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.RefConstExpression.RefValue;
import com.google.common.io.BaseEncoding;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import javax.annotation.Nullable;

public class ConstExpression extends Expression {

  private static final UUID EMPTY_ID = new UUID(0, 0);
  private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

  @Nullable
  private final Object value;
  private final DataTypeList types;
  private final boolean nullable;

  ConstExpression(@Nullable Object value, DataTypeList types, boolean nullable) {
    this.value = value instanceof byte[] ? ((byte[]) value).clone() : value;
    this.types = types;
    this.nullable = nullable;
  }

  @Nullable
  public Object getValue() {
    return value instanceof byte[] ? ((byte[]) value).clone() : value;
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
    if (value == null) {
      return "UNDEFINED";
    } else if (value instanceof Boolean) {
      return (Boolean) value ? "TRUE" : "FALSE";
    } else if (value instanceof BigDecimal) {
      return ((BigDecimal) value).toPlainString();
    } else if (value instanceof String) {
      return "'" + ((String) value).replace("'", "''") + "'";
    } else if (value instanceof byte[]) {
      return "0x" + BaseEncoding.base16().encode((byte[]) value);
    } else if (value instanceof LocalDateTime) {
      return "DATETIME(" + DATE_TIME.format((LocalDateTime) value) + ")";
    } else if (value instanceof RefValue) {
      RefValue ref = (RefValue) value;
      return ref.getId().equals(EMPTY_ID)
          ? "EMPTYREF(" + ref.getTable() + ")"
          : "REF(" + ref.getTable() + ", " + ref.getId() + ")";
    }
    return String.valueOf(value);
  }
}
