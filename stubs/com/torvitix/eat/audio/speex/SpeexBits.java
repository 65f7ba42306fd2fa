/*
 * Stand-in for the native libspeex binding, which can't be had here: the bit buffer
 * that carries one encoded frame between the encoder, the network and the decoder.
 */
package com.torvitix.eat.audio.speex;

public class SpeexBits {
    /** Non-zero once speex_bits_init has made the buffer. */
    public long address;
    byte[] data = new byte[0];
}
