/*
 * Renumbers the line-number attribute of extension-dimension rows in a chart of accounts when
 * predefined data is being updated and some accounts have a changed extension-dimension list.
 * getConvertExpression builds one ExtDimsPredefinedChanges per call. For each affected account it
 * wraps the incoming line-number expression in conditional expressions. Rows whose characteristic
 * is in the account's new predefined list take that characteristic's place in the list, and all
 * other rows follow them in their old relative order. Each place is computed by subqueries that
 * count rows of the old tabular section and of a named row source of new predefined pairs, each
 * coalesced to zero.
 */
package com._1c.dmf.v8.converters.attributes.predefined.extdims;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.NamedRowSourceReference;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Registered as a secondary converter with no state of its own, so each convert call derives
 * everything it needs from the context and the attribute holder.
 */
public class LineNoChangedPredefinedExtDims implements IAttributeConverter {

    public LineNoChangedPredefinedExtDims() {
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        // All four conditions must hold. The attribute is the line number and its owner is the
        // extension-dimension section. The owner's parent has UPDATE_PREDEFINED_DATA equal to
        // true. The new parent's list of accounts with a changed extension-dimension list is not
        // empty, so the loop in getConvertExpression always has at least one account to process.
        return CommonPredicates.and(
            CommonPredicates.has(Parameters.LINE_NO),
            CommonPredicates.owner(ChartOfAccountsExtDimUtils.isChartOfAccountsExtDims()),
            CommonPredicates.eq(
                CommonPredicates.owner(CommonPredicates.parent(Parameters.UPDATE_PREDEFINED_DATA)),
                CommonPredicates.value(true)
            ),
            CommonPredicates.newEntity(CommonPredicates.newParent(CommonPredicates.not(
                CommonPredicates.isEmpty(ChartOfAccountsExtDimUtils.accountsWithChangedExtDimList()))))
        );
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        // Every converted value is accepted; no further check is applied after conversion.
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.SECONDARY;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable  Expression argument,
        INewAttributeParameterHolder attr) {
        // The incoming expression is the base that every account's conditional wraps, so it is
        // required even though the signature marks it Nullable.
        Preconditions.checkNotNull(argument, "argument must not be null");
        // The account set is read from the parent of the new owner, the same value the convert
        // condition tested as non-empty.
        Set<UUID> reorderedAccounts = ChartOfAccountsExtDimUtils.accountsWithChangedExtDimList().value(
            context, attr.getOwner().getParent());
        ExtDimsPredefinedChanges predefinedChanges = new ExtDimsPredefinedChanges(context, attr.getOwner());

        Expression result = argument;
        // Each account wraps the result of the previous one. The conditions test the account's
        // predefined id, so they are disjoint across accounts. Within an account the
        // not-predefined conditional is outermost, but it excludes the predefined characteristics,
        // so the two never match the same row. Rows of other accounts fall through to the original
        // argument.
        for (UUID accountPredefinedId : reorderedAccounts) {
            result = predefinedChanges.reorderPredefinedExtDims(accountPredefinedId, result);
            result = predefinedChanges.reorderNotPredefinedExtDims(accountPredefinedId, result);
        }
        return result;
    }

    /**
     * Per-call snapshot of the old and new predefined extension-dimension data, the row-source
     * items of the row being converted, and the old-model attributes needed to build the counting
     * subqueries.
     */
    private static class ExtDimsPredefinedChanges {
        /**
         * Per account, characteristic ids present in both the old and the new predefined data;
         * their rows already exist in the old tabular section, so they are counted there.
         */
        private final ImmutableSetMultimap<UUID, UUID> oldCharacteristicPredefinedIds;
        /**
         * Per account, characteristic ids present only in the new predefined data, or all of them
         * when the account has no old predefined data; these are counted from the named row source
         * of new predefined pairs.
         */
        private final ImmutableSetMultimap<UUID, UUID> newCharacteristicPredefinedIds;
        private final UUID mdObjectId;
        private final IOldEntityParameterHolder oldExtDims;
        private final IOldEntityParameterHolder oldChartOfAccounts;
        private final IOldEntityParameterHolder oldChartOfCharacteristicKinds;
        private final Expression sourceAccountId;
        private final IRowSourceItem sourceDimKind;
        private final IRowSourceItem sourceAccountPredefinedId;
        private final IRowSourceItem sourceCharacteristicPredefinedId;
        private final IRowSourceItem sourceLineNo;
        private final Attribute oldDimKindIdAttr;
        private final Attribute oldLineNoAttr;
        private final Attribute oldAccPredefinedIdAttr;
        private final Attribute oldCharPredefinedIdAttr;
        private final ChartOfAccountsExtDimPredefinedData newPredefined;
        private final ChartOfAccountsExtDimPredefinedData oldPredefined;

        private ExtDimsPredefinedChanges(IAttributeComparisonContext context, INewEntityParameterHolder extDims) {
            this.mdObjectId = ChartOfAccountsExtDimUtils.chartOfAccountId(context, extDims);
            this.sourceAccountId = context.getRowSource().getParentReferenceExpression();
            this.sourceDimKind = context.getRowSource().find(context,
                Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND);
            // These named items are used when the row source supplies them; when they are null,
            // the accessors below look the predefined ids up through the old chart of accounts or
            // the old characteristic kinds instead.
            this.sourceAccountPredefinedId = context.getRowSource().getItemByName("accountPredefinedId");
            this.sourceCharacteristicPredefinedId = context.getRowSource().getItemByName("characteristicPredefinedId");
            this.sourceLineNo = context.getRowSource().find(context, Parameters.LINE_NO);

            this.oldExtDims = ChartOfAccountsExtDimUtils.oldExtDims(context, extDims);
            // Without an old section, every old-model reference and attribute stays null, and
            // countNotPredefined returns zero in that case.
            if (oldExtDims != null) {
                this.oldChartOfAccounts = oldExtDims.getParent();
                // The characteristic-kinds entity is found in the old model by matching its object
                // id against the reference held by the new section.
                this.oldChartOfCharacteristicKinds = context.getOldModel().find(context,
                    Parameters.MD_OBJECT_ID,
                    Parameters.CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF.value(context, extDims));
                this.oldDimKindIdAttr = oldExtDims
                    .find(context, Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND).getAttribute();
                this.oldLineNoAttr = oldExtDims.find(context, Parameters.LINE_NO).getAttribute();
                this.oldAccPredefinedIdAttr = oldChartOfAccounts.find(context, Parameters.PREDEFINED_ID).getAttribute();
                this.oldCharPredefinedIdAttr = oldChartOfCharacteristicKinds.find(context, Parameters.PREDEFINED_ID)
                    .getAttribute();
            } else {
                this.oldChartOfAccounts = null;
                this.oldChartOfCharacteristicKinds = null;
                this.oldDimKindIdAttr = null;
                this.oldLineNoAttr = null;
                this.oldAccPredefinedIdAttr = null;
                this.oldCharPredefinedIdAttr = null;
            }

            this.newPredefined = ChartOfAccountsExtDimUtils.extDimsPredefinedData(context, extDims);
            this.oldPredefined = ChartOfAccountsExtDimUtils.oldExtDimsPredefinedData(context, extDims);
            ImmutableSetMultimap.Builder<UUID, UUID> oldCharPredefinedIdsBuilder = ImmutableSetMultimap.builder();
            ImmutableSetMultimap.Builder<UUID, UUID> newCharPredefinedIdsBuilder = ImmutableSetMultimap.builder();
            // Example: if the new list for account A is X, W and the old list is X, Y, the old ids
            // for A are {X} and the new ids are {W}; Y is in neither map. If there is no new
            // predefined data, both maps stay empty.
            if (newPredefined != null) {
                for (UUID accPredefinedId : newPredefined.getAccountIds()) {
                    if (oldPredefined != null && oldPredefined.getAccountIds().contains(accPredefinedId)) {
                        Set<UUID> newCharIds = Sets.newHashSet(newPredefined.getCharacteristicIds(accPredefinedId));
                        Set<UUID> oldCharIds = Sets.newHashSet(oldPredefined.getCharacteristicIds(accPredefinedId));
                        oldCharPredefinedIdsBuilder.putAll(accPredefinedId,
                            Sets.intersection(newCharIds, oldCharIds));
                        newCharPredefinedIdsBuilder.putAll(accPredefinedId, Sets.difference(newCharIds, oldCharIds));
                    } else {
                        newCharPredefinedIdsBuilder.putAll(accPredefinedId,
                            newPredefined.getCharacteristicIds(accPredefinedId));
                    }
                }
            }
            this.oldCharacteristicPredefinedIds = oldCharPredefinedIdsBuilder.build();
            this.newCharacteristicPredefinedIds = newCharPredefinedIdsBuilder.build();
        }

        /**
         * Places rows of the account whose characteristic is not in the new predefined list after
         * all predefined rows. The value is the predefined rows counted from old, plus those from
         * new, plus the earlier non-predefined old rows, plus 1. Example: old rows 1 X, 2 Y, 3 Z
         * and new predefined list X, W give Y = 1+1+0+1 = 3 and Z = 1+1+1+1 = 4.
         */
        public Expression reorderNotPredefinedExtDims(UUID accountPredefinedId, Expression expression) {
            BooleanExpression condition = Expressions.eq(sourceAccountPredefinedId(),
                PredefinedUtils.predefinedIdValue(accountPredefinedId));
            Set<UUID> charIds = Sets.newHashSet(newPredefined.getCharacteristicIds(accountPredefinedId));
            // With an empty predefined list only the account test remains and both predefined
            // counts are zero, so each row of the account is renumbered by its old position among
            // that account's rows.
            if (!charIds.isEmpty()) {
                condition = Expressions.and(condition, Expressions.not(
                    Expressions.in(sourceCharacteristicPredefinedId(),
                        PredefinedUtils.predefinedIdValues(charIds))));
            }
            // The cast keeps the computed number in the types of the incoming expression, so both
            // branches of the conditional agree.
            return Expressions.if_(condition,
                Expressions.then(
                    Expressions.cast(
                        Expressions.plus(
                            Expressions.plus(
                                Expressions.plus(
                                    countFromOld(accountPredefinedId, charIds),
                                    countFromNew(accountPredefinedId, charIds)),
                                countNotPredefined(accountPredefinedId)),
                            Expressions.numericValue(1)
                        ),
                        expression.getTypes())
                ),
                Expressions.else_(expression));
        }

        /**
         * Walks the new predefined characteristics in list order; each gets 1 plus the number of
         * rows for the characteristics listed before it. With list X, W, V the rows get 1, then 1
         * plus the X rows, then 1 plus the X and W rows. Each new conditional wraps the previous
         * one.
         */
        public Expression reorderPredefinedExtDims(UUID accountPredefinedId, Expression expression) {
            Expression result = expression;
            Set<UUID> prevCharacteristics = Sets.newHashSet();
            for (UUID characteristicId : newPredefined.getCharacteristicIds(accountPredefinedId)) {
                result = Expressions.if_(
                    Expressions.and(
                        Expressions.eq(sourceAccountPredefinedId(),
                            PredefinedUtils.predefinedIdValue(accountPredefinedId)),
                        Expressions.eq(sourceCharacteristicPredefinedId(),
                            PredefinedUtils.predefinedIdValue(characteristicId))),
                    Expressions.then(
                        Expressions.cast(
                            Expressions.plus(
                                Expressions.plus(
                                    countFromOld(accountPredefinedId, prevCharacteristics),
                                    countFromNew(accountPredefinedId, prevCharacteristics)),
                                Expressions.numericValue(1)),
                            result.getTypes())
                    ),
                    Expressions.else_(result));
                // Added only after its conditional is built, so a characteristic counts just the
                // ones ahead of it and never itself.
                prevCharacteristics.add(characteristicId);
            }
            return result;
        }

        /**
         * Uses the row source item when present; otherwise it dereferences the current row's
         * parent reference into the old chart of accounts and reads its predefined id.
         */
        private Expression sourceAccountPredefinedId() {
            return sourceAccountPredefinedId != null
                ? sourceAccountPredefinedId.getExpression()
                : Expressions.attribute(RowSources.reference(sourceAccountId, oldChartOfAccounts.getEntity()),
                oldAccPredefinedIdAttr);
        }

        /**
         * Uses the row source item when present; otherwise it dereferences the row's
         * dimension-kind value into the old characteristic-kinds entity and reads its predefined
         * id.
         */
        private Expression sourceCharacteristicPredefinedId() {
            return sourceCharacteristicPredefinedId != null
                ? sourceCharacteristicPredefinedId.getExpression()
                : Expressions.attribute(RowSources.reference(sourceDimKind.getExpression(),
                oldChartOfCharacteristicKinds.getEntity()), oldCharPredefinedIdAttr);
        }

        /**
         * Counts old rows of the account that lie before the current row and whose characteristic
         * is not in the new predefined list. With no old tabular section there is nothing to count,
         * so this is 0.
         */
        public Expression countNotPredefined(UUID accountPredefinedId) {
            if (oldExtDims == null) {
                return Expressions.zero();
            }
            FromEntityReference oldExtDimsSource = RowSources.fromEntity(oldExtDims.getEntity());
            BooleanExpression condition = Expressions.eq(
                Expressions.attribute(RowSources.parent(oldExtDimsSource), oldAccPredefinedIdAttr),
                PredefinedUtils.predefinedIdValue(accountPredefinedId));
            Set<UUID> charIds = Sets.newHashSet(newPredefined.getCharacteristicIds(accountPredefinedId));
            // Same rule: without predefined characteristics the NOT IN filter is dropped.
            if (!charIds.isEmpty()) {
                condition = Expressions.and(condition, Expressions.not(
                    Expressions.in(Expressions.attribute(oldCharReference(oldExtDimsSource), oldCharPredefinedIdAttr),
                        PredefinedUtils.predefinedIdValues(charIds))));
            }
            // Only rows before the current one in old line order are counted, which keeps the old
            // relative order of non-predefined rows.
            condition = Expressions.and(condition,
                Expressions.lt(Expressions.attribute(oldExtDimsSource, oldLineNoAttr),
                    sourceLineNo.getExpression()));
            // COUNT in a scalar subquery is wrapped in coalesce, so an empty result adds zero to
            // the sum rather than breaking it.
            return Expressions.coalesce(
                Expressions.scalar(RowSources.fromQuery(Queries.select(
                    Queries.columns(Queries.column("notPredefined", Expressions.count())),
                    oldExtDimsSource,
                    Queries.where(condition)
                ))), Expressions.zero());
        }

        /**
         * Counts old-section rows of the account whose characteristic is in the given set and also
         * already present in the old predefined data. When that intersection is empty no subquery
         * is built and zero is returned.
         */
        public Expression countFromOld(UUID accountPredefinedId, Set<UUID> charPredefinedIds) {
            Set<UUID> oldCharacteristics = Sets.intersection(
                oldCharacteristicPredefinedIds.get(accountPredefinedId), charPredefinedIds);
            if (oldCharacteristics.isEmpty()) {
                return Expressions.zero();
            }
            FromEntityReference oldExtDimsSource = RowSources.fromEntity(oldExtDims.getEntity());
            return Expressions.coalesce(
                Expressions.scalar(RowSources.fromQuery(
                    Queries.select(
                        Queries.columns(Queries.column("oldCount", Expressions.count())),
                        oldExtDimsSource,
                        Queries.where(
                            Expressions.and(Expressions.eq(
                                    Expressions.attribute(RowSources.parent(oldExtDimsSource),
                                        oldAccPredefinedIdAttr),
                                    PredefinedUtils.predefinedIdValue(accountPredefinedId)),
                                Expressions.in(
                                    Expressions.attribute(oldCharReference(oldExtDimsSource),
                                        oldCharPredefinedIdAttr),
                                    PredefinedUtils.predefinedIdValues(oldCharacteristics)
                                ))))

                )),
                Expressions.zero());
        }

        /**
         * Links an old section row to its characteristic kind by dereferencing the dimension-kind
         * attribute, so the kind's predefined id can be compared.
         */
        private EntityReference oldCharReference(EntityReference oldExtDimsSource) {
            return RowSources.reference(
                Expressions.attribute(oldExtDimsSource, oldDimKindIdAttr),
                oldChartOfCharacteristicKinds.getEntity());
        }

        /**
         * Counts pairs in the new predefined row source that match the account and whose
         * characteristic was added in the new data; an empty intersection short-circuits to zero.
         */
        public Expression countFromNew(UUID accountPredefinedId, Set<UUID> charPredefinedIds) {
            Set<UUID> newCharacteristics = Sets.intersection(
                newCharacteristicPredefinedIds.get(accountPredefinedId), charPredefinedIds);
            if (newCharacteristics.isEmpty()) {
                return Expressions.zero();
            }
            // The row source is addressed by a name derived from the chart of accounts object id
            // and declares two columns, both of the predefined-id types.
            NamedRowSourceReference newExtDimsPredefinedSource = RowSources.namedRowSourceReference(
                PredefinedUtils.newPredefinedExtDimsRowSourceName(mdObjectId),
                ImmutableList.of("accountPredefinedId", "characteristicPredefinedId"),
                ImmutableList.of(
                    ChartOfAccountsExtDimUtils.predefineIdTypes(),
                    ChartOfAccountsExtDimUtils.predefineIdTypes()),
                ImmutableList.of(false, false));
            return Expressions.coalesce(
                Expressions.scalar(RowSources.fromQuery(
                    Queries.select(
                        Queries.columns(Queries.column("newCount", Expressions.count())),
                        newExtDimsPredefinedSource,
                        Queries.where(
                            Expressions.and(
                                Expressions.eq(
                                    Expressions.column(newExtDimsPredefinedSource, "accountPredefinedId"),
                                    PredefinedUtils.predefinedIdValue(accountPredefinedId)),
                                Expressions.in(
                                    Expressions.column(newExtDimsPredefinedSource, "characteristicPredefinedId"),
                                    PredefinedUtils.predefinedIdValues(newCharacteristics)))))
                )), Expressions.zero());
        }
    }
}
