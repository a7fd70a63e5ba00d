// Stand-in for the framework (not the real framework): a constant reference to a row of a table.
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;

import java.util.Objects;
import java.util.UUID;

public class RefConstExpression extends ConstExpression {

  RefConstExpression(RefValue value) {
    super(value, DataTypeList.typeList(DataType.refOne(value.getTable())), false);
  }

  public static final class RefValue {

    private final String table;
    private final UUID id;

    public RefValue(String table, UUID id) {
      this.table = table;
      this.id = id;
    }

    public String getTable() {
      return table;
    }

    public UUID getId() {
      return id;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof RefValue)) {
        return false;
      }
      RefValue other = (RefValue) o;
      return table.equals(other.table) && id.equals(other.id);
    }

    @Override
    public int hashCode() {
      return Objects.hash(table, id);
    }

    @Override
    public String toString() {
      return table + ":" + id;
    }
  }
}
