/*
 * Base converter that repoints the parent reference of predefined items whose parent changed. For
 * every id the subclass-supplied pointer yields, it builds a conditional. When the source row is
 * that item and its current parent's predefined id equals the parent recorded in the source
 * predefined data, the parent becomes newParentId for the parent recorded in the owner's
 * predefined data. Conditions nest around the incoming argument, so unmatched rows keep it.
 * Subclasses decide only how a parent predefined id turns into a parent reference.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import static com._1c.dmf.comparator.predicates.CommonPredicates.*;
import static com._1c.dmf.model.expressions.Expressions.*;
import static com._1c.dmf.model.rowsources.RowSources.reference;
import static com._1c.dmf.v8.converters.attributes.Constants.UUID_NULL_AS_BINARY;
import static com._1c.dmf.v8.converters.attributes.Correlations.rowSource;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IOldAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

public abstract class ChangedParentPredefined implements IAttributeConverter
{

	/**
	 * Yields the predefined ids to process. The convert condition tests it for emptiness and
	 * getConvertExpression iterates over it.
	 */
	private final IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>> changedPredefinedIds;

	protected ChangedParentPredefined(
			final IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>> changedPredefinedIds)
	{
		checkNotNull(changedPredefinedIds, "changedPredefinedIds must not be null");
		this.changedPredefinedIds = changedPredefinedIds;
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition()
	{
		// Requires PARENT on both the attribute and a row-source item, predefined-data updates
		// allowed by the owner, and at least one id from the pointer.
		return and(has(Parameters.PARENT), rowSource(hasItem(has(Parameters.PARENT))),
				eq(owner(Parameters.UPDATE_PREDEFINED_DATA), value(true)),
				not(isEmpty(changedPredefinedIds)));
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator()
	{
		// The row source must expose PREDEFINED_ID and PREDEFINED_DATA, and the owner must expose
		// PREDEFINED_DATA and MD_OBJECT_ID. The conversion and its subclasses read these values.
		return and(
				rowSource(hasItem(has(Parameters.PREDEFINED_ID))),
				owner(and(has(Parameters.PREDEFINED_DATA), has(Parameters.MD_OBJECT_ID))),
				rowSource(has(Parameters.PREDEFINED_DATA))
		);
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
		// The argument is the innermost else branch, so it must not be null.
		checkNotNull(argument, "argument must not be null");
		IOldEntityParameterHolder oldMdObject = com._1c.dmf.v8.converters.entities.Correlations.oldMdObject(context,
				attr.getOwner());
		PredefinedData predefinedData = Parameters.PREDEFINED_DATA.value(context, attr.getOwner());
		PredefinedData sourcePredefinedData = Parameters.PREDEFINED_DATA.value(context, context.getRowSource());
		Expression sourcePredefinedId = context.getRowSource().find(context, Parameters.PREDEFINED_ID)
				.getExpression();
		Expression result = argument;

		// Example: take id P whose source parent is Q and owner parent is R. A source row with
		// predefined id P whose PARENT resolves to predefined id Q gets newParentId(R). A parent
		// whose predefined id resolves to null is compared as UUID_NULL_AS_BINARY.
		for (UUID predefinedId : changedPredefinedIds.value(context, attr))
		{
			// The parent comes from the owner's predefined data, is turned into an id constant,
			// and is handed to the subclass.
			Expression newParent = newParentId(context, attr,
					PredefinedUtils.predefinedIdValue(predefinedData.getPredefinedParent(predefinedId)));
			// A nullable parent expression falls back to the null reference of the attribute's
			// entity. An unresolved parent therefore becomes an empty reference rather than null.
			if (newParent.isNullable())
			{
				newParent = coalesce(newParent, nullRef(attr.getAttribute().getEntity().getName()));
			}
			//@formatter:off
			result = if_(
				and(
					eq(
						sourcePredefinedId, 
						PredefinedUtils.predefinedIdValue(predefinedId)
					),
					eq(
						coalesce(
							predefinedId(context, oldMdObject),
							binaryValue(UUID_NULL_AS_BINARY)
						), 
						PredefinedUtils.predefinedIdValue(
							sourcePredefinedData.getPredefinedParent(predefinedId)
						)
					)
				),
				then(
					newParent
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
	 * Returns the expression for the new parent reference, given the parent's predefined id. The
	 * result may be nullable; the caller covers that case with a null reference.
	 */
	protected abstract Expression newParentId(IAttributeComparisonContext context, INewAttributeParameterHolder attr,
			final Expression parentPredefinedId);

	/**
	 * Dereferences the source row's PARENT into the old metadata object and reads its
	 * PREDEFINED_ID attribute. Entities without that attribute fall back to the parent's ID
	 * attribute converted with refIdToBinary.
	 */
	private Expression predefinedId(final IAttributeComparisonContext context, final IOldEntityParameterHolder entity)
	{
		EntityReference oldMdObjectReference = reference(
				context.getRowSource().find(context, Parameters.PARENT).getExpression(), entity.getEntity());
		IOldAttributeParameterHolder predefinedIdAttr = entity.tryFind(context, Parameters.PREDEFINED_ID);
		//@formatter:off
		return predefinedIdAttr != null
			? attribute(oldMdObjectReference, predefinedIdAttr.getAttribute())
			: refIdToBinary(
				attribute(
					oldMdObjectReference,
					entity.find(context, Parameters.ID).getAttribute()
				)
			);
		//@formatter:on
	}

}
