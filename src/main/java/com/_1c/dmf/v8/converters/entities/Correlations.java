package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.AttributeExpression;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Finds the objects of the old configuration model that match entities of the new one, and builds
 * conditions and parameter pointers over them.
 */
public class Correlations {
  /**
   * Предикат, проверяющий, что родительский объект конфигурации удовлетворяет заданному условию.
   *
   * @param predicate проверяемое условие
   * @param <T> тип проверяемого объекта
   * @param <C> тип контекста конвертера сравнения
   *
   * @return предикат, проверяющий, что родительский объект конфигурации удовлетворяет заданному условию.
   * Возвращает {@code false}, если родительского объекта нет
   */
  public static <T extends INewEntityParameterHolder, C extends IComparisonContext> IPredicate<T, C> parent(
    final IPredicate<? super INewEntityParameterHolder, ? super C> predicate) {
    // Returns false when there is no parent, so the inner predicate never receives null.
    return (conditionContext, parametersHolder) ->
      parametersHolder.getParent() != null && predicate.match(conditionContext, parametersHolder.getParent());
  }

  /**
   * Строит условие на параметры старого объекта метаданных, сопоставленного с переданным.
   * @param predicate условие
   * @return условие на парамеры старого объекта метаданных
   */
  public static IPredicate<INewEntityParameterHolder, IEntityComparisonContext> oldMdObject(
    final IPredicate<? super IEntityParameterHolder, ? super IEntityComparisonContext> predicate) {
    // Returns false when there is no old match. The entity must have MD_OBJECT_ID, otherwise
    // oldMdObjectOrNull throws.
    return (conditionContext, parametersHolder) -> {
      IEntityParameterHolder oldMdObject = oldMdObjectOrNull(conditionContext, parametersHolder);
      return oldMdObject != null && predicate.match(conditionContext, oldMdObject);
    };
  }

  /**
   * Строит указатель на значение параметра старого объекта метаданных, сопоставленного с переданным.
   * Если старый объект метаданных не найден, параметр не должен считаться присутствующим. Если найден, то
   * результирующее значение должно быть таким же, как значение исходного указателя, но относится к старому объекту
   * метаданных.
   *
   * @param parameterPointer указатель на параметр объекта метаданных
   * @param <V> тип значения параметра объекта
   * @return указатель на значение параметра старого объекта метаданных, сопоставленного с переданным
   */
  public static <V> IParameterPointer<INewEntityParameterHolder, IComparisonContext, V> oldMdObject(
    final IParameterPointer<? super IEntityParameterHolder, ? super IComparisonContext, V> parameterPointer) {
    // isPresent is false when there is no old object.
    return new IParameterPointer<INewEntityParameterHolder, IComparisonContext, V>() {
      @Override
      public boolean isPresent(IComparisonContext context,
                               INewEntityParameterHolder parametersHolder) {
        IEntityParameterHolder oldMdObject = oldMdObjectOrNull(context, parametersHolder);
        return oldMdObject != null && parameterPointer.isPresent(context, oldMdObject);
      }

      @Override
      public V value(IComparisonContext context,
                     INewEntityParameterHolder parametersHolder) {
        // This goes through the throwing oldMdObject, so call value only after isPresent returned
        // true. Otherwise it throws NoSuchElementException.
        return parameterPointer.value(context, oldMdObject(context, parametersHolder));
      }
    };
  }

  /**
   * Возвращает {@code true}, если объект метаданных является новым, то есть, отсутствует в старой модели объектов
   * конфигурации.
   */
  public static IPredicate<INewEntityParameterHolder, IComparisonContext> isNewMdObject() {
    // Same precondition as oldMdObjectOrNull: the entity must have MD_OBJECT_ID.
    return (context, parameterHolder) -> oldMdObjectOrNull(context, parameterHolder) == null;
  }

  /**
   * Возвращает объект метаданных, сопоставленный с заданным в модели старой конфигурации.
   *
   * @param context контекст
   * @param entity сущность
   *
   * @return объект метаданных, сопоставленный с заданным в модели конфигурации, либо {@code null}, если
   * такой объект в старой модели отсутствует.
   */
  @Nullable
  public static IOldEntityParameterHolder oldMdObjectOrNull(IComparisonContext context,
                                                            INewEntityParameterHolder entity) {
    // Fails fast with IllegalArgumentException instead of looking up an absent id.
    Preconditions.checkArgument(Parameters.MD_OBJECT_ID.isPresent(context, entity),
      "Entity \"%s\" must have %s parameter",
      entity, Parameters.MD_OBJECT_ID.getName());
    // Matching is by metadata object id within the old model of the same extension zone.
    return context.getOldModel(entity.getEntity().getExtZone()).tryFind(
      context, Parameters.MD_OBJECT_ID, Parameters.MD_OBJECT_ID.value(context, entity));
  }

  /**
   * Возвращает объект расширения, сопоставленный с заданным, в модели старой конфигурации.
   *
   * @param context контекст
   * @param entity сущность
   *
   * @return объект расширения, сопоставленный с заданным, в модели старой конфигурации
   */
  public static IOldEntityParameterHolder oldExtensionObject(IComparisonContext context,
                                                             INewEntityParameterHolder entity) {
    // Unlike the MD_OBJECT_ID lookups, matching here is by the EXTENSION value, with no null
    // result and no precondition.
    return context.getOldModel(entity.getEntity().getExtZone()).find(
      context, Parameters.EXTENSION, Parameters.EXTENSION.value(context, entity));
  }

  /**
   * Throwing variant for callers that require the old object to exist.
   */
  public static IOldEntityParameterHolder oldMdObject(IComparisonContext context,
                                                      INewEntityParameterHolder entityParameterHolder) {
    IOldEntityParameterHolder result = oldMdObjectOrNull(context, entityParameterHolder);
    if (result == null) {
      throw new NoSuchElementException(IMessagesList.Messages.old_configuration_model_does_not_contain_entity(
        entityParameterHolder));
    }
    return result;
  }

  /**
   * Возвращает отображение атрибутов сущности на атрибуты источника, если для сущности определена ровно одна
   * миграция; иначе возвращает пустое отображение.
   *
   * @param context контекст процесса конвертации
   * @param entity сущность
   * @return отображение атрибутов сущности на атрибуты источника
   */
  public static Map<Attribute, Attribute> identicalAttributes(IEntityComparisonContext context,
                                                              Entity entity) {
    Set<Migration> migrations = context.getMigrations(entity);
    // With zero or several migrations the mapping is ambiguous, so the result is empty.
    return migrations.size() == 1
      ? identicalAttributes(Iterables.getOnlyElement(migrations))
      : Collections.emptyMap();
  }

  /**
   * Возвращает отображение атрибутов данного объекта метаданных Entity на атрибуты объекта метаданных,
   * которой определено как ссылка из этой схемы обновления. При этом, условие на таблицу значений должно
   * отсутствовать (Filter == {@code null}).
   *
   * @param migration миграция
   *
   * @return отображение атрибутов данного объекта метаданных Entity на атрибуты объекта метаданных,
   * которой определено как ссылка из этой схемы обновления.
   */
  public static Map<Attribute, Attribute> identicalAttributes(Migration migration) {
    // Only an unfiltered copy from a single entity reference counts as identical, because a filter
    // would drop rows.
    if (!(migration.getRowSource() instanceof FromEntityReference) ||
      migration.getFilter() != null) {
      return Collections.emptyMap();
    }
    Entity entity = migration.getEntity();
    FromEntityReference entityReference = (FromEntityReference) migration.getRowSource();
    // Keeps only attributes whose expression is a plain attribute of the migration's own source
    // reference. Computed expressions and other sources are left out.
    return entity.getAttributes().stream()
      .map(attribute -> Maps.immutableEntry(attribute, migration.getAttributeExpression(attribute)))
      .filter(entry -> entry.getValue() instanceof AttributeExpression)
      .map(entry -> Maps.immutableEntry(entry.getKey(), (AttributeExpression) entry.getValue()))
      .filter(entry -> entry.getValue().getEntityReference().equals(entityReference))
      .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getAttribute()));
  }

  /**
   * Возвращает условие, проверяющее совместимость режима модели конфигурации с версией {@code 8.3.2}.
   *
   * @return условие на режим совместимости модели конфигурации
   */
  public static IPredicate<IEntityParameterHolder, IComparisonContext> compatibility832Enabled() {
    // Checks the compatibility mode of the model that owns the given entity, which may be old or
    // new.
    return (context, entityHolder) -> entityHolder.getEntity()
      .getModel().getCompatibilityMode().checkCompatibility(CompatibilityMode.VERSION_8_3_2);
  }
}
