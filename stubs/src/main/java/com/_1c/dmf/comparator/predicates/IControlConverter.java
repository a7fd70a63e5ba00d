// Stand-in for the framework: a converter that answers with a control.
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.model.changes.Control;

public interface IControlConverter {
  IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition();

  IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator();

  Control createControl(IEntityComparisonContext context, INewEntityParameterHolder entity);
}
