/*
 * Builds predicates and parameter pointers over a holder's DB_FIELD_DOMAIN parameter. isTypedField
 * and isRef test the domain itself, and refs lifts its reference list into a pointer. refTables,
 * fixedValues and filterByRefTables derive sets and sublists from any pointer to references, so
 * they can be chained onto refs. Each derived pointer is present when its source pointers are
 * present. Its value is computed anew on every call from the sources' values. value never checks
 * presence itself, so callers test isPresent first, as isRef does.
 */
package com._1c.dmf.v8.converters.parameters.typedfield;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.RefConstExpression.RefValue;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Conditions and parameter pointers over the domain of a typed field.
 */
public final class TypedFieldPredicates {

    /**
     * Holds only static factories, so it is never instantiated.
     */
    private TypedFieldPredicates() {
    }

    /**
     * A predicate that also names the kind of value it stands for.
     */
    public interface IPredicateWithTypeKind extends IPredicate<IParametersHolder, IComparisonContext> {
        DataTypeKind getTypeKind();
    }

    /**
     * The holder is a typed field: it has a field domain.
     */
    public static IPredicate<IParametersHolder, IComparisonContext> isTypedField() {
        return CommonPredicates.has(Parameters.DB_FIELD_DOMAIN);
    }

    /**
     * The field's domain allows references.
     */
    public static IPredicateWithTypeKind isRef() {
        // A new anonymous predicate is made on each call, and its kind is fixed at REF.
        return new IPredicateWithTypeKind() {
            @Override
            public DataTypeKind getTypeKind() {
                return DataTypeKind.REF;
            }

            @Override
            public boolean match(IComparisonContext context, IParametersHolder holder) {
                // The && stops before value is read, so a holder without a domain simply fails to
                // match.
                return Parameters.DB_FIELD_DOMAIN.isPresent(context, holder)
                    && Parameters.DB_FIELD_DOMAIN.value(context, holder).isRef();
            }
        };
    }

    /**
     * The reference tables of the field's domain.
     */
    public static IParameterPointer<IParametersHolder, IComparisonContext, List<DbFieldDomain.Ref>> refs() {
        // Present exactly when the holder has a domain; the value is that domain's getRefs list.
        return map(Parameters.DB_FIELD_DOMAIN, DbFieldDomain::getRefs);
    }

    /**
     * Collects the table name of every reference into an immutable set, so duplicate tables
     * collapse: references T1(A, B), T1 and T2 give {T1, T2}.
     */
    public static <H, C> IParameterPointer<H, C, Set<String>> refTables(
        IParameterPointer<? super H, ? super C, ? extends Collection<DbFieldDomain.Ref>> refs) {
        return map(refs, values -> values.stream().map(DbFieldDomain.Ref::getRefTable)
            .collect(ImmutableSet.toImmutableSet()));
    }

    /**
     * Flattens the fixed values of all references into one immutable set; references without fixed
     * values add nothing, and the set is empty if none has any.
     */
    public static <H, C> IParameterPointer<H, C, Set<RefValue>> fixedValues(
        IParameterPointer<? super H, ? super C, ? extends Collection<DbFieldDomain.Ref>> refs) {
        return map(refs, values -> values.stream().flatMap(ref -> ref.getFixedValues().stream())
            .collect(ImmutableSet.toImmutableSet()));
    }

    /**
     * The references whose table is among the tables; present where both are.
     */
    public static <H, C> IParameterPointer<H, C, List<DbFieldDomain.Ref>> filterByRefTables(
        IParameterPointer<? super H, ? super C, ? extends Collection<DbFieldDomain.Ref>> refs,
        IParameterPointer<? super H, ? super C, ? extends Set<String>> refTables) {
        // Present only when both sources are present, since value reads both of them.
        return new IParameterPointer<H, C, List<DbFieldDomain.Ref>>() {
            @Override
            public boolean isPresent(C context, H holder) {
                return refs.isPresent(context, holder) && refTables.isPresent(context, holder);
            }

            @Override
            public List<DbFieldDomain.Ref> value(C context, H holder) {
                // The table set is read once, before the stream, rather than once for each
                // reference.
                Set<String> tables = refTables.value(context, holder);
                // Keeps the references in their source order: refs [T1, T2] with tables {T2} give
                // [T2].
                return refs.value(context, holder).stream()
                    .filter(ref -> tables.contains(ref.getRefTable()))
                    .collect(ImmutableList.toImmutableList());
            }
        };
    }

    /**
     * Adapts one pointer to another by passing presence through unchanged and applying the
     * function to the source value.
     */
    private static <H, C, A, V> IParameterPointer<H, C, V> map(
        IParameterPointer<? super H, ? super C, ? extends A> pointer, Function<A, V> function) {
        return new IParameterPointer<H, C, V>() {
            @Override
            public boolean isPresent(C context, H holder) {
                return pointer.isPresent(context, holder);
            }

            @Override
            public V value(C context, H holder) {
                // No caching: the function runs again on every value call.
                return function.apply(pointer.value(context, holder));
            }
        };
    }
}
