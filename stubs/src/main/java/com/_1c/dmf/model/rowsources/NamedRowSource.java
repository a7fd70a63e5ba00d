// Stand-in for the framework (not the real framework): a named table of fixed constant rows.
package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.rowsources.RowSources.FixedData;

import java.util.List;

public final class NamedRowSource implements RowSourceWithColumns {

  private final String name;
  private final FixedData data;

  NamedRowSource(String name, FixedData data) {
    this.name = name;
    this.data = data;
  }

  public String getName() {
    return name;
  }

  public FixedData getData() {
    return data;
  }

  @Override
  public List<String> getColumnNames() {
    return data.getColumns();
  }

  @Override
  public DataTypeList getColumnTypes(String name) {
    int index = index(name);
    DataTypeList types = DataTypeList.typeList();
    for (ConstExpression[] row : data.getRows()) {
      types = DataTypeList.union(types, row[index].getTypes());
    }
    return types;
  }

  @Override
  public boolean isColumnNullable(String name) {
    int index = index(name);
    return data.getRows().stream().anyMatch(row -> row[index].isNullable());
  }

  private int index(String column) {
    int index = data.getColumns().indexOf(column);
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
