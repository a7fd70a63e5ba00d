// Stand-in for the framework (not the real framework): a collection of parameters by name.
package com._1c.dmf.model.configuration;

import com._1c.dmf.model.configuration.Parameter.ParameterBuilder;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;

public final class ParameterCollection {

  private final ImmutableMap<String, Parameter> parameters;

  private ParameterCollection(Map<String, Parameter> parameters) {
    this.parameters = ImmutableMap.copyOf(parameters);
  }

  public boolean contains(String name) {
    return parameters.containsKey(name);
  }

  @Nullable
  public Object getValue(String name) {
    Parameter parameter = parameters.get(name);
    return parameter == null ? null : parameter.getValue();
  }

  @Override
  public String toString() {
    return "{" + Joiner.on(", ").join(parameters.values()) + "}";
  }

  public static final class ParameterCollectionBuilder {

    private final Map<String, Parameter> parameters = new LinkedHashMap<>();

    private ParameterCollectionBuilder() {
    }

    public static ParameterCollectionBuilder parameterCollection() {
      return new ParameterCollectionBuilder();
    }

    public ParameterCollectionBuilder add(ParameterBuilder p) {
      Parameter parameter = p.build();
      parameters.put(parameter.getName(), parameter);
      return this;
    }

    public ParameterCollection build() {
      return new ParameterCollection(parameters);
    }
  }
}
