// Stand-in for the framework (not the real framework): ordered list of distinct data types.
package com._1c.dmf.model.entities;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class DataTypeList implements Iterable<DataType> {

  private final ImmutableList<DataType> types;

  private DataTypeList(Collection<DataType> types) {
    this.types = ImmutableList.copyOf(new LinkedHashSet<>(types));
  }

  public static DataTypeList typeList(DataType... types) {
    return new DataTypeList(Arrays.asList(types));
  }

  public static DataTypeList union(DataTypeList... lists) {
    Set<DataType> all = new LinkedHashSet<>();
    for (DataTypeList list : lists) {
      all.addAll(list.types);
    }
    return new DataTypeList(all);
  }

  public List<DataType> getTypes() {
    return types;
  }

  public boolean contains(DataTypeKind kind) {
    return types.stream().anyMatch(t -> t.getKind() == kind);
  }

  public int size() {
    return types.size();
  }

  @Override
  public Iterator<DataType> iterator() {
    return types.iterator();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DataTypeList && types.equals(((DataTypeList) o).types);
  }

  @Override
  public int hashCode() {
    return types.hashCode();
  }

  @Override
  public String toString() {
    return types.toString();
  }
}
