// Stand-in for the framework: an example that does the host's part for three predefined-data converters.
package com._1c.dmf.example;

import static com._1c.dmf.model.configuration.Parameter.ParameterBuilder.parameter;

import com._1c.dmf.comparator.ComparisonContext;
import com._1c.dmf.comparator.Holders.NewAttribute;
import com._1c.dmf.comparator.Holders.NewEntity;
import com._1c.dmf.comparator.Holders.NewModel;
import com._1c.dmf.comparator.Holders.OldEntity;
import com._1c.dmf.comparator.Holders.OldModel;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.configuration.ParameterCollection;
import com._1c.dmf.model.configuration.ParameterCollection.ParameterCollectionBuilder;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.attributes.predefined.ChangedAttributeExistingPredefined;
import com._1c.dmf.v8.converters.attributes.predefined.MarkedDeletedPredefined;
import com._1c.dmf.v8.converters.attributes.predefined.NewAttributeExistingPredefined;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;

import java.util.List;
import java.util.UUID;

/**
 * A catalog whose predefined data changed: item P1's description changed, item P2 was removed and
 * the attribute Code was added with a value for P1.
 */
public final class PredefinedDataExample {

  private static final UUID CATALOG_ID = UUID.fromString("c0000000-0000-0000-0000-000000000001");
  private static final UUID P1 = UUID.fromString("00000000-0000-0000-0000-0000000000a1");
  private static final UUID P2 = UUID.fromString("00000000-0000-0000-0000-0000000000a2");
  private static final DataTypeList STRING = DataTypeList.typeList(DataType.string(10));
  private static final DataTypeList BOOLEAN = DataTypeList.typeList(DataType.bool());
  private static final DataTypeList BINARY16 = DataTypeList.typeList(DataType.binary(16));

  public static void main(final String[] args) {
    PredefinedData oldData = new PredefinedData(List.of("Description")).addRow(P1, null, "Alpha").addRow(P2, null, "Beta");
    PredefinedData newData = new PredefinedData(List.of("Description", "Code")).addRow(P1, null, "Alpha 2", "001");

    OldModel oldModel = new OldModel(new EntitiesModel(CompatibilityMode.VERSION_8_3_2), null, params());
    OldEntity oldCatalog = oldModel.entity("Catalog", null, catalogParams(oldData));
    oldCatalog.attribute("PredefinedID", BINARY16, false, params(Parameters.PREDEFINED_ID));
    oldCatalog.attribute("Description", STRING, false, params());
    oldCatalog.attribute("Marked", BOOLEAN, false, params(Parameters.MARKED));

    NewModel newModel = new NewModel(new EntitiesModel(CompatibilityMode.VERSION_8_3_2), null, params());
    NewEntity catalog = newModel.entity("Catalog", null, catalogParams(newData));
    catalog.attribute("PredefinedID", BINARY16, false, params(Parameters.PREDEFINED_ID));
    NewAttribute description = catalog.attribute("Description", STRING, false, params());
    NewAttribute marked = catalog.attribute("Marked", BOOLEAN, false, params(Parameters.MARKED));
    NewAttribute code = catalog.attribute("Code", STRING, false, params());

    ComparisonContext context = new ComparisonContext(newModel, oldModel);
    context.setRowSource(ParameterHolders.fromEntity(oldCatalog));

    run(context, new ChangedAttributeExistingPredefined(), description);
    run(context, new MarkedDeletedPredefined(), marked);
    run(context, new NewAttributeExistingPredefined(), code);
  }

  /**
   * The host's part: convert condition, validator, then the convert call with the source item's
   * expression as the argument (the null of the attribute's types where the source has none).
   */
  private static void run(final ComparisonContext context, final IAttributeConverter converter, final NewAttribute attr) {
    String name = converter.getClass().getSimpleName() + " on " + attr.getName() + ": ";
    if (!converter.getConvertCondition().match(context, attr)) {
      System.out.println(name + "convert condition fails");
    } else if (!converter.getValidator().match(context, attr)) {
      System.out.println(name + "validator refuses");
    } else {
      IRowSourceItem source = Correlations.fromSource(context, attr);
      System.out.println(name + converter.getConvertExpression(context,
        source != null ? source.getExpression() : Expressions.nullValue(attr.getTypes()), attr));
    }
  }

  private static ParameterCollection catalogParams(final PredefinedData data) {
    return ParameterCollectionBuilder.parameterCollection()
      .add(parameter(Parameters.MD_OBJECT_ID.getName()).setValue(CATALOG_ID))
      .add(parameter(Parameters.UPDATE_PREDEFINED_DATA.getName()).setValue(true))
      .add(parameter(Parameters.PREDEFINED_DATA.getName()).setValue(data))
      .build();
  }

  private static ParameterCollection params(final Parameters.ParameterPointer<?>... markers) {
    ParameterCollectionBuilder builder = ParameterCollectionBuilder.parameterCollection();
    for (Parameters.ParameterPointer<?> marker : markers) {
      builder.add(parameter(marker.getName()));
    }
    return builder.build();
  }
}
