// Stand-in for the framework (not the real framework): a named parameter with an optional value.
package com._1c.dmf.model.configuration;

import javax.annotation.Nullable;

public final class Parameter {

  private final String name;
  @Nullable
  private final Object value;

  private Parameter(String name, @Nullable Object value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  @Nullable
  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value == null ? name : name + "=" + value;
  }

  public static final class ParameterBuilder {

    private final String name;
    @Nullable
    private Object value;

    private ParameterBuilder(String name) {
      this.name = name;
    }

    public static ParameterBuilder parameter(String name) {
      return new ParameterBuilder(name);
    }

    public ParameterBuilder setValue(@Nullable Object value) {
      this.value = value;
      return this;
    }

    public Parameter build() {
      return new Parameter(name, value);
    }
  }
}
