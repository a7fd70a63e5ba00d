// Stand-in for the framework (not the real framework): writer of nested lists of strings.
package com._1c.v8.core.streams.api;

public interface IListOutStream extends AutoCloseable {

  void putBeginOfList();

  void putEndOfList();

  void put(String value);

  @Override
  void close();
}
