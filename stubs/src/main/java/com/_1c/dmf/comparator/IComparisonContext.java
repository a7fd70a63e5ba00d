// Stand-in for the framework: what a converter can see of the old and the new configuration.
package com._1c.dmf.comparator;

import com._1c.dmf.comparator.predicates.IOldEntitiesModelParameterHolder;
import com._1c.dmf.model.configuration.ConfigurationModel;

import javax.annotation.Nullable;

public interface IComparisonContext {
  /** The old model of the main configuration. */
  IOldEntitiesModelParameterHolder getOldModel();

  /** The old model of an extension zone; null is the main configuration. */
  IOldEntitiesModelParameterHolder getOldModel(@Nullable String extZone);

  ConfigurationModel getNewConfigurationModel();

  ConfigurationModel getOldConfigurationModel();
}
