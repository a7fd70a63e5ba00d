/*
 * Replaces the posted flag with a constant once the POSTING parameter counts as changed. The
 * validator requires the source attribute to hold POSTED with a single boolean type.
 */
package com._1c.dmf.v8.converters.attributes.posted;

import static com._1c.dmf.comparator.predicates.CommonPredicates.*;
import static com._1c.dmf.model.expressions.Expressions.*;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;

import javax.annotation.Nullable;

/**
 * Значение атрибута всегда заполняется значением <code>false</code>
 */
public class PostedConverter implements IAttributeConverter
{

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition()
	{
		// Fires only when the new attribute holds POSTED and POSTING is reported as changed. The
		// incoming argument plays no part in the result.
		return and(has(Parameters.POSTED), Correlations.changed(Parameters.POSTING));
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator()
	{
		// The source counterpart must also hold POSTED, and the attribute must have exactly one
		// type, a boolean, so the false constant fits it.
		return and(
				Correlations.fromSource(has(Parameters.POSTED)), types().isSingleType(),
				types().hasType(DataTypeKind.BOOLEAN)
		);
	}

	@Override
	public ConverterPriority getPriority()
	{
		return ConverterPriority.ABSOLUTE;
	}

	@Override
	public Expression getConvertExpression(final IAttributeComparisonContext context,
			@Nullable final Expression argument, final INewAttributeParameterHolder attr)
	{
		return boolValue(false);
	}

}
