/*
 * Sets the message number to null on change-record rows that point at a predefined item whose data
 * changed, and passes every other row's value through. The convert condition checks the attribute,
 * whether it is present in the source, and the metadata object the change-record register records.
 * getConvertExpression then resolves that metadata object, its old counterpart and the source
 * row's ID, and wraps the incoming argument in one conditional expression.
 */
package com._1c.dmf.v8.converters.attributes.messagenumber;

import static com._1c.dmf.comparator.predicates.CommonPredicates.*;
import static com._1c.dmf.model.expressions.Expressions.*;
import static com._1c.dmf.model.rowsources.RowSources.reference;
import static com._1c.dmf.v8.converters.attributes.Correlations.presentInSource;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.entities.changerec.ChangeRecUtils;
import com._1c.dmf.v8.converters.entities.predefineddata.PredefinedDataUtils;
import com._1c.dmf.v8.converters.parameters.Parameters;

import javax.annotation.Nullable;

public class PredefinedChangesMessageNumberConverter implements IAttributeConverter
{

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition()
	{
		// All parts must hold. The new attribute carries MESSAGE_NUMBER and exists in the source.
		// The change-record metadata object has an item with PREDEFINED_ID, allows predefined-data
		// updates, and yields a non-empty set of changed predefined items.
		return and(has(Parameters.MESSAGE_NUMBER), presentInSource(),
				newEntity(ChangeRecUtils.newMdObject(and(hasItem(has(Parameters.PREDEFINED_ID)),
						eq(Parameters.UPDATE_PREDEFINED_DATA, value(true)),
						not(isEmpty(PredefinedDataUtils.changedPredefinedForChangeRecRegister()))))));
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator()
	{
		return alwaysTrue();
	}

	@Override
	public ConverterPriority getPriority()
	{
		return ConverterPriority.SECONDARY;
	}

	@Override
	public Expression getConvertExpression(final IAttributeComparisonContext context,
			@Nullable final Expression argument, final INewAttributeParameterHolder attr)
	{
		// The metadata object is taken from the attribute's owner. Its old counterpart is needed
		// because the row's ID refers to rows of the old entity.
		INewEntityParameterHolder mdObject = ChangeRecUtils.mdObject(context, attr.getOwner());
		IOldEntityParameterHolder oldMdObject = com._1c.dmf.v8.converters.entities.Correlations.oldMdObject(context,
				mdObject);
		Expression id = context.getRowSource().find(context, Parameters.ID).getExpression();
		// The row's ID is dereferenced into the old metadata object to read its predefined id. If
		// that id is among the changed predefined ids, the result is a null of the attribute's
		// types; otherwise it is the argument.
		Attribute predefinedId = oldMdObject.find(context, Parameters.PREDEFINED_ID).getAttribute();
		//@formatter:off
		return if_(
			in(
				attribute(reference(id, oldMdObject.getEntity()), predefinedId),
		        PredefinedUtils.predefinedIdValues(
		            PredefinedDataUtils.changedPredefinedForChangeRecRegister().value(context, mdObject)
		        )
			),
			then(
				nullValue(attr.getTypes())
			),
			else_(
				argument
			)
		);
		//@formatter:on
	}

}
