// Stand-in for the framework (not the real framework): writes lists in the brace text format {"a",{}}.
package com._1c.v8.core.streams.text;

import com._1c.v8.core.streams.api.IListOutStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

public final class TextListOutStream implements IListOutStream {

  private final Writer writer;
  // True when the next item must be preceded by a comma.
  private boolean afterItem;

  public TextListOutStream(Writer writer) {
    this.writer = writer;
  }

  @Override
  public void putBeginOfList() {
    item("{");
    afterItem = false;
  }

  @Override
  public void putEndOfList() {
    write("}");
    afterItem = true;
  }

  @Override
  public void put(String value) {
    item("\"" + value.replace("\"", "\"\"") + "\"");
  }

  @Override
  public void close() {
    try {
      writer.flush();
      writer.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void item(String text) {
    write(afterItem ? "," + text : text);
    afterItem = true;
  }

  private void write(String text) {
    try {
      writer.write(text);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
