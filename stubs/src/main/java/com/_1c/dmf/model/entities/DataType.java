// Stand-in for the framework (not the real framework): a data type value (kind, length, referenced table).
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;

import java.util.Objects;
import javax.annotation.Nullable;

public final class DataType {

  private final DataTypeKind kind;
  private final int length;
  @Nullable
  private final String refTable;

  private DataType(DataTypeKind kind, int length, @Nullable String refTable) {
    this.kind = kind;
    this.length = length;
    this.refTable = refTable;
  }

  public static DataType bool() {
    return new DataType(DataTypeKind.BOOLEAN, 0, null);
  }

  public static DataType numeric() {
    return new DataType(DataTypeKind.NUMERIC, 0, null);
  }

  public static DataType string(int length) {
    return new DataType(DataTypeKind.STRING, length, null);
  }

  public static DataType dateTime() {
    return new DataType(DataTypeKind.DATE_TIME, 0, null);
  }

  public static DataType binary(int length) {
    return new DataType(DataTypeKind.BINARY, length, null);
  }

  public static DataType refAny() {
    return new DataType(DataTypeKind.REF, 0, null);
  }

  public static DataType refOne(String table) {
    return new DataType(DataTypeKind.REF, 0, Preconditions.checkNotNull(table));
  }

  public DataTypeKind getKind() {
    return kind;
  }

  @Nullable
  public String getRefTable() {
    return refTable;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DataType)) {
      return false;
    }
    DataType other = (DataType) o;
    return kind == other.kind && length == other.length && Objects.equals(refTable, other.refTable);
  }

  @Override
  public int hashCode() {
    return Objects.hash(kind, length, refTable);
  }

  @Override
  public String toString() {
    switch (kind) {
      case BOOLEAN:
        return "Boolean";
      case NUMERIC:
        return "Number";
      case STRING:
        return length == 0 ? "String" : "String(" + length + ")";
      case DATE_TIME:
        return "DateTime";
      case BINARY:
        return length == 0 ? "Binary" : "Binary(" + length + ")";
      default:
        return refTable == null ? "Ref" : "Ref(" + refTable + ")";
    }
  }
}
