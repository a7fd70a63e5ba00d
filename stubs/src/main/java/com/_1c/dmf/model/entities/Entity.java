// Stand-in for the framework (not the real framework): a table with attributes and a virtual refSelf attribute.
package com._1c.dmf.model.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.Nullable;

public final class Entity {

  private final EntitiesModel model;
  private final String name;
  @Nullable
  private final Entity parent;
  @Nullable
  private final String extZone;
  private final List<Attribute> attributes = new ArrayList<>();
  private final Attribute refSelf;

  Entity(EntitiesModel model, String name, @Nullable Entity parent, @Nullable String extZone) {
    this.model = model;
    this.name = name;
    this.parent = parent;
    this.extZone = extZone;
    this.refSelf = new Attribute(this, "refSelf", DataTypeList.typeList(DataType.refOne(name)), false);
  }

  public String getName() {
    return name;
  }

  public EntitiesModel getModel() {
    return model;
  }

  @Nullable
  public Entity getParent() {
    return parent;
  }

  @Nullable
  public String getExtZone() {
    return extZone;
  }

  public List<Attribute> getAttributes() {
    return Collections.unmodifiableList(attributes);
  }

  public Attribute getRefSelf() {
    return refSelf;
  }

  public Attribute addAttribute(String name, DataTypeList types, boolean nullable) {
    Attribute attribute = new Attribute(this, name, types, nullable);
    attributes.add(attribute);
    return attribute;
  }

  @Override
  public String toString() {
    return name;
  }
}
