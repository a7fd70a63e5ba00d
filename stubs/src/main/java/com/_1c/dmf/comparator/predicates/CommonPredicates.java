// Stand-in for the framework: combinators of predicates and parameter pointers, evaluated for real.
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.model.entities.DataTypeKind;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

public final class CommonPredicates {

  private CommonPredicates() {
  }

  @SafeVarargs
  public static <H, C> IPredicate<H, C> and(final IPredicate<? super H, ? super C>... predicates) {
    return (context, holder) -> Arrays.stream(predicates).allMatch(p -> p.match(context, holder));
  }

  @SafeVarargs
  public static <H, C> IPredicate<H, C> or(final IPredicate<? super H, ? super C>... predicates) {
    return (context, holder) -> Arrays.stream(predicates).anyMatch(p -> p.match(context, holder));
  }

  public static <H, C> IPredicate<H, C> not(final IPredicate<? super H, ? super C> predicate) {
    return (context, holder) -> !predicate.match(context, holder);
  }

  public static <H, C> IPredicate<H, C> alwaysTrue() {
    return (context, holder) -> true;
  }

  /** The holder has the parameter. */
  public static IPredicate<IParametersHolder, IComparisonContext> has(
    final IParameterPointer<? super IParametersHolder, ? super IComparisonContext, ?> pointer) {
    return (context, holder) -> pointer.isPresent(context, holder);
  }

  /** Some item of the holder matches. */
  public static <C> IPredicate<IParameterHolderWithItems<? extends IParametersHolder>, C> hasItem(
    final IPredicate<? super IParametersHolder, ? super C> predicate) {
    return (context, holder) -> holder.getItems().anyMatch(item -> predicate.match(context, item));
  }

  /** Both present with equal values, or both absent. */
  public static <H, C> IPredicate<H, C> eq(final IParameterPointer<? super H, ? super C, ?> first,
                                           final IParameterPointer<? super H, ? super C, ?> second) {
    return (context, holder) -> {
      boolean firstPresent = first.isPresent(context, holder);
      if (firstPresent != second.isPresent(context, holder)) {
        return false;
      }
      return !firstPresent || Objects.equals(first.value(context, holder), second.value(context, holder));
    };
  }

  /** A pointer that is always present with the given value. */
  public static <V> IParameterPointer<Object, Object, V> value(final V value) {
    return pointer((context, holder) -> true, (context, holder) -> value);
  }

  /** The pointer is absent, or its collection or map is empty. */
  public static <H, C> IPredicate<H, C> isEmpty(final IParameterPointer<? super H, ? super C, ?> pointer) {
    return (context, holder) -> {
      if (!pointer.isPresent(context, holder)) {
        return true;
      }
      Object value = pointer.value(context, holder);
      return value instanceof Collection ? ((Collection<?>) value).isEmpty()
        : value instanceof Map && ((Map<?, ?>) value).isEmpty();
    };
  }

  /** From an attribute to its entity. */
  public static <C> IPredicate<IAttributeParameterHolder, C> owner(
    final IPredicate<? super IEntityParameterHolder, ? super C> predicate) {
    return (context, attr) -> predicate.match(context, attr.getOwner());
  }

  /** From an attribute to its entity. */
  public static <C, V> IParameterPointer<IAttributeParameterHolder, C, V> owner(
    final IParameterPointer<? super IEntityParameterHolder, ? super C, V> pointer) {
    return pointer((context, attr) -> pointer.isPresent(context, attr.getOwner()),
      (context, attr) -> pointer.value(context, attr.getOwner()));
  }

  /** From an entity to its parent; absent where there is none. */
  public static <C, V> IParameterPointer<IEntityParameterHolder, C, V> parent(
    final IParameterPointer<? super IEntityParameterHolder, ? super C, V> pointer) {
    return pointer((context, entity) -> entity.getParent() != null && pointer.isPresent(context, entity.getParent()),
      (context, entity) -> pointer.value(context, entity.getParent()));
  }

  /** From a new entity to its parent; false where there is none. */
  public static <C> IPredicate<INewEntityParameterHolder, C> newParent(
    final IPredicate<? super INewEntityParameterHolder, ? super C> predicate) {
    return (context, entity) -> entity.getParent() != null && predicate.match(context, entity.getParent());
  }

  /** From a new attribute to its entity. */
  public static <C> IPredicate<INewAttributeParameterHolder, C> newEntity(
    final IPredicate<? super INewEntityParameterHolder, ? super C> predicate) {
    return (context, attr) -> predicate.match(context, attr.getOwner());
  }

  public static <H, C, K> IParameterPointer<H, C, Set<K>> keySet(
    final IParameterPointer<? super H, ? super C, ? extends Map<K, ?>> pointer) {
    return pointer(pointer::isPresent, (context, holder) -> ImmutableSet.copyOf(pointer.value(context, holder).keySet()));
  }

  public static <H, C, E> IParameterPointer<H, C, Set<E>> intersection(
    final IParameterPointer<? super H, ? super C, ? extends Set<E>> first,
    final IParameterPointer<? super H, ? super C, ? extends Set<E>> second) {
    return both(first, second, (a, b) -> ImmutableSet.copyOf(Sets.intersection(a, b)));
  }

  public static <H, C, E> IParameterPointer<H, C, Set<E>> difference(
    final IParameterPointer<? super H, ? super C, ? extends Set<E>> first,
    final IParameterPointer<? super H, ? super C, ? extends Set<E>> second) {
    return both(first, second, (a, b) -> ImmutableSet.copyOf(Sets.difference(a, b)));
  }

  /** Keys that both maps hold with unequal values. */
  public static <H, C, K> IParameterPointer<H, C, Set<K>> differingKeys(
    final IParameterPointer<? super H, ? super C, ? extends Map<K, ?>> first,
    final IParameterPointer<? super H, ? super C, ? extends Map<K, ?>> second) {
    return both(first, second, (a, b) -> Sets.intersection(a.keySet(), b.keySet()).stream()
      .filter(key -> !Objects.equals(a.get(key), b.get(key)))
      .collect(ImmutableSet.toImmutableSet()));
  }

  /** Where the condition holds, the predicate must hold too. */
  public static <H, C> IPredicate<H, C> if_(final IPredicate<? super H, ? super C> condition,
                                            final Then<? super H, ? super C> then) {
    return (context, holder) -> !condition.match(context, holder) || then.predicate.match(context, holder);
  }

  public static <H, C> Then<H, C> then(final IPredicate<H, C> predicate) {
    return new Then<>(predicate);
  }

  public static Types types() {
    return new Types();
  }

  /** Present where both are present; the value combines both values. */
  private static <H, C, A, R> IParameterPointer<H, C, R> both(
    final IParameterPointer<? super H, ? super C, ? extends A> first,
    final IParameterPointer<? super H, ? super C, ? extends A> second,
    final BiFunction<A, A, R> combine) {
    return pointer((context, holder) -> first.isPresent(context, holder) && second.isPresent(context, holder),
      (context, holder) -> combine.apply(first.value(context, holder), second.value(context, holder)));
  }

  private static <H, C, V> IParameterPointer<H, C, V> pointer(final IPredicate<H, C> isPresent,
                                                              final BiFunction<C, H, V> value) {
    return new IParameterPointer<H, C, V>() {
      @Override
      public boolean isPresent(C context, H holder) {
        return isPresent.match(context, holder);
      }

      @Override
      public V value(C context, H holder) {
        return value.apply(context, holder);
      }
    };
  }

  public static final class Then<H, C> {
    private final IPredicate<H, C> predicate;

    private Then(final IPredicate<H, C> predicate) {
      this.predicate = predicate;
    }
  }

  /** Predicates on the attribute's types. */
  public static final class Types {
    private Types() {
    }

    public IPredicate<IAttributeParameterHolder, Object> isSingleType() {
      return (context, attr) -> attr.getTypes().size() == 1;
    }

    public IPredicate<IAttributeParameterHolder, Object> hasType(final DataTypeKind kind) {
      return (context, attr) -> attr.getTypes().contains(kind);
    }
  }
}
