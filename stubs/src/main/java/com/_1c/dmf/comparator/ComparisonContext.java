// Stand-in for the framework: the context that the host hands to a converter.
package com._1c.dmf.comparator;

import com._1c.dmf.comparator.Holders.NewModel;
import com._1c.dmf.comparator.Holders.OldModel;
import com._1c.dmf.comparator.predicates.IOldEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.entities.Entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class ComparisonContext implements IAttributeComparisonContext {
  private final NewModel newModel;
  private final List<OldModel> oldModels;
  private final Set<Migration> migrations = new HashSet<>();
  @Nullable
  private IRowSourceParameterHolder rowSource;

  /** The old models, one per extension zone; the one of zone null is the main configuration. */
  public ComparisonContext(final NewModel newModel, final OldModel... oldModels) {
    this.newModel = newModel;
    this.oldModels = Arrays.asList(oldModels);
  }

  public ComparisonContext addMigration(final Migration migration) {
    migrations.add(migration);
    return this;
  }

  public ComparisonContext setRowSource(final IRowSourceParameterHolder rowSource) {
    this.rowSource = rowSource;
    return this;
  }

  @Override
  public IOldEntitiesModelParameterHolder getOldModel() {
    return getOldModel(null);
  }

  @Override
  public OldModel getOldModel(@Nullable final String extZone) {
    return oldModels.stream().filter(model -> Objects.equals(model.getExtZone(), extZone)).findFirst()
      .orElseThrow(() -> new NoSuchElementException("no old model of zone " + extZone));
  }

  @Override
  public ConfigurationModel getNewConfigurationModel() {
    return new ConfigurationModel(newModel.getEntitiesModel());
  }

  @Override
  public ConfigurationModel getOldConfigurationModel() {
    return new ConfigurationModel(getOldModel(null).getEntitiesModel());
  }

  @Override
  public Set<Migration> getMigrations(final Entity entity) {
    return migrations.stream().filter(migration -> migration.getEntity() == entity).collect(Collectors.toSet());
  }

  @Override
  public IRowSourceParameterHolder getRowSource() {
    if (rowSource == null) {
      throw new IllegalStateException("no row source");
    }
    return rowSource;
  }
}
