/*
 * Base for converters of a typed field whose values of one type kind must be rewritten when the
 * field's type changes. getConvertCondition requires all of these: a typed field, presence in the
 * source, the changed type kind on the source, and the subclass's change predicate.
 * getConvertExpression wraps the subclass expression. Values of the changed kind are reduced to it
 * and converted, values of other kinds pass through as the supplied argument, and source nulls
 * stay null.
 */
package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates.IPredicateWithTypeKind;

import javax.annotation.Nullable;

import static com._1c.dmf.comparator.predicates.CommonPredicates.alwaysTrue;
import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.model.expressions.Expressions.coalesce;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.extendToTypes;
import static com._1c.dmf.model.expressions.Expressions.hasTypeKind;
import static com._1c.dmf.model.expressions.Expressions.if_;
import static com._1c.dmf.model.expressions.Expressions.isNull;
import static com._1c.dmf.model.expressions.Expressions.nullValue;
import static com._1c.dmf.model.expressions.Expressions.reduceToType;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.v8.converters.attributes.Correlations.fromSource;
import static com._1c.dmf.v8.converters.attributes.typedfield.TypedFieldUtils.defaultValue;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Построение выражений конвертации полей для изменения.
 */
public abstract class ChangedTypes implements IAttributeConverter
{
    /**
     * Serves as the predicate applied to the source field in the convert condition, and also gives
     * the type kind that the conversion expression tests and reduces to.
     */
    private final IPredicateWithTypeKind changedType;
    /**
     * Subclass-specific check on how the source and target differ; it is the last conjunct of the
     * convert condition.
     */
    private final IPredicate<? super IAttributeParameterHolder, ? super IAttributeComparisonContext> changesPredicate;

    /**
     * Конструктор
     *
     * @param changedType      - тип источника
     * @param changesPredicate - предикат проверки изменения между источником и приемником.
     */
    protected ChangedTypes(IPredicateWithTypeKind changedType,
                           IPredicate<? super IAttributeParameterHolder, ? super IAttributeComparisonContext> changesPredicate)
    {
        // Both arguments are required because getConvertCondition and getConvertExpression use
        // them without further checks.
        checkNotNull(changedType, "changedType must not be null");
        checkNotNull(changesPredicate, "changesPredicate must not be null");

        this.changedType = changedType;
        this.changesPredicate = changesPredicate;
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition()
    {
        return and(TypedFieldPredicates.isTypedField(), Correlations.presentInSource(),
                Correlations.fromSource(changedType),
                changesPredicate);
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return alwaysTrue();
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.SECONDARY;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
                                           @Nullable Expression argument,
                                           INewAttributeParameterHolder attr)
    {
        // The interface declares argument nullable, but it is required here: its types are the
        // result type of every branch, and it is the value returned for other type kinds.
        checkNotNull(argument, "argument must not be null");

        // Domains are read from before and after the change: the source domain supplies the null
        // replacement, and the new domain is handed to the subclass.
        DbFieldDomain fromSourceDomain = Correlations.fromSource(Parameters.DB_FIELD_DOMAIN).value(context, attr);
        DbFieldDomain newDomain = Parameters.DB_FIELD_DOMAIN.value(context, attr);

        IRowSourceItem fromSource = fromSource(context, attr);
        Expression oldValue = fromSource.getExpression();

        //Для всех типов если поле могло содержать null, то меняем его на значение изначального типа по умолчанию.
        if (fromSource.isNullable())
        {
            // The default is widened to the old expression's types so both coalesce operands share
            // one type list. The raw source expression is kept for the null test at the end.
            oldValue = coalesce(
                    oldValue,
                    extendToTypes(defaultValue(fromSourceDomain), oldValue.getTypes()));
        }

        // Example: for a ref changed type, a reference value is reduced to the reference kind,
        // converted by the subclass and widened to the argument's types. A numeric value in the
        // same composite field yields the argument unchanged.
        Expression result = if_(hasTypeKind(oldValue, changedType.getTypeKind()),
                then(
                        extendToTypes(
                                getConvertExpressionForChangedTypeKind(
                                        reduceToType(oldValue, changedType.getTypeKind()),
                                        newDomain,
                                        context,
                                        attr
                                ),
                                argument.getTypes()
                        )
                ),
                else_(argument)
        );

        // For a nullable source, the null check on the original expression comes first. A null
        // therefore stays a null of the argument's types instead of becoming the default
        // substituted above.
        return fromSource.isNullable()
                ? if_(isNull(fromSource.getExpression()),
                      then(nullValue(argument.getTypes())),
                      else_(result))
                : result;
    }

    /**
     * Метод построения выражения конвертации из изменившегося типа.
     *
     * @param reducedOldValue          - выражения с типом kind от {@link #changedType}
     * @param newDomain                - новый домен значения
     * @param context                  - текущий контекст
     * @param currentAttributeHolder - текущий передачик параметров для значения
     * @return выражение с типом из {@code newDomain}.
     */
    protected abstract Expression getConvertExpressionForChangedTypeKind(Expression reducedOldValue,
                                                                         DbFieldDomain newDomain,
                                                                         IAttributeComparisonContext context,
                                                                         IAttributeParameterHolder currentAttributeHolder);
}
