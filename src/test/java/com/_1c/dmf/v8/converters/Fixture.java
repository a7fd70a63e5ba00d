/*
 * Builds an old and a new EntitiesModel with chosen compatibility modes, joined by one
 * ComparisonContext, plus static helpers for type lists, UUIDs and parameter collections. The
 * catalog builders give either side the same catalog parameters and five standard attributes.
 * source stores a row source in the context, and convert later uses it through
 * Correlations.fromSource, so tests call source before convert. convert, rowSources and control
 * follow one order: convert condition, then an asserted validator, then the converter's product.
 */
package com._1c.dmf.v8.converters;

import static com._1c.dmf.model.entities.DataType.binary;
import static com._1c.dmf.model.entities.DataType.bool;
import static com._1c.dmf.model.entities.DataType.numeric;
import static com._1c.dmf.model.entities.DataType.refOne;
import static com._1c.dmf.model.entities.DataType.string;
import static com._1c.dmf.model.entities.DataTypeList.typeList;
import static org.junit.Assert.assertTrue;

import com._1c.dmf.comparator.ComparisonContext;
import com._1c.dmf.comparator.Holders.NewEntity;
import com._1c.dmf.comparator.Holders.NewModel;
import com._1c.dmf.comparator.Holders.OldEntity;
import com._1c.dmf.comparator.Holders.OldModel;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.configuration.Parameter.ParameterBuilder;
import com._1c.dmf.model.configuration.ParameterCollection;
import com._1c.dmf.model.configuration.ParameterCollection.ParameterCollectionBuilder;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.Parameters.ParameterPointer;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * An old and a new model, the context between them, and the host's part of a converter call.
 */
public final class Fixture {

  /**
   * Shared type lists; STR is a string of length 10, and BIN16 is a 16-byte binary used for
   * PredefinedID.
   */
  public static final DataTypeList BOOL = typeList(bool());
  public static final DataTypeList NUM = typeList(numeric());
  public static final DataTypeList STR = typeList(string(10));
  public static final DataTypeList BIN16 = typeList(binary(16));

  public final NewModel newModel;
  public final OldModel oldModel;
  public final ComparisonContext context;

  /**
   * Both sides default to VERSION_8_3_2.
   */
  public Fixture() {
    this(CompatibilityMode.VERSION_8_3_2, CompatibilityMode.VERSION_8_3_2);
  }

  public Fixture(final CompatibilityMode oldMode, final CompatibilityMode newMode) {
    // Each model starts with an empty parameter collection.
    newModel = new NewModel(new EntitiesModel(newMode), null, params());
    oldModel = new OldModel(new EntitiesModel(oldMode), null, params());
    // The context takes the new model first, then the old one.
    context = new ComparisonContext(newModel, oldModel);
  }

  /**
   * Only the low 64 bits are set, so uuid(1) is 00000000-0000-0000-0000-000000000001 and uuid(100)
   * ends in 064.
   */
  public static UUID uuid(final int n) {
    return new UUID(0, n);
  }

  public static DataTypeList ref(final String table) {
    return typeList(refOne(table));
  }

  /**
   * Entries are markers (ParameterPointer) or parameters with a value (see param).
   */
  public static ParameterCollection params(final Object... entries) {
    // Each entry becomes one parameter, in order; anything that is neither a ParameterBuilder nor
    // a ParameterPointer fails the cast with ClassCastException.
    ParameterCollectionBuilder builder = ParameterCollectionBuilder.parameterCollection();
    for (Object entry : entries) {
      // A bare pointer is added as a name-only parameter, which is enough for presence tests.
      builder.add(entry instanceof ParameterBuilder ? (ParameterBuilder) entry
        : ParameterBuilder.parameter(((ParameterPointer<?>) entry).getName()));
    }
    return builder.build();
  }

  /**
   * The type parameter ties the value's type to the pointer's, so a mismatched value does not
   * compile.
   */
  public static <V> ParameterBuilder param(final ParameterPointer<V> pointer, final V value) {
    return ParameterBuilder.parameter(pointer.getName()).setValue(value);
  }

  /**
   * Catalog parameters: MD_OBJECT_ID, MD_OBJECT_CODE, UPDATE_PREDEFINED_DATA true, the predefined data
   * where given, and the extra entries.
   */
  public static ParameterCollection catalogParams(final UUID mdObjectId, @Nullable final PredefinedData data,
                                                  final Object... extra) {
    // MD_OBJECT_CODE is "Catalog." followed by the UUID, e.g.
    // "Catalog.00000000-0000-0000-0000-000000000064" for uuid(100).
    List<Object> entries = Lists.newArrayList(param(Parameters.MD_OBJECT_ID, mdObjectId),
      param(Parameters.MD_OBJECT_CODE, "Catalog." + mdObjectId), param(Parameters.UPDATE_PREDEFINED_DATA, true));
    if (data != null) {
      entries.add(param(Parameters.PREDEFINED_DATA, data));
    }
    // The extras are added after the defaults, e.g. a second UPDATE_PREDEFINED_DATA entry follows
    // the true one.
    entries.addAll(Arrays.asList(extra));
    return params(entries.toArray());
  }

  /**
   * A catalog with ID, PredefinedID, Parent, Marked and Description.
   */
  public NewEntity newCatalog(final String name, final UUID mdObjectId, @Nullable final PredefinedData data,
                              final Object... extra) {
    // The entity is created with its parameters first; the attributes are added to it afterwards.
    NewEntity catalog = newModel.entity(name, null, catalogParams(mdObjectId, data, extra));
    // The method reference fits AttributeAdder, so one helper serves both NewEntity and OldEntity.
    catalogAttributes(catalog::attribute, name);
    return catalog;
  }

  public OldEntity oldCatalog(final String name, final UUID mdObjectId, @Nullable final PredefinedData data,
                              final Object... extra) {
    OldEntity catalog = oldModel.entity(name, null, catalogParams(mdObjectId, data, extra));
    catalogAttributes(catalog::attribute, name);
    return catalog;
  }

  private static void catalogAttributes(final AttributeAdder catalog, final String name) {
    // ID and Parent are references to the catalog itself; Description is the only attribute
    // without a marker parameter.
    catalog.add("ID", ref(name), false, params(Parameters.ID));
    catalog.add("PredefinedID", BIN16, false, params(Parameters.PREDEFINED_ID));
    catalog.add("Parent", ref(name), false, params(Parameters.PARENT));
    catalog.add("Marked", BOOL, false, params(Parameters.MARKED));
    catalog.add("Description", STR, false, params());
  }

  /**
   * Reads the old entity as the row source of the next attribute conversions.
   */
  public IRowSourceParameterHolder source(final OldEntity oldEntity) {
    // Each call replaces the context's row source, so the last source set before a conversion is
    // the one used.
    IRowSourceParameterHolder rowSource = ParameterHolders.fromEntity(oldEntity);
    context.setRowSource(rowSource);
    return rowSource;
  }

  /**
   * The host's part: null where the convert condition fails; else the validator must accept, and the
   * converter is called with the source item's expression (the null of the attribute's types where
   * the source has none).
   */
  @Nullable
  public Expression convert(final IAttributeConverter converter, final INewAttributeParameterHolder attr) {
    // When the condition fails, the method returns null without consulting the validator or the
    // converter.
    if (!converter.getConvertCondition().match(context, attr)) {
      return null;
    }
    // A rejected attribute fails the test here instead of being converted.
    assertTrue("validator", converter.getValidator().match(context, attr));
    IRowSourceItem item = Correlations.fromSource(context, attr);
    // With no source item, the converter gets a NULL typed by the attribute's own types.
    return converter.getConvertExpression(context,
      item != null ? item.getExpression() : Expressions.nullValue(attr.getTypes()), attr);
  }

  @Nullable
  public Collection<IRowSourceParameterHolder> rowSources(final IEntityConverter converter,
                                                          final INewEntityParameterHolder entity) {
    // The same condition, validator and product order as convert, for entity converters that
    // produce row sources.
    if (!converter.getConvertCondition().match(context, entity)) {
      return null;
    }
    assertTrue("validator", converter.getValidator().match(context, entity));
    return converter.createRowSources(context, entity);
  }

  @Nullable
  public Control control(final IControlConverter converter, final INewEntityParameterHolder entity) {
    // The same order again, for converters that produce a Control.
    if (!converter.getConvertCondition().match(context, entity)) {
      return null;
    }
    assertTrue("validator", converter.getValidator().match(context, entity));
    return converter.createControl(context, entity);
  }

  /**
   * The shared shape of the attribute methods of both entity kinds; its Object result lets either
   * side's return type fit.
   */
  private interface AttributeAdder {
    Object add(String name, DataTypeList types, boolean nullable, ParameterCollection parameters);
  }
}
