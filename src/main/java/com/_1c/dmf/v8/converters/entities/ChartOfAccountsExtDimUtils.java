package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Helpers for chart of accounts extension dimension sets: matching them with the old configuration
 * and finding predefined accounts whose extension dimension data changed.
 */
public class ChartOfAccountsExtDimUtils {

  /**
   * Список типов предопределенного идентификатора.
   */
  public static DataTypeList predefineIdTypes() {
    // Predefined identifiers are stored as 16-byte binary values, which is the size of a UUID.
    return DataTypeList.typeList(DataType.binary(16));
  }

  /**
   * Условие - является ли набор дополнительных измерений ДС дополнительными измерениями плана счетов.
   */
  public static IPredicate<IParametersHolder, IComparisonContext> isChartOfAccountsExtDims() {
    return CommonPredicates.has(Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION);
  }

  /**
   * Условие - является ли набор дополнительных измерений ДС новым.
   */
  public static IPredicate<INewEntityParameterHolder, IComparisonContext> isNewExtDims() {
    // A set is new when the old model of the same extension zone has no set with the same chart of
    // accounts id.
    return (context, parameterHolder) -> oldExtDims(context, parameterHolder) == null;
  }

  /**
   * Возвращает идентификатор плана счетов, заданный в наборе дополнительных измерений ДС.
   *
   * @param context    контекст
   * @param extDims    набор дополнительных измерений ДС
   *
   * @return идентификатор плана счетов, заданный в переданном наборе дополнительных измерений ДС
   */
  public static UUID chartOfAccountId(IComparisonContext context,
                                      INewEntityParameterHolder extDims) {
    return Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION.value(context, extDims);
  }

  /**
   * Возвращает набор доп. измерений ДС в старой конфигурации. Возвращает {@code null}, если такого набора в старой
   * конфигурации нет.
   */
  @Nullable
  public static IOldEntityParameterHolder oldExtDims(IComparisonContext context,
                                                     INewEntityParameterHolder extDims) {
    return context.getOldModel(extDims.getEntity().getExtZone()).tryFind(
      context, Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION, chartOfAccountId(context, extDims));
  }

  /**
   * Предопределенные данные доп измерений плана счетов из набора дополнительных измерений ДС, если он есть.
   *
   * @param context  контекст
   * @param extDims  параметры сущности "Набор дополнительных измерений ДС"
   *
   * @return предопределенные данные или {@code null}.
   */
  @Nullable
  public static ChartOfAccountsExtDimPredefinedData extDimsPredefinedData(IComparisonContext context,
                                                                          IParametersHolder extDims) {
    // Returns null when the set carries no predefined data, so callers must check the result.
    return Parameters.CHART_OF_ACCOUNTS_EXT_DIM_PREDEFINED_DATA.valueOrNull(context, extDims);
  }

  /**
   * Предопределенные данные доп измерений плана счетов из набора дополнительных измерений ДС в старой конфигурации.
   *
   * @param context  контекст
   * @param extDims  параметры сущности "Набор дополнительных измерений ДС"
   *
   * @return предопределенные данные или {@code null}.
   */
  @Nullable
  public static ChartOfAccountsExtDimPredefinedData oldExtDimsPredefinedData(IComparisonContext context,
                                                                             INewEntityParameterHolder extDims) {
    IOldEntityParameterHolder oldExtDims = oldExtDims(context, extDims);
    // A new set yields null here instead of an error, so callers treat it the same as a set
    // without predefined data.
    return oldExtDims == null ? null: extDimsPredefinedData(context, oldExtDims);
  }

  /**
   * Предопределенные данные источника, из которого строится скопированные таблица значений.
   *
   * @param context  контекст
   *
   * @return значение параметра.
   */
  public static ChartOfAccountsExtDimPredefinedData sourceExtDimsPredefinedData(IRowSourceComparisonContext context) {
    // Reads the data of the old set the value table is copied from. It can be null, because
    // extDimsPredefinedData can return null.
    return extDimsPredefinedData(context, context.getRowSource());
  }

  /**
   * Возвращает указатель на параметр, значением которого является набор предопределенных счетов плана счетов, у которых
   * изменился состав ({@link ChartOfAccountsExtDimPredefinedData#getItems}).
   *
   * @return указатель на параметр, значением которого является набор идентификаторов плана счетов, предопределенные
   * счета которого изменились
   */
  public static IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>> accountsWithChangedExtDims() {
    return accountsWithChangedExtDims(ChartOfAccountsExtDimPredefinedData::getItems);
  }

  /**
   * Возвращает указатель на параметр, значением которого является набор предопределенных счетов плана счетов, у которых
   * изменился набор идентификаторов видов характеристик
   * ({@link ChartOfAccountsExtDimPredefinedData#getCharacteristicIds}).
   *
   * @return указатель на параметр, значением которого является набор идентификаторов плана счетов, предопределенные
   * счета которого изменились
   */
  public static IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>> accountsWithChangedExtDimList() {
    return accountsWithChangedExtDims(ChartOfAccountsExtDimPredefinedData::getCharacteristicIds);
  }

  /**
   * Возвращает указатель на параметр, значением которого является набор предопределенных счетов плана счетов, у которых
   * изменилось значение, полученное функцией {@code objectForCompareSupplier}.
   *
   * @param objectForCompareSupplier функция получения значений для сравнения
   *
   * @return указатель на параметр, значением которого является набор идентификаторов плана счетов, предопределенные
   * счета которого изменились
   */
  private static IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>> accountsWithChangedExtDims(
    BiFunction<ChartOfAccountsExtDimPredefinedData, UUID, Object> objectForCompareSupplier) {
    // The parameter is always present. Every case where nothing can be compared returns an empty
    // set instead.
    return new IParameterPointer<INewEntityParameterHolder, IComparisonContext, Set<UUID>>() {
      @Override
      public boolean isPresent(IComparisonContext context,
                               INewEntityParameterHolder chartOfAccounts) {
        return true;
      }

      @Override
      public Set<UUID> value(IComparisonContext context,
                             INewEntityParameterHolder chartOfAccounts) {
        // This check is required: oldMdObjectOrNull below throws IllegalArgumentException for an
        // entity without MD_OBJECT_ID.
        if (!Parameters.MD_OBJECT_ID.isPresent(context, chartOfAccounts)) {
          // Не определен идентификатор плана счетов - изменение невозможно.
          return Collections.emptySet();
        }

        // The set is looked up in the new model by the chart's own metadata id. That id is the
        // set's CHART_OF_ACCOUNTS_EXTENSION_DIMENSION value.
        INewEntityParameterHolder extDims =
          chartOfAccounts.getOwner().tryFind(context, Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION,
            Parameters.MD_OBJECT_ID.value(context, chartOfAccounts));
        if (extDims == null) {
          // У плана счетов нет набора дополнительных измерений.
          return Collections.emptySet();
        }

        IOldEntityParameterHolder oldChartOfAccounts =
          Correlations.oldMdObjectOrNull(context, chartOfAccounts);
        if (oldChartOfAccounts == null) {
          // Нет старого плана счетов. Любые счета - новые. Изменения предопределенных данных невозможны.
          return Collections.emptySet();
        }

        // Only accounts predefined in both the old and the new chart are compared. Added or
        // removed accounts are not counted as changed.
        Set<UUID> newPredefinedAccountIds =
          PredefinedUtils.predefinedDataIds().value(context, chartOfAccounts);
        Set<UUID> oldPredefinedAccountIds =
          PredefinedUtils.predefinedDataIds().value(context, oldChartOfAccounts);

        ChartOfAccountsExtDimPredefinedData newPredefined = extDimsPredefinedData(context, extDims);
        ChartOfAccountsExtDimPredefinedData oldPredefined = oldExtDimsPredefinedData(context, extDims);

        // Example: old ids {A, B} and new ids {B, C} give {B}, which is kept only if the compared
        // values for B differ. When one side has no data, its value is null, so B counts as
        // changed unless the other side's value is null too.
        return Sets.intersection(oldPredefinedAccountIds, newPredefinedAccountIds).stream()
          .filter(id ->
            !Objects.equals(
              newPredefined == null
                ? null
                : objectForCompareSupplier.apply(newPredefined, id),
              oldPredefined == null
                ? null
                : objectForCompareSupplier.apply(oldPredefined, id)
            ))
          .collect(Collectors.toSet());
      }
    };
  }

  /**
   * Строит условие на совпадение предопределенного идентификатора счета плана счетов и предопределенного
   * идентификатора вида характеристик, указанного в измерении, с переданными значениями.
   * <p>
   * Сгенерированное условие:
   *
   * <pre>
   * &lt;план счетов&gt;.&lt;предопределенный идентификатор&gt; = &lt;идентификатор счета&gt; И
   * &lt;вид характеристик из измерения&gt;.&lt;предопределенный идентификатор&gt; = &lt;идентификатор вида характеристик&gt;
   * </pre>
   *
   * @param context контекст конвертера атрибута
   * @param accountPredefinedId значение ключа предопределенного счета плана счетов
   * @param characteristicPredefinedId значение ключа предопределенного вида характеристик
   *
   * @return булево выражение - условие на совпадение предопределенных данных
   */
  public static BooleanExpression predefinedCondition(IAttributeComparisonContext context,
                                                      UUID accountPredefinedId,
                                                      UUID characteristicPredefinedId) {
    // The row source is an old set row. Its parent is the old chart of accounts, and its kind
    // column refers to the old chart of characteristic types found by
    // CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF.
    IRowSourceItem sourceDimKind =
      context.getRowSource().find(context, Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND);
    IEntityParameterHolder oldChart = context.getRowSource().getParent();
    IOldEntityParameterHolder oldChartOfCharacteristic =
      context.getOldModel().find(
        context,
        Parameters.MD_OBJECT_ID,
        Parameters.CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF.value(context, context.getRowSource()));
    // Both predefined ids are compared in binary form, as produced by predefinedIdValue.
    return Expressions.and(
      Expressions.eq(
        Expressions.attribute(
          RowSources.reference(
            context.getRowSource().getParentReferenceExpression(), oldChart.getEntity()),
          oldChart.find(context, Parameters.PREDEFINED_ID).getAttribute()),
        PredefinedUtils.predefinedIdValue(accountPredefinedId)),
      Expressions.eq(
        Expressions.attribute(
          RowSources.reference(sourceDimKind.getExpression(), oldChartOfCharacteristic.getEntity()),
          oldChartOfCharacteristic.find(context, Parameters.PREDEFINED_ID).getAttribute()),
        PredefinedUtils.predefinedIdValue(characteristicPredefinedId)));
  }
}
