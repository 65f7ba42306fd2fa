/*
 * Declares a fixed set of named integer codes as compile-time constants, which any implementing
 * class can use without qualification.
 */
package com.torvitix;

public interface AudioFormatConstants {
  /**
   * Each name after CODE_ is the decimal form of its hex value, as 0x0b gives CODE_11; CODE_NONE
   * is zero.
   */
  public static final int CODE_NONE = 0x00;
  public static final int CODE_3 = 0x03;
  public static final int CODE_11 = 0x0b;
  public static final int CODE_10 = 0x0a;
  public static final int CODE_8 = 0x08;
  public static final int CODE_122 = 0x7a;
  public static final int CODE_114 = 0x72;
  public static final int CODE_115 = 0x73;
  public static final int CODE_84 = 0x54;
  public static final int CODE_116 = 0x74;
  public static final int CODE_91 = 0x5b;
  public static final int CODE_96 = 0x60;
  public static final int CODE_97 = 0x61;
  public static final int CODE_113 = 0x71;
  public static final int CODE_111 = 0x6f;
  public static final int CODE_117 = 0x75;
  public static final int CODE_112 = 0x70;
}
