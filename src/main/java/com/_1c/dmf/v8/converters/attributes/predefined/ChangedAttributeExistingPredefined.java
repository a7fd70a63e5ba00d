/*
 * Rewrites an attribute already present in the source so that rows of predefined items whose value
 * for that attribute changed get the new predefined value. For each changed predefined id, it
 * checks the source row's predefined id and current value against the old predefined data read
 * from the row source. On a match it substitutes the value from the owner's predefined data. The
 * checks are chained as nested conditionals around the incoming argument, so rows that match
 * nothing keep their converted value.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import static com._1c.dmf.comparator.predicates.CommonPredicates.*;
import static com._1c.dmf.model.expressions.Expressions.*;
import static com._1c.dmf.v8.converters.attributes.Correlations.presentInSource;
import static com._1c.dmf.v8.converters.attributes.Correlations.rowSource;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.createConstant;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.NullConstExpression;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

public class ChangedAttributeExistingPredefined implements IAttributeConverter
{

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition()
	{
		// Правило
		// 1 Атрибут есть в источнике
		// 2 Нет отметки "Не папка"
		// 3 Есть хотя бы один предопределеный с измененным значением
		// 4 Владелец разрешил обновлять предопределенные данные
		return and(and(presentInSource(), not(has(Parameters.IS_NOT_FOLDER))),
				not(isEmpty(PredefinedUtils.changedPredefined())),
				eq(owner(Parameters.UPDATE_PREDEFINED_DATA), value(true)));
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator()
	{
		// Both the owner and the row source must carry PREDEFINED_DATA, because new values are
		// read from the first and old values from the second.
		return and(owner(has(Parameters.PREDEFINED_DATA)), rowSource(has(Parameters.PREDEFINED_DATA)));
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
		// The argument becomes the innermost else branch of the chain, so a null argument is
		// rejected up front.
		checkNotNull(argument, "argument must not be null");
		IRowSourceItem fromSource = Correlations.fromSource(context, attr);
		PredefinedData predefined = owner(Parameters.PREDEFINED_DATA).value(context, attr);
		PredefinedData predefinedFromSource = Parameters.PREDEFINED_DATA.value(context, context.getRowSource());
		Set<UUID> changedPredefined = PredefinedUtils.changedPredefined().value(context, attr);
		Expression result = argument;
		// Each pass wraps the previous result. With ids iterated as A then B, the outcome is
		// if(row is B and value is oldB, newB, if(row is A and value is oldA, newA, argument)).
		for (UUID predefinedId : changedPredefined)
		{
			// Both constants take the types of the expression built so far. oldValue comes from
			// the source's predefined data and newValue from the owner's.
			ConstExpression oldValue = createConstant(
					predefinedFromSource.getPredefinedDataValue(predefinedId, attr.getName()), result.getTypes());
			ConstExpression newValue = createConstant(predefined.getPredefinedDataValue(predefinedId, attr.getName()),
					result.getTypes());
			// проверка того, что значение в источнике совпадает со старым значением предопределенного
			BooleanExpression checkOldValue;
			// For a nullable source column, a null old value matches only a null column. Any other
			// old value requires a non-null column that equals it.
			if (fromSource.isNullable())
			{
				checkOldValue = oldValue instanceof NullConstExpression
						? isNull(fromSource.getExpression())
						: and(
								not(isNull(fromSource.getExpression())), eq(
										coalesce(
												fromSource.getExpression(),
												extendToTypes(oldValue, fromSource.getTypes())
										), oldValue
								)
						);
			} else
			{
				// A non-nullable column is compared with the old value directly.
				checkOldValue = eq(fromSource.getExpression(), oldValue);
			}
			//@formatter:off                 
            result =  if_(
                and(
                    eq(
                    	PredefinedUtils.predefinedIdFromSource(context),
                        PredefinedUtils.predefinedIdValue(predefinedId)
                    ),
                    checkOldValue
                ),
                then(
                    extendToTypes(newValue, attr.getTypes())
                ),
                else_(
                  extendToTypes(result, attr.getTypes())
                )
            );
            //@formatter:on
		}
		// Each else branch widens the previous result to the attribute's types. With no changed
		// ids, the argument is returned exactly as given.
		return result;
	}

}
