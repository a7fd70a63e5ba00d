// Stand-in for the framework: the context of an entity comparison, with the migrations known so far.
package com._1c.dmf.comparator;

import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.entities.Entity;

import java.util.Set;

public interface IEntityComparisonContext extends IComparisonContext {
  Set<Migration> getMigrations(Entity entity);
}
