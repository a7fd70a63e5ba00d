// Stand-in for the framework (not the real framework): a typed, possibly nullable attribute of an entity.
package com._1c.dmf.model.entities;

public final class Attribute {

  private final Entity entity;
  private final String name;
  private final DataTypeList types;
  private final boolean nullable;

  Attribute(Entity entity, String name, DataTypeList types, boolean nullable) {
    this.entity = entity;
    this.name = name;
    this.types = types;
    this.nullable = nullable;
  }

  public Entity getEntity() {
    return entity;
  }

  public String getName() {
    return name;
  }

  public DataTypeList getTypes() {
    return types;
  }

  public boolean isNullable() {
    return nullable;
  }

  @Override
  public String toString() {
    return entity.getName() + "." + name;
  }
}
