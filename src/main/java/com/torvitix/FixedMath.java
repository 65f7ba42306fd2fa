/*
 * Thin static wrappers over the tritonus GSM Add routines, so the codec code calls one class.
 * Several names lead to the same routine: mult, multRound and mulQ15 all round, and shr and
 * shiftRight both use SASR.
 */
package com.torvitix;

import org.tritonus.lowlevel.gsm.Add;

/**
 * Saturating 16-bit arithmetic of the GSM 06.10 codec, as tritonus gives it.
 */
public class FixedMath {
	public static short add(short a, short b) { return Add.GSM_ADD(a, b); }
	public static short sub(short a, short b) { return Add.GSM_SUB(a, b); }
	public static short abs(short a) { return Add.GSM_ABS(a); }
	/** Q15 product, rounded. */
	public static short mult(short a, short b) { return Add.GSM_MULT_R(a, b); }
	public static short multRound(short a, short b) { return Add.GSM_MULT_R(a, b); }
	public static short mulQ15(short a, short b) { return Add.GSM_MULT_R(a, b); }
	/** Q15 product, truncated. */
	public static short multiply(short a, short b) { return Add.GSM_MULT(a, b); }
	public static short shr(short a, int n) { return Add.SASR(a, n); }
	/**
	 * Takes an int and passes it to SASR unchanged.
	 */
	public static short shiftRight(int a, int n) { return Add.SASR(a, n); }
	public static short norm(int a) { return Add.gsm_norm(a); }
	public static short divide(short num, short denum) { return Add.gsm_div(num, denum); }
}
