// Stand-in for the framework: the context of a comparison against one source row source.
package com._1c.dmf.comparator;

import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;

public interface IRowSourceComparisonContext extends IComparisonContext {
  IRowSourceParameterHolder getRowSource();
}
