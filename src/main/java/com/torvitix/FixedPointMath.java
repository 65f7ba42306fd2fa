package com.torvitix;

import org.tritonus.lowlevel.gsm.Add;

/**
 * Saturating 16-bit arithmetic of the GSM 06.10 RPE-LTP stages, as tritonus gives it.
 */
public final class FixedPointMath {
	public static short add(short a, short b) { return Add.GSM_ADD(a, b); }
	public static short sub(short a, short b) { return Add.GSM_SUB(a, b); }
	public static short abs(short a) { return Add.GSM_ABS(a); }
	public static short mult(short a, short b) { return Add.GSM_MULT(a, b); }
	public static short multRound(short a, short b) { return Add.GSM_MULT_R(a, b); }
	public static short shiftRight(int a, int n) { return Add.SASR(a, n); }
	public static short shiftLeft(short a, int n) { return Add.gsm_asl(a, n); }
	public static short shiftRightShort(short a, int n) { return Add.gsm_asr(a, n); }
}
