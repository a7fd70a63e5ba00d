// Stand-in for the framework (not the real framework): a row source with named, typed columns.
package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;

import java.util.List;

public interface RowSourceWithColumns extends RowSource {

  List<String> getColumnNames();

  DataTypeList getColumnTypes(String name);

  boolean isColumnNullable(String name);
}
