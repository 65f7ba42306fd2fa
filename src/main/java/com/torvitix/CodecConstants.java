/*
 * Holds shared numeric limits and fixed tables as public static final fields of an abstract class
 * that declares nothing else.
 */
package com.torvitix;

public abstract class CodecConstants {
    public static final int    INT_MAX             = 2147483647;
    public static final short SHORT_MIN           = -32768;
    public static final short THOUSAND           =   1000;
    public static final short THIRTY_THREE             =   33;
    public static final int ONE                              = 1; 
    public static final short SHORT_MAX            =  32767;
    public static final int MAGIC_CONSTANT = 779316836;
    public static final int    INT_MIN             = -2147483648;

   public static final short[]  TABLE_H     = {};
  public static final short[]  TABLE_O      = {};
  public static final short[]  TABLE_Y = {};
  public static final short[]  TABLE_M = {};
   public static final short[]  TABLE_A = {};
  /**
   * Both breakpoint arrays ascend and end at 0x7FFF, the value of SHORT_MAX.
   */
  public static final short[]  BREAKPOINTS_A = {0x199A, 0x4000, 0x6666, 0x7FFF};
  public static final short[]  BREAKPOINTS_B = {0x0CCD, 0x2CCD, 0x5333, 0x7FFF};  
  /** GSM 06.10 NRFAC and FAC: the RPE mantissa quantizing and dequantizing factors. */
  public static final short[]  QUANT_FACTORS = {29128, 26215, 23832, 21846, 20165, 18725, 17476, 16384};
  /**
   * QUANT_FACTORS[i] times DEQUANT_FACTORS[i] stays close to 2^29, e.g. 16384 × 32767 = 536854528
   * against 536870912, so each pair acts as near-reciprocals in fixed point; the entries here rise
   * by 2048 per step.
   */
  public static final short[]  DEQUANT_FACTORS = {18431, 20479, 22527, 24575, 26623, 28671, 30719, 32767};
public static final short[]  TABLE_N  = {};
  public static final short[]  TABLE_E           = {};
  public static final short[]  TABLE_V = {};
} // CodecConstants
