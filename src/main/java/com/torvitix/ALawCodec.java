/*
 * Converts 8-bit alaw audio to and from signed 8- and 16-bit PCM, unsigned 8-bit PCM and ulaw, and
 * offers one format list as both sources and targets. convert hands back a stream that already
 * fits, builds an EncodeStage when the target is alaw and a DecodeStage when the source is alaw,
 * and refuses everything else. Each stage runs conversionTypeOf once on its non-alaw side and
 * keeps the code. Its decode and writeSamples switches use that code to pick a SampleWriter
 * routine, and a code of 0 makes the constructor throw.
 */
package com.torvitix;

import java.util.Arrays;

public class ALawCodec extends AbstractCollector
{
    /**
     * The four encodings are fetched from CodecResolver once, at class load; convert tests a
     * format's encoding against alaw with ==, so it matches only formats that carry this very
     * instance.
     */
    public static AudioFormat.Encoding pcmSigned = CodecResolver.getOrCreate(R.insert("", 105));
    public static AudioFormat.Encoding pcmUnsigned = CodecResolver.getOrCreate(R.insert("", 253));
    public static AudioFormat.Encoding ulaw = CodecResolver.getOrCreate(f.valueOf(-10, ""));
    public static AudioFormat.Encoding alaw = CodecResolver.getOrCreate(f.valueOf(266, ""));

    /**
     * Fields of -1 are wildcards when BaseFilter matches formats, so any sample rate, channel
     * count and frame rate passes; the list covers 8-bit signed and unsigned PCM, 16-bit signed
     * PCM, ulaw and alaw, each in both byte orders.
     */
    private static final AudioFormat[] formats = { new AudioFormat(pcmSigned, -1.0F, 8, -1, -1, -1.0F, false),
            new AudioFormat(pcmSigned, -1.0F, 8, -1, -1, -1.0F, false), new AudioFormat(pcmUnsigned, -1.0F, 8, -1, -1, -1.0F, false),
            new AudioFormat(pcmUnsigned, -1.0F, 8, -1, -1, -1.0F, false), new AudioFormat(pcmSigned, -1.0F, 8, -1, -1, -1.0F, true),
            new AudioFormat(pcmSigned, -1.0F, 8, -1, -1, -1.0F, true), new AudioFormat(pcmUnsigned, -1.0F, 8, -1, -1, -1.0F, true),
            new AudioFormat(pcmUnsigned, -1.0F, 8, -1, -1, -1.0F, true), new AudioFormat(pcmSigned, -1.0F, 16, -1, -1, -1.0F, false),
            new AudioFormat(pcmSigned, -1.0F, 16, -1, -1, -1.0F, false), new AudioFormat(pcmSigned, -1.0F, 16, -1, -1, -1.0F, true),
            new AudioFormat(pcmSigned, -1.0F, 16, -1, -1, -1.0F, true), new AudioFormat(ulaw, -1.0F, 8, -1, -1, -1.0F, false),
            new AudioFormat(ulaw, -1.0F, 8, -1, -1, -1.0F, true), new AudioFormat(alaw, -1.0F, 8, -1, -1, -1.0F, false),
            new AudioFormat(alaw, -1.0F, 8, -1, -1, -1.0F, true) };

    public ALawCodec()
    {
        super(Arrays.asList(formats), Arrays.asList(formats));
    }

    /**
     * Maps a format to a conversion code. pcmSigned 16-bit gives 3 when big-endian and 4 when
     * little-endian. pcmSigned 8-bit gives 2 and pcmUnsigned 8-bit gives 1, in either byte order.
     * ulaw gives 5 at any sample size. Anything else, alaw included, gives 0.
     */
    private final int conversionTypeOf(AudioFormat fmt)
    {
        AudioFormat.Encoding enc = fmt.getEncoding();
        boolean be = fmt.isBigEndian();
        int bits = fmt.getSampleSizeInBits();
        if (enc.equals(pcmSigned))
        {
            if (bits == 16) return be ? 3 : 4;
            if (bits == 8) return 2;
        }
        else if (enc.equals(pcmUnsigned))
        {
            if (bits == 8) return 1;
        }
        else if (enc.equals(ulaw))
        {
            return 5;
        }
        return 0;
    }

    @Override
    public BlockInputStream convert(AudioFormat from, BlockInputStream src)
    {
        AudioFormat srcFormat = src.getSource();
        if (FormatMatcher.compatible(srcFormat, from)) return src;
        // Neither stage resamples or mixes channels, so frame rate and channel count must match
        // before either direction is tried.
        if (floatMatches(from.getFrameRate(), srcFormat.getFrameRate())
                && intMatches(from.getChannels(), srcFormat.getChannels()))
        {
            // The target test comes first: with alaw on both sides and the formats not compatible,
            // an EncodeStage is built, and its constructor throws because conversionTypeOf gives 0
            // for alaw input.
            if (intMatches(from.getSampleSizeInBits(), 8) && from.getEncoding() == alaw)
                return new EncodeStage(src);
            if (intMatches(srcFormat.getSampleSizeInBits(), 8) && srcFormat.getEncoding() == alaw)
                return new DecodeStage(src, from);
        }
        throw new IllegalArgumentException(f.valueOf(225, ""));
    }

    /**
     * Decodes alaw into the target's encoding, sample size and byte order while keeping the
     * input's rates and channels; the frame size is bits times channels over 8, so 16-bit stereo
     * gives 4 bytes.
     */
    class DecodeStage extends ResamplingStream
    {
        private int conversionType;

        public DecodeStage(BlockInputStream input, AudioFormat target)
        {
            super(input, new AudioFormat(target.getEncoding(),
                    input.getSource().getSampleRate(),
                    target.getSampleSizeInBits(),
                    input.getSource().getChannels(),
                    target.getSampleSizeInBits() * input.getSource().getChannels() / 8,
                    input.getSource().getFrameRate(),
                    target.isBigEndian()));
            conversionType = conversionTypeOf(getSource());
            isPassThrough();
            if (conversionType == 0)
                throw new IllegalArgumentException(f.valueOf(192, ""));
        }

        /**
         * samples counts single-channel values, so 160 stereo frames give 320; src is read from
         * index 0 and dst is written from dstOffset, and frameCount comes back as is because each
         * input sample yields exactly one output sample.
         */
        @Override
        protected int decode(byte[] src, byte[] dst, int dstOffset, int frameCount)
        {
            int samples = frameCount * getSource().getChannels();
            switch (conversionType)
            {
                case 1:
                    SampleWriter.decode8Bit(src, 0, dst, dstOffset, samples, false);
                    break;
                case 2:
                    SampleWriter.decode8Bit(src, 0, dst, dstOffset, samples, true);
                    break;
                case 3:
                    SampleWriter.decode16Bit(src, 0, dst, dstOffset, samples, true);
                    break;
                case 4:
                    SampleWriter.decode16Bit(src, 0, dst, dstOffset, samples, false);
                    break;
                case 5:
                    SampleWriter.decodeToULaw(src, 0, dst, dstOffset, samples);
            }
            return frameCount;
        }

        /**
         * In-place conversion exists only for codes 1, 2 and 5, whose output sample is one byte
         * like its input; the 16-bit codes 3 and 4 fall to the default and throw RuntimeException.
         */
        @Override
        protected void writeSamples(byte[] src, int offset, int sampleCount)
        {
            int channels = source.getChannels();
            int samples = sampleCount * channels;
            switch (conversionType)
            {
                case 1:
                    SampleWriter.decode8BitInPlace(src, offset, samples, false);
                    break;
                case 2:
                    SampleWriter.decode8BitInPlace(src, offset, samples, true);
                    break;
                case 5:
                    SampleWriter.decodeToULawInPlace(src, offset, samples);
                    break;
                default:
                    throw new RuntimeException(f.valueOf(4, ""));
            }
        }
    }

    /**
     * Encodes the input's samples to 8-bit alaw, one byte per sample, so the frame size equals the
     * channel count; rates, channels and byte order come from the input.
     */
    class EncodeStage extends ResamplingStream
    {
        private int conversionType;

        public EncodeStage(BlockInputStream input)
        {
            super(input, new AudioFormat(alaw,
                    input.getSource().getSampleRate(),
                    8,
                    input.getSource().getChannels(),
                    input.getSource().getChannels(),
                    input.getSource().getFrameRate(),
                    input.getSource().isBigEndian()));
            conversionType = conversionTypeOf(input.getSource());
            isPassThrough();
            if (conversionType == 0)
                throw new IllegalArgumentException(f.valueOf(142, ""));
        }

        /**
         * Each input sample, whether one or two bytes, becomes one alaw byte, so the frame count
         * comes back unchanged.
         */
        @Override
        protected int decode(byte[] src, byte[] dst, int dstOffset, int frameCount)
        {
            int samples = frameCount * getSource().getChannels();
            switch (conversionType)
            {
                case 1:
                    SampleWriter.encode8Bit(src, 0, dst, dstOffset, samples, false);
                    break;
                case 2:
                    SampleWriter.encode8Bit(src, 0, dst, dstOffset, samples, true);
                    break;
                case 3:
                    SampleWriter.encode16Bit(src, 0, dst, dstOffset, samples, true);
                    break;
                case 4:
                    SampleWriter.encode16Bit(src, 0, dst, dstOffset, samples, false);
                    break;
                case 5:
                    SampleWriter.encodeULaw(src, 0, dst, dstOffset, samples);
            }
            return frameCount;
        }

        /**
         * Only 8-bit PCM and ulaw input, whose samples are one byte like the output, can be
         * encoded in place; 16-bit input throws RuntimeException.
         */
        @Override
        protected void writeSamples(byte[] src, int offset, int sampleCount)
        {
            int samples = sampleCount * getSource().getChannels();
            switch (conversionType)
            {
                case 1:
                    SampleWriter.encode8BitInPlace(src, offset, samples, false);
                    break;
                case 2:
                    SampleWriter.encode8BitInPlace(src, offset, samples, true);
                    break;
                case 5:
                    SampleWriter.encodeULawInPlace(src, offset, samples);
                    break;
                default:
                    throw new RuntimeException(f.valueOf(140, ""));
            }
        }
    }
}
