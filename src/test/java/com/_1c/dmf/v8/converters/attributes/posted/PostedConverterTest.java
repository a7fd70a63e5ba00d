/*
 * Checks that PostedConverter turns Posted into FALSE when the new Posted attribute has the
 * POSTING marker and the source's does not, and produces nothing when both have it.
 */
package com._1c.dmf.v8.converters.attributes.posted;

import static com._1c.dmf.v8.converters.Fixture.BOOL;
import static com._1c.dmf.v8.converters.Fixture.params;
import static com._1c.dmf.v8.converters.Fixture.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com._1c.dmf.comparator.Holders.NewAttribute;
import com._1c.dmf.comparator.Holders.NewEntity;
import com._1c.dmf.comparator.Holders.OldEntity;
import com._1c.dmf.v8.converters.Fixture;
import com._1c.dmf.v8.converters.parameters.Parameters;

import org.junit.Test;

public class PostedConverterTest {

  private static NewAttribute posted(final Fixture f, final Object... oldPostedParams) {
    // Each side is built with the given old markers, and the old entity becomes the row source.
    OldEntity oldDocument = f.oldModel.entity("Document", null, params(Parameters.MD_OBJECT_ID));
    oldDocument.attribute("Posted", BOOL, false, params(oldPostedParams));
    f.source(oldDocument);
    NewEntity document = f.newModel.entity("Document", null, params());
    // The new Posted always carries POSTED and POSTING, so only the old markers decide the result.
    return document.attribute("Posted", BOOL, false, params(Parameters.POSTED, Parameters.POSTING));
  }

  @Test
  public void postingChangedResetsPosted() {
    Fixture f = new Fixture();
    // The old attribute lacks POSTING, so posting changed and the value is reset.
    assertEquals("FALSE", f.convert(new PostedConverter(), posted(f, Parameters.POSTED)).toString());
  }

  @Test
  public void unchangedPostingStaysOut() {
    Fixture f = new Fixture();
    assertNull(f.convert(new PostedConverter(), posted(f, Parameters.POSTED, Parameters.POSTING)));
  }
}
