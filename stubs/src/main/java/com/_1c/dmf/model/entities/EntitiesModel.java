// Stand-in for the framework (not the real framework): a model of entities with a compatibility mode.
package com._1c.dmf.model.entities;

import javax.annotation.Nullable;

public final class EntitiesModel {

  private final CompatibilityMode compatibilityMode;

  public EntitiesModel(CompatibilityMode mode) {
    this.compatibilityMode = mode;
  }

  public CompatibilityMode getCompatibilityMode() {
    return compatibilityMode;
  }

  public Entity addEntity(String name, @Nullable Entity parent, @Nullable String extZone) {
    return new Entity(this, name, parent, extZone);
  }
}
