// Stand-in for the framework: the order in which converters apply.
package com._1c.dmf.comparator;

public enum ConverterPriority {
  SECONDARY, POST, ABSOLUTE
}
