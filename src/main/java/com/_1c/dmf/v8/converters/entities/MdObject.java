/*
 * Wraps a comparison context and an entity holder as a metadata object, adding mdObjectId, which
 * reads the MD_OBJECT_ID parameter of the wrapped holder in that context.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.v8.converters.parameters.Parameters;

import java.util.UUID;

/**
 * A metadata object: an entity that carries the metadata object id.
 */
public class MdObject extends EntityWrapper {

  protected MdObject(final IComparisonContext context, final IEntityParameterHolder parameterHolder) {
    super(context, parameterHolder);
  }

  public UUID mdObjectId() {
    return Parameters.MD_OBJECT_ID.value(context, parameterHolder);
  }
}
