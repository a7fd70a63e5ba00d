// Stand-in for the framework (not the real framework): an entity table read in FROM, with an alias unique per instance.
package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.Entity;

import java.util.concurrent.atomic.AtomicInteger;

public final class FromEntityReference extends EntityReference {

  private static final AtomicInteger COUNTER = new AtomicInteger();

  private final int number = COUNTER.incrementAndGet();

  FromEntityReference(Entity entity) {
    super(null, entity);
  }

  @Override
  public String toString() {
    return getEntity().getName() + "#" + number;
  }
}
