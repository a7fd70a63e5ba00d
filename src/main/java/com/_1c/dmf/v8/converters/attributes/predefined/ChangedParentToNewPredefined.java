/*
 * Supplies the new parent for predefined items placed under a parent that is itself a newly added
 * predefined item. The parent's predefined id is looked up in a named row source, chosen by
 * metadata object id, that maps predefined ids to the ids of the new rows. The matching id is
 * returned as a reference through a scalar subquery.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import static com._1c.dmf.comparator.predicates.CommonPredicates.*;
import static com._1c.dmf.model.expressions.Expressions.*;
import static com._1c.dmf.model.query.Queries.*;
import static com._1c.dmf.model.rowsources.RowSources.fromQuery;
import static com._1c.dmf.model.rowsources.RowSources.namedRowSourceReference;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.ImmutableList;

public class ChangedParentToNewPredefined extends ChangedParentPredefined
{

	public ChangedParentToNewPredefined()
	{
		// Processes the ids yielded by changedParentToNewPredefined.
		super(PredefinedUtils.changedParentToNewPredefined());
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator()
	{
		// Adds owner items carrying ID and PREDEFINED_ID, which newParentId resolves with find.
		return and(
				super.getValidator(), owner(
						and(
								hasItem(has(Parameters.ID)), hasItem(has(Parameters.PREDEFINED_ID))
						)
				)
		);
	}

	@Override
	protected Expression newParentId(final IAttributeComparisonContext context,
			final INewAttributeParameterHolder attr, final Expression parentPredefinedId)
	{
		INewAttributeParameterHolder mdObjectId = attr.getOwner().find(context, Parameters.ID);
		INewAttributeParameterHolder predefinedId = attr.getOwner().find(context, Parameters.PREDEFINED_ID);
		// The two columns take the names and types of the owner's ID and PREDEFINED_ID attributes,
		// and both are declared non-nullable by the false flags.
		RowSourceWithColumns newPredefinedIdSource = namedRowSourceReference(
				PredefinedUtils.newPredefinedIdMapRowSourceName(
						Parameters.MD_OBJECT_ID.value(context, attr.getOwner())
				),
				ImmutableList.of(mdObjectId.getName(), predefinedId.getName()),
				ImmutableList.of(mdObjectId.getTypes(), predefinedId.getTypes()),
				ImmutableList.of(false, false)
		);
		//@formatter:off
		return scalar(
			fromQuery(
				select(
					columns(
						column(
							"id", //$NON-NLS-1$
							refSelfToRefOne(
								column(
									newPredefinedIdSource,
									mdObjectId.getName()
								)
							)
						)
					),
					newPredefinedIdSource,
					where(
						eq(
							column(
								newPredefinedIdSource,
								predefinedId.getName()
							),
							parentPredefinedId
						)
					)
				)
			)
		);
		//@formatter:on
	}

}
