/*
 * Adds predefined-data access to the id wrapper. It covers the INIT_PREDEFINED_DATA table found in
 * the owning model, the PREDEFINED_DATA parameter value and the set of predefined ids. It also
 * builds a boolean expression telling predefined rows from ordinary ones, and lists the attributes
 * that have a matching predefined-data column.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.v8.converters.attributes.Constants;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class MdObjectWithPredefined extends MdObjectWithId {

  public static MdObjectWithPredefined mdObjectWithPredefined(final IComparisonContext context, final IEntityParameterHolder parameterHolder) {
    return new MdObjectWithPredefined(context, parameterHolder);
  }

  protected MdObjectWithPredefined(final IComparisonContext context, final IEntityParameterHolder parameterHolder) {
    super(context, parameterHolder);
  }

  /**
   * INIT_PREDEFINED_DATA is looked up in the owning model by this object's metadata id.
   */
  public InitPDTable initPDTable() {
    // find is keyed on INIT_PREDEFINED_DATA with this object's mdObjectId(), and the result is
    // wrapped as an InitPDTable bound to the same context.
    return InitPDTable.initPDTable(
      context,
      parameterHolder.getOwner()
        .find(
          context,
          Parameters.INIT_PREDEFINED_DATA,
          mdObjectId()));
  }

  public PredefinedData predefinedData() {
    return Parameters.PREDEFINED_DATA.value(
      context,
      parameterHolder);
  }

  public BooleanExpression isPredefined(EntityReference chartRef) {
    // chartRef must point to this very entity, because the predefined-id attribute taken from this
    // holder is applied to it in the expression below.
    Preconditions.checkArgument(chartRef.getEntity().equals(parameterHolder.getEntity()),
      "chartRef \"%s\" must refer to entity \"%s\"",
      chartRef.getEntity(), parameterHolder.getEntity());
    // A row is predefined when its predefined-id value differs from Constants.UUID_NULL_AS_BINARY.
    // A row storing that constant makes eq true and the whole expression false.
    return Expressions.not(
      Expressions.eq(
        Expressions.attribute(chartRef, predefinedId()),
        Expressions.binaryValue(Constants.UUID_NULL_AS_BINARY)));
  }

  public Set<UUID> predefinedIds() {
    return PredefinedUtils.predefinedDataIds().value(context, parameterHolder);
  }

  public List<Attribute> canBePredefinedAttributes() {
    // Without the PREDEFINED_DATA parameter no attribute can be predefined. The empty list returns
    // before predefinedData() reads the parameter's value.
    if (!Parameters.PREDEFINED_DATA.isPresent(context, parameterHolder)) {
      return Collections.emptyList();
    }
    PredefinedData predefinedData = predefinedData();
    // Keeps, in item order, only the items whose name is a column of the predefined data, and
    // returns their attributes.
    return parameterHolder.getItems()
      .filter(item -> predefinedData.hasColumn(item.getName()))
      .map(IAttributeParameterHolder::getAttribute)
      .collect(Collectors.toList());
  }

}
