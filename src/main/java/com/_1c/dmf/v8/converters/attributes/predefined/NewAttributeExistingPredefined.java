/*
 * Fills an attribute that is absent in the source for rows of predefined items found in both the
 * owner and the row source. Each item's value for that attribute is taken from the owner's
 * predefined data. For every id from existedPredefined, the incoming argument is wrapped in a
 * conditional on the source row's predefined id, so other rows keep the argument.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import static com._1c.dmf.comparator.predicates.CommonPredicates.*;
import static com._1c.dmf.model.expressions.Expressions.*;
import static com._1c.dmf.v8.converters.attributes.Correlations.presentInSource;
import static com._1c.dmf.v8.converters.attributes.Correlations.rowSource;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

public class NewAttributeExistingPredefined implements IAttributeConverter
{

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition()
	{
		// Правило
		// 1 Атрибута нет в источнике
		// 2 Нет отметки "Не папка"
		// 3 Есть хотя бы один предопределеный со значениями
		// 4 Владелец разрешил обновлять предопределенные
		// 5 Есть хотя бы один существующий предопределеный
		return and(
				not(presentInSource()), not(has(Parameters.IS_NOT_FOLDER)),
				not(isEmpty(keySet(PredefinedUtils.predefinedValues()))),
				eq(owner(Parameters.UPDATE_PREDEFINED_DATA), value(true)), not(isEmpty(existedPredefined()))
		);
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator()
	{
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
		// Values are read only from the owner's predefined data, because the attribute has no
		// source column to compare with.
		PredefinedData predefined = owner(Parameters.PREDEFINED_DATA).value(context, attr);
		Set<UUID> existedPredefined = existedPredefined().value(context, attr);

		Expression result = argument;
		// With ids iterated as A then B, the result is if(id = B, valueB, if(id = A, valueA,
		// argument)).
		for (UUID predefinedId : existedPredefined)
		{
			// Each constant takes the types of the expression built so far and is widened to those
			// same types in its branch.
			ConstExpression value = PredefinedUtils.createConstant(
					predefined.getPredefinedDataValue(predefinedId, attr.getName()), result.getTypes());
			//@formatter:off
            result = if_(
                    eq(
                        PredefinedUtils.predefinedIdFromSource(context),
                        PredefinedUtils.predefinedIdValue(predefinedId)
                    ),
                    then(
                    	extendToTypes(value, result.getTypes())
                    ),
                    else_(
                        result
                    )
                );
            //@formatter:on
		}
		return result;
	}

	/**
	 * Yields the ids present in both the owner's and the row source's predefined data. The convert
	 * condition and the conversion loop both use it, so they always see the same set.
	 */
	private static IParameterPointer<? super INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>> existedPredefined()
	{
		return intersection(
				owner(PredefinedUtils.predefinedDataIds()), rowSource(PredefinedUtils.predefinedDataIds())
		);
	}

}
