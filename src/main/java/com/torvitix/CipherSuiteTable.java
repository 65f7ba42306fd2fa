package com.torvitix;

import java.util.Arrays;

public class CipherSuiteTable extends AbstractCollector
{
    public static AudioFormat.Encoding aesCmSuite = CodecResolver.getOrCreate(R.insert("", 105));
    public static AudioFormat.Encoding aesCmAuth = CodecResolver.getOrCreate(R.insert("", 253));
    public static AudioFormat.Encoding aesF8Suite = CodecResolver.getOrCreate(f.valueOf(-10, ""));
    public static AudioFormat.Encoding nullSuite = CodecResolver.getOrCreate(f.valueOf(266, ""));

    private static final AudioFormat[] suites = { new AudioFormat(aesCmSuite, -1.0F, 8, -1, -1, -1.0F, false),
            new AudioFormat(aesCmSuite, -1.0F, 8, -1, -1, -1.0F, false), new AudioFormat(aesCmAuth, -1.0F, 8, -1, -1, -1.0F, false),
            new AudioFormat(aesCmAuth, -1.0F, 8, -1, -1, -1.0F, false), new AudioFormat(aesCmSuite, -1.0F, 8, -1, -1, -1.0F, true),
            new AudioFormat(aesCmSuite, -1.0F, 8, -1, -1, -1.0F, true), new AudioFormat(aesCmAuth, -1.0F, 8, -1, -1, -1.0F, true),
            new AudioFormat(aesCmAuth, -1.0F, 8, -1, -1, -1.0F, true), new AudioFormat(aesCmSuite, -1.0F, 16, -1, -1, -1.0F, false),
            new AudioFormat(aesCmSuite, -1.0F, 16, -1, -1, -1.0F, false), new AudioFormat(aesCmSuite, -1.0F, 16, -1, -1, -1.0F, true),
            new AudioFormat(aesCmSuite, -1.0F, 16, -1, -1, -1.0F, true), new AudioFormat(aesF8Suite, -1.0F, 8, -1, -1, -1.0F, false),
            new AudioFormat(aesF8Suite, -1.0F, 8, -1, -1, -1.0F, true), new AudioFormat(nullSuite, -1.0F, 8, -1, -1, -1.0F, false),
            new AudioFormat(nullSuite, -1.0F, 8, -1, -1, -1.0F, true) };

    public CipherSuiteTable()
    {
        super(Arrays.asList(suites), Arrays.asList(suites));
    }

    private final int cipherTypeOf(AudioFormat fmt)
    {
        AudioFormat.Encoding enc = fmt.getEncoding();
        boolean be = fmt.isBigEndian();
        int bits = fmt.getSampleSizeInBits();
        if (enc.equals(aesCmSuite))
        {
            if (bits == 16) return be ? 3 : 4;
            if (bits == 8) return 2;
        }
        else if (enc.equals(aesCmAuth))
        {
            if (bits == 8) return 1;
        }
        else if (enc.equals(aesF8Suite))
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
        if (floatMatches(from.getFrameRate(), srcFormat.getFrameRate())
                && intMatches(from.getChannels(), srcFormat.getChannels()))
        {
            if (intMatches(from.getSampleSizeInBits(), 8) && from.getEncoding() == nullSuite)
                return new EncryptTransform(src);
            if (intMatches(srcFormat.getSampleSizeInBits(), 8) && srcFormat.getEncoding() == nullSuite)
                return new DecryptTransform(src, from);
        }
        throw new IllegalArgumentException(f.valueOf(225, ""));
    }

    class DecryptTransform extends ResamplingStream
    {
        private int transformType;

        public DecryptTransform(BlockInputStream input, AudioFormat target)
        {
            super(input, new AudioFormat(target.getEncoding(),
                    input.getSource().getSampleRate(),
                    target.getSampleSizeInBits(),
                    input.getSource().getChannels(),
                    target.getSampleSizeInBits() * input.getSource().getChannels() / 8,
                    input.getSource().getFrameRate(),
                    target.isBigEndian()));
            transformType = cipherTypeOf(getSource());
            isPassThrough();
            if (transformType == 0)
                throw new IllegalArgumentException(f.valueOf(192, ""));
        }

        @Override
        protected int decode(byte[] src, byte[] dst, int dstOffset, int frameCount)
        {
            int samples = frameCount * getSource().getChannels();
            switch (transformType)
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
                    SampleWriter.decodeF8(src, 0, dst, dstOffset, samples);
            }
            return frameCount;
        }

        @Override
        protected void writeSamples(byte[] src, int offset, int sampleCount)
        {
            int channels = ((BlockInputStream)this).source.getChannels();
            int samples = sampleCount * channels;
            switch (transformType)
            {
                case 1:
                    SampleWriter.decode8BitInPlace(src, offset, samples, false);
                    break;
                case 2:
                    SampleWriter.decode8BitInPlace(src, offset, samples, true);
                    break;
                case 5:
                    SampleWriter.decodeF8InPlace(src, offset, samples);
                    break;
                default:
                    throw new RuntimeException(f.valueOf(4, ""));
            }
        }
    }

    class EncryptTransform extends ResamplingStream
    {
        private int transformType;

        public EncryptTransform(BlockInputStream input)
        {
            super(input, new AudioFormat(nullSuite,
                    input.getSource().getSampleRate(),
                    8,
                    input.getSource().getChannels(),
                    input.getSource().getChannels(),
                    input.getSource().getFrameRate(),
                    input.getSource().isBigEndian()));
            transformType = cipherTypeOf(input.getSource());
            isPassThrough();
            if (transformType == 0)
                throw new IllegalArgumentException(f.valueOf(142, ""));
        }

        @Override
        protected int decode(byte[] src, byte[] dst, int dstOffset, int frameCount)
        {
            int samples = frameCount * getSource().getChannels();
            switch (transformType)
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
                    SampleWriter.encodeF8(src, 0, dst, dstOffset, samples);
            }
            return frameCount;
        }

        @Override
        protected void writeSamples(byte[] src, int offset, int sampleCount)
        {
            int samples = sampleCount * getSource().getChannels();
            switch (transformType)
            {
                case 1:
                    SampleWriter.encode8BitInPlace(src, offset, samples, false);
                    break;
                case 2:
                    SampleWriter.encode8BitInPlace(src, offset, samples, true);
                    break;
                case 5:
                    SampleWriter.encodeF8InPlace(src, offset, samples);
                    break;
                default:
                    throw new RuntimeException(f.valueOf(140, ""));
            }
        }
    }
}
