/*
 * Holds one global compile-time switch, ENABLED, which is set to true.
 */
package com.torvitix;

public class Config { 
   public final static boolean ENABLED = true;
}
