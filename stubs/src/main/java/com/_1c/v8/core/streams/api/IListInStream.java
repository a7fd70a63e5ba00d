// Stand-in for the framework (not the real framework): reader of nested lists of strings.
package com._1c.v8.core.streams.api;

public interface IListInStream extends AutoCloseable {

  void getBeginOfList();

  void getEndOfList();

  boolean isEndOfList();

  String getString();

  @Override
  void close();
}
