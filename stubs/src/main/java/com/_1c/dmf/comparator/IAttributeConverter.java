// Stand-in for the framework: a converter that answers with the expression of a new attribute.
package com._1c.dmf.comparator;

import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.Expression;

import javax.annotation.Nullable;

public interface IAttributeConverter {
  IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition();

  IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator();

  ConverterPriority getPriority();

  Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
                                  INewAttributeParameterHolder attr);
}
