/*
 * Answers every FormatConversionProvider query from two fixed collections of AudioFormat, matching
 * through FormatMatcher, so a subclass only supplies the format lists and convert. A source is
 * usable when some source format is compatible with it. Target formats are then filled in from
 * that source by deriveFormat, and both getAudioInputStream methods end in convert.
 */
package com.torvitix;

import java.util.Collection;

/**
 * A converter between the source formats and the target formats it is made with;
 * -1 in a format field matches any value.
 */
public abstract class BaseFilter extends FormatConversionProvider {
    /**
     * Raw collections that must hold only AudioFormat, as every loop casts their elements; they
     * are kept as given, not copied.
     */
    private final Collection sourceFormats;
    private final Collection targetFormats;

    protected BaseFilter(Collection sourceFormats, Collection targetFormats) {
        this.sourceFormats = sourceFormats;
        this.targetFormats = targetFormats;
    }

    /** Returns a stream giving the source stream's audio in the target format. */
    public abstract BlockInputStream convert(AudioFormat target, BlockInputStream source);

    public Collection getFormats() {
        return targetFormats;
    }

    protected static boolean floatMatches(float a, float b) {
        return FormatMatcher.floatCompatible(a, b);
    }

    protected static boolean intMatches(int a, int b) {
        return FormatMatcher.intCompatible(a, b);
    }

    /**
     * Stops at the first compatible entry; an empty collection accepts nothing.
     */
    private static boolean accepts(Collection formats, AudioFormat format) {
        for (Object f : formats) {
            if (FormatMatcher.compatible((AudioFormat) f, format)) return true;
        }
        return false;
    }

    /** Whether a source of this format converts to some target of that encoding. */
    public boolean isSupported(AudioFormat.Encoding encoding, AudioFormat source) {
        if (!accepts(sourceFormats, source)) return false;
        for (Object f : targetFormats) {
            if (((AudioFormat) f).getEncoding().equals(encoding)) return true;
        }
        return false;
    }

    public boolean supports(AudioFormat target, AudioFormat source) {
        return accepts(sourceFormats, source) && accepts(targetFormats, target);
    }

    /** The template with its unset (-1) rates and channels taken from the base. */
    public AudioFormat deriveFormat(AudioFormat base, AudioFormat template) {
        int channels = template.getChannels() == -1 ? base.getChannels() : template.getChannels();
        int bits = template.getSampleSizeInBits();
        return new AudioFormat(template.getEncoding(),
                template.getSampleRate() == -1 ? base.getSampleRate() : template.getSampleRate(),
                bits, channels,
                template.getFrameSize() != -1 || bits == -1 ? template.getFrameSize() : (bits + 7) / 8 * channels,
                template.getFrameRate() == -1 ? base.getFrameRate() : template.getFrameRate(),
                template.isBigEndian());
    }

    /**
     * Empty when the source is not accepted; otherwise each target of the encoding is derived
     * against the source.
     */
    public AudioFormat[] findAll(AudioFormat.Encoding encoding, AudioFormat source) {
        UniqueList found = new UniqueList();
        if (isSupported(encoding, source)) {
            for (Object f : targetFormats) {
                if (((AudioFormat) f).getEncoding().equals(encoding)) found.add(deriveFormat(source, (AudioFormat) f));
            }
        }
        return (AudioFormat[]) found.toArray(AbstractMatcher.emptyItems);
    }

    private static AudioFormat.Encoding[] encodingsOf(Collection formats) {
        UniqueList found = new UniqueList();
        for (Object f : formats) found.add(((AudioFormat) f).getEncoding());
        return (AudioFormat.Encoding[]) found.toArray(new AudioFormat.Encoding[found.size()]);
    }

    @Override
    public AudioFormat.Encoding[] getSourceEncodings() {
        return encodingsOf(sourceFormats);
    }

    @Override
    public AudioFormat.Encoding[] getTargetEncodings() {
        return encodingsOf(targetFormats);
    }

    @Override
    public AudioFormat.Encoding[] getTargetEncodings(AudioFormat format) {
        // An unaccepted format yields an empty array, not null.
        return accepts(sourceFormats, format) ? getTargetEncodings() : new AudioFormat.Encoding[0];
    }

    @Override
    public AudioFormat[] getTargetFormats(AudioFormat.Encoding encoding, AudioFormat format) {
        return findAll(encoding, format);
    }

    @Override
    public BlockInputStream getAudioInputStream(AudioFormat target, BlockInputStream source) {
        return convert(target, source);
    }

    @Override
    public BlockInputStream getAudioInputStream(AudioFormat.Encoding encoding, BlockInputStream source) {
        AudioFormat[] targets = findAll(encoding, source.getSource());
        // The first derived format is used; with none, IllegalArgumentException is thrown without
        // a message.
        if (targets.length == 0) throw new IllegalArgumentException();
        return convert(targets[0], source);
    }
}
