package com._1c.dmf.v8.converters.attributes.predefined;

import static com._1c.dmf.model.expressions.Expressions.and;
import static com._1c.dmf.model.expressions.Expressions.binaryValue;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.not;
import static com._1c.dmf.model.expressions.Expressions.refIdToBinary;
import static com._1c.dmf.v8.converters.attributes.Constants.UUID_NULL_AS_BINARY;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.expressions.RefConstExpression.RefValue;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Helpers of the predefined data converters.
 */
public final class PredefinedUtils
{

	private PredefinedUtils()
	{
	}

	/**
	 * The predefined id as a binary(16) constant; the null UUID for null.
	 */
	public static ConstExpression predefinedIdValue(@Nullable final UUID predefinedId)
	{
		if (predefinedId == null)
		{
			return binaryValue(UUID_NULL_AS_BINARY);
		}
		return binaryValue(ByteBuffer.allocate(16).putLong(predefinedId.getMostSignificantBits())
				.putLong(predefinedId.getLeastSignificantBits()).array());
	}

	public static List<ConstExpression> predefinedIdValues(final Collection<UUID> predefinedIds)
	{
		return predefinedIds.stream().map(PredefinedUtils::predefinedIdValue).collect(Collectors.toList());
	}

	/**
	 * The expression of the row source's predefined id item.
	 */
	public static Expression predefinedIdFromSource(final IRowSourceComparisonContext context)
	{
		return context.getRowSource().find(context, Parameters.PREDEFINED_ID).getExpression();
	}

	/**
	 * The constant of the value's kind; null gives the null of the given types.
	 */
	public static ConstExpression createConstant(@Nullable final Object value, final DataTypeList types)
	{
		if (value == null)
		{
			return Expressions.nullValue(types);
		}
		if (value instanceof Boolean)
		{
			return Expressions.boolValue((Boolean) value);
		}
		if (value instanceof Number)
		{
			return Expressions.numericValue(new BigDecimal(value.toString()));
		}
		if (value instanceof String)
		{
			return Expressions.stringValue((String) value);
		}
		if (value instanceof byte[])
		{
			return binaryValue((byte[]) value);
		}
		if (value instanceof RefValue)
		{
			return Expressions.refValue((RefValue) value);
		}
		throw new IllegalArgumentException("Cannot create a constant of " + value.getClass().getName());
	}

	/**
	 * The ids of the holder's predefined data; empty where it has none.
	 */
	public static IParameterPointer<IParametersHolder, IComparisonContext, Set<UUID>> predefinedDataIds()
	{
		return new IParameterPointer<IParametersHolder, IComparisonContext, Set<UUID>>()
		{
			@Override
			public boolean isPresent(final IComparisonContext context, final IParametersHolder holder)
			{
				return true;
			}

			@Override
			public Set<UUID> value(final IComparisonContext context, final IParametersHolder holder)
			{
				PredefinedData data = Parameters.PREDEFINED_DATA.valueOrNull(context, holder);
				return data == null ? Collections.emptySet() : data.getIds();
			}
		};
	}

	/**
	 * The non-null values of the attribute's column in the owner's predefined data, by id.
	 */
	public static IParameterPointer<IAttributeParameterHolder, IComparisonContext, Map<UUID, Object>> predefinedValues()
	{
		return new IParameterPointer<IAttributeParameterHolder, IComparisonContext, Map<UUID, Object>>()
		{
			@Override
			public boolean isPresent(final IComparisonContext context, final IAttributeParameterHolder attr)
			{
				return true;
			}

			@Override
			public Map<UUID, Object> value(final IComparisonContext context, final IAttributeParameterHolder attr)
			{
				PredefinedData data = Parameters.PREDEFINED_DATA.valueOrNull(context, attr.getOwner());
				if (data == null)
				{
					return Collections.emptyMap();
				}
				ImmutableMap.Builder<UUID, Object> values = ImmutableMap.builder();
				for (UUID id : data.getIds())
				{
					Object value = data.getPredefinedDataValue(id, attr.getName());
					if (value != null)
					{
						values.put(id, value);
					}
				}
				return values.build();
			}
		};
	}

	/**
	 * Ids in both the owner's and the row source's predefined data whose value in the attribute's
	 * column differs.
	 */
	public static IParameterPointer<IAttributeParameterHolder, IRowSourceComparisonContext, Set<UUID>> changedPredefined()
	{
		return bothPredefined((attr, target, source) -> target.getIds().stream()
				.filter(id -> source.getIds().contains(id))
				.filter(id -> !Objects.deepEquals(target.getPredefinedDataValue(id, attr.getName()),
						source.getPredefinedDataValue(id, attr.getName()))));
	}

	/**
	 * Ids in the row source's predefined data that the owner's lacks.
	 */
	public static IParameterPointer<IAttributeParameterHolder, IRowSourceComparisonContext, Set<UUID>> deletedPredefined()
	{
		return bothPredefined((attr, target, source) -> source.getIds().stream()
				.filter(id -> !target.getIds().contains(id)));
	}

	/**
	 * Ids in both whose parent changed to a predefined item that the row source's data does not
	 * hold, that is to a new predefined item.
	 */
	public static IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>> changedParentToNewPredefined()
	{
		return bothPredefined((attr, target, source) -> target.getIds().stream()
				.filter(id -> source.getIds().contains(id))
				.filter(id -> {
					UUID parent = target.getPredefinedParent(id);
					return parent != null && !parent.equals(source.getPredefinedParent(id))
							&& !source.getIds().contains(parent);
				}));
	}

	public static String newPredefinedIdMapRowSourceName(final UUID mdObjectId)
	{
		return "NewPredefinedIdMap_" + mdObjectId;
	}

	public static String newPredefinedExtDimsRowSourceName(final UUID chartOfAccountsId)
	{
		return "NewPredefinedExtDims_" + chartOfAccountsId;
	}

	/**
	 * The row is a predefined item: its predefined id is not the null UUID.
	 */
	public static BooleanExpression isMetadata(final Expression predefinedId)
	{
		return not(eq(predefinedId, binaryValue(UUID_NULL_AS_BINARY)));
	}

	/**
	 * As isMetadata, where compatibility 8.3.2 also rules out a predefined id equal to the row's own
	 * reference id in binary form.
	 */
	public static BooleanExpression isMetadataIfEnableCompatibility832(final Expression predefinedId,
			final Expression id)
	{
		return and(isMetadata(predefinedId), not(eq(predefinedId, refIdToBinary(id))));
	}

	/**
	 * A set of ids computed from the owner's (target) and the row source's (source) predefined
	 * data; empty where either has none.
	 */
	private static <H extends IAttributeParameterHolder, C extends IRowSourceComparisonContext> IParameterPointer<H, C, Set<UUID>> bothPredefined(
			final IdSelector ids)
	{
		return new IParameterPointer<H, C, Set<UUID>>()
		{
			@Override
			public boolean isPresent(final C context, final H attr)
			{
				return true;
			}

			@Override
			public Set<UUID> value(final C context, final H attr)
			{
				PredefinedData target = Parameters.PREDEFINED_DATA.valueOrNull(context, attr.getOwner());
				PredefinedData source = Parameters.PREDEFINED_DATA.valueOrNull(context, context.getRowSource());
				if (target == null || source == null)
				{
					return Collections.emptySet();
				}
				return ids.select(attr, target, source).collect(ImmutableSet.toImmutableSet());
			}
		};
	}

	private interface IdSelector
	{
		Stream<UUID> select(IAttributeParameterHolder attr, PredefinedData target, PredefinedData source);
	}
}
