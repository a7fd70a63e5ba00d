// Stand-in for the framework (not the real framework): marker of anything a query can read rows from.
package com._1c.dmf.model.rowsources;

public interface RowSource {
}
