/*
 * Stand-in for the native libspeex binding, which can't be had here. Encoding and decoding
 * hand on to Debian's pure-Java Speex (libjspeex-java); it has no preprocessor or echo
 * canceller, so those pass the samples through. Handles stand for the native state pointers,
 * and a GET request writes its answer into the Long it is given, as the native binding does.
 */
package com.torvitix.eat.audio.speex;

import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

public final class SpeexLib {
    private static final int GET_FRAME_SIZE = 3, SET_QUALITY = 4, SET_COMPLEXITY = 16, SET_SAMPLING_RATE = 24;
    private static final Map<Long, Object> states = new ConcurrentHashMap<Long, Object>();
    private static long nextHandle = 1;

    public static boolean isAvailable() { return true; }

    public static boolean isLoaded() { return true; }

    private static synchronized long add(Object state) {
        states.put(nextHandle, state);
        return nextHandle++;
    }

    /** Writes value into the boxed answer of a GET request. */
    private static void answer(Long box, long value) {
        try {
            Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
            unsafe.putLong(box, unsafe.objectFieldOffset(Long.class.getDeclaredField("value")), value);
        } catch (ReflectiveOperationException e) {
            throw new Error(e);
        }
    }

    /** mode 0, 1, 2: narrow, wide and ultra-wide band (8, 16, 32 kHz). */
    public static long speex_encoder_init(int mode) {
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(mode, 8, 8000 << mode, 1);
        return add(encoder);
    }

    /**
     * Only the frame size, quality, complexity and sampling rate are handled here; any other
     * request is ignored and still returns 0, whereas libspeex applies it or returns -1 for an
     * unknown one.
     */
    public static int speex_encoder_ctl(long handle, int request, Long value) {
        SpeexEncoder encoder = (SpeexEncoder) states.get(handle);
        if (request == GET_FRAME_SIZE) answer(value, encoder.getFrameSize());
        else if (request == SET_QUALITY) encoder.getEncoder().setQuality(value.intValue());
        else if (request == SET_COMPLEXITY) encoder.getEncoder().setComplexity(value.intValue());
        else if (request == SET_SAMPLING_RATE) encoder.getEncoder().setSamplingRate(value.intValue());
        return 0;
    }

    public static void speex_encode(long handle, short[] samples, SpeexBits bits) {
        SpeexEncoder encoder = (SpeexEncoder) states.get(handle);
        encoder.processData(samples, 0, samples.length);
        byte[] out = new byte[encoder.getProcessedDataByteSize()];
        encoder.getProcessedData(out, 0);
        byte[] joined = new byte[bits.data.length + out.length];
        System.arraycopy(bits.data, 0, joined, 0, bits.data.length);
        System.arraycopy(out, 0, joined, bits.data.length, out.length);
        bits.data = joined;
    }

    public static void speex_encoder_destroy(long handle) { states.remove(handle); }

    public static long speex_decoder_init(int mode) {
        SpeexDecoder decoder = new SpeexDecoder();
        decoder.init(mode, 8000 << mode, 1, true);
        return add(decoder);
    }

    public static void speex_decoder_destroy(long handle) { states.remove(handle); }

    /**
     * Only the frame-size request is answered; every other request is ignored and returns 0,
     * unlike libspeex.
     */
    public static int speex_decoder_ctl(long handle, int request, Long value) {
        if (request == GET_FRAME_SIZE) answer(value, 160 << ((SpeexDecoder) states.get(handle)).getSampleRate() / 16000);
        return 0;
    }

    /** Decodes the frame in bits (or conceals a lost one) into 16-bit little-endian samples: 0, or -2 if corrupt. */
    public static int speex_decode(long handle, SpeexBits bits, byte[] data, boolean lost) {
        SpeexDecoder decoder = (SpeexDecoder) states.get(handle);
        try {
            if (lost) decoder.processData(true);
            else decoder.processData(bits.data, 0, bits.data.length);
        } catch (StreamCorruptedException e) {
            return -2;
        }
        decoder.getProcessedData(data, 0);
        return 0;
    }

    public static void speex_bits_init(SpeexBits bits) {
        bits.address = add(bits);
        bits.data = new byte[0];
    }

    public static void speex_bits_destroy(SpeexBits bits) {
        states.remove(bits.address);
        bits.address = 0;
    }

    public static void speex_bits_reset(SpeexBits bits) { bits.data = new byte[0]; }

    public static void speex_bits_read_from(SpeexBits bits, byte[] bytes, int length) {
        bits.data = new byte[length];
        System.arraycopy(bytes, 0, bits.data, 0, length);
    }

    public static int speex_bits_write(SpeexBits bits, byte[] data, int max) {
        int n = Math.min(max, bits.data.length);
        System.arraycopy(bits.data, 0, data, 0, n);
        return n;
    }

    public static long speex_preprocess_init(int frameSize, int sampleRate) { return add(new Object()); }

    public static int speex_preprocess_ctl(long handle, int request, Long value) { return 0; }

    public static int speex_echopreprocess_ctl(long handle, int request, long echoState) { return 0; }

    /** Passes the samples through; reports speech. */
    public static int speex_preprocess_run(long handle, short[] samples) { return 1; }

    public static void speex_preprocessor_destroy(long handle) { states.remove(handle); }

    public static long speex_echo_state_init(int frameSize, int filterLength) { return add(new Object()); }

    public static int speex_echo_ctl(long state, int request, Long value) { return 0; }

    public static void speex_echo_capture(long state, short[] recorded, short[] out) {
        System.arraycopy(recorded, 0, out, 0, Math.min(recorded.length, out.length));
    }

    public static void speex_echo_cancellation(long state, short[] recorded, short[] played, short[] out) {
        System.arraycopy(recorded, 0, out, 0, Math.min(recorded.length, out.length));
    }

    /**
     * The played frame is dropped, whereas libspeex queues it so that a later speex_echo_capture
     * can cancel it from the recording.
     */
    public static void speex_echo_playback(long state, short[] played) {
    }

    public static void speex_echo_state_reset(long state) {
    }

    public static void speex_echo_state_destroy(long state) { states.remove(state); }
}
