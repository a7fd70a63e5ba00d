package com._1c.dmf.v8.converters.parameters.documentjournal;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Content of a journal graph: the property of each document that fills the graph column.
 */
public final class GraphContent {

  private final Map<UUID, UUID> propertyIds;

  /**
   * @param propertyIds document metadata id to property metadata id
   */
  public GraphContent(final Map<UUID, UUID> propertyIds) {
    this.propertyIds = ImmutableMap.copyOf(propertyIds);
  }

  /**
   * The property metadata id of the document, or null where the graph takes nothing from it.
   */
  @Nullable
  public UUID getPropertyId(final UUID documentId) {
    return propertyIds.get(documentId);
  }
}
