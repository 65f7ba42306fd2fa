package com.torvitix;

/**
 * Decodes GSM 06.10 audio data, one 33-byte frame into 160 16-bit samples.
 */
public final class GsmDecoder
{
    /**
     * Frame of 33 octets, used to parse input data.
     */
    private byte[] frameBytes;

    /**
     * Current buffer in use for filtering synthesis (0 or 1).
     */
    private int bufferIndex;

    /**
     * Local storage for filter values.
     */
    private int[][] filters = new int[2][8];

    /**
     * Local synthesis storage.
     */
    private int[] synthState = new int[9];

    /**
     * Local storage of LAR coefficients.
     */
    private int[] larCodes = new int[8];

    /**
     * Long term prediction lag table.
     */
    private int[] ltpLag = new int[4];

    /**
     * Position of the hypothesized excitation grid.
     */
    private int[] gridPosition = new int[4];

    /**
     * Long term prediction gain.
     */
    private int[] ltpGains = new int[4];

    /**
     * Block maximum.
     */
    private int[] rpeAmplitude = new int[4];

    /**
     * Block amplitudes.
     */
    private int[] rpePulses = new int[52];

    /**
     * Residual signal.
     */
    private int[] residual = new int[40];

    /**
     * Estimated residual signal.
     */
    private int[] reconstructed = new int[160];

    /**
     * Temporary array for the expanded RPE samples.
     */
    private int[] tempLar = new int[13];

    /**
     * Temporary array used for normalization during unrpe.
     */
    private int[] shiftParams = new int[2];

    /**
     * Temporary array used for synthesis.
     */
    private int[] tmp = new int[8];

    /**
     * Storage for output decoded frames.
     */
    private int[] output = new int[160];

    /**
     * Not used by the decoder.
     */
    private int[] spare = new int[8];

    /**
     * Local storage for excitation, i.e., previous reconstructed 
     * residual signal from the LTP phase.
     */
    private int[] excitation = new int[280];

    /**
     * State of the output filter.
     */
    private int seed;

    /**
     * Last valid long term prediction lag.
     */
    private int lastLag;

    private static final int[] emptyInts = {18431, 20479, 22527, 24575, 26623, 28671, 30719, 32767};

    /**
     * Long term prediction gain table in Q15.
     */
    private static final int[] weightTable =
        {
            3277, 11469, 21299, 32767
        };

    /**
     * Creates a new instance of the GSM 06.10 decoder.
     */
    public GsmDecoder()
    {
    }

    /**
     * Multiplies two Q15 values with rounding and saturation.
     */
    private static final int multiplyRound(final int first, final int second)
    {
        return (second == -32768) && (first == -32768) ? 0x7FFF :
            saturate((first * second + 0x4000) >> 15);
    }

    /**
     * Copies eight values.
     */
    private static final void copyArray(final int[] source,
                                        final int[] target)
    {
        for (int i = 0; i < 8; i++)
        {
            target[i] = source[i];
        }
    }

    /**
     * Averages two arrays of eight values.
     */
    private static final void averageArrays(final int[] source1,
                                            final int[] source2,
                                            final int[] target)
    {
        for (int i = 0; i < 8; i++)
        {
            target[i] = addSaturated(source1[i] >> 1, source2[i] >> 1);
        }
    }

    /**
     * Prints an labeled integer to sytem.out.
     *
     * @param label header
     * @param val value to print
     */
    public static final void printLabeled(final String label,
                                          final int val)
    {
        System.out.println("[" + label + ":" + val + "]");
    }

    /**
     * Performs safe bitwise >>.
     *
     * @param value source
     * @param shift shift amount
     * @return shifted source
     */
    private static final int shiftRightSafe(final int value,
                                            final int shift)
    {
        return (shift >= 16) ? (value < 0 ? -1 : 0) :
            ((shift > -16) ? (shift < 0 ? value << -shift : value >> shift) : 0);
    }

    /**
     * Sets up and executes the short term synthesis filter.
     *
     * @param lar reflection coefficients
     * @param nFilters number of samples to filter
     * @param residual residual signal
     * @param out output array
     * @param offset offset into the residual and out arrays
     */
    private final void synthesisFilter(
        final int[] lar,
        int nFilters, final int[] residual,
        final int[] out,
        int offset)
    {
        int sri;

        int temp;
        int temp2;
        int temp3;

        for (int iIndex = offset, rIndex = offset;
             nFilters-- > 0;
             out[iIndex++] = sri)
        {
            sri = residual[rIndex++];

            int i = 8;
            while (i-- > 0)
            {
                temp = lar[i];
                temp2 = synthState[i];

                temp3 = (temp == -32768) && (temp2 == -32768) ?
                    0x7FFF :
                    (saturate((temp2 * temp + 0x4000) >> 15));
                sri = subtractSaturated(sri, temp3);

                temp3 = (temp == -32768) && (sri == -32768) ?
                    0x7FFF :
                    (saturate((temp * sri + 0x4000) >> 15));
                synthState[i + 1] = addSaturated(synthState[i], temp3);
            }
            synthState[0] = sri;
        }
    }

    /**
     * helper function for decode.
     */
    private final int[] assembleResidual(final int[] lar,
                                   final int[] ltpLag,
                                   final int[] ltpGains,
                                   final int[] gridPosition,
                                   final int[] rpeAmplitude,
                                   final int[] rpePulses)
    {
        // Decode each of the four sub-segments and rebuild the residual
        for (int i = 0; i < 4; i++)
        {
            decodeSubframe(rpeAmplitude[i], gridPosition[i],
                           rpePulses, i * 13, residual);

            updateExcitation(ltpLag[i],
                             ltpGains[i], residual, excitation);

            for (int origin = i * 40, e = 0; e < 40; e++)
            {
                // buffer transfer occurs here
                reconstructed[origin + e] = excitation[e + 120];
            }
        }

        int[] decodedInts = synthesize(lar, reconstructed);

        // filters the output and clears the three low bits
        applyRandomization(decodedInts);

        return decodedInts;
    }

    /**
     * Decodes bit array into LARc, Nc, bc, Mc, and xmaxc coefficients,
     * decodes them through RPE and sub RPE mechanisms back into short
     * term residual, then passes them to short term synthesis filter.
     *
     * @param frame one 33-byte GSM 06.10 audio frame.
     * @return 160 decoded samples
     * @exception ProtocolException 'malformed input frame'
     */
    private final int[] unpackFrame(final byte[] frame)
        throws ProtocolException
    {
        if ((frame.length != 33))
        {
            throw new ProtocolException();
        }

        // 4-bit signature, must be 0xD
        if (((frame[0] >> 4) & 0xF) != 13)
        {
            throw new ProtocolException();
        }

        // LAR codes: 6+6+5+5+4+4+3+3 bits
        larCodes[0] = ((frame[0] & 15) << 2);
        larCodes[0] |= ((frame[1] >> 6) & 3);

        larCodes[1] = (frame[1] & 63);

        larCodes[2] = ((frame[2] >> 3) & 31);

        larCodes[3] = ((frame[2] & 7) << 2);
        larCodes[3] |= ((frame[3] >> 6) & 3);

        larCodes[4] = ((frame[3] >> 2) & 15);

        larCodes[5] = ((frame[3] & 3) << 2);
        larCodes[5] |= ((frame[4] >> 6) & 3);

        larCodes[6] = ((frame[4] >> 3) & 7);

        larCodes[7] = (frame[4] & 7);

        // 1st sub-frame: 7+2+2+6 bits, then 13 pulses of 3 bits

        ltpLag[0] = ((frame[5] >> 1) & 127);
        ltpGains[0] = ((frame[5] & 1) << 1);
        ltpGains[0] |= ((frame[6] >> 7) & 1);

        gridPosition[0] = ((frame[6] >> 5) & 3);
        rpeAmplitude[0] = ((frame[6] & 31) << 1);
        rpeAmplitude[0] |= ((frame[7] >> 7) & 1);

        rpePulses[0] = ((frame[7] >> 4) & 7);
        rpePulses[1] = ((frame[7] >> 1) & 7);
        rpePulses[2] = ((frame[7] & 1) << 2);
        rpePulses[2] |= ((frame[8] >> 6) & 3);

        rpePulses[3] = ((frame[8] >> 3) & 7);
        rpePulses[4] = (frame[8] & 7);

        rpePulses[5] = ((frame[9] >> 5) & 7);
        rpePulses[6] = ((frame[9] >> 2) & 7);
        rpePulses[7] = ((frame[9] & 3) << 1);
        rpePulses[7] |= ((frame[10] >> 7) & 1);

        rpePulses[8] = ((frame[10] >> 4) & 7);
        rpePulses[9] = ((frame[10] >> 1) & 7);
        rpePulses[10] = ((frame[10] & 1) << 2);
        rpePulses[10] |= ((frame[11] >> 6) & 3);

        rpePulses[11] = ((frame[11] >> 3) & 7);
        rpePulses[12] = (frame[11] & 7);

        // 2nd sub-frame

        ltpLag[1] = ((frame[12] >> 1) & 127);
        ltpGains[1] = ((frame[12] & 1) << 1);
        ltpGains[1] |= ((frame[13] >> 7) & 1);

        gridPosition[1] = ((frame[13] >> 5) & 3);
        rpeAmplitude[1] = ((frame[13] & 31) << 1);
        rpeAmplitude[1] |= ((frame[14] >> 7) & 1);

        rpePulses[13] = ((frame[14] >> 4) & 7);
        rpePulses[14] = ((frame[14] >> 1) & 7);
        rpePulses[15] = ((frame[14] & 1) << 2);
        rpePulses[15] |= ((frame[15] >> 6) & 3);

        rpePulses[16] = ((frame[15] >> 3) & 7);
        rpePulses[17] = frame[15] & 7;

        rpePulses[18] = ((frame[16] >> 5) & 7);
        rpePulses[19] = ((frame[16] >> 2) & 7);
        rpePulses[20] = ((frame[16] & 3) << 1);
        rpePulses[20] |= ((frame[17] >> 7) & 1);

        rpePulses[21] = ((frame[17] >> 4) & 7);
        rpePulses[22] = ((frame[17] >> 1) & 7);
        rpePulses[23] = ((frame[17] & 1) << 2);
        rpePulses[23] |= ((frame[18] >> 6) & 3);

        rpePulses[24] = ((frame[18] >> 3) & 7);
        rpePulses[25] = (frame[18] & 7);

        // 3rd sub-frame

        ltpLag[2] = ((frame[19] >> 1) & 127);
        ltpGains[2] = ((frame[19] & 1) << 1);
        ltpGains[2] |= ((frame[20] >> 7) & 1);

        gridPosition[2] = ((frame[20] >> 5) & 3);
        rpeAmplitude[2] = ((frame[20] & 31) << 1);
        rpeAmplitude[2] |= ((frame[21] >> 7) & 1);

        rpePulses[26] = ((frame[21] >> 4) & 7);
        rpePulses[27] = ((frame[21] >> 1) & 7);
        rpePulses[28] = ((frame[21] & 1) << 2);
        rpePulses[28] |= ((frame[22] >> 6) & 3);

        rpePulses[29] = ((frame[22] >> 3) & 7);
        rpePulses[30] = frame[22] & 7;

        rpePulses[31] = ((frame[23] >> 5) & 7);
        rpePulses[32] = ((frame[23] >> 2) & 7);
        rpePulses[33] = ((frame[23] & 3) << 1);
        rpePulses[33] |= ((frame[24] >> 7) & 1);

        rpePulses[34] = ((frame[24] >> 4) & 7);
        rpePulses[35] = ((frame[24] >> 1) & 7);
        rpePulses[36] = ((frame[24] & 1) << 2);
        rpePulses[36] |= ((frame[25] >> 6) & 3);

        rpePulses[37] = ((frame[25] >> 3) & 7);
        rpePulses[38] = (frame[25] & 7);

        // 4th sub-frame

        ltpLag[3] = ((frame[26] >> 1) & 127);
        ltpGains[3] = ((frame[26] & 1) << 1);
        ltpGains[3] |= ((frame[27] >> 7) & 1);

        gridPosition[3] = ((frame[27] >> 5) & 3);
        rpeAmplitude[3] = ((frame[27] & 31) << 1);
        rpeAmplitude[3] |= ((frame[28] >> 7) & 1);

        rpePulses[39] = ((frame[28] >> 4) & 7);
        rpePulses[40] = ((frame[28] >> 1) & 7);
        rpePulses[41] = ((frame[28] & 1) << 2);
        rpePulses[41] |= ((frame[29] >> 6) & 3);

        rpePulses[42] = ((frame[29] >> 3) & 7);
        rpePulses[43] = frame[29] & 7;

        rpePulses[44] = ((frame[30] >> 5) & 7);
        rpePulses[45] = ((frame[30] >> 2) & 7);
        rpePulses[46] = ((frame[30] & 3) << 1);
        rpePulses[46] |= ((frame[31] >> 7) & 1);

        rpePulses[47] = ((frame[31] >> 4) & 7);
        rpePulses[48] = ((frame[31] >> 1) & 7);
        rpePulses[49] = ((frame[31] & 1) << 2);
        rpePulses[49] |= ((frame[32] >> 6) & 3);

        rpePulses[50] = ((frame[32] >> 3) & 7);
        rpePulses[51] = frame[32] & 7;

        return assembleResidual(
                                this.larCodes, this.ltpLag, this.ltpGains,
                                this.gridPosition, this.rpeAmplitude,
                                this.rpePulses);
    }

    /**
     * Performs safe bitwise <<.
     *
     * @param val source
     * @param shift shift amount
     * @return shifted source
     */
    private static final int shiftLeftSafe(final int val, final int shift)
    {
        return (shift >= 16) ? 0 :
            ((shift > -16) ? (shift < 0 ? shiftRightSafe(val, -shift) :
                                        (val << shift)) :
             (val < 0 ? -1 : 0));
    }

    /**
     * helper function for decode.
     */
    private final void applyRandomization(final int[] decoded)
    {
        for (int i = 0, nSample = 160; nSample-- > 0; i++)
        {
            seed = addSaturated(decoded[i],
                                multiplyRound(seed, 28180));

            decoded[i] = saturate(addSaturated(seed, seed) & ~7);
        }
    }

    /**
     * helper function for decodeSubframe.
     */
    private final void expandRpe(final int[] pulses, int pulseIndex,
                                 final int shift,
                                 final int scale,
                                 final int[] result)
    {
        int temp1;
        int temp2;
        int temp3;

        int i = 13;
        int tempResultIndex = 0;
        temp3 = emptyInts[scale];
        temp1 = subtractSaturated(6, shift);
        temp2 = shiftLeftSafe(1, subtractSaturated(temp1, 1));

        while (i-- > 0)
        {
            result[tempResultIndex++] =
                shiftRightSafe(
                               addSaturated(
                                            multiplyRound(temp3,
                                                          (pulses[pulseIndex++] << 1) - 7 << 12),
                                            temp2),
                               temp1);
        }
    }

    /**
     * helper function for {@link #synthesize}.
     */
    private static final void combineLar(final int[] previous,
                                         final int[] current,
                                         final int[] target)
    {
        for (int i = 0; i < 8; i++)
        {
            target[i] = addSaturated(previous[i] >> 2, current[i] >> 2);
            target[i] = addSaturated(target[i], previous[i] >> 1);
        }
    }

    /**
     * Adds with saturation.
     */
    private static final int addSaturated(final int first, final int second)
    {
        return saturate(first + second);
    }

    /**
     * Transforms an unsigned LARc array to ITU's specified signed ints,
     * before final conversion to LARpp values.
     *
     * @param codes unsigned LARc array
     * @param out signed LARpp array
     */
    public static final void computeLarCoefficients(
        final int[] codes,
        final int[] out)
    {
        int res;
        int temp1;
        int temp2;

        res = addSaturated(codes[0], -32) << 10;
        temp2 = multiplyRound(13107, res);
        out[0] = addSaturated(temp2, temp2);
        res = addSaturated(codes[1], -32) << 10;
        temp2 = multiplyRound(13107, res);
        out[1] = addSaturated(temp2, temp2);

        temp1 = addSaturated(codes[2], -16) << 10;
        res = 0x1000;
        res = subtractSaturated(temp1, res);
        temp2 = multiplyRound(13107, res);
        out[2] = addSaturated(temp2, temp2);
        temp1 = addSaturated(codes[3], -16) << 10;
        res = -5120;
        res = subtractSaturated(temp1, res);
        temp2 = multiplyRound(13107, res);
        out[3] = addSaturated(temp2, temp2);

        temp1 = addSaturated(codes[4], -8) << 10;
        res = 0x00BC;
        res = subtractSaturated(temp1, res);
        temp2 = multiplyRound(19223, res);
        out[4] = addSaturated(temp2, temp2);
        temp1 = addSaturated(codes[5], -8) << 10;
        res = -3584;
        res = subtractSaturated(temp1, res);
        temp2 = multiplyRound(17476, res);
        out[5] = addSaturated(temp2, temp2);
        temp1 = addSaturated(codes[6], -4) << 10;
        res = -682;
        res = subtractSaturated(temp1, res);
        temp2 = multiplyRound(31454, res);
        out[6] = addSaturated(temp2, temp2);
        temp1 = addSaturated(codes[7], -4) << 10;
        res = -2288;
        res = subtractSaturated(temp1, res);
        temp2 = multiplyRound(29708, res);
        out[7] = addSaturated(temp2, temp2);
    }

    /**
     * Subtracts with saturation.
     */
    private static final int subtractSaturated(final int first,
                                               final int second)
    {
        return saturate(first - second);
    }

    /**
     * Postfilters and restructures LARs for short term filtering.
     *
     * @param larc LAR codes of the frame
     * @param residual residual signal
     * @return 160 filtered samples
     */
    private final int[] synthesize(
        final int[] larc,
        final int[] residual)
    {
        // Decoding of the coded Log Area Ratios, interpolation of the
        // LARs to get the 4 sets used in the filter, and short term
        // synthesis filtering
        int[] current = filters[bufferIndex];
        int[] previous = filters[bufferIndex ^= 1];

        // Compute the array LARpp
        computeLarCoefficients(larc, current);

        // Interpolation LARpp_current by LARpp_previous to yield
        // LARp
        combineLar(previous, current, tmp);

        // Computation of the RrP from LARp
        applyCompanding(tmp);

        // Short term synthesis filtering
        synthesisFilter(tmp, 13, residual, output, 0);

        // Interpolation LARpp_current by LARpp_previous to yield
        // LARp
        averageArrays(previous, current, tmp);
        applyCompanding(tmp);
        synthesisFilter(tmp, 14, residual, output, 13);

        // Interpolation LARpp_current by LARpp_previous to yield
        // LARp
        interpolateLar(previous, current, tmp);
        applyCompanding(tmp);
        synthesisFilter(tmp, 13, residual, output, 27);

        // Short term synthesis filtering
        copyArray(current, tmp);
        applyCompanding(tmp);
        synthesisFilter(tmp, 120, residual, output, 40);

        return output;
    }

    /**
     * Clamps a value to the 16-bit signed range.
     */
    private static final int saturate(final int nValue)
    {
        return (nValue < -32768 ? -32768 :
                (nValue > 32767 ? 32767 : nValue));
    }

    /**
     * helper function for decode().
     */
    private final void decodeSubframe(
        final int maxAmp, final int gridPos,
        final int[] rpePulses, final int offset,
        final int[] targetResidual)
    {
        // Exponent and mantissa of the block maximum
        int[] shiftParams = normalizeShift(maxAmp);

        // Decoding of the subsegment samples xMp [0..12]
        expandRpe(rpePulses, offset,
                  shiftParams[0], shiftParams[1], tempLar);

        // Computation of the residual signal
        expandRpeGrid(gridPos, tempLar, targetResidual);
    }

    /**
     * Prints a labeled array to System.out.
     */
    public static final void printArray(final String label,
                                        final int[] source)
    {
        System.out.print("[" + label + ":");
        for (int i = 0; i < source.length; i++)
        {
            System.out.print("" + source[i]);
            if (i < source.length - 1)
            {
                System.out.print(",");
            }
            else
            {
                System.out.println("]");
            }
        }
    }

    /**
     * helper function for decodeSubframe.
     */
    private final int[] normalizeShift(final int nMax)
    {
        int nShiftAmount;
        int nNormalizedMax;

        nShiftAmount = (nMax > 15) ? (nMax >> 3) - 1 : 0;
        nNormalizedMax = nMax - (nShiftAmount << 3);

        if (nNormalizedMax == 0)
        {
            shiftParams[0] = -4;
            shiftParams[1] = 7;
        }
        else
        {
            while (nNormalizedMax <= 7)
            {
                nNormalizedMax = ((nNormalizedMax << 1) | 1);
                nShiftAmount -= 1;
            }
            shiftParams[0] = nShiftAmount;
            shiftParams[1] = nNormalizedMax - 8;
        }

        return shiftParams;
    }

    /**
     * Maps LAR values to reflection coefficients piecewise linearly,
     * in place.
     *
     * @param values LAR values
     */
    private static final void applyCompanding(final int[] values)
    {
        int temp;

        for (int i = 0; i < 8; i++)
        {
            if (values[i] < 0)
            {
                temp = (values[i] == -32768 ? 32767 : -values[i]);
                if (temp < 11059)
                {
                    temp <<= 1;
                }
                else
                {
                    if (temp < 20070)
                    {
                        temp += 11059;
                    }
                    else
                    {
                        temp = addSaturated(temp >> 2, 26112);
                    }
                }
                values[i] = -temp;
            }
            else
            {
                temp = values[i];
                if (temp < 11059)
                {
                    temp <<= 1;
                }
                else
                {
                    if (temp < 20070)
                    {
                        temp += 11059;
                    }
                    else
                    {
                        temp = addSaturated(temp >> 2, 26112);
                    }
                }
                values[i] = temp;
            }
        }
    }

    /**
     * helper function for decodeSubframe.
     */
    private static final void expandRpeGrid(int gridPos,
                                            final int[] rpe,
                                            final int[] residual)
    {
        int j = 0;
        int k = 12;
        int m = 0;

        // The decoded samples are interleaved with zeros on a grid of
        // three, starting at the grid position.

        switch (gridPos)
        {
            case 0:
                residual[m++] = rpe[j++];
                break;
            case 1:
                residual[m++] = 0;
                residual[m++] = rpe[j++];
                break;
            case 2:
                residual[m++] = 0;
                residual[m++] = 0;
                residual[m++] = rpe[j++];
                break;
            case 3:
                residual[m++] = 0;
                residual[m++] = 0;
                residual[m++] = 0;
                residual[m++] = rpe[j++];
                break;
            default:
            {
                k = 13;
            }
        }

        while (k-- > 0)
        {
            // interleave beats
            residual[m++] = 0;
            residual[m++] = 0;
            residual[m++] = rpe[j++];
        }

        // Zero-fill the remaining positions
        while (++gridPos < 4)
        {
            residual[m++] = 0;
        }
    }

    /**
     * Interpolates LAR values, weighting the current ones.
     */
    private static final void interpolateLar(final int[] previous,
                                             final int[] current,
                                             final int[] target)
    {
        for (int i = 0; i < 8; i++)
        {
            target[i] = addSaturated(previous[i] >> 2, current[i] >> 2);
            target[i] = addSaturated(target[i], current[i] >> 1);
        }
    }

    /**
     * helper function for decode.
     */
    private final void updateExcitation(final int backlag,
                                        final int gain,
                                        final int[] residual,
                                        final int[] excitation)
    {
        int sample;
        int weight;

        // Long term synthesis filtering, done directly in the
        // excitation buffer; lags outside 40..120 reuse the last one
        int lag;
        if (backlag < 40 || backlag > 120)
        {
            lag = lastLag;
        }
        else
        {
            lag = backlag;
        }
        lastLag = lag;

        weight = weightTable[gain];

        for (sample = 0; sample <= 39; sample++)
        {
            excitation[sample + 120] = addSaturated(residual[sample],
                                                    multiplyRound(
                                                                  weight,
                                                                  excitation[sample -
                                                                             lag +
                                                                             120]));
        }

        for (sample = 0; sample <= 119; sample++)
        {
            excitation[sample] = (excitation[sample + 40]);
        }
    }

    /**
     * Decodes one 33-byte GSM 06.10 frame into 160 16-bit samples.
     *
     * @param inputFrames 20ms, 33B GSM 06.10 audio frames
     * @param sourceOffset offset to read at
     * @param outputFrames receives 320 bytes of 16-bit samples
     * @param targetOffset offset to write at
     * @param isBigEndian false for little endian
     * @exception ProtocolException malformed input frame
     */
    public void decodeFrames(
        final byte[] inputFrames, final int sourceOffset,
        final byte[] outputFrames, final int targetOffset,
        final boolean isBigEndian)
        throws ProtocolException
    {
        if (frameBytes == null) frameBytes = new byte[33];
        System.arraycopy(inputFrames, sourceOffset,
                         frameBytes, 0, frameBytes.length);

        int[] samples = unpackFrame(frameBytes);

        for (int i = 0; i < 160; i++)
        {
            SampleWriter.writeSample(samples[i], outputFrames,
                           (i << 1) + targetOffset, isBigEndian);
        }
    }

    /**
     * Resets local coder settings.
     */
    public void reset()
    {
        lastLag = 40;
    }
}
