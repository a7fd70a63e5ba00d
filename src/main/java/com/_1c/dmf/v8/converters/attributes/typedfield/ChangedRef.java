/*
 * Converts reference values of a typed field when the new domain dropped a referenced table or a
 * fixed reference value. The constructor hands ChangedTypes a predicate that selects this
 * converter only when the target is still a reference and at least one removal set is non-empty.
 * Each reduced reference then becomes the new domain's default if it points to a removed table or
 * equals a removed fixed value. Otherwise it is cast to the new reference type.
 */
package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.expressions.RefConstExpression.RefValue;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;

import java.util.Set;
import java.util.stream.Collectors;

import static com._1c.dmf.model.expressions.Expressions.cast;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.extendToTypes;
import static com._1c.dmf.model.expressions.Expressions.if_;
import static com._1c.dmf.model.expressions.Expressions.in;
import static com._1c.dmf.model.expressions.Expressions.isRefTo;
import static com._1c.dmf.model.expressions.Expressions.or;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.v8.converters.attributes.typedfield.TypedFieldUtils.defaultValue;
import static com.google.common.collect.Iterables.getOnlyElement;

/**
 * Обработка изменений типа в значениях ссылочного типа.
 *
 * <p>Типы с таким значением удаленны:
 * <ul>
 *     <li>Ссылка на таблицу</li>
 *     <li>Фиксированное значение ссылки</li>
 * </ul>
 */
public class ChangedRef extends ChangedTypes
{

    /**
     * Reference is the changed type kind. Merely adding tables or fixed values leaves both removal
     * sets empty, so it does not select this converter.
     */
    public ChangedRef() {
        super( TypedFieldPredicates.isRef(),
               CommonPredicates.and(
                   TypedFieldPredicates.isRef(),
                   CommonPredicates.or(
                           CommonPredicates.not(CommonPredicates.isEmpty(deletedRefTables())),
                           CommonPredicates.not(CommonPredicates.isEmpty(deletedFixedValues()))
                   )));
    }

    /**
     * Tables referenced by the source but absent from the target: source tables {A, B} and target
     * tables {A} give {B}.
     */
    private static IParameterPointer<IAttributeParameterHolder, IAttributeComparisonContext, Set<String>>
            deletedRefTables() {
        return CommonPredicates.difference(
                Correlations.fromSource(TypedFieldPredicates.refTables(TypedFieldPredicates.refs())),
                TypedFieldPredicates.refTables(TypedFieldPredicates.refs()));
    }

    /**
     * Removed fixed values: the source refs are first filtered by the target's ref tables, which
     * leaves removed tables to deletedRefTables, and then the target's fixed values are
     * subtracted.
     */
    private static IParameterPointer<IAttributeParameterHolder, IAttributeComparisonContext,
            Set<RefValue>> deletedFixedValues() {
        return CommonPredicates.difference(
                TypedFieldPredicates.fixedValues(
                        TypedFieldPredicates.filterByRefTables(
                                Correlations.fromSource(TypedFieldPredicates.refs()),
                                TypedFieldPredicates.refTables(TypedFieldPredicates.refs()))),
                TypedFieldPredicates.fixedValues(TypedFieldPredicates.refs()));
    }

    @Override
    protected Expression getConvertExpressionForChangedTypeKind(Expression reducedOldValue,
                                                                DbFieldDomain newDomain,
                                                                IAttributeComparisonContext context,
                                                                IAttributeParameterHolder attr)
    {
        Expression defaultValue = defaultValue(newDomain);

        // The result type covers both branches below: the default's types plus either
        // any-reference or a reference to the new domain's only table. Unless the domain is
        // ref-any, getOnlyElement throws when the domain does not have exactly one ref.
        DataTypeList resultType = DataTypeList.union(
                defaultValue.getTypes(),
                DataTypeList
                        .typeList(newDomain.isRefAny()
                                  ? DataType.refAny()
                                  : DataType.refOne(getOnlyElement(newDomain.getRefs()).getRefTable())));

        // Removed references become the default widened to resultType; every other reference is
        // cast to resultType.
        return if_(toDefaultValueCondition(reducedOldValue, context, attr),
                then(extendToTypes(defaultValue, resultType)),
                else_(cast(reducedOldValue, resultType)));
    }

    private BooleanExpression toDefaultValueCondition(Expression reducedOldValue,
                                                      IAttributeComparisonContext context,
                                                      IAttributeParameterHolder attr)
    {
        // Built from up to two conditions. Whenever the constructor's predicate holds, at least
        // one set is non-empty, so a condition exists.
        BooleanExpression result = null;

        Set<String> deletedRefs = deletedRefTables().value(context, attr);
        if(!deletedRefs.isEmpty())
        {
            result = isRefTo(reducedOldValue, deletedRefs);
        }

        Set<RefValue> deletedFixedValues = deletedFixedValues().value(context, attr);
        if(!deletedFixedValues.isEmpty())
        {
            BooleanExpression condition = in(reducedOldValue, deletedFixedValues.stream().map(Expressions::refValue).collect(Collectors.toList()));
            // Joined with or, so a value matching either kind of removal takes the default.
            result = result == null
                    ? condition
                    : or(result, condition);
        }

        return result;
    }
}
