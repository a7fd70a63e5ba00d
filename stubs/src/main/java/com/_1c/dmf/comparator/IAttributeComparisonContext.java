// Stand-in for the framework: the context of an attribute comparison.
package com._1c.dmf.comparator;

public interface IAttributeComparisonContext extends IEntityComparisonContext, IRowSourceComparisonContext {
}
