/*
 * Adds shift helpers and hides FixedMath.mult with a truncating one; static calls bind to the
 * class named in the call, so FixedMath.mult still rounds.
 */
package com.torvitix;

import org.tritonus.lowlevel.gsm.Add;

/**
 * The GSM arithmetic of the RPE-LTP stages: as FixedMath, but a truncating mult.
 */
public final class FixedPointMath extends FixedMath {
	public static short mult(short a, short b) { return Add.GSM_MULT(a, b); }
	public static short shiftLeft(short a, int n) { return Add.gsm_asl(a, n); }
	public static short shiftRightShort(short a, int n) { return Add.gsm_asr(a, n); }
}
