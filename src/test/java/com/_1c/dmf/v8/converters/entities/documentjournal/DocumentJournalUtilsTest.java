/*
 * Checks DocumentJournalUtils on a journal J that lists documents D1 and D2: the journal
 * validator, the mapping of journal columns to document expressions, and which documents count as
 * changed. The fill method gives each document five standard attributes and a property G. It gives
 * the journal the matching DOCUMENT_ columns and a graph column whose content maps document ids to
 * property ids. The journalsOfTwoModels method builds both models, with D2's graph entry differing
 * between them, and migrated copies each document into the old model with a full migration.
 */
package com._1c.dmf.v8.converters.entities.documentjournal;

import static com._1c.dmf.v8.converters.Fixture.*;
import static com._1c.dmf.v8.converters.entities.documentjournal.DocumentJournalUtils.*;
import static com._1c.dmf.v8.converters.parameters.Parameters.*;
import static org.junit.Assert.*;

import com._1c.dmf.comparator.Holders.NewEntity;
import com._1c.dmf.comparator.Holders.OldEntity;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.configuration.Parameter.ParameterBuilder;
import com._1c.dmf.model.configuration.ParameterCollection;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.Fixture;
import com._1c.dmf.v8.converters.parameters.documentjournal.GraphContent;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.Test;

public class DocumentJournalUtilsTest {

  /**
   * Matches the attribute method of old and new entities, so fill works on both.
   */
  private interface Add {
    Object add(String n, DataTypeList t, boolean b, ParameterCollection p);
  }

  private Fixture f = new Fixture();
  /**
   * The new journal lists D1 and D2 by their ids, uuid(1) and uuid(2).
   */
  private NewEntity j = f.newModel.entity("J", null, params(DOCUMENT_JOURNAL, param(MD_OBJECT_ID, uuid(9)),
    param(JOURNAL_DOCUMENTS, ImmutableSet.of(uuid(1), uuid(2)))));
  private NewEntity d1 = f.newModel.entity("D1", null, params(param(MD_OBJECT_ID, uuid(1))));
  private NewEntity d2 = f.newModel.entity("D2", null, params(param(MD_OBJECT_ID, uuid(2))));

  /** A document's attributes and property G, or a journal's columns for them and graph G. */
  private static void fill(Add e, boolean journal, Object g) {
    for (String n : new String[] {"ID", "DATE", "MARKED", "POSTED", "NUMBER"}) {
      // Journal columns carry DOCUMENT_ plus the attribute name, with ID becoming DOCUMENT_REF;
      // document attributes carry the plain name.
      e.add(n, STR, false, params(ParameterBuilder.parameter(journal ? "DOCUMENT_" + (n.equals("ID") ? "REF" : n) : n)));
    }
    // On a journal, g is the graph content from document id to property id; on a document, g is
    // that property's own id.
    e.add("G", STR, false, journal ? params(GRAPH, param(GRAPH_CONTENT, new GraphContent((Map<UUID, UUID>) g)))
      : params(param(MD_OBJECT_ID, (UUID) g)));
  }

  /**
   * The old document reuses the new one's parameters, so the ids match, and its G gets id
   * uuid(prop).
   */
  private OldEntity migrated(NewEntity doc, int prop) {
    OldEntity old = f.oldModel.entity(doc.getName(), null, doc.getParameters());
    fill(old::attribute, false, uuid(prop));
    FromEntityReference ref = RowSources.fromEntity(old.getEntity());
    Map<Attribute, Expression> map = new HashMap<>();
    // Every attribute maps to the same-named old attribute, making the migration a plain copy.
    doc.getItems().forEach(a -> map.put(a.getAttribute(), Expressions.attribute(ref, old.getItemByName(a.getName()).getAttribute())));
    f.context.addMigration(new Migration(doc.getEntity(), ref, null, map));
    return old;
  }

  private String columns(NewEntity doc) {
    // For each journal column in order, gives the expression fromDocument returns for doc, or
    // null.
    return j.getItems().map(c -> String.valueOf(fromDocument(f.context, doc, c)))
      .collect(Collectors.joining(","));
  }

  /** D2's graph column comes from G in the new journal, from H in the old one. */
  private void journalsOfTwoModels(UUID... oldDocs) {
    // The old journal lists the given documents, which may differ from the new journal's.
    OldEntity oldJ = f.oldModel.entity("J", null, params(DOCUMENT_JOURNAL, param(MD_OBJECT_ID, uuid(9)),
      param(JOURNAL_DOCUMENTS, ImmutableSet.copyOf(oldDocs))));
    // The new graph maps D2 to uuid(21) and the old one maps it to uuid(22), so only D2's entry
    // differs.
    fill(j::attribute, true, ImmutableMap.of(uuid(1), uuid(11), uuid(2), uuid(21)));
    fill(oldJ::attribute, true, ImmutableMap.of(uuid(1), uuid(11), uuid(2), uuid(22)));
    fill(d1::attribute, false, uuid(11));
    fill(d2::attribute, false, uuid(21));
    migrated(d1, 11);
    // Old D2 also gets H with id uuid(22), the property the old graph names.
    migrated(d2, 21).attribute("H", STR, false, params(param(MD_OBJECT_ID, uuid(22))));
    // D3 exists only in the old model.
    f.oldModel.entity("D3", null, params(param(MD_OBJECT_ID, uuid(3))));
  }

  @Test
  public void journalAndItsDocuments() {
    journalsOfTwoModels(uuid(1), uuid(2));
    assertTrue(checkDocumentJournalObject().match(f.context, j));
    // Each journal column maps to D2's attribute of the same role, and G maps to D2.G through the
    // graph content.
    assertEquals("D2.ID,D2.DATE,D2.MARKED,D2.POSTED,D2.NUMBER,D2.G", columns(d2));
    assertEquals(ImmutableSet.of(uuid(1), uuid(2)), journalDocumentIds().value(f.context, j));
    // Only D2 is selected, since its graph entry differs.
    assertEquals(Arrays.asList(d2), journalDocuments(f.context, j, changedInJournalDocuments()).collect(Collectors.toList()));
  }

  @Test
  public void leftOrChangedDocuments() {
    journalsOfTwoModels(uuid(1), uuid(2), uuid(3));
    // The old journal lists D3, which the new one does not, so selecting documents fails and names
    // it.
    try {
      journalDocuments(f.context, j, changedInJournalDocuments());
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Documents " + uuid(3) + " are not included in document journal \"J\"", e.getMessage());
    }
    NewEntity d3 = f.newModel.entity("D3", null, params(param(MD_OBJECT_ID, uuid(3))));
    fill(d3::attribute, false, uuid(31));
    j.attribute("Other", STR, false, params());
    // D3 has no entry in the graph content and Other has no document role, so both give null.
    assertEquals("D3.ID,D3.DATE,D3.MARKED,D3.POSTED,D3.NUMBER,null,null", columns(d3));
    // Once the journal's document list differs, the changed set covers all three ids, D1 included.
    assertEquals(ImmutableSet.of(uuid(1), uuid(2), uuid(3)), changedInJournalDocuments().value(f.context, j));
    // A journal with no old counterpart has no changed-documents value.
    assertFalse(changedInJournalDocuments().isPresent(f.context,
      f.newModel.entity("K", null, params(DOCUMENT_JOURNAL, param(MD_OBJECT_ID, uuid(8))))));
  }
}
