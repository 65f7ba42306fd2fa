/*
 * Wraps a 16-bit mono or stereo stream so each frame is rewritten with the target's channel count
 * and byte order. Encoding, sample rate and frame rate stay those of the source, and any other
 * sample size or channel count is rejected before a stream is built.
 */
package com.torvitix;

/**
 * Converts 16-bit audio between byte orders and between mono and stereo, for the mixer.
 */
public class FormatConverter {
    public BlockInputStream convert(AudioFormat target, BlockInputStream source) {
        final AudioFormat from = source.getSource();
        if (from.getSampleSizeInBits() != 16 || target.getSampleSizeInBits() != 16
                || from.getChannels() < 1 || from.getChannels() > 2 || target.getChannels() < 1 || target.getChannels() > 2) {
            throw new IllegalArgumentException(from + " -> " + target);
        }
        // Frame size is two bytes a channel: 2 for mono, 4 for stereo.
        AudioFormat out = new AudioFormat(from.getEncoding(), from.getSampleRate(), 16, target.getChannels(),
                2 * target.getChannels(), from.getFrameRate(), target.isBigEndian());
        return new ResamplingStream(source, out) {
            @Override
            protected int decode(byte[] src, byte[] dst, int dstOffset, int frames) {
                SampleBuffer samples = new SampleBuffer(src, 0, frames * from.getFrameSize(), from);
                // Stereo to mono mixes down, mono to stereo expands, and equal counts pass
                // through.
                if (samples.getChannels() > getSource().getChannels()) samples.mixDown();
                else if (samples.getChannels() < getSource().getChannels()) samples.expandChannels(getSource().getChannels());
                samples.writeBytes(dst, dstOffset, getSource());
                return frames;
            }
        };
    }
}
