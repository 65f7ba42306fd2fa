/*
 * Provides two fixed strings, a name and a description, both fetched through R.insert.
 */
package com.torvitix;

public class StringConstants {
   public static String getName(){ return R.insert("", 292); }
   public static String getDescription(){ return R.insert("", 93); }
}
