package com._1c.dmf.v8.converters.parameters.predefineddata;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Predefined ext-dimension rows of a chart of accounts: per predefined account, its characteristic
 * kinds in line order, each with a value per column.
 */
public final class ChartOfAccountsExtDimPredefinedData {

  private final List<String> columns;
  private final Map<UUID, List<ChartOfAccountsExtDimPredefinedDataRow>> items = new LinkedHashMap<>();

  public ChartOfAccountsExtDimPredefinedData(final List<String> columns) {
    this.columns = ImmutableList.copyOf(columns);
  }

  /**
   * Adds the next row of the account, with one value per column.
   */
  public ChartOfAccountsExtDimPredefinedData addRow(final UUID accountPredefinedId,
                                                    final UUID characteristicKindPredefinedId,
                                                    final Object... data) {
    Preconditions.checkArgument(data.length == columns.size(), "row must have %s values", columns.size());
    items.computeIfAbsent(accountPredefinedId, id -> new ArrayList<>())
      .add(new ChartOfAccountsExtDimPredefinedDataRow(accountPredefinedId, characteristicKindPredefinedId, data.clone()));
    return this;
  }

  public Set<UUID> getAccountIds() {
    return Collections.unmodifiableSet(items.keySet());
  }

  /**
   * The account's rows in line order; empty where it has none.
   */
  public List<ChartOfAccountsExtDimPredefinedDataRow> getItems(final UUID accountPredefinedId) {
    return Collections.unmodifiableList(items.getOrDefault(accountPredefinedId, Collections.emptyList()));
  }

  /**
   * The account's characteristic kinds in line order; empty where it has none.
   */
  public List<UUID> getCharacteristicIds(final UUID accountPredefinedId) {
    return getItems(accountPredefinedId).stream()
      .map(ChartOfAccountsExtDimPredefinedDataRow::getCharacteristicKindPredefinedId)
      .collect(Collectors.toList());
  }

  public boolean hasColumn(final String column) {
    return columns.contains(column);
  }

  /**
   * The index of the column in a row's data; -1 where it is absent.
   */
  public int getColumnIndex(final String column) {
    return columns.indexOf(column);
  }

  /**
   * One predefined ext-dimension row; rows are equal when all their values are (arrays by content).
   */
  public static final class ChartOfAccountsExtDimPredefinedDataRow {
    private final UUID accountPredefinedId;
    private final UUID characteristicKindPredefinedId;
    private final Object[] data;

    private ChartOfAccountsExtDimPredefinedDataRow(final UUID accountPredefinedId,
                                                   final UUID characteristicKindPredefinedId, final Object[] data) {
      this.accountPredefinedId = accountPredefinedId;
      this.characteristicKindPredefinedId = characteristicKindPredefinedId;
      this.data = data;
    }

    public UUID getAccountPredefinedId() {
      return accountPredefinedId;
    }

    public UUID getCharacteristicKindPredefinedId() {
      return characteristicKindPredefinedId;
    }

    public Object[] getData() {
      return data.clone();
    }

    @Override
    public boolean equals(final Object o) {
      if (!(o instanceof ChartOfAccountsExtDimPredefinedDataRow)) {
        return false;
      }
      ChartOfAccountsExtDimPredefinedDataRow other = (ChartOfAccountsExtDimPredefinedDataRow) o;
      return accountPredefinedId.equals(other.accountPredefinedId)
        && characteristicKindPredefinedId.equals(other.characteristicKindPredefinedId)
        && Arrays.deepEquals(data, other.data);
    }

    @Override
    public int hashCode() {
      return Objects.hash(accountPredefinedId, characteristicKindPredefinedId, Arrays.deepHashCode(data));
    }
  }
}
