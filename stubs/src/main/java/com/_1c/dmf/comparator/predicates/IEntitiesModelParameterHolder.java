// Stand-in for the framework: the parameter holder of an entities model; its items are entity holders.
package com._1c.dmf.comparator.predicates;

public interface IEntitiesModelParameterHolder extends IParameterHolderWithItems<IEntityParameterHolder> {
}
