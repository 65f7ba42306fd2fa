/*
 * Encoder state lives in the fields across calls, so one instance must see one stream's frames in
 * order. FrameState keeps the preprocessing filter memory and the reconstructed history, and
 * estimate holds the long-term prediction that each sub-frame adds back to its residual. encode
 * chains preprocess, the LPC and short-term stages, the sub-frame loop and pack.
 */
package com.torvitix;

import org.tritonus.lowlevel.gsm.Add;

/**
 * GSM 06.10 full-rate encoder: 160 16-bit samples in, one 33-byte frame out.
 * It runs the stages of the codec in turn: preprocessing, LPC analysis, the
 * short-term analysis filter, and for each of the four sub-frames the long-term
 * predictor and the RPE coder; then it packs the parameters as GsmDecoder reads them.
 */
public class GsmEncoder {
    /** Bits of the eight LAR codes, then of a sub-frame's lag, gain, grid, amplitude and 13 pulses. */
    private static final int[] LAR_BITS = {6, 6, 5, 5, 4, 4, 3, 3};

    private final FrameState state = new FrameState();
    private final LpcAnalyzer lpc = new LpcAnalyzer();
    private final FrameCodec shortTerm = new FrameCodec();
    private final SpeechCodec longTerm = new SpeechCodec();
    private final RpeLtpCodec rpe = new RpeLtpCodec();
    /** The long-term estimate, indexed like the history. */
    private final short[] estimate = new short[280];

    public void encode(short[] samples, byte[] frame) {
        short[] so = new short[160];
        preprocess(samples, so);

        short[] lar = new short[8];
        lpc.analyze(so, lar);
        shortTerm.decodeFrame(state, lar, so);

        short[] history = state.getHistory();
        short[] lags = new short[4];
        short[] gains = new short[4];
        short[] grids = new short[4];
        short[] amplitudes = new short[4];
        short[] pulses = new short[52];
        for (int k = 0; k < 4; k++) {
            short[] e = new short[50];
            // Sub-frame k writes history and estimate at 120 + 40k, that is 120, 160, 200 and 240,
            // so the last one ends at 280, the arrays' length.
            int at = 120 + k * 40;
            longTerm.analyze(so, k * 40, e, history, estimate, at, lags, gains, k);
            rpe.encodeFrame(e, amplitudes, grids, k, pulses, k * 13);
            for (int i = 0; i < 40; i++) {
                // The residual sits at e[5..44]; adding the estimate back rebuilds the sub-frame,
                // which later sub-frames then receive through history.
                history[at + i] = FixedMath.add(e[5 + i], estimate[at + i]);
            }
        }
        // Keeps the newest 120 reconstructed samples, history[160..279], as the past of the next
        // frame.
        System.arraycopy(history, 160, history, 0, 120);
        pack(lar, lags, gains, grids, amplitudes, pulses, frame);
    }

    /** Offset compensation and pre-emphasis (GSM 06.10 4.2.1-4.2.3). */
    private void preprocess(short[] s, short[] so) {
        short z1 = state.getOffset();
        int lz2 = state.getIndex();
        short mp = (short) state.getPhase();
        for (int k = 0; k < 160; k++) {
            // Drops the low three bits and halves the value: 1000 >> 3 = 125, and 125 << 2 = 500.
            short in = (short) (Add.SASR(s[k], 3) << 2);
            short s1 = (short) (in - z1);
            z1 = in;
            int ls2 = s1 << 15;
            short msp = Add.SASR(lz2, 15);
            // lz2 is split into a high part msp and a 15-bit low part lsp so the recursive product
            // keeps double precision: lz2 = 70000 gives msp 2 and lsp 4464.
            short lsp = (short) (lz2 - (msp << 15));
            ls2 += Add.GSM_MULT_R(lsp, (short) 32735);
            lz2 = Add.GSM_L_ADD(msp * 32735, ls2);
            int ltemp = Add.GSM_L_ADD(lz2, 16384);
            msp = Add.GSM_MULT_R(mp, (short) -28180);
            // mp becomes the rounded high half of the filtered value and is kept for the next
            // sample's pre-emphasis term.
            mp = Add.SASR(ltemp, 15);
            so[k] = Add.GSM_ADD(mp, msp);
        }
        state.setOffset(z1);
        state.setIndex(lz2);
        state.setPhase(mp);
    }

    private static void pack(short[] lar, short[] lags, short[] gains, short[] grids, short[] amplitudes,
            short[] pulses, byte[] frame) {
        int[] bit = {0};
        // put only sets bits, so the 33 bytes are cleared first.
        java.util.Arrays.fill(frame, 0, 33, (byte) 0);
        // 4 bits, then 36 LAR bits, then 4 × 56 sub-frame bits make 264 bits, exactly 33 bytes.
        put(frame, bit, 0xD, 4);
        for (int i = 0; i < 8; i++) put(frame, bit, lar[i], LAR_BITS[i]);
        for (int k = 0; k < 4; k++) {
            put(frame, bit, lags[k], 7);
            put(frame, bit, gains[k], 2);
            put(frame, bit, grids[k], 2);
            put(frame, bit, amplitudes[k], 6);
            for (int i = 0; i < 13; i++) put(frame, bit, pulses[k * 13 + i], 3);
        }
    }

    /** Writes the low bits of value, most significant first. */
    private static void put(byte[] frame, int[] bit, int value, int bits) {
        for (int b = bits - 1; b >= 0; b--, bit[0]++) {
            // bit[0] counts from the first byte's top bit; bit 10, for example, is mask 0x20 in
            // byte 1.
            if (((value >> b) & 1) != 0) frame[bit[0] >> 3] |= 0x80 >> (bit[0] & 7);
        }
    }
}
