// Stand-in for the framework (not the real framework): a reference by name to a row source with given columns.
package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class NamedRowSourceReference implements RowSourceWithColumns {

  private final String name;
  private final ImmutableList<String> columns;
  private final ImmutableList<DataTypeList> types;
  private final ImmutableList<Boolean> nullable;

  NamedRowSourceReference(String name, List<String> columns, List<DataTypeList> types, List<Boolean> nullable) {
    if (types.size() != columns.size() || nullable.size() != columns.size()) {
      throw new IllegalArgumentException("Columns, types and nullability lists differ in size");
    }
    this.name = name;
    this.columns = ImmutableList.copyOf(columns);
    this.types = ImmutableList.copyOf(types);
    this.nullable = ImmutableList.copyOf(nullable);
  }

  public String getName() {
    return name;
  }

  @Override
  public List<String> getColumnNames() {
    return columns;
  }

  @Override
  public DataTypeList getColumnTypes(String name) {
    return types.get(index(name));
  }

  @Override
  public boolean isColumnNullable(String name) {
    return nullable.get(index(name));
  }

  private int index(String column) {
    int index = columns.indexOf(column);
    if (index < 0) {
      throw new IllegalArgumentException("No column " + column + " in " + name);
    }
    return index;
  }

  @Override
  public String toString() {
    return name;
  }
}
