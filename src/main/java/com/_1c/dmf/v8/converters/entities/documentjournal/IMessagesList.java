/*
 * Builds the error text used when some documents do not belong to a document journal.
 */
package com._1c.dmf.v8.converters.entities.documentjournal;

/**
 * Messages of the document journal helpers.
 */
interface IMessagesList {

  final class Messages {

    private Messages() {
    }

    /**
     * The journal goes through %s, so its toString is what appears between the quotes.
     */
    static String document_ids_is_not_included_in_document_journal(final String documentIds, final Object journal) {
      return String.format("Documents %s are not included in document journal \"%s\"", documentIds, journal);
    }
  }
}
