/*
 * Sends a three-entry type domain pattern through serialize and then deserialize, and expects an
 * equal pattern back.
 */
package com._1c.dmf.v8.converters.common;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class TypeDomainPatternUtilsTest {

  @Test
  public void patternComesBackThroughValueStorage() {
    TypeDomainPattern pattern = new TypeDomainPattern(List.of("B", "N10.2", "S\"25\""));
    assertEquals(pattern, TypeDomainPatternUtils.deserialize(TypeDomainPatternUtils.serialize(pattern)));
  }
}
