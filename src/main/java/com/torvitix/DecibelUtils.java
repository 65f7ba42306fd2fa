package com.torvitix;

/**
 * <code>DecibelUtils</code> provides decibel calculation support.
 *
 */
public class DecibelUtils {
private static final double DB_SCALE = 20.0 / Math.log(10.0);

/**
 * Converts an amplitude to it's decibel value.
 *
 * @param amplitude 0-1 amplitude factor.
 * @return A decibel value; negative is attenuating, positive
 *         is amplifying.
 */
public static double toDecibels(double amplitude) {

    return DB_SCALE * Math.log(amplitude);
}

/**
 * Converts from a decibel value to an amplitude factor.
 *
 * @param decibels A decibel value; negative is attenuating, positive
 *                 is amplifying.
 * @return 0-1 amplitude factor.
 */
public static double fromDecibels(double decibels) {

    return Math.pow(10.0, decibels * 0.05);
}
}
