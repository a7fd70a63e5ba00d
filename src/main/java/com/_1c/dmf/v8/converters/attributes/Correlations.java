package com._1c.dmf.v8.converters.attributes;

import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Conditions and parameter pointers that relate an attribute of the new model to its source: the
 * item of the same name in the row source that the attribute is converted from.
 */
public final class Correlations
{

	private Correlations()
	{
	}

	/**
	 * The row source has an item of the attribute's name.
	 */
	public static IPredicate<IAttributeParameterHolder, IRowSourceComparisonContext> presentInSource()
	{
		return (context, attr) -> fromSource(context, attr) != null;
	}

	/**
	 * The row source item of the attribute's name, or null where there is none.
	 */
	@Nullable
	public static IRowSourceItem fromSource(final IRowSourceComparisonContext context, final IAttributeParameterHolder attr)
	{
		return context.getRowSource().getItemByName(attr.getName());
	}

	/**
	 * The predicate applied to the source item; false where there is none.
	 */
	public static IPredicate<IAttributeParameterHolder, IRowSourceComparisonContext> fromSource(
			final IPredicate<? super IRowSourceItem, ? super IRowSourceComparisonContext> predicate)
	{
		return (context, attr) -> {
			IRowSourceItem item = fromSource(context, attr);
			return item != null && predicate.match(context, item);
		};
	}

	/**
	 * The pointer applied to the source item; absent where there is none.
	 */
	public static <V> IParameterPointer<IAttributeParameterHolder, IRowSourceComparisonContext, V> fromSource(
			final IParameterPointer<? super IRowSourceItem, ? super IRowSourceComparisonContext, V> pointer)
	{
		return new IParameterPointer<IAttributeParameterHolder, IRowSourceComparisonContext, V>()
		{
			@Override
			public boolean isPresent(final IRowSourceComparisonContext context, final IAttributeParameterHolder attr)
			{
				IRowSourceItem item = fromSource(context, attr);
				return item != null && pointer.isPresent(context, item);
			}

			@Override
			public V value(final IRowSourceComparisonContext context, final IAttributeParameterHolder attr)
			{
				return pointer.value(context, fromSource(context, attr));
			}
		};
	}

	/**
	 * The predicate applied to the row source.
	 */
	public static IPredicate<IParametersHolder, IRowSourceComparisonContext> rowSource(
			final IPredicate<? super IRowSourceParameterHolder, ? super IRowSourceComparisonContext> predicate)
	{
		return (context, holder) -> predicate.match(context, context.getRowSource());
	}

	/**
	 * The pointer applied to the row source.
	 */
	public static <V> IParameterPointer<IParametersHolder, IRowSourceComparisonContext, V> rowSource(
			final IParameterPointer<? super IRowSourceParameterHolder, ? super IRowSourceComparisonContext, V> pointer)
	{
		return new IParameterPointer<IParametersHolder, IRowSourceComparisonContext, V>()
		{
			@Override
			public boolean isPresent(final IRowSourceComparisonContext context, final IParametersHolder holder)
			{
				return pointer.isPresent(context, context.getRowSource());
			}

			@Override
			public V value(final IRowSourceComparisonContext context, final IParametersHolder holder)
			{
				return pointer.value(context, context.getRowSource());
			}
		};
	}

	/**
	 * The attribute has a source item, and the parameter's presence or value differs between the
	 * two.
	 */
	public static IPredicate<IAttributeParameterHolder, IRowSourceComparisonContext> changed(
			final IParameterPointer<? super IParametersHolder, ? super IRowSourceComparisonContext, ?> pointer)
	{
		return (context, attr) -> {
			IRowSourceItem item = fromSource(context, attr);
			if (item == null)
			{
				return false;
			}
			boolean present = pointer.isPresent(context, attr);
			return present != pointer.isPresent(context, item)
					|| present && !Objects.equals(pointer.value(context, attr), pointer.value(context, item));
		};
	}
}
