/*
 * Describes the layout of an audio stream: an encoding, sample rate, sample size in bits, channel
 * count, frame size, frame rate and byte order, plus an optional property map. Encoding is a value
 * type compared by name, and four instances of it are predefined. Numeric fields use -1 for an
 * unspecified value. The short constructor derives frame size and frame rate, matches treats the
 * other format's unspecified rates as wildcards, and toString assembles readable text from the
 * fields.
 */
package com.torvitix;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AudioFormat
{
    public static class Encoding
    {

        private String name;
        public static final Encoding PCM_SIGNED = new Encoding(R.insert("",525));
        public static final Encoding PCM_UNSIGNED = new Encoding(f.valueOf(212,""));
        public static final Encoding ALAW = new Encoding(f.valueOf(130,""));
        public static final Encoding ULAW = new Encoding(R.insert("",-42));

        /**
         * With a null name, this equals any non-null object whose toString is null, even one that
         * is not an Encoding. With a non-null name, it equals only an Encoding of the same name.
         */
        public final boolean equals(Object obj)
        {
            boolean bflag;
            if(toString() == null)
            {
                bflag = obj != null && obj.toString() == null;
            } else
            {
                bflag = false;
                if(obj instanceof Encoding)
                    bflag = toString().equals(obj.toString());
            }
            return bflag;
        }

        /**
         * Uses 0 for a null name and the name's hash otherwise, so encodings equal by name share a
         * hash code.
         */
        public final int hashCode()
        {
            int i;
            if(toString() == null)
                i = 0;
            else
                i = toString().hashCode();
            return i;
        }

        public final String toString()
        {
            return name;
        }

        public Encoding(String s)
        {
            name = s;
        }
    }


    protected Encoding encoding;
    protected boolean bigEndian;
    protected int channels;
    protected float frameRate;
    protected int frameSize;
    protected float sampleRate;
    protected int sampleSizeInBits;
    private HashMap<String, Object> properties;
    public static final int MODE_2_ALT = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_2 = 2;
    public static final int MODE_4 = 4;
    public static final int UNKNOWN = -1;

    /**
     * Frame rate is set to the sample rate, and frame size becomes -1 if channels or sample size
     * is -1. Bytes per sample round up, so 12 bits gives (12 + 7) / 8 = 2 bytes, and two channels
     * then give a 4-byte frame.
     */
    public AudioFormat(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian)
    {
        // frame size is the bytes per sample times the channel count
        this((signed ? Encoding.PCM_SIGNED : Encoding.PCM_UNSIGNED), sampleRate, sampleSizeInBits, channels, channels == -1 || sampleSizeInBits == -1 ? -1 : ((sampleSizeInBits + 7) / 8) * channels, sampleRate, bigEndian);
    }

    public AudioFormat(Encoding encoding, float sampleRate, int sampleSizeInBits, int channels, int frameSize, float frameRate, boolean bigEndian)
    {
        this.encoding = encoding;
        this.sampleRate = sampleRate;
        this.sampleSizeInBits = sampleSizeInBits;
        this.channels = channels;
        this.frameSize = frameSize;
        this.frameRate = frameRate;
        this.bigEndian = bigEndian;
        properties = null;
    }

    /**
     * Copies the given map into a new HashMap, so later changes to the caller's map are not seen;
     * a null map makes the copy throw NullPointerException.
     */
    public AudioFormat(Encoding encoding, float sampleRate, int sampleSizeInBits, int channels, int frameSize, float frameRate, boolean bigEndian, Map<String, Object> map)
    {
        this(encoding, sampleRate, sampleSizeInBits, channels, frameSize, frameRate, bigEndian);
        properties = new HashMap<String, Object>(map);
    }

    public int getFrameSize()
    {
        return frameSize;
    }

    public int getChannels()
    {
        return channels;
    }

    /**
     * Not symmetric: only the argument's sample rate and frame rate may be -1 to match any value,
     * and every other field must be equal. Byte order is ignored when the argument has 8 bits or
     * fewer per sample. A 16000 Hz format matches an argument whose rates are -1, but not the
     * reverse.
     */
    public boolean matches(AudioFormat audioformat)
    {
        boolean bflag;
        if(audioformat.getEncoding().equals(getEncoding()) && (audioformat.getSampleRate() == -1F || (float)audioformat.getSampleRate() == getSampleRate()) && audioformat.getSampleSizeInBits() == getSampleSizeInBits() && audioformat.getChannels() == getChannels() && audioformat.getFrameSize() == getFrameSize() && (audioformat.getFrameRate() == -1F || audioformat.getFrameRate() == getFrameRate()) && (audioformat.getSampleSizeInBits() <= 8 || audioformat.isBigEndian() == isBigEndian()))
            bflag = true;
        else
            bflag = false;
        return bflag;
    }

    public Encoding getEncoding()
    {
        return encoding;
    }

    /**
     * Returns a read-only view of a shallow copy, or of a new empty map when no properties were
     * given, so callers cannot change the stored map.
     */
    public Map<String, Object> getProperties()
    {
        return Collections.unmodifiableMap((Map)(properties != null ? ((Map) (properties.clone())) : new HashMap(0)));
    }

    public int getSampleSizeInBits()
    {
        return sampleSizeInBits;
    }

    public boolean isBigEndian()
    {
        return bigEndian;
    }

    public float getSampleRate()
    {
        return sampleRate;
    }

    public float getFrameRate()
    {
        return frameRate;
    }

    public Object getProperty(String s)
    {
        Object obj;
        if(properties == null)
            obj = null;
        else
            obj = properties.get(s);
        return obj;
    }

    /**
     * Joins one piece per field: the encoding name and a space, or nothing when it is null. Fixed
     * texts replace fields that are -1, and channel counts of 1 and 2 get their own texts. The
     * frame rate appears only when it differs from the sample rate by more than 0.00001, and the
     * last piece depends on byte order.
     */
    public String toString()
    {
        return (getEncoding() == null ? "" : new StringBuilder().append(getEncoding().toString()).append(" ").toString())
            + (getSampleRate() == -1F ? f.valueOf(103,"") : new StringBuilder().append(getSampleRate()).append(R.insert("",150)).toString())
            + (getSampleSizeInBits() == -1F ? R.insert("",5) : new StringBuilder().append(getSampleSizeInBits()).append(f.valueOf(216,"")).toString())
            + (getChannels() == 1 ? R.insert("",-62) : getChannels() == 2 ? f.valueOf(80,"") : getChannels() == -1 ? f.valueOf(110,"") : new StringBuilder().append(getChannels()).append(R.insert("",403)).toString())
            + (getFrameSize() == -1F ? R.insert("",2385) : new StringBuilder().append(getFrameSize()).append(f.valueOf(25,"")).toString())
            + (Math.abs(getSampleRate() - getFrameRate()) > 1.0000000000000001E-005D ? (getFrameRate() == -1F ? f.valueOf(-21,"") : new StringBuilder().append(getFrameRate()).append(R.insert("",172)).toString()) : "")
            + (isBigEndian() ? f.valueOf(138,"") : R.insert("",13));
    }
}
