/*
 * Holds the entity helpers' message text, formatting the given entity into a quoted sentence
 * through String.format.
 */
package com._1c.dmf.v8.converters.entities;

/**
 * Messages of the entity helpers.
 */
interface IMessagesList {

  final class Messages {

    private Messages() {
    }

    static String old_configuration_model_does_not_contain_entity(final Object entity) {
      return String.format("The old configuration model does not contain entity \"%s\"", entity);
    }
  }
}
