/*
 * Helpers for comparing old and new document journals while a migration is built.
 * checkDocumentJournalObject is a predicate requiring a journal's metadata id, its document list
 * and the per-item document parameters. fromDocument maps one journal column to the document item
 * that feeds it. journalDocumentIds reads the journal's document id set, which journalDocuments
 * resolves to document entities and changedInJournalDocuments compares between the old and new
 * configuration. canTransferFromOldJournal and isIdenticalConversion use fromDocument to decide
 * whether a column's data can move from the old journal unchanged.
 */
package com._1c.dmf.v8.converters.entities.documentjournal;

import static com._1c.dmf.common.Pair.pair;
import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.v8.converters.parameters.Parameters.DATE;
import static com._1c.dmf.v8.converters.parameters.Parameters.DOCUMENT_DATE;
import static com._1c.dmf.v8.converters.parameters.Parameters.DOCUMENT_JOURNAL;
import static com._1c.dmf.v8.converters.parameters.Parameters.DOCUMENT_MARKED;
import static com._1c.dmf.v8.converters.parameters.Parameters.DOCUMENT_NUMBER;
import static com._1c.dmf.v8.converters.parameters.Parameters.DOCUMENT_POSTED;
import static com._1c.dmf.v8.converters.parameters.Parameters.DOCUMENT_REF;
import static com._1c.dmf.v8.converters.parameters.Parameters.GRAPH;
import static com._1c.dmf.v8.converters.parameters.Parameters.GRAPH_CONTENT;
import static com._1c.dmf.v8.converters.parameters.Parameters.ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.JOURNAL_DOCUMENTS;
import static com._1c.dmf.v8.converters.parameters.Parameters.MARKED;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.NUMBER;
import static com._1c.dmf.v8.converters.parameters.Parameters.POSTED;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterHolderWithItems;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.AttributeExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.documentjournal.GraphContent;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Общие методы для работы с журналами документов.
 */
public class DocumentJournalUtils {

    /**
     * Проверяет, что у объекта есть идентификатор, список документов журнала и у элементов
     * заданы все параметры документа (ссылка, дата, пометка, проведение, номер).
     */
    public static IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> checkDocumentJournalObject() {
        return and(has(MD_OBJECT_ID), has(JOURNAL_DOCUMENTS),
                hasItem(has(DOCUMENT_REF)),
                hasItem(has(DOCUMENT_DATE)),
                hasItem(has(DOCUMENT_MARKED)),
                hasItem(has(DOCUMENT_POSTED)),
                hasItem(has(DOCUMENT_NUMBER)));
    }

    /**
     * The parameters are tested in a fixed order (graph, then reference, date, marked, posted,
     * number), and the first one present on the journal column decides which document item is
     * returned. Null means the column is not fed from this document.
     */
    public static <T extends IParametersHolder> T fromDocument(
            IComparisonContext context,
            IParameterHolderWithItems<T> document,
            IAttributeParameterHolder journalAttribute) {
        if (GRAPH.isPresent(context, journalAttribute)) {
            GraphContent graphContent = GRAPH_CONTENT.value(context, journalAttribute);
            // The graph content maps the document's metadata object id to the id of the document
            // attribute that fills this graph column, and that attribute is then found among the
            // document's items by MD_OBJECT_ID.
            UUID propertyId = graphContent.getPropertyId(MD_OBJECT_ID.value(context, document));
            // If the graph does not list this document, the else-if chain is skipped and the
            // method falls through to null without trying the other parameters.
            if (propertyId != null) {
                return document.find(context, MD_OBJECT_ID, propertyId);
            }
        } else if (DOCUMENT_REF.isPresent(context, journalAttribute)) {
            return document.find(context, ID);
        } else if (DOCUMENT_DATE.isPresent(context, journalAttribute)) {
            return document.find(context, DATE);
        } else if (DOCUMENT_MARKED.isPresent(context, journalAttribute)) {
            return document.find(context, MARKED);
        } else if (DOCUMENT_POSTED.isPresent(context, journalAttribute)) {
            return document.find(context, POSTED);
        } else if (DOCUMENT_NUMBER.isPresent(context, journalAttribute)) {
            // Number is looked up with tryFind rather than find, unlike the other document fields.
            return document.tryFind(context, NUMBER);
        }
        return null;
    }

    /**
     * Получает документы в журнале.
     * Проверяет, что в джурнале есть все документы.
     *
     * @param journal           document journal
     * @param documentIds       идентификаторы документов
     * @return документы в журнале
     */
    public static Stream<INewEntityParameterHolder> journalDocuments(
            IEntityComparisonContext context,
            INewEntityParameterHolder journal,
            IParameterPointer<INewEntityParameterHolder, IEntityComparisonContext, Set<UUID>> documentIds) {
        // Both sets come from the same journal, and the requested ids must be a subset of the
        // journal's full document list.
        Set<UUID> allJournalDocumentIds = journalDocumentIds().value(context, journal);
        Set<UUID> ids = documentIds.value(context, journal);
        if (!allJournalDocumentIds.containsAll(ids)) {
            // The message lists only the missing ids: with requested {A, B, C} and journal {A, B},
            // it names C.
            throw new IllegalArgumentException(IMessagesList.Messages.document_ids_is_not_included_in_document_journal(
                    Joiner.on(", ").join(Sets.difference(ids, allJournalDocumentIds)),
                    journal));
        }
        // The stream is lazy, so each id is resolved against the journal owner's entities only
        // when the caller consumes it.
        return ids.stream().map(id -> journal.getOwner().find(context, Parameters.MD_OBJECT_ID, id));
    }

    /**
     * Документы старого журнала, представление которых в журнале изменилось. Т.е. если
     * <ol>
     * <li>Документа нет в новом журнале</li>
     * <li>В новом журнале есть колонка, которой не было в старом</li>
     * <li>Атрибуты, выбираемые из документа в колонки журнала, не совпадают со старыми</li>
     * </ol>
     */
    public static IParameterPointer<INewEntityParameterHolder, IEntityComparisonContext, Set<UUID>> changedInJournalDocuments() {
        return new IParameterPointer<INewEntityParameterHolder, IEntityComparisonContext, Set<UUID>>() {
            @Override
            public boolean isPresent(IEntityComparisonContext context, INewEntityParameterHolder parametersHolder) {
                // Present only for a journal that has a correlated old metadata object, so value
                // normally sees a non-null old journal.
                return DOCUMENT_JOURNAL.isPresent(context, parametersHolder)
                        && Correlations.oldMdObjectOrNull(context, parametersHolder) != null;
            }

            @Override
            public Set<UUID> value(IEntityComparisonContext context, INewEntityParameterHolder journal) {
                IOldEntityParameterHolder oldJournal = Correlations.oldMdObjectOrNull(context, journal);
                // Iteration runs over the old journal's documents, so documents added only to the
                // new journal are never reported.
                Set<UUID> newJournalDocs = journalDocumentIds().value(context, journal);
                ImmutableSet.Builder<UUID> changedDocuments = ImmutableSet.builder();
                if (oldJournal != null) {
                    for (UUID oldDocId : journalDocumentIds().value(context, oldJournal)) {
                        IOldEntityParameterHolder oldDoc =
                                oldJournal.getOwner().find(context, Parameters.MD_OBJECT_ID, oldDocId);
                        // A document dropped from the new journal gets a null doc, which by itself
                        // marks it as changed below.
                        INewEntityParameterHolder doc = newJournalDocs.contains(oldDocId)
                                ? journal.getOwner().find(context, Parameters.MD_OBJECT_ID, oldDocId)
                                : null;
                        // Maps each attribute of the new document to its identical old attribute,
                        // and is used to check that a column still reads the same data.
                        Map<Attribute, Attribute> identicalAttributes = doc != null
                                ? Correlations.identicalAttributes(context, doc.getEntity())
                                : null;
                        // The conditions short-circuit in order. If the document is gone, or any
                        // new column has no same-named old column, it is changed. Otherwise every
                        // new column has an old pair, and each side is resolved through
                        // fromDocument. Pairs where neither side is fed from the document are
                        // ignored. A pair fed on one side only, or whose new attribute does not
                        // map to the old one, marks the change. For example, an old column fed by
                        // the number attribute and a new column fed by the date attribute differ.
                        if (doc == null
                                || journal.getItems().anyMatch(item ->
                                        oldJournal.getItemByName(item.getName()) == null)
                            || journal.getItems().map(item -> pair(item, oldJournal.getItemByName(item.getName())))
                                    .map(pair -> pair(
                                            DocumentJournalUtils.fromDocument(
                                                    context, doc, pair.getFirst()),
                                            DocumentJournalUtils.fromDocument(
                                                    context, oldDoc, pair.getSecond())))
                                    .filter(pair -> pair.getFirst() != null || pair.getSecond() != null)
                                    .anyMatch(pair ->
                                            pair.getFirst() == null || pair.getSecond() == null
                                                || !Objects.equals(
                                                        identicalAttributes.get(pair.getFirst().getAttribute()),
                                                        pair.getSecond().getAttribute()))) {
                            // The old document's own MD_OBJECT_ID is recorded, and the immutable
                            // set collapses any duplicate ids.
                            changedDocuments.add(MD_OBJECT_ID.value(context, oldDoc));
                        }
                    }
                }
                return changedDocuments.build();
            }
        };
    }

    public static IParameterPointer<IEntityParameterHolder, IComparisonContext, Set<UUID>> journalDocumentIds() {
        // Typed on IEntityParameterHolder so that the same pointer reads both old and new
        // journals.
        return new IParameterPointer<IEntityParameterHolder, IComparisonContext, Set<UUID>>() {
            @Override
            public boolean isPresent(IComparisonContext context, IEntityParameterHolder parametersHolder) {
                return DOCUMENT_JOURNAL.isPresent(context, parametersHolder)
                    && JOURNAL_DOCUMENTS.isPresent(context, parametersHolder);
            }

            @Override
            public Set<UUID> value(IComparisonContext context, IEntityParameterHolder parametersHolder) {
                // Reads JOURNAL_DOCUMENTS without consulting isPresent, so callers rely on the
                // entity being a journal.
                return JOURNAL_DOCUMENTS.value(context, parametersHolder);
            }
        };
    }

    /**
     * Проверяет, можно ли перенести в новый документ журнал данные из соответствующего атрибута
     * старого документа без конвертации.
     *
     * @param journalAttribute атрибут журнала новой конфигурации
     * @param oldJournal исходный журнал
     * @param newDocument новый документ
     * @param oldDocument исходный документ
     * @return true если без конвертации перенести можно
     */
    private static boolean canTransferFromOldJournal(
            INewAttributeParameterHolder journalAttribute,
            IOldEntityParameterHolder oldJournal,
            INewEntityParameterHolder newDocument,
            IOldEntityParameterHolder oldDocument,
            IEntityComparisonContext context) {
        // Columns are matched by name, and a new column with no old counterpart can never be
        // copied.
        IAttributeParameterHolder oldJournalAttribute = oldJournal.getItemByName(journalAttribute.getName());
        if (oldJournalAttribute == null) {
            return false;
        }

        // getOnlyElement throws unless the new document's entity has exactly one migration.
        Migration documentMigration = Iterables.getOnlyElement(context.getMigrations(newDocument.getEntity()));
        IAttributeParameterHolder documentAttribute =
                DocumentJournalUtils.fromDocument(context, newDocument, journalAttribute);
        IAttributeParameterHolder oldDocumentAttribute =
                DocumentJournalUtils.fromDocument(context, oldDocument, oldJournalAttribute);

        // The expression that the document migration uses to fill the new document attribute
        // behind this column.
        Expression attributeConversion = documentAttribute != null
                ? documentMigration.getAttributeExpression(documentAttribute.getAttribute())
                : null;
        // Transfer is allowed when both columns are fed from document attributes and the migration
        // only copies the old attribute into the new one. It is also allowed when neither column
        // is fed from the document. A column fed on only one side returns false.
        return (documentAttribute != null
                && oldDocumentAttribute != null
                && attributeConversion != null
                && isIdenticalConversion(
                        attributeConversion, documentAttribute.getAttribute(), oldDocumentAttribute.getAttribute()))
            || (documentAttribute == null && oldDocumentAttribute == null);
    }

    /**
     * Возвращает True если expression не содержит собственно конвертации, а лишь проецирует значения
     * fromAttr на toAttr.
     */
    private static boolean isIdenticalConversion(Expression expression, Attribute toAttr, Attribute fromAttr) {
        // Only a plain attribute reference can count as a non-converting projection, and any
        // computed expression is rejected.
        if (!(expression instanceof AttributeExpression)) {
            return false;
        }
        AttributeExpression ae = (AttributeExpression) expression;
        // The reference must read from the source entity and name exactly the old attribute. Types
        // and nullability must also match the target, so a reference that only changes nullability
        // still counts as a conversion.
        return ae.getEntityReference() instanceof FromEntityReference
            && ae.getAttribute().equals(fromAttr)
            && Objects.equals(ae.getAttribute().getTypes(), toAttr.getTypes())
            && ae.getAttribute().isNullable() == toAttr.isNullable();
    }
}
