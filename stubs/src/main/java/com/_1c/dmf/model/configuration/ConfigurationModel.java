// Stand-in for the framework (not the real framework): a configuration holding its entities model.
package com._1c.dmf.model.configuration;

import com._1c.dmf.model.entities.EntitiesModel;

public final class ConfigurationModel {

  private final EntitiesModel entitiesModel;

  public ConfigurationModel(EntitiesModel m) {
    this.entitiesModel = m;
  }

  public EntitiesModel getEntitiesModel() {
    return entitiesModel;
  }
}
