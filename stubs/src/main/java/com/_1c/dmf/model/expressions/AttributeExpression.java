// Stand-in for the framework (not the real framework): reads an attribute through an entity reference.
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.FromEntityReference;

public final class AttributeExpression extends Expression {

  private final EntityReference entityReference;
  private final Attribute attribute;

  AttributeExpression(EntityReference entityReference, Attribute attribute) {
    this.entityReference = entityReference;
    this.attribute = attribute;
  }

  public EntityReference getEntityReference() {
    return entityReference;
  }

  public Attribute getAttribute() {
    return attribute;
  }

  @Override
  public DataTypeList getTypes() {
    return attribute.getTypes();
  }

  @Override
  public boolean isNullable() {
    // A dereference may find no row, so only a table read in FROM keeps the attribute's own nullability.
    return attribute.isNullable() || !(entityReference instanceof FromEntityReference);
  }

  @Override
  public String toString() {
    return entityReference + "." + attribute.getName();
  }
}
