// Stand-in for the framework (not the real framework): configuration compatibility modes in ascending order.
package com._1c.dmf.model.entities;

public enum CompatibilityMode {
  VERSION_8_3_1, VERSION_8_3_2;

  public boolean checkCompatibility(CompatibilityMode mode) {
    return compareTo(mode) >= 0;
  }
}
