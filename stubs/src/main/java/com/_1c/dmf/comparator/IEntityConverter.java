// Stand-in for the framework: a converter that answers with the row sources of a new entity.
package com._1c.dmf.comparator;

import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;

import java.util.Collection;

public interface IEntityConverter {
  IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition();

  IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator();

  Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context, INewEntityParameterHolder entity);
}
