/*
 * Adds new predefined rows to the extra-dimension tabular part of a chart of accounts when the
 * parent requests a predefined-data update. newPredefinedItems diffs the new predefined data
 * against the old, keeping account and characteristic-kind pairs that did not exist before, and
 * the same pointer drives both the convert condition and the generated rows. createRowSources
 * turns those rows into a fixed-data table and joins it to the chart of accounts and the
 * characteristic-kinds chart on predefined ids to obtain real ids. notExistNotPredefined filters
 * out pairs already present in the old extra-dimension rows.
 */
package com._1c.dmf.v8.converters.entities.predefineddata;

import static com._1c.dmf.model.expressions.Expressions.and;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.boolValue;
import static com._1c.dmf.model.expressions.Expressions.column;
import static com._1c.dmf.model.expressions.Expressions.count;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.isTrue;
import static com._1c.dmf.model.expressions.Expressions.parentRef;
import static com._1c.dmf.model.expressions.Expressions.scalar;
import static com._1c.dmf.model.expressions.Expressions.zero;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.columns;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.model.rowsources.RowSources.innerJoin;
import static com._1c.dmf.model.rowsources.RowSources.on;
import static com.google.common.collect.Lists.newArrayList;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INamedParameterHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Query.QueryColumn;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.NamedRowSource;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class ChartOfAccountsExtDimPredefinedDataConverter implements IEntityConverter {

    /**
     * Alias of the output column holding the owning account's id, and also the last argument of
     * ParameterHolders.fromQuery.
     */
    private static final String ACCOUNT_ID_COLUMN_NAME = "accountId";

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        // All three must hold: the entity is a chart of accounts extra-dimensions part, the
        // parent's UPDATE_PREDEFINED_DATA equals true, and the diff of predefined rows is not
        // empty.
        return CommonPredicates.and(
                ChartOfAccountsExtDimUtils.isChartOfAccountsExtDims(),
                CommonPredicates.eq(
                        CommonPredicates.parent(Parameters.UPDATE_PREDEFINED_DATA),
                        CommonPredicates.value(true)),
                CommonPredicates.not(
                        CommonPredicates.isEmpty(
                                newPredefinedItems())));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        // No extra validation: every entity that passes the convert condition is accepted.
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(
            IEntityComparisonContext context,
            INewEntityParameterHolder entity) {
        // The predefined data supplies the column names, the column indexes into each row's data
        // array and each account's full row list, which is used for line numbers.
        ChartOfAccountsExtDimPredefinedData predefinedData =
                ChartOfAccountsExtDimUtils.extDimsPredefinedData(context, entity);

        // ChartOfAccounts - план счетов,
        // ChartOfCharacteristics - план видов характеристик.
        // ChartOfAccounts(123, 456) <=> ExtDimPredefinedValues(parent_predefined_id = 123, characteristics_kind_predefined_id = 456)
        INewEntityParameterHolder chartOfAccounts = entity.getParent();
        // The characteristic-kinds chart is found among the owner's entities by the id stored in
        // the entity's CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF parameter.
        INewEntityParameterHolder chartOfCharacteristics =
                entity.getOwner().find(
                        context,
                        Parameters.MD_OBJECT_ID,
                        Parameters.CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF.value(context, entity));

        // The first three attributes belong to the tabular part itself, while the id and
        // predefined id attributes come from both charts for the joins and output.
        INewAttributeParameterHolder lineNo = entity.find(
                context, Parameters.LINE_NO);
        INewAttributeParameterHolder dimKind = entity.find(
                context, Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND);
        INewAttributeParameterHolder dimIsMetadata = entity.find(
                context, Parameters.IS_METADATA);
        INewAttributeParameterHolder accId = chartOfAccounts.find(
                context, Parameters.ID);
        INewAttributeParameterHolder accPredefinedId = chartOfAccounts.find(
                context, Parameters.PREDEFINED_ID);
        INewAttributeParameterHolder characteristicId = chartOfCharacteristics.find(
                context, Parameters.ID);
        INewAttributeParameterHolder characteristicPredefinedId = chartOfCharacteristics.find(
                context, Parameters.PREDEFINED_ID);

        // Атрибуты, значения которых берутся из предопределённых данных

        List<INewAttributeParameterHolder> predefinedAttributes = entity.getItems()
                .filter(attr -> predefinedData.hasColumn(attr.getName()))
                .collect(Collectors.toList());

        // Each source reference is created once and reused in the join conditions, the output
        // columns and the correlated subquery.
        FromEntityReference accSource = RowSources.fromEntity(chartOfAccounts.getEntity());
        FromEntityReference chartSource = RowSources.fromEntity(chartOfCharacteristics.getEntity());

        // The fixed table's column list must line up with each row's values. The columns are the
        // account predefined id, the characteristic-kind predefined id, the line number, then
        // every predefined attribute in predefinedAttributes order. A line number is the item's
        // position in its account's full predefined list plus one. For example, if account rows
        // are [k1, k2, k3] and k1 already existed, the new rows k2 and k3 get 2 and 3. Attribute
        // values are taken from the row data at the column's index and converted to the
        // attribute's types.
        NamedRowSource predefinedSource =
                RowSources.namedRowSource(
                    PredefinedUtils.newPredefinedExtDimsRowSourceName(
                        ChartOfAccountsExtDimUtils.chartOfAccountId(context, entity)),
                    RowSources.fixedData(
                        ImmutableList.<String>builder()
                                .add("accountPredefinedId")
                                .add("characteristicPredefinedId")
                                .add(lineNo.getName())
                                .addAll(predefinedAttributes.stream()
                                        .map(INamedParameterHolder::getName)
                                        .iterator())
                                .build(),

                        newPredefinedItems().value(context, entity).stream()
                            .<ConstExpression[]>map(item -> Stream.concat(
                                    Stream.of(
                                            PredefinedUtils.predefinedIdValue(item.getAccountPredefinedId()),
                                            PredefinedUtils.predefinedIdValue(item.getCharacteristicKindPredefinedId()),
                                            Expressions.numericValue(
                                                predefinedData.getItems(item.getAccountPredefinedId()).indexOf(item)
                                                + 1)),
                                    predefinedAttributes.stream()
                                            .map(attr -> PredefinedUtils.createConstant(
                                                    item.getData()[predefinedData.getColumnIndex(attr.getName())],
                                                    attr.getTypes())))
                                    .toArray(ConstExpression[]::new))
                            .collect(Collectors.toList())));

        // The output order is account id, line number, dimension kind, the is-metadata flag, then
        // the predefined attributes.
        List<QueryColumn> columns = newArrayList();
        columns.add(
                column(
                        ACCOUNT_ID_COLUMN_NAME,
                        attribute(accSource, accId.getAttribute())));
        columns.add(
                column(
                        lineNo.getName(),
                        column(predefinedSource, lineNo.getName())));
        // The dimension kind is stored as the real id of the characteristic-kinds row joined by
        // predefined id, not as the predefined id.
        columns.add(
                column(
                        dimKind.getName(),
                        attribute(chartSource, characteristicId.getAttribute())));
        // Every generated row is marked as metadata with a constant true.
        columns.add(
                column(
                        dimIsMetadata.getName(),
                        Expressions.boolValue(true)));
        columns.addAll(
                predefinedAttributes.stream()
                        .map(INamedParameterHolder::getName)
                        .map(name -> column(name, column(predefinedSource, name)))
                        .collect(Collectors.toList()));

        // select
        //     acc.id as accountId,
        //     pd.line_no as l_n_o,
        //     chart.Id as _dimensionkind,
        //     ... other attributes
        // from _1c_predefined_data(predefined_data, Columns, Rows) as pd
        // join ChartOfAccount as acc
        //      on pd.account_predefined_id = acc.predefined_id
        // join ChartOfCharacteristics as chart
        //      on pd.characteristic_predefined_id = chart.predefined_id
        // where
        //      ext_dims.count(_1c_parent = acc.id and _1c_parent_dimensions_kind = chart.id) == 0
        return ImmutableList.of(
                ParameterHolders.fromQuery(
                        entity,
                        select(
                            columns,
                        innerJoin(
                            innerJoin(
                                    predefinedSource,
                                    accSource,
                                    on(
                                        eq(
                                            column(predefinedSource,"accountPredefinedId"),
                                            attribute(accSource, accPredefinedId.getAttribute())))),
                                chartSource,
                                on(
                                    eq(
                                        column(predefinedSource,"characteristicPredefinedId"),
                                        attribute(chartSource,characteristicPredefinedId.getAttribute())))),
                            where(
                                notExistNotPredefined(
                                    context,
                                    entity,
                                    attribute(accSource, accId.getAttribute()),
                                    attribute(chartSource,characteristicId.getAttribute())))),
                    ACCOUNT_ID_COLUMN_NAME
                )
        );
    }

    /**
     * Builds the where condition: the count of old extra-dimension rows whose parent equals the
     * joined account id and whose dimension kind equals the joined characteristic id must be zero.
     * The count is a scalar subquery correlated to the outer expressions passed in.
     */
    private BooleanExpression notExistNotPredefined(
            IEntityComparisonContext context,
            INewEntityParameterHolder extDims,
            Expression accountId,
            Expression characteristicId) {
        IOldEntityParameterHolder oldExtDims = ChartOfAccountsExtDimUtils.oldExtDims(context, extDims);
        // With no old extra-dimensions entity, nothing can already exist, so an always-true
        // condition keeps every row.
        if (oldExtDims == null) {
            return isTrue(boolValue(true));
        }
        FromEntityReference oldExtDimsSource = RowSources.fromEntity(oldExtDims.getEntity());
        // The subquery's single count column is compared with zero, so an account and kind pair
        // present in old data drops the row even if it is new in the predefined data.
        return Expressions.eq(
                scalar(
                    RowSources.fromQuery(
                        select(
                            columns(
                                column("count", count())),
                            oldExtDimsSource,
                            where(
                                and(
                                        eq(
                                            parentRef(oldExtDimsSource),
                                            accountId),
                                        eq(
                                            attribute(
                                                oldExtDimsSource,
                                                oldExtDims.find(
                                                        context,
                                                        Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND)
                                                        .getAttribute()),
                                            characteristicId))
                        )))),
                zero());
    }

    private
    IParameterPointer<
            INewEntityParameterHolder, IEntityComparisonContext, List<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow>>
            newPredefinedItems() {
        return new IParameterPointer<
                INewEntityParameterHolder, IEntityComparisonContext, List<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow>>() {

            @Override
            public boolean isPresent(IEntityComparisonContext context, INewEntityParameterHolder parametersHolder) {
                // Always present, so the convert condition's isEmpty check evaluates the value
                // directly.
                return true;
            }

            @Override
            public List<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow> value(
                IEntityComparisonContext context,
                INewEntityParameterHolder parametersHolder) {
                ChartOfAccountsExtDimPredefinedData newPredefined =
                        ChartOfAccountsExtDimUtils.extDimsPredefinedData(context, parametersHolder);
                // Without new predefined data the list is empty, and the convert condition then
                // fails.
                if (newPredefined == null) {
                    return Collections.emptyList();
                }

                return newPredefinedItems(
                        newPredefined,
                        ChartOfAccountsExtDimUtils.oldExtDimsPredefinedData(context, parametersHolder));
            }
        };
    }

    /**
     * For each account in the new data, an account absent from the old data contributes all its
     * rows. For an account that exists in both, only rows whose characteristic-kind predefined id
     * is absent from that account's old rows are kept. For example, old A {k1} against new A {k1,
     * k2} and B {k3} gives [A/k2, B/k3], in the iteration order of the new data.
     */
    private List<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow> newPredefinedItems(
            ChartOfAccountsExtDimPredefinedData newPredefined,
            @Nullable ChartOfAccountsExtDimPredefinedData oldPredefined) {

        // A null old data set becomes an empty id set, so every account goes to the else branch.
        Set<UUID> oldAccountPredefinedIds =
                oldPredefined == null ? Collections.emptySet() : oldPredefined.getAccountIds();

        ImmutableList.Builder<ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow> result =
                ImmutableList.builder();
        for (UUID accountPredefinedId : newPredefined.getAccountIds()) {
            if (oldAccountPredefinedIds.contains(accountPredefinedId)) {
                // Reached only when the account is in the old id set, which is empty if
                // oldPredefined is null, so oldPredefined is non-null here.
                Set<UUID> oldCharIds = oldPredefined.getItems(accountPredefinedId).stream()
                        .map(ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow::getCharacteristicKindPredefinedId)
                        .collect(Collectors.toSet());
                for (ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow newItem : newPredefined
                        .getItems(accountPredefinedId)) {
                    if (!oldCharIds.contains(newItem.getCharacteristicKindPredefinedId())) {
                        result.add(newItem);
                    }
                }
            } else {
                result.addAll(newPredefined.getItems(accountPredefinedId));
            }
        }
        return result.build();
    }
}
