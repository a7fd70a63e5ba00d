/*
 * Wraps a metadata-object entity that must carry an ID parameter and resolves its standard
 * attributes (id, predefined id, metadata flag, parent, deletion mark) through the context. Only
 * the ID is checked up front, and only the parent is optional.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public class MdObjectWithId extends MdObject {

  public static MdObjectWithId mdObjectWithId(final IComparisonContext context, final IEntityParameterHolder parameterHolder) {
    return new MdObjectWithId(context, parameterHolder);
  }

  protected MdObjectWithId(final IComparisonContext context, final IEntityParameterHolder parameterHolder) {
    super(context, parameterHolder);
    // Checked with tryFind at construction, so a wrapper is never created for an entity lacking
    // ID. That is what lets id() use find without its own check.
    Preconditions.checkArgument(parameterHolder.tryFind(context, Parameters.ID) != null,
      "entity \"%s\" must have id attribute", parameterHolder);
  }

  public Attribute id() {
    return parameterHolder.find(context, Parameters.ID).getAttribute();
  }

  /**
   * Unlike ID, PREDEFINED_ID, IS_METADATA and MARKED are not prechecked; they are looked up with
   * find on each call.
   */
  public Attribute predefinedId() {
    return parameterHolder.find(context, Parameters.PREDEFINED_ID).getAttribute();
  }

  public Attribute isMetadata() {
    return parameterHolder.find(context, Parameters.IS_METADATA).getAttribute();
  }

  /**
   * PARENT is looked up with tryFind, so entities without a parent attribute give null here
   * instead of failing the lookup.
   */
  @Nullable
  public Attribute parentId() {
    IAttributeParameterHolder parentId = parameterHolder.tryFind(context, Parameters.PARENT);
    return parentId != null ? parentId.getAttribute() : null;
  }

  public Attribute marked() {
    return parameterHolder.find(context, Parameters.MARKED).getAttribute();
  }
}
