// Stand-in for the framework: the parameter holder of an entity; its items are attribute holders.
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.model.entities.Entity;

import javax.annotation.Nullable;

public interface IEntityParameterHolder extends IParameterHolderWithItems<IAttributeParameterHolder>, INamedParameterHolder {
  Entity getEntity();

  IEntitiesModelParameterHolder getOwner();

  /** The main table of a tabular section; null for other entities. */
  @Nullable
  IEntityParameterHolder getParent();
}
