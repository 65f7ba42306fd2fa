/*
 * Encodes and decodes a subframe of 16-bit samples as 13 three-bit codes plus a 6-bit scale value
 * and a grid phase of 0 to 3. Encoding runs filterHistory into the history buffer, then
 * selectGridPhase, quantizeSubframe, reconstructResidual and interleaveSubframe, in that order.
 * Decoding runs setScale, reconstructResidual and interleaveSubframe. The exponent/mantissa pairs
 * and writeIndex are instance fields that these calls hand to one another. Because of this, calls
 * on one instance must not overlap.
 */
package com.torvitix;

public class RpeLtpCodec
{
    /**
     * Holds 40 filtered samples written by filterHistory. selectGridPhase reads them at stride 3
     * (index k*3+phase), whose highest index is 12*3+3 = 39.
     */
    private short[] history = new short[40];
    /**
     * The A pair is written by setScale(..., 0) during encoding and read by reconstructResidual
     * when j == 0. The B pair is written by setScale(..., 1) in decodeFrame and read when j == 1.
     */
    private short mantissaB;
    private short exponentA;
    private short mantissaA;
    private short exponentB;
    /**
     * Output cursor into the trimmed array, reset to 0 at the start of every reconstructResidual
     * call.
     */
    private int writeIndex = 0;

    /**
     * Scores each phase by the doubled sum of squared, down-shifted history samples on its grid,
     * then copies the 13 samples of the best grid into output and records the phase in
     * phases[index]. Only a strictly higher score replaces the current best, so a tie keeps the
     * lower phase.
     */
    private final void selectGridPhase(short[] output, short[] phases, int index)
    {
        int bestScore = 0;
        int bestPhase = 0;

        // Shared by the phase 0 and phase 3 scores
        int phase0Tail = (gridEnergy(0, 1) + gridEnergy(0, 2) + gridEnergy(0, 3)
                + gridEnergy(0, 4) + gridEnergy(0, 5) + gridEnergy(0, 6)
                + gridEnergy(0, 7) + gridEnergy(0, 8) + gridEnergy(0, 9)
                + gridEnergy(0, 10) + gridEnergy(0, 11) + gridEnergy(0, 12));
        // Additive operators bind tighter than the shift, so this evaluates to (phase0Tail +
        // energy at offset 0) << 1.
        bestScore = (phase0Tail + gridEnergy(0, 0) << 1);
        int score = 0;
        score += (gridEnergy(1, 0) + gridEnergy(1, 1) + gridEnergy(1, 2)
                + gridEnergy(1, 3) + gridEnergy(1, 4) + gridEnergy(1, 5)
                + gridEnergy(1, 6) + gridEnergy(1, 7) + gridEnergy(1, 8)
                + gridEnergy(1, 9) + gridEnergy(1, 10) + gridEnergy(1, 11) + gridEnergy(1, 12));
        score = (score + 0 << 1);
        if (score > bestScore)
        {
            bestScore = score;
            bestPhase = 1;
        }
        score = 0;
        score += gridEnergy(2, 0);
        score += (gridEnergy(2, 1) + gridEnergy(2, 2) + gridEnergy(2, 3)
                + gridEnergy(2, 4) + gridEnergy(2, 5) + gridEnergy(2, 6)
                + gridEnergy(2, 7) + gridEnergy(2, 8) + gridEnergy(2, 9)
                + gridEnergy(2, 10) + gridEnergy(2, 11) + gridEnergy(2, 12));
        score = (score + 0 << 1);
        if (score > bestScore)
        {
            bestScore = score;
            bestPhase = 2;
        }
        // Phase 3 covers offsets 3, 6, ..., 39, which is offsets 3..36 from phase0Tail plus offset
        // 39. bestScore is not updated here because no comparison follows.
        score = (gridEnergy(3, 12) + phase0Tail << 1);
        if (score > bestScore)
        {
            bestPhase = 3;
        }

        for (int k = 0; k <= 12; k++)
        {
            output[k] = history[k * 3 + bestPhase];
        }

        phases[index] = (short) bestPhase;
    }

    /**
     * Returns the square of one grid sample after FixedPointMath.shiftRight by 2, computed as int.
     * Index k*3+phase must stay within 0..39.
     */
    private final int gridEnergy(int phase, int k)
    {
        short s = FixedPointMath.shiftRight(history[k * 3 + phase], 2);
        return s * s;
    }

    /**
     * Expands 13 grid samples into 40 output samples with the samples at stride 3 and zeros
     * elsewhere. Writing starts at output[5] when i == 0 and at output[0] otherwise, so output
     * needs at least 45 or 40 slots. Phases 0-2 write 39 samples plus one trailing zero. Phase 3
     * writes one leading zero plus 39. Any other phase throws.
     */
    public static void interleaveSubframe(short phase, short[] input, short[] output, int i) throws IllegalArgumentException
    {
        int idx = i == 0 ? 5 : 0;
        switch (phase)
        {
            case 0:
            {
                // Samples at offsets 0, 3, 6, ...
                int src = 0;
                for (int k = 13; k != 0; k--)
                {
                    output[idx++] = input[src++];             // grid sample
                    output[idx++] = 0;                         // 2 zeros
                    output[idx++] = 0;
                }
                break;
            }
            case 1:
            {
                // Samples at offsets 1, 4, 7, ...
                int src = 0;
                for (int k = 13; k != 0; k--)
                {
                    output[idx++] = 0;
                    output[idx++] = input[src++];             // grid sample
                    output[idx++] = 0;
                }
                break;
            }
            case 2:
            {
                // Samples at offsets 2, 5, 8, ...
                int src = 0;
                for (int k = 13; k != 0; k--)
                {
                    output[idx++] = 0;
                    output[idx++] = 0;
                    output[idx++] = input[src++];             // grid sample
                }
                break;
            }
            case 3:
            {
                // One leading zero, then samples at offsets 3, 6, 9, ...
                int src = 0;
                output[idx++] = 0;                            // leading zero
                for (int k = 13; k != 0; k--)
                {
                    output[idx++] = 0;
                    output[idx++] = 0;
                    output[idx++] = input[src++];             // grid sample
                }
                break;
            }
            default:
            {
                throw new IllegalArgumentException(f.valueOf(-24, "") + (int) phase
                        + f.valueOf(16, ""));
            }
        }
        // Brings phases 0-2 to 40 samples. Phase 3 already reached 40 through its leading zero.
        if (phase != 3)
        {
            output[idx++] = 0;
        }
    }

    /**
     * Computes 40 outputs, each a symmetric 11-tap weighted sum over input[i..i+10] whose taps at
     * offsets 2 and 8 are zero, so input must hold at least 50 samples. For example, a constant
     * input of 100 gives (4096 + 100*22766) >> 13 = 278.
     */
    private final void filterHistory(short[] input)
    {
        for (int i = 0; i <= 39; i++)
        {
            int h0 = input[i + 0] * -134;
            int h1 = input[i + 1] * -374;
            int h3 = input[i + 3] * 2054;
            int h4 = input[i + 4] * 5741;
            int h5 = input[i + 5] << 13;
            int h6 = input[i + 6] * 5741;
            int h7 = input[i + 7] * 2054;
            int h9 = input[i + 9] * -374;
            int h10 = input[i + 10] * -134;

            // Adding 4096, which is half of 2^13, before the shift rounds to nearest instead of
            // toward negative infinity.
            int result = (4096 + h0 + h1 + h3 + h4 + h5 + h6 + h7 + h9 + h10) >> 13;

            // Saturate
            if (result < -32768)
            {
                result = -32768;
            }
            else if (result > 32767)
            {
                result = 32767;
            }
            history[i] = (short) result;
        }
    }

    /**
     * Builds a 6-bit scale from the peak magnitude of the 13 grid samples. It splits that scale
     * through setScale into exponentA/mantissaA, then maps each sample to a code 0..7 in
     * output[outIdx..outIdx+12] and stores the scale in scales[scaleIdx].
     */
    private final void quantizeSubframe(short[] input, short[] output, int outIdx, short[] scales, int scaleIdx) throws IllegalArgumentException
    {
        // ========== Step 1: Find peak absolute value ==========
        short peak = 0;
        for (int k = 0; k <= 12; k++)
        {
            short abs = FixedPointMath.abs(input[k]);
            if (abs <= peak)
            {
                abs = peak;
            }
            peak = abs;
        }

        // ========== Step 2: Count shifts to normalize (shift_count) ==========
        short val = FixedPointMath.shiftRight(peak, 9);
        int shiftCount = 0;
        boolean saturated = false;
        // Counts how many times peak >> 9 can be halved while still positive, at most 6. Once val
        // reaches 0 the saturated flag stays set and counting stops. For example, peak 2048 gives
        // val 4, then 2, then 1, so shiftCount becomes 3.
        for (int i = 0; i <= 5; i++)
        {
            if (val <= 0)
            {
                saturated = (saturated | true);
            }
            val = FixedPointMath.shiftRight(val, 1);
            if (shiftCount > 5)
            {
                throw new IllegalArgumentException(f.valueOf(5, "") + shiftCount
                        + R.insert("", 176));
            }
            if (!saturated)
            {
                shiftCount++;
                shiftCount = (short) shiftCount;
            }
        }

        // ========== Step 3: Compute exponent ==========
        if (shiftCount > 6 || shiftCount < 0)
        {
            throw new IllegalArgumentException(f.valueOf(182, "") + shiftCount
                    + R.insert("", 328));
        }
        // Lies in 5..11 because shiftCount lies in 0..6.
        short remainder = (short) (shiftCount + 5);
        if (remainder > 11 || remainder < 0)
        {
            throw new IllegalArgumentException(R.insert("", 83) + (int) remainder
                    + R.insert("", 254));
        }

        // ========== Step 4: Build scale factor ==========
        val = FixedPointMath.shiftRight(peak, remainder);
        short shift3 = (short) (shiftCount << 3);
        // The high bits carry shiftCount and the low bits carry the peak's leading bits. For peak
        // 2048, 2048 >> 8 = 8 and 3 << 3 = 24, so scaleFactor is 32.
        short scaleFactor = FixedPointMath.add(val, shift3);

        // ========== Step 5: Split scale factor, look up quantization factor ==========
        setScale(scaleFactor, 0);
        short exp = this.exponentA;
        short mantissa = this.mantissaA;
        if (exp > 4096 || exp < -4096)
        {
            throw new IllegalArgumentException(f.valueOf(-121, "")
                    + (int) exp + R.insert("", 3969));
        }
        if (mantissa < 0 || mantissa > 7)
        {
            throw new IllegalArgumentException(f.valueOf(6, "")
                    + (int) mantissa + R.insert("", 38));
        }

        // For exponents -4..6 setScale allows, this is 0..10. For scale 32, setScale yields
        // exponent 3 and mantissa 0, so samples are shifted left by 3.
        short expNeg = (short) (6 - exp);

        short multiplier = CodecConstants.QUANT_FACTORS[mantissa];

        // ========== Step 6: Assign quantized outputs ==========
        for (int k = 0; k <= 12; k++)
        {
            if (expNeg < 0 || expNeg >= 16)
            {
                throw new IllegalArgumentException(R.insert("", -20)
                        + (int) remainder + f.valueOf(122, ""));
            }
            short normalized = (short) (input[k] << expNeg);
            short product = FixedPointMath.shiftRight(FixedPointMath.mult(normalized, multiplier), 12);
            // Offsetting by 4 moves products in -4..3 into the codes 0..7 that reconstructResidual
            // accepts.
            output[k + outIdx] = ((short) (product + 4));
        }
        this.mantissaA = mantissa;
        this.exponentA = exp;

        scales[scaleIdx] = scaleFactor;
    }

    /**
     * Splits a scale value into an exponent in -4..6 and a 3-bit mantissa, storing them in the A
     * pair when i == 0 and the B pair otherwise. Out-of-range results throw, which happens for any
     * s above 63.
     */
    public void setScale(short s, int i) throws IllegalArgumentException
    {
        short exponent = 0;
        if (s > 15)
        {
            exponent = (short) (FixedPointMath.shiftRight(s, 3) - 1);
        }
        short remainder = (short) (s - (exponent << 3));
        short mantissa;
        // Zero has no leading bit to normalize, so it takes the smallest exponent with the largest
        // mantissa.
        if (remainder == 0)
        {
            mantissa = 7;
            exponent = -4;
        }
        else
        {
            // Shifts in ones until the value exceeds 7, lowering the exponent each time. For s = 3
            // this goes 3, 7, 15, giving exponent -2 and mantissa 15 - 8 = 7.
            for (; remainder <= 7; exponent--)
            {
                remainder = (short) (remainder << 1 | 1);
            }
            remainder = (short) (remainder - 8);
            mantissa = remainder;
        }
        if (exponent >= -4 && exponent <= 6)
        {
            if (mantissa >= 0 && mantissa <= 7)
            {
                if (i == 0)
                {
                    this.exponentA = exponent;
                    this.mantissaA = mantissa;
                }
                else
                {
                    this.exponentB = exponent;
                    this.mantissaB = mantissa;
                }
            }
            else
            {
                throw new IllegalArgumentException(R.insert("", 4) + (int) mantissa
                        + f.valueOf(104, ""));
            }
        }
        else
        {
            throw new IllegalArgumentException(f.valueOf(3,
                    "") + exponent
                    + R.insert("", 132));
        }
    }

    /**
     * The order matters. history must be filled before phase selection, and reconstructResidual
     * relies on the exponentA/mantissaA that quantizeSubframe just set. The final step writes the
     * 40 reconstructed samples back into input[5..44], so input is both the source and the
     * destination.
     */
    public void encodeFrame(short[] input, short[] scales, short[] phases, int subframeIdx, short[] output, int outOffset)
    {
        short[] quantized = new short[13];
        short[] trimmed = new short[13];
        filterHistory(input);

        selectGridPhase(quantized, phases, subframeIdx);
        quantizeSubframe(quantized, output, outOffset, scales, subframeIdx);
        reconstructResidual(output, trimmed, outOffset, 0);
        interleaveSubframe(phases[subframeIdx], trimmed, input, 0);
    }

    /**
     * Turns 13 codes from input[i..i+12] into samples in trimmed[0..12] using the A pair (j == 0)
     * or the B pair (j == 1). The index i is a local copy, so the caller's position does not move.
     */
    public void reconstructResidual(short[] input, short[] trimmed, int i, int j) throws IllegalArgumentException
    {
        short mantissa;
        short exponent;
        if (j == 0)
        {
            mantissa = CodecConstants.DEQUANT_FACTORS[mantissaA];
            exponent = FixedPointMath.sub((short) 6, exponentA);
        }
        else
        {
            mantissa = CodecConstants.DEQUANT_FACTORS[mantissaB];
            exponent = FixedPointMath.sub((short) 6, exponentB);
        }
        short shift = FixedPointMath.sub(exponent, (short) 1);
        // Forms half of 2^exponent as a rounding offset for the later right shift.
        shift = FixedPointMath.shiftLeft((short) 1, shift);
        writeIndex = 0;
        for (int i2 = 0; i2 < 13; i2++)
        {
            // Maps code c to the odd value 2c - 7, so 0..7 becomes -7..7. For example, code 4
            // becomes 1. A code outside 0..7 throws.
            short mapVal = (short) ((input[i++] << 1) - 7);
            if (mapVal > 7 || mapVal < -7)
            {
                throw new IllegalArgumentException(
                        f.valueOf(26, "")
                                + (int) mapVal
                                + R.insert("", 158));
            }
            short scaled = (short) (mapVal << 12);

            short value = FixedPointMath.multRound(mantissa, scaled);

            // Add the rounding offset before shifting
            value = FixedPointMath.add(value, shift);

            // Shift right by exponent
            trimmed[writeIndex++] = FixedPointMath.shiftRightShort(value, exponent);
        }
    }

    /**
     * Decodes one subframe into output[0..39]. setScale must run first because reconstructResidual
     * reads the B pair it sets.
     */
    public void decodeFrame(short scale, short phase, int i, short[] input, short[] output)
    {
        short[] trimmed = new short[13];
        setScale(scale, 1);
        reconstructResidual(input, trimmed, i, 1);

        interleaveSubframe(phase, trimmed, output, 1);
    }
}
