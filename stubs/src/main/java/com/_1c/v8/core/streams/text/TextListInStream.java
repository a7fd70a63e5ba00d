// Stand-in for the framework (not the real framework): reads lists in the brace text format {"a",{}}.
package com._1c.v8.core.streams.text;

import com._1c.v8.core.streams.api.IListInStream;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

public final class TextListInStream implements IListInStream {

  private static final int NONE = -2;

  private final Reader reader;
  private int peeked = NONE;
  // True after an item or '}': the next item must come after a comma.
  private boolean afterItem;

  public TextListInStream(Reader reader) {
    this.reader = reader;
  }

  @Override
  public void getBeginOfList() {
    expect('{');
    afterItem = false;
  }

  @Override
  public void getEndOfList() {
    expect('}');
    afterItem = true;
  }

  @Override
  public boolean isEndOfList() {
    return nextToken() == '}';
  }

  @Override
  public String getString() {
    expect('"');
    StringBuilder sb = new StringBuilder();
    while (true) {
      int c = read();
      if (c < 0) {
        throw new IllegalStateException("Unterminated string");
      }
      if (c == '"') {
        if (peek() != '"') {
          break;
        }
        read();
      }
      sb.append((char) c);
    }
    afterItem = true;
    return sb.toString();
  }

  @Override
  public void close() {
    try {
      reader.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void expect(char token) {
    int c = nextToken();
    if (c != token) {
      throw new IllegalStateException("Expected '" + token + "' but found " + describe(c));
    }
    read();
  }

  // Skips whitespace and the comma between items; returns the first char of the next token without consuming it.
  private int nextToken() {
    skipWhitespace();
    int c = peek();
    if (afterItem && c == ',') {
      read();
      afterItem = false;
      skipWhitespace();
      c = peek();
      if (c == '}') {
        throw new IllegalStateException("Unexpected '}' after ','");
      }
    } else if (afterItem && c != '}') {
      throw new IllegalStateException("Expected ',' or '}' but found " + describe(c));
    }
    return c;
  }

  private void skipWhitespace() {
    while (Character.isWhitespace(peek())) {
      read();
    }
  }

  private static String describe(int c) {
    return c < 0 ? "end of input" : "'" + (char) c + "'";
  }

  private int peek() {
    if (peeked == NONE) {
      try {
        peeked = reader.read();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return peeked;
  }

  private int read() {
    int c = peek();
    peeked = NONE;
    return c;
  }
}
