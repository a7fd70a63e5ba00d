/*
 * Builds the row source from which an existing accounting register's data is read during
 * migration. It starts from the old register's entity and wraps it in left joins as needed. For
 * each extra-dimension number and each account attribute, it joins the new register's
 * extra-dimension table through a query that numbers the chart's dimension kinds. For each account
 * it also joins the new chart of accounts when accounting flags changed. Every join adds a named
 * column and a parameter collection describing that column. If nothing was joined, the old entity
 * is returned as is; otherwise a select over the joined source returns all old columns plus the
 * added ones.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.common.Pair;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.configuration.Parameter;
import com._1c.dmf.model.configuration.Parameter.ParameterBuilder;
import com._1c.dmf.model.configuration.ParameterCollection;
import com._1c.dmf.model.configuration.ParameterCollection.ParameterCollectionBuilder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.query.Query.QueryColumn;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.entities.accounting.AccntReg;
import com._1c.dmf.v8.converters.entities.accounting.AccntReg.Account;
import com._1c.dmf.v8.converters.entities.accounting.ChartOfAccountExtDimensions;
import com._1c.dmf.v8.converters.entities.accounting.ChartOfAccounts;
import com._1c.dmf.v8.converters.entities.accounting.ChartOfAccounts.AccountingFlag;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.model.expressions.Expressions.and;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.column;
import static com._1c.dmf.model.expressions.Expressions.count;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.lt;
import static com._1c.dmf.model.expressions.Expressions.numericValue;
import static com._1c.dmf.model.expressions.Expressions.or;
import static com._1c.dmf.model.expressions.Expressions.parentRef;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.columns;
import static com._1c.dmf.model.query.Queries.groupBy;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.rowsources.RowSources.fromQuery;

public class AccntRegConverter implements IEntityConverter {

    /**
     * Joined column names are a prefix, then "_<correspondence>_" when the account has a
     * correspondence, then the dimension number or flag id. For example, the second extra
     * dimension of an account without correspondence becomes JoinedExtDim2.
     */
    private static final String JOINED_EXT_DIM_COLUMN_PREFIX = "JoinedExtDim";
    private static final String JOINED_ACCOUNTING_FLAG_COLUMN_PREFIX = "JoinedAccountingFlag";
    /**
     * Column names produced by renumberChartExtDims and read back by joinExtDimension; both sides
     * must use these constants.
     */
    private static final String ACCOUNT_ID_COLUMN_NAME = "accountId";
    private static final String DIM_KIND_COLUMN_NAME = "dimKind";
    private static final String NUMBER_COLUMN_NAME = "number";

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        // Applies to every accounting register that existed before migration. The validator below
        // accepts every object.
        return CommonPredicates.and(
                CommonPredicates.has(Parameters.ACCNT_REG),
                not(Correlations.isNewMdObject())
        );
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        return (context, object) -> true;
    }

    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context, INewEntityParameterHolder entity) {
        // The old wrapper is resolved through Correlations.oldMdObject, which the convert
        // condition guarantees exists.
        AccntReg newAccntReg = AccntReg.accntReg(context, entity);
        AccntReg oldAccntReg = AccntReg.accntReg(context, Correlations.oldMdObject(context, entity));
        FromEntityReference oldMdObjectSource = oldAccntReg.createEntityReference();
        // result is replaced by a wider left join at each step. It stays equal to
        // oldMdObjectSource only when no join is made.
        RowSource result = oldMdObjectSource;
        List<QueryColumn> additionalColumns = Lists.newArrayList();
        Map<String, ParameterCollection> additionalParameters = Maps.newHashMap();

        // All joins need the new register's chart of accounts, because both the extra-dimension
        // count and the flags come from it.
        if (newAccntReg.hasChartOfAccounts()) {
            // Extra dimensions are joined only when the chart allows at least one and
            // needJoinExtDimensions finds a structural change.
            if (newAccntReg.chartOfAccounts().maxExtDimensions() > 0 &&
                    needJoinExtDimensions(context, newAccntReg, oldAccntReg)) {
                // Dimension numbers are 1-based, with an inner loop over accounts. For example, a
                // maximum of 3 and two accounts produce six joins and six added columns.
                for (int i = 1; i <= newAccntReg.chartOfAccounts().maxExtDimensions(); i++) {
                    for (Account account : oldAccntReg.accounts()) {
                        // A fresh reference is created for each pass, so the columns of different
                        // joins refer to different source instances.
                        FromEntityReference accntRegExtDimsSource = newAccntReg.extDimensions().createEntityReference();
                        result = joinExtDimension(
                                result, i, accntRegExtDimsSource, newAccntReg, oldAccntReg, oldMdObjectSource, account);
                        //Поле в источнике
                        String extDimColumnName = JOINED_EXT_DIM_COLUMN_PREFIX +
                                (account.hasCorrespondence() ?  "_" + account.correspondence() + "_" : "") + i;
                        additionalColumns.add(
                                Queries.column(
                                        extDimColumnName,
                                        Expressions.attribute(accntRegExtDimsSource, newAccntReg.extDimensions().value())));
                        // параметр для поля в источнике
                        ParameterCollectionBuilder parameterCollection = ParameterCollectionBuilder.parameterCollection()
                                .add(Parameter.ParameterBuilder.parameter(
                                        Parameters.JOINED_EXT_DIMENSION.getName()
                                ).setValue(i));
                        // The correspondence marker is added as a parameter with no value, tagging
                        // which side of the entry the column belongs to.
                        if (account.hasCorrespondence()) {
                            parameterCollection.add(ParameterBuilder.parameter(
                                    account.correspondence().getMarker().getName()
                            ));
                        }
                        additionalParameters.put(
                                extDimColumnName,
                                parameterCollection.build()
                        );
                    }
                }
            }
            // Checked independently of the extra-dimension joins, so flag columns can be added
            // even when no dimension was joined.
            List<AccountingFlag> changedAccountingFlags =
                    changedAccountingFlags(context, newAccntReg.chartOfAccounts(), oldAccntReg.chartOfAccounts());
            if (!changedAccountingFlags.isEmpty()) {
                for (Account account : oldAccntReg.accounts()) {
                    // The chart is joined once per account, matching the account attribute of the
                    // old row to the chart's id. A left join keeps register rows that have no
                    // matching account.
                    FromEntityReference chartSource = newAccntReg.chartOfAccounts().createEntityReference();
                    result = RowSources.leftJoin(
                            result, chartSource,
                            RowSources.on(
                                    Expressions.eq(
                                            attribute(oldMdObjectSource, account.attribute()),
                                            attribute(chartSource, newAccntReg.chartOfAccounts().id())
                                    )
                            )
                    );
                    // One column is added per changed flag per account. For example, two changed
                    // flags and two accounts give four columns.
                    for (AccountingFlag changedFlag : changedAccountingFlags) {
                        String accFlagColumnName = JOINED_ACCOUNTING_FLAG_COLUMN_PREFIX +
                                (account.hasCorrespondence() ?  "_" + account.correspondence() + "_" : "") +
                                changedFlag.getId();
                        additionalColumns.add(
                                column(
                                        accFlagColumnName,
                                        attribute(chartSource, changedFlag.getAttribute())
                                )
                        );
                        // The JOINED_ACCOUNTING_FLAG parameter holds the flag's id, so the
                        // consumer can tell which flag the column carries.
                        ParameterCollectionBuilder parameterCollection = ParameterCollectionBuilder.parameterCollection()
                                .add(
                                        ParameterBuilder.parameter(
                                                Parameters.JOINED_ACCOUNTING_FLAG.getName()
                                        )
                                                .setValue(changedFlag.getId())
                                );
                        if (account.hasCorrespondence()) {
                            parameterCollection.add(ParameterBuilder.parameter(
                                    account.correspondence().getMarker().getName()
                            ));
                        }
                        additionalParameters.put(
                                accFlagColumnName,
                                parameterCollection.build()
                        );
                    }
                }
            }
        }

        // Every item of the old register is selected under its own name, and the joined columns
        // follow after them.
        List<QueryColumn> columns = Lists.newArrayList();
        columns.addAll(oldAccntReg.parameterHolder().getItems()
                .map(item -> Queries.column(
                        item.getName(),
                        Expressions.attribute(oldMdObjectSource, item.getAttribute())
                ))
                .collect(Collectors.toList()));
        columns.addAll(additionalColumns);
        // Exactly one holder is returned. Each join made above adds at least one column, so an
        // empty additionalColumns means result was never changed, and the plain entity holder can
        // be used without a query.
        return ImmutableList.of(
                additionalColumns.isEmpty()
                        ? ParameterHolders.fromEntity(oldAccntReg.parameterHolder())
                        : ParameterHolders.fromQuery(
                            oldAccntReg.parameterHolder(),
                            Queries.select(columns, result),
                            additionalParameters
                        )
        );
    }

    /**
     * Two nested left joins are made. The first selects, from the numbered chart dimensions, the
     * row for this account's value whose number equals extDimensionNum, which gives the dimension
     * kind in that position. The second joins the new register's extra-dimension rows that match
     * period, recorder, line number and that kind. Because both joins are left joins, rows without
     * such a dimension are kept, and the joined column is empty for them.
     */
    private RowSource joinExtDimension(RowSource leftSource, int extDimensionNum, FromEntityReference extDimsSource,
                                            AccntReg newAccntReg, AccntReg oldAccntReg,
                                            FromEntityReference oldAccntRegSource, Account account) {
        BooleanExpression extDimJoinCondition = and(
                and(
                        eq(
                                attribute(oldAccntRegSource, oldAccntReg.period()),
                                attribute(extDimsSource, newAccntReg.extDimensions().period())
                        ),
                        eq(
                                attribute(oldAccntRegSource, oldAccntReg.recorder()),
                                attribute(extDimsSource, newAccntReg.extDimensions().recorder())
                        )
                ),
                eq(
                        attribute(oldAccntRegSource, oldAccntReg.lineNo()),
                        attribute(extDimsSource, newAccntReg.extDimensions().lineNo())
                )
        );
        // With a correspondence, only the extra-dimension rows whose correspond field equals that
        // side's constant are matched.
        if (account.hasCorrespondence()) {
            extDimJoinCondition =
                    and(
                            extDimJoinCondition,
                            eq(
                                    attribute(extDimsSource, newAccntReg.extDimensions().correspond()),
                                    account.correspondence().getConstValue()
                            )
                    );
        }
        // A new numbering query is built on each call, so every join gets its own query source.
        QueryRowSource numberedExtDimsSource =
                fromQuery(renumberChartExtDims(newAccntReg.chartOfAccounts().extDimensions()));
        return RowSources.leftJoin(
                RowSources.leftJoin(leftSource, numberedExtDimsSource,
                        RowSources.on(
                                and(
                                        eq(
                                                attribute(oldAccntRegSource, account.attribute()),
                                                column(numberedExtDimsSource, ACCOUNT_ID_COLUMN_NAME)
                                        ),
                                        eq(
                                                column(numberedExtDimsSource, NUMBER_COLUMN_NAME),
                                                numericValue(new BigDecimal(extDimensionNum))
                                        )
                                )
                        )
                ),
                extDimsSource,
                RowSources.on(
                        and(
                                extDimJoinCondition,
                                Expressions.eq(
                                        Expressions.attribute(extDimsSource, newAccntReg.extDimensions().dimKind()),
                                        Expressions.column(numberedExtDimsSource, DIM_KIND_COLUMN_NAME)
                                )
                        )
                )
        );
    }

    /**
     * Numbers each dimension kind within its account by self-joining the chart's extra-dimension
     * table. For each pair of account and kind, the query counts the rows of the same account
     * whose kind is less than or equal to it. For example, an account with kinds A < B < C gets
     * numbers 1, 2 and 3.
     */
    private Query renumberChartExtDims(ChartOfAccountExtDimensions chartExtDims) {
        // Two references to the same table are needed for the self-join; the second one supplies
        // the rows that are counted.
        FromEntityReference chartExtDimsSource = chartExtDims.createEntityReference();
        FromEntityReference chartExtDimsCountSource = chartExtDims.createEntityReference();
        return select(
                columns(
                        column(ACCOUNT_ID_COLUMN_NAME, parentRef(chartExtDimsSource)),
                        column(DIM_KIND_COLUMN_NAME, Expressions.attribute(chartExtDimsSource, chartExtDims.dimKind())),
                        column(NUMBER_COLUMN_NAME, count())
                ),
                RowSources.innerJoin(chartExtDimsSource, chartExtDimsCountSource,
                        RowSources.on(
                                and(
                                        eq(
                                                parentRef(chartExtDimsSource),
                                                parentRef(chartExtDimsCountSource)
                                        ),
                                        or(
                                                lt(
                                                        attribute(chartExtDimsCountSource, chartExtDims.dimKind()),
                                                        attribute(chartExtDimsSource, chartExtDims.dimKind())
                                                ),
                                                eq(
                                                        attribute(chartExtDimsCountSource, chartExtDims.dimKind()),
                                                        attribute(chartExtDimsSource, chartExtDims.dimKind())
                                                )
                                        )
                                )
                        )
                ),
                groupBy(
                        parentRef(chartExtDimsSource),
                        attribute(chartExtDimsSource, chartExtDims.dimKind())
                )
        );
    }

    /**
     * True when the new register has a chart and an extra-dimension hash, and at least one of
     * these holds: the old register has no hash, the maximum extra-dimension count differs, or
     * some new extra-dimension item has no old item with the same name. It is also true when an
     * old item's attribute differs from the one identicalAttributes maps the new attribute to.
     */
    private boolean needJoinExtDimensions(IEntityComparisonContext context, AccntReg newAccntReg, AccntReg oldAccntReg) {
        Map<Attribute, Attribute> identicalExtDimAttributes =
                Correlations.identicalAttributes(context, newAccntReg.extDimensions().entity());
        return newAccntReg.hasChartOfAccounts() && newAccntReg.hasExtDimensionHash() &&
                (
                        !oldAccntReg.hasExtDimensionHash() ||
                        newAccntReg.chartOfAccounts().maxExtDimensions() !=
                                oldAccntReg.chartOfAccounts().maxExtDimensions() ||
                                newAccntReg.extDimensions().parameterHolder().getItems()
                                        .map(item -> Pair.pair(
                                                item, oldAccntReg.extDimensions()
                                                        .parameterHolder().getItemByName(item.getName())))
                                        .anyMatch(pair -> pair.getSecond() == null ||
                                                !Objects.equals(
                                                        pair.getSecond().getAttribute(),
                                                        identicalExtDimAttributes.get(pair.getFirst().getAttribute())
                                                )
                                        )
                );
    }

    /**
     * Returns the flags of the new chart that are missing from the old chart by id, or whose old
     * attribute is not the one the migration maps the new flag's attribute to.
     */
    private List<AccountingFlag> changedAccountingFlags(IEntityComparisonContext context,
                                                        ChartOfAccounts newChartOfAccounts,
                                                        ChartOfAccounts oldChartOfAccounts) {
        // Maps.uniqueIndex throws IllegalArgumentException if two old flags share an id.
        Map<UUID, ChartOfAccounts.AccountingFlag> oldAccountingFlags =
                Maps.uniqueIndex(oldChartOfAccounts.accountingFlags(), AccountingFlag::getId);
        // From the new chart entity's migrations, picks one whose identical-attribute map sends
        // the new id attribute to the old chart's id attribute. If none matches, the map is empty,
        // get returns null, and every flag is reported as changed.
        Map<Attribute, Attribute> identicalAttributes =
                context.getMigrations(newChartOfAccounts.entity()).stream()
                        .map(Correlations::identicalAttributes)
                        .filter(map -> oldChartOfAccounts.id().equals(map.get(newChartOfAccounts.id())))
                        .findAny().orElse(Collections.emptyMap());
        return newChartOfAccounts.accountingFlags().stream()
                .filter(af ->
                        !oldAccountingFlags.containsKey(af.getId()) ||
                                !oldAccountingFlags.get(af.getId()).getAttribute()
                                        .equals(identicalAttributes.get(af.getAttribute())))
                .collect(Collectors.toList());
    }
}
