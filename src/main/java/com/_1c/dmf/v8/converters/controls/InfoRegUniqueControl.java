/*
 * Decides when an existing information register could end up with non-unique records after
 * migration, and builds an INFO_REG_NOT_UNIQUE control for it. The convert condition fires when
 * any of these changed: periodicity, recording mode, the set of dimension ids, or the field domain
 * of a dimension. It also fires when separators could make records non-unique. The validator
 * checks that the period and recorder attributes exist whenever periodicity needs them.
 * createControl gathers the key attributes and passes them to ControlHelper.controlUnique. Two
 * private pointers compute a register's dimension data in the same way for both the new and the
 * old object.
 */
package com._1c.dmf.v8.converters.controls;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterHolderWithItems;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.v8.converters.entities.ControlHelper;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.inforegperiod.InfoRegPeriodicity;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static com._1c.dmf.comparator.predicates.CommonPredicates.isEmpty;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.or;

public class InfoRegUniqueControl implements IControlConverter {
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        // The object must be an information register that already existed, and any one branch of
        // the or is enough to apply the control. The two dimension branches compare results of the
        // dimensions and dimensionsDomains pointers, evaluated on the new object and on its old
        // counterpart.
        return CommonPredicates.and(
                CommonPredicates.has(Parameters.INFO_REG),
                not(Correlations.isNewMdObject()),
                or(
                        not(CommonPredicates.eq(Parameters.INFO_REG_PERIODICITY, Correlations.oldMdObject(Parameters.INFO_REG_PERIODICITY))),
                        not(CommonPredicates.eq(Parameters.RECORDING_MODE, Correlations.oldMdObject(Parameters.RECORDING_MODE))),
                        not(isEmpty(CommonPredicates.difference(Correlations.oldMdObject(dimensions()), dimensions()))),
                        not(isEmpty(CommonPredicates.differingKeys(dimensionsDomains(), Correlations.oldMdObject(dimensionsDomains())))),
                        // могло стать не уникальным из-за разделения
                        ControlHelper.canBecomeNonUniqueDueToSeparators(ControlHelper.SeparationMode.ALL)
                )
        );
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        // The period is required for every periodicity except NON_PERIODICAL, and the recorder is
        // required in addition for RECORDER_POS. These are exactly the attributes that
        // createControl later looks up with find, so validation keeps those lookups from coming up
        // empty.
        return CommonPredicates.and(
                CommonPredicates.has(Parameters.MD_OBJECT_CODE),
                CommonPredicates.has(Parameters.MD_OBJECT_ID),
                CommonPredicates.if_(
                        not(CommonPredicates.eq(Parameters.INFO_REG_PERIODICITY, CommonPredicates.value(InfoRegPeriodicity.NON_PERIODICAL))),
                        CommonPredicates.then(CommonPredicates.hasItem(CommonPredicates.has(Parameters.PERIOD)))
                ),
                CommonPredicates.if_(
                        CommonPredicates.eq(Parameters.INFO_REG_PERIODICITY, CommonPredicates.value(InfoRegPeriodicity.RECORDER_POS)),
                        CommonPredicates.then(CommonPredicates.hasItem(CommonPredicates.has(Parameters.RECORDER)))
                )
        );
    }

    @Override
    public Control createControl(IEntityComparisonContext context, INewEntityParameterHolder entity) {
        // The key attributes are built in a fixed order: dimension attributes in item order, then
        // the period, then the recorder.
        final List<Attribute> otherAttrs = Lists.newArrayList();
        otherAttrs.addAll(
                entity.getItems()
                        .filter(a -> Parameters.INFO_REG_DIMENSION.isPresent(context, a))
                        .map(IAttributeParameterHolder::getAttribute)
                        .collect(Collectors.toList())
        );
        // Every periodical register uses its period as part of the uniqueness key.
        if (!InfoRegPeriodicity.NON_PERIODICAL.equals(Parameters.INFO_REG_PERIODICITY.value(context, entity))) {
            otherAttrs.add(entity.find(context, Parameters.PERIOD).getAttribute());
        }
        // RECORDER_POS also adds the recorder. For example, a RECORDER_POS register with two
        // dimensions ends up with four key attributes: two dimensions, the period and the
        // recorder.
        if (InfoRegPeriodicity.RECORDER_POS.equals(Parameters.INFO_REG_PERIODICITY.value(context, entity))) {
            otherAttrs.add(entity.find(context, Parameters.RECORDER).getAttribute());
        }
        // SeparationMode.ALL here matches the mode used in the convert condition's separator
        // check. The empty list is passed ahead of the key attributes.
        return ControlHelper.controlUnique(
                "INFO_REG_NOT_UNIQUE",
                context, entity, ControlHelper.SeparationMode.ALL, ImmutableList.of(),
                otherAttrs
        );
    }

    /**
     * Yields the MD_OBJECT_ID values of the items marked INFO_REG_DIMENSION. The convert condition
     * applies it to the new object directly and to the old object through
     * Correlations.oldMdObject.
     */
    private static IParameterPointer<
            IParameterHolderWithItems<? extends IParametersHolder>,
            IComparisonContext,
            Set<UUID>
            > dimensions() {
        return new IParameterPointer<
                IParameterHolderWithItems<? extends IParametersHolder>,
                IComparisonContext,
                Set<UUID>
                >() {
            @Override
            public boolean isPresent(IComparisonContext context, IParameterHolderWithItems<? extends IParametersHolder> parametersHolder) {
                // Always present, so the comparison runs even for a register without dimensions;
                // in that case value returns an empty set.
                return true;
            }

            @Override
            public Set<UUID> value(IComparisonContext context, IParameterHolderWithItems<? extends IParametersHolder> parametersHolder) {
                // Collecting into a set ignores order, so reordering dimensions alone does not
                // change the result and does not trigger the control.
                return parametersHolder.getItems()
                        .filter(a -> Parameters.INFO_REG_DIMENSION.isPresent(context, a))
                        .map(a -> Parameters.MD_OBJECT_ID.value(context, a))
                        .collect(Collectors.toSet());
            }
        };
    }

    /**
     * Maps each dimension's MD_OBJECT_ID to its DB_FIELD_DOMAIN, so a change in a dimension's
     * storage type is seen even when the set of ids is unchanged.
     */
    private static IParameterPointer<
            IParameterHolderWithItems<? extends IParametersHolder>,
            IComparisonContext,
            Map<UUID, DbFieldDomain>
            > dimensionsDomains() {
        return new IParameterPointer<
                IParameterHolderWithItems<? extends IParametersHolder>,
                IComparisonContext,
                Map<UUID, DbFieldDomain>
                >() {
            @Override
            public boolean isPresent(IComparisonContext context, IParameterHolderWithItems<? extends IParametersHolder> parametersHolder) {
                // Always reported present, in the same way as dimensions.
                return true;
            }

            @Override
            public Map<UUID, DbFieldDomain> value(IComparisonContext context, IParameterHolderWithItems<? extends IParametersHolder> parametersHolder) {
                // Collectors.toMap throws IllegalStateException if two dimension items return the
                // same id, and it throws NullPointerException on a null domain value.
                return parametersHolder.getItems()
                        .filter(a -> Parameters.INFO_REG_DIMENSION.isPresent(context, a))
                        .collect(Collectors.toMap(
                                a -> Parameters.MD_OBJECT_ID.value(context, a),
                                a -> Parameters.DB_FIELD_DOMAIN.value(context, a)
                        ));
            }
        };
    }
}
