// Stand-in for the framework (not the real framework): kinds of data types.
package com._1c.dmf.model.entities;

public enum DataTypeKind {
  BOOLEAN, NUMERIC, STRING, DATE_TIME, BINARY, REF
}
