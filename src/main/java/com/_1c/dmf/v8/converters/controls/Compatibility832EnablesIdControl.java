/*
 * Emits a PREDEFINEDDATA_REF_INCOMPATIBLE control for an existing metadata object when the
 * configuration's compatibility mode first reaches 8.3.2 and the old object has an attribute with
 * a predefined id. getConvertCondition decides whether the converter applies to an object, and
 * getValidator checks that the object code and id are there. createControl then builds a query
 * over the old object's stored rows. The query returns the refs of rows where
 * PredefinedUtils.isMetadata holds for the predefined id but isMetadataIfEnableCompatibility832
 * does not hold for the predefined id together with the id.
 */
package com._1c.dmf.v8.converters.controls;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.expressions.AttributeExpression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.entities.ControlHelper;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;

import static com._1c.dmf.comparator.predicates.CommonPredicates.not;

/**
 * Контроль ссылок на предопределенные элементы, которые становятся несовместимыми
 * при переходе конфигурации на режим совместимости 8.3.2.
 */
public class Compatibility832EnablesIdControl implements IControlConverter {
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        // All four conditions must hold. hasItem means one attribute of the old object with
        // PREDEFINED_ID is enough, and the object must not be new, so createControl can always
        // resolve an old object.
        return CommonPredicates.and(
                CommonPredicates.has(Parameters.MD_OBJECT_ID),
                not(Correlations.isNewMdObject()),
                // у старого объекта есть реквизит с идентификатором предопределенного
                Correlations.oldMdObject(
                        CommonPredicates.hasItem(
                                CommonPredicates.has(Parameters.PREDEFINED_ID)
                        )
                ),
                compatibilityChangedTo832()
        );
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        // Both parameters are required because createControl reads the code and the id of the new
        // object without checking for them.
        return CommonPredicates.and(
                CommonPredicates.has(Parameters.MD_OBJECT_CODE),
                CommonPredicates.has(Parameters.MD_OBJECT_ID)
        );
    }

    @Override
    public Control createControl(IEntityComparisonContext context, INewEntityParameterHolder entity) {
        // The query is built over the old object, since it inspects data stored before migration.
        // The convert condition makes sure the old object has an item with PREDEFINED_ID, so that
        // find has something to resolve.
        final IOldEntityParameterHolder oldMdObject = Correlations.oldMdObject(context, entity);
        // One reference, er, is shared by both attribute expressions, the selected column and the
        // from clause, so that all of them point at the same row source.
        final EntityReference er = RowSources.fromEntity(oldMdObject.getEntity());
        final AttributeExpression predefinedId = Expressions.attribute(er, oldMdObject.find(context, Parameters.PREDEFINED_ID).getAttribute());
        final AttributeExpression id = Expressions.attribute(er, oldMdObject.find(context, Parameters.ID).getAttribute());
        // The control carries the control code, the code and id of the new object, and a query
        // whose result rows are the refSelf values of the affected records.
        return ControlHelper.control(
                "PREDEFINEDDATA_REF_INCOMPATIBLE"
                , Parameters.MD_OBJECT_CODE.value(context, entity)
                , Parameters.MD_OBJECT_ID.value(context, entity)
                , Queries.select(
                        Queries.columns(
                                Queries.column("refSelf", Expressions.attribute(er, er.getEntity().getRefSelf()))
                        )
                        , Queries.from(er)
                        , Queries.where(
                                Expressions.and(
                                        PredefinedUtils.isMetadata(predefinedId),
                                        Expressions.not(PredefinedUtils.isMetadataIfEnableCompatibility832(
                                                predefinedId
                                                , id
                                        ))
                                )
                        )
                )
        );
    }

    /**
     * The parameter holder is ignored and only the two models are compared. For example, an old
     * mode below 8.3.2 with a new mode at 8.3.2 gives true. If both modes pass
     * checkCompatibility(VERSION_8_3_2), the result is false, so the control only fires on the
     * transition.
     */
    private static IPredicate<IParametersHolder, IComparisonContext> compatibilityChangedTo832() {
        return (context, parameterHolder) ->
                context.getNewConfigurationModel().getEntitiesModel().getCompatibilityMode().checkCompatibility(CompatibilityMode.VERSION_8_3_2) &&
                        !context.getOldConfigurationModel().getEntitiesModel().getCompatibilityMode().checkCompatibility(CompatibilityMode.VERSION_8_3_2);
    }
}
