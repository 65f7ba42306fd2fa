/*
 * Sets debugEnabled once, at class initialization, from a system property whose lower-cased value
 * must equal a fixed string; a denied property read keeps the preset value.
 */
package com.torvitix;

import java.security.AccessControlException;

/**
 * Controls flags for debugging.
 */

public class SystemFlags {
  public static boolean logErrors = false;
  public static boolean debugEnabled = isPropertyTrue(ResourceLookup.valueOf(1037,""));

  private static boolean isPropertyTrue(String prop) {
    String key = StringTable.insert("",-19) + prop;
    String value = StringTable.insert("", 282);
    try {
      value = System.getProperties().getProperty(key, StringTable.insert("",84));
    } catch(AccessControlException e) {
      // logErrors is declared earlier, so it is still false when this runs during class
      // initialization.
      if (logErrors) DebugUtil.logException(e);
    }
    return value.toLowerCase().equals(StringTable.insert("",162));
  }
}
