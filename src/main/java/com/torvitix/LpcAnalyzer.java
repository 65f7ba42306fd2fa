/*
 * Turns a 160-sample 16-bit frame into eight small integer codes using fixed-point arithmetic.
 * analyze runs four steps in a fixed order. autocorrelate fills the autocorrelation field with lag
 * sums 0 to 8, and levinsonDurbin reads that field and writes eight coefficients into the caller's
 * array. unpackLsp then remaps each coefficient through a three-segment line, and applyLagWindow
 * scales, rounds and clamps each one into its own range. The field is the only state kept between
 * calls, so levinsonDurbin depends on autocorrelate having just run on the same frame.
 */
package com.torvitix;

public class LpcAnalyzer
{
    /**
     * Nine lag sums indexed by lag; every autocorrelate call zeroes and refills them, and
     * levinsonDurbin reads them.
     */
    private int[] autocorrelation = new int[9];

    /**
     * Requires at least 160 samples. The frame is scaled down in place before accumulating, so
     * that products and their running sums stay within int range, and is scaled back up before
     * returning.
     */
    private final void autocorrelate(short[] samples)
        throws IllegalArgumentException
    {
        short maxShift = 0;
        for (int i = 0; i <= 159; i++)
        {
            short shift = FixedMath.abs(samples[i]);
            if (shift > maxShift)
                maxShift = shift;
        }
        // A silent frame keeps shift 0 and is summed unscaled; otherwise shift is 4 minus
        // FixedMath.norm of the peak moved into the upper 16 bits, and values above 4 are rejected
        // just below.
        short shift;
        if (maxShift == 0)
            shift = 0;
        else if (maxShift > 0)
            shift = (short)(4 - FixedMath.norm(maxShift << 16));
        else
            throw new IllegalArgumentException(ResourceLookup.valueOf(33,
                                                   "") +
                                               (int)maxShift +
                                               ResourceLookup.valueOf(3,
                                                   ""));
        // scale the frame down before summing to keep the products in range
        if (shift > 0) {
            if (shift > 4)
                throw new IllegalArgumentException(ResourceLookup.valueOf(6,
                                                                          "") +
                                                   (int)shift +
                                                   ResourceLookup.valueOf(-6,
                                                                          ""));
            // Each case multiplies by 32768 >> shift as a Q15 factor, so shift 1 uses 16384 (one
            // half) and shift 4 uses 2048 (one sixteenth); with shift 2 a sample of 12000 becomes
            // about 12000 * 8192 / 32768 = 3000.
            for (int i = 0; i <= 159; i++)
                switch (shift) {
                case 1:
                    samples[i] = FixedMath.mulQ15(samples[i], (short)16384);
                    break;
                case 2:
                    samples[i] = FixedMath.mulQ15(samples[i], (short)8192);
                    break;
                case 3:
                    samples[i] = FixedMath.mulQ15(samples[i], (short)4096);
                    break;
                case 4:
                    samples[i] = FixedMath.mulQ15(samples[i], (short)2048);
                }
        }
        // The first eight samples are handled one at a time because sample k only has partners
        // 0..k, so it adds to lags 0 through k; sample 3, for example, feeds lags 0 to 3, and lag
        // 3 gets its first term samples[3] * samples[0].
        short sample_0 = samples[0];
        System.arraycopy(new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 0,
                         autocorrelation, 0, autocorrelation.length);
        autocorrelation[0] = autocorrelation[0] + sample_0 * samples[0];
        short sample_1 = samples[1];
        autocorrelation[0] += samples[1] * sample_1;
        autocorrelation[1] = autocorrelation[1] + sample_1 * samples[0];
        short sample_2 = samples[2];
        autocorrelation[0] += samples[2] * sample_2;
        autocorrelation[1] += samples[1] * sample_2;
        autocorrelation[2] = autocorrelation[2] + sample_2 * samples[0];
        short sample_3 = samples[3];
        autocorrelation[0] += samples[3] * sample_3;
        autocorrelation[1] += samples[2] * sample_3;
        autocorrelation[2] += samples[1] * sample_3;
        autocorrelation[3] = autocorrelation[3] + sample_3 * samples[0];
        short sample_4 = samples[4];
        autocorrelation[0] += samples[4] * sample_4;
        autocorrelation[1] += samples[3] * sample_4;
        autocorrelation[2] += samples[2] * sample_4;
        autocorrelation[3] += samples[1] * sample_4;
        autocorrelation[4] = autocorrelation[4] + sample_4 * samples[0];
        short sample_5 = samples[5];
        autocorrelation[0] += samples[5] * sample_5;
        autocorrelation[1] += samples[4] * sample_5;
        autocorrelation[2] += samples[3] * sample_5;
        autocorrelation[3] += samples[2] * sample_5;
        autocorrelation[4] += samples[1] * sample_5;
        autocorrelation[5] = autocorrelation[5] + sample_5 * samples[0];
        short sample_6 = samples[6];
        autocorrelation[0] += samples[6] * sample_6;
        autocorrelation[1] += samples[5] * sample_6;
        autocorrelation[2] += samples[4] * sample_6;
        autocorrelation[3] += samples[3] * sample_6;
        autocorrelation[4] += samples[2] * sample_6;
        autocorrelation[5] += samples[1] * sample_6;
        autocorrelation[6] = autocorrelation[6] + sample_6 * samples[0];
        short sample_7 = samples[7];
        autocorrelation[0] += samples[7] * sample_7;
        autocorrelation[1] += samples[6] * sample_7;
        autocorrelation[2] += samples[5] * sample_7;
        autocorrelation[3] += samples[4] * sample_7;
        autocorrelation[4] += samples[3] * sample_7;
        autocorrelation[5] += samples[2] * sample_7;
        autocorrelation[6] += samples[1] * sample_7;
        autocorrelation[7] = autocorrelation[7] + sample_7 * samples[0];
        short sample_8 = samples[8];
        // From index 8 on, every lag 0..8 has a partner at i - lag, so one uniform body
        // accumulates samples[i] * samples[i - lag] over the rest of the 160 samples.
        for (int i = 8; i < 160; i++) {
            short sample = samples[i];
            autocorrelation[0] += samples[i + 0] * sample;
            autocorrelation[1] += samples[i - 1] * sample;
            autocorrelation[2] += samples[i - 2] * sample;
            autocorrelation[3] += samples[i - 3] * sample;
            autocorrelation[4] += samples[i - 4] * sample;
            autocorrelation[5] += samples[i - 5] * sample;
            autocorrelation[6] += samples[i - 6] * sample;
            autocorrelation[7] += samples[i - 7] * sample;
            autocorrelation[8] = autocorrelation[8] + sample * samples[i - 8];
        }
        // The doubling touches every lag equally, so the ratios between lags that the recursion
        // divides stay the same.
        for (int i = 0; i < 9; i++)
            autocorrelation[i] <<= 1;
        // restore the original frame scaling
        if (shift > 0) {
            if (shift > 4)
                throw new IllegalArgumentException(ResourceLookup.valueOf(6,
                                                                          "") +
                                                   (int)shift +
                                                   ResourceLookup.valueOf(266,
                                                                          ""));
            // Shifting left by the same amount restores the input scale, but bits dropped by the
            // earlier multiply do not come back: with shift 2 every sample returns as a multiple
            // of 4.
            for (int i = 0; i < 160; i++)
                samples[i] <<= shift;
        }
    }

    /**
     * Quantizes the eight values in place, each with its own multiplier and offset. The max/min
     * pairs give output ranges 0..63 for indexes 0 and 1, 0..31 for 2 and 3, 0..15 for 4 and 5,
     * and 0..7 for 6 and 7.
     */
    private final void applyLagWindow(short[] lsfParams)
    {
        windowCoefficient(20480, 0, 31, -32, lsfParams, 0);
        windowCoefficient(20480, 0, 31, -32, lsfParams, 1);
        windowCoefficient(20480, 2048, 15, -16, lsfParams, 2);
        windowCoefficient(20480, -2560, 15, -16, lsfParams, 3);
        windowCoefficient(13964, 94, 7, -8, lsfParams, 4);
        windowCoefficient(15360, -1792, 7, -8, lsfParams, 5);
        windowCoefficient(8534, -341, 3, -4, lsfParams, 6);
        windowCoefficient(9036, -1144, 3, -4, lsfParams, 7);
    }

    /**
     * Maps each of the eight values in place through a sign-symmetric piecewise line applied to
     * its magnitude.
     */
    private final void unpackLsp(short[] lsf)
        throws IllegalArgumentException
    {
        for (int i = 0; i < 8; i++) {
            int temp = FixedMath.abs(lsf[i]);
            if (temp < 0)
                throw new IllegalArgumentException(StringTable.insert("",
                                                                      218) +
                                                   temp +
                                                   ResourceLookup.valueOf(16,
                                                                          ""));
            // Below 22118 the magnitude is halved (20000 gives 10000). From 22118 to 31129 it is
            // reduced by 11059 (25000 gives 13941). At 31130 and above it is reduced by 26112 and
            // multiplied by 4 (32000 gives 23552), so the segments meet almost continuously.
            if (temp < 22118) {
                temp = (short)(temp >> 1);
            } else if (temp < 31130) {
                if (temp < 11059)
                    throw new IllegalArgumentException(StringTable.insert("",
                                                                          20) +
                                                       temp +
                                                       ResourceLookup.valueOf(162,
                                                                              ""));
                temp = (short)(temp - 11059);
            } else {
                if (temp < 26112)
                    throw new IllegalArgumentException(ResourceLookup.valueOf(212,
                                                                              "") +
                                                       temp +
                                                       StringTable.insert("",
                                                                          147));
                temp = (short)(((short)(temp - 26112)) << 2);
            }
            // The input's sign is reapplied to the mapped magnitude, so -20000 comes out as
            // -10000.
            if (lsf[i] < 0)
                temp = -temp;
            lsf[i] = (short)temp;
            if (lsf[i] == -32768)
                throw new IllegalArgumentException(ResourceLookup.valueOf(2915,
                                                                          "") +
                                                   i +
                                                   ResourceLookup.valueOf(5,
                                                                          "") +
                                                   (int)lsf[i] +
                                                   ResourceLookup.valueOf(248,
                                                                          "") +
                                                   "");
        }
    }

    /**
     * Computes (multiplier * lsf[index] + additive + 256) >> 9 through FixedMath. The added 256,
     * half of 512, rounds the 9-bit shift to the nearest step, and the result is then clamped and
     * offset so that it starts at 0.
     */
    private final void windowCoefficient(int multiplier, int additive,
                                         int max, int min, short[] lsf,
                                         int index)
    {
        short tmpCoef =
            FixedMath.shiftRight(FixedMath.add(FixedMath.add(FixedMath.multiply((short)multiplier,
                                                                                 lsf[index]),
                                                             (short)additive),
                                               (short)256), 9);
        // Values above max saturate to max - min, values below min become 0, and the rest move up
        // by -min; with max 31 and min -32, tmpCoef 5 gives 37, 40 gives 63 and -40 gives 0.
        lsf[index] =
                (short)(tmpCoef > max ? max - min : tmpCoef < min ? 0 : tmpCoef -
                                                                            min);
    }

    /**
     * Derives up to eight coefficients from the nine lag sums with a shrinking two-array
     * recursion. Each pass divides |B[1]| by B[0] to get the next coefficient, then folds that
     * coefficient back into both arrays so the following pass works on reduced terms.
     */
    private final void levinsonDurbin(short[] lsfParams)
        throws IllegalArgumentException
    {
        short[] lar = new short[9];
        short[] tmpCoeffB = new short[9];
        short[] tmpCoeffA = new short[9];
        // A zero lag-0 sum means a silent frame: all eight outputs become 0 and no division
        // happens.
        if (autocorrelation[0] == 0) {
            for (int i = 0; i < 8; i++)
                lsfParams[i] = 0;
        } else {
            if (autocorrelation[0] == 0)
                throw new IllegalArgumentException(StringTable.insert("",
                                                                      -16) +
                                                   autocorrelation[0] +
                                                   StringTable.insert("",
                                                                      63));
            // Shifting every lag left by lag 0's norm and keeping the top 16 bits puts all nine
            // sums on one common 16-bit scale.
            short norm = FixedMath.norm(autocorrelation[0]);
            if (norm < 0 || norm >= 32)
                throw new IllegalArgumentException(StringTable.insert("",
                                                                      64) +
                                                   (int)norm +
                                                   ResourceLookup.valueOf(189,
                                                                          ""));
            for (int i = 0; i <= 8; i++)
                lar[i] =
                        FixedMath.shiftRight((int)autocorrelation[i] << norm,
                                             16);
            System.arraycopy(lar, 0, tmpCoeffA, 0, 8);
            System.arraycopy(lar, 0, tmpCoeffB, 0, 9);
            int k = 1;
            // index always equals k - 1 and is the output slot written on this pass; k counts
            // passes from 1 to 8.
            for (int index = 0; k <= 8; index++) {
                short tmp = FixedMath.abs(tmpCoeffB[1]);
                // The recursion continues only while |B[1]| is at most B[0]; otherwise every
                // output from index onward is set to 0 and the method returns.
                if (tmpCoeffB[0] < tmp) {
                    for (int i = index; i < 8; i++)
                        lsfParams[i] = 0;
                    return;
                }
                lsfParams[index] =
                        FixedMath.divide(tmp, tmpCoeffB[0]);
                if (lsfParams[index] < 0)
                    throw new IllegalArgumentException(ResourceLookup.valueOf(1457,
                                                                              "") +
                                                       index +
                                                       StringTable.insert("",
                                                                          308) +
                                                       (int)lsfParams[index] +
                                                       StringTable.insert("",
                                                                          6));
                // The stored coefficient takes the opposite sign of B[1], so a positive B[1]
                // yields a negative value.
                if (tmpCoeffB[1] > 0)
                    lsfParams[index] = (short)-lsfParams[index];
                if (lsfParams[index] == -32768)
                    throw new IllegalArgumentException(ResourceLookup.valueOf(137,
                                                                              "") +
                                                       index +
                                                       StringTable.insert("",
                                                                          2255) +
                                                       (int)lsfParams[index] +
                                                       ResourceLookup.valueOf(298,
                                                                              "") +
                                                       "");
                // The eighth coefficient is the last output, so the array updates are skipped on
                // that pass.
                if (k == 8)
                    break;
                // B[0] is updated first because it needs B[1] before the loop below overwrites it.
                short rc = FixedMath.mulQ15(tmpCoeffB[1], lsfParams[index]);
                tmpCoeffB[0] = FixedMath.add(tmpCoeffB[0], rc);
                // Each pass shortens the work by one entry: at k = 1 entries 1..7 are rewritten,
                // and at k = 7 only entry 1. B also shifts down one place, so the next B[1] is the
                // old B[2] plus a correction.
                for (int j = 1; j <= 8 - k; j++) {
                    short tmp1 =
                        FixedMath.mulQ15(tmpCoeffA[j], lsfParams[index]);
                    tmpCoeffB[j] =
                            FixedMath.add(tmpCoeffB[j + 1], tmp1);
                    // A[j] reads B[j+1] before that entry changes, because B[j+1] is only
                    // rewritten on the next j; both updates therefore see the values from the
                    // previous pass.
                    short tmp2 =
                        FixedMath.mulQ15(tmpCoeffB[j + 1], lsfParams[index]);
                    tmpCoeffA[j] = FixedMath.add(tmpCoeffA[j], tmp2);
                }
                k++;
            }
        }
    }

    /**
     * Runs the four steps on one frame. speechFrame must hold at least 160 samples and is rescaled
     * in place, and lsfParams needs at least 8 slots, whose indexes 0 to 7 receive the final
     * codes.
     */
    public void analyze(short[] speechFrame, short[] lsfParams)
    {
        autocorrelate(speechFrame);
        levinsonDurbin(lsfParams);
        unpackLsp(lsfParams);
        applyLagWindow(lsfParams);
    }
}
