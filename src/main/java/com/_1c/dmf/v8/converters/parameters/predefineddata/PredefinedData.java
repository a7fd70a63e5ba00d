package com._1c.dmf.v8.converters.parameters.predefineddata;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Predefined items of a metadata object: per predefined id, the parent's predefined id and a value
 * per column.
 */
public final class PredefinedData {

  private final List<String> columns;
  private final Map<UUID, Row> rows = new LinkedHashMap<>();

  public PredefinedData(final List<String> columns) {
    this.columns = ImmutableList.copyOf(columns);
  }

  /**
   * Adds an item with one value per column.
   */
  public PredefinedData addRow(final UUID predefinedId, @Nullable final UUID parentId, final Object... values) {
    Preconditions.checkArgument(values.length == columns.size(), "row \"%s\" must have %s values", predefinedId,
      columns.size());
    rows.put(predefinedId, new Row(parentId, values.clone()));
    return this;
  }

  public Set<UUID> getIds() {
    return Collections.unmodifiableSet(rows.keySet());
  }

  public boolean hasColumn(final String column) {
    return columns.contains(column);
  }

  public List<String> getColumns() {
    return columns;
  }

  /**
   * The item's value in the column; null where the item or the column is absent.
   */
  @Nullable
  public Object getPredefinedDataValue(final UUID predefinedId, final String column) {
    Row row = rows.get(predefinedId);
    int index = columns.indexOf(column);
    return row == null || index < 0 ? null : row.values[index];
  }

  /**
   * The predefined id of the item's parent; null where the item is absent or has no parent.
   */
  @Nullable
  public UUID getPredefinedParent(final UUID predefinedId) {
    Row row = rows.get(predefinedId);
    return row == null ? null : row.parentId;
  }

  @Override
  public String toString() {
    return "PredefinedData" + rows.keySet();
  }

  private static final class Row {
    @Nullable
    private final UUID parentId;
    private final Object[] values;

    private Row(@Nullable final UUID parentId, final Object[] values) {
      this.parentId = parentId;
      this.values = values;
    }
  }
}
