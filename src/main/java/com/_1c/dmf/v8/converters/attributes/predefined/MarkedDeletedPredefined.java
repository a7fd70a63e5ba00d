/*
 * Sets the deletion mark to true for source rows whose predefined id belongs to a predefined item
 * marked for deletion. All other rows keep the incoming value. Each such id adds one conditional
 * layer around the argument.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import static com._1c.dmf.comparator.predicates.CommonPredicates.*;
import static com._1c.dmf.model.expressions.Expressions.*;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.parameters.Parameters;

import java.util.UUID;

import javax.annotation.Nullable;

public class MarkedDeletedPredefined implements IAttributeConverter
{

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition()
	{
		// Условие
		// 1 Есть атрибут "Помечен на удаление"
		// 2 Владелец разрешил обновлять предопределенные данные
		// 3 Есть хотя бы один предопределенный, помеченный на удаление
		return and(has(Parameters.MARKED), eq(owner(Parameters.UPDATE_PREDEFINED_DATA), value(true)),
				not(isEmpty(PredefinedUtils.deletedPredefined())));
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator()
	{
		// No checks are added beyond the convert condition.
		return alwaysTrue();
	}

	@Override
	public ConverterPriority getPriority()
	{
		return ConverterPriority.POST;
	}

	@Override
	public Expression getConvertExpression(final IAttributeComparisonContext context,
			@Nullable final Expression argument, final INewAttributeParameterHolder attr)
	{
		// The argument is the innermost else branch, so it must not be null.
		checkNotNull(argument, "argument must not be null");
		Expression result = argument;
		// With ids iterated as A then B, the result is if(id = B, true, if(id = A, true,
		// argument)).
		for (UUID predefinedId : PredefinedUtils.deletedPredefined().value(context, attr))
		{
			//@formatter:off
			result = if_(
				eq(
					PredefinedUtils.predefinedIdFromSource(context),
					PredefinedUtils.predefinedIdValue(predefinedId)
				),
				then(
					boolValue(true)
				),
				else_(
					result
				)
			);
			//@formatter:on
		}
		// With no deleted ids, the argument comes back unchanged.
		return result;
	}

}
