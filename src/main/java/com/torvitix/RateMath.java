/*
 * Converts audio amounts between milliseconds, frames and bytes using a format's frame rate and
 * frame size. It also matches formats against a list and builds readable format descriptions.
 * Truncating casts drop any fractional result.
 */
package com.torvitix;

import java.util.Iterator;

public class RateMath {
    /**
     * Consumes the iterator up to the first compatible format; an empty iterator gives false.
     */
    public static boolean containsFrame(AudioFormat desiredFormat, Iterator iter) {
        while (iter.hasNext()) {
            AudioFormat af = (AudioFormat) iter.next();
            if (FormatMatcher.compatible(af, desiredFormat)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Multiplies by a per-second rate and divides by 1000; 20 ms at 8000 frames per second gives
     * 160.
     */
    public static long scale(long v, float mf) {
        long returnVal = (long) ((v * mf) / 1000F);
        return returnVal;
    }

    public static long totalSizeOf(BlockInputStream t) {
        return totalSize(t.getSource(), t.getLimit());
    }

    /**
     * Returns -1 for a negative duration or a frame size below 1; otherwise, for example, 160
     * frames of 2 bytes gives 320.
     */
    public static long totalSize(AudioFormat desiredFormat, long duration) {
        int frameSize = desiredFormat.getFrameSize();
        if (duration < 0) {
            return -1;
        }
        if (frameSize < 1) {
            return -1;
        }
        return duration * frameSize;
    }

    /**
     * The -1 sentinel is shown as a looked-up string instead of the number.
     */
    public static String formatRate(float v) {
        if (v == -1.0F) {
            return ResourceLookup.valueOf(171, "");
        }
        return String.valueOf(v);
    }

    /**
     * 20 ms at 8000 frames per second with 2-byte frames gives 160 frames and then 320 bytes.
     */
    public static long bytesPerFrame(long milliseconds, AudioFormat format) {
        return scaleTimes(milliseconds, format.getFrameRate(), format.getFrameSize());
    }

    public static long scaleBy(long v, AudioFormat desiredFormat) {
        return scaleTimesRounded(v, desiredFormat.getFrameRate(), desiredFormat.getFrameSize());
    }

    /**
     * Multiplies before truncating, unlike scaleTimes: v=3, mf=44100, t=4 gives 529 here but
     * 132*4=528 there.
     */
    public static long scaleTimesRounded(long v, float mf, int t) {
        long retVal = (long) ((v * mf) / 1000F * t);
        return retVal;
    }

    public static long scaleByTime(long v, AudioFormat desiredFormat) {
        return scale(v, desiredFormat.getFrameRate());
    }

    /**
     * Frames to milliseconds: 160 frames at 8000 per second gives 20.
     */
    public static long durationOf(long v, AudioFormat desiredFormat) {
        return (long) (((v / desiredFormat.getFrameRate()) * 1000F));
    }

    /**
     * Bytes to milliseconds: divides by the frame size as well, so 320 bytes at 8000 frames per
     * second with 2-byte frames gives 20.
     */
    public static long toMillis(long v, AudioFormat desiredFmt) {
        return (long) (((v / desiredFmt.getFrameRate()) * 1000F) / desiredFmt.getFrameSize());
    }

    public static String formatInt(int i) {
        if (i == -1) {
            return ResourceLookup.valueOf(110, "");
        }
        return String.valueOf(i);
    }

    public static long scaleTimes(long v, float mf, int t) {
        // Truncates the scaled value first and then multiplies, so any fractional frame is lost
        // before the byte count is formed.
        long returnVal = (long) ((v * mf) / 1000F) * t;
        return returnVal;
    }

    /**
     * Joins the encoding, channel count, sample size, integer sample rate and an endianness word,
     * with each -1 replaced by the lookup text.
     */
    public static String describe(AudioFormat f) {
        return f.getEncoding() + "" + formatInt(f.getChannels()) + R.insert("", 276) + formatInt(f.getSampleSizeInBits()) + ResourceLookup.valueOf(130, "") + formatInt((int) f.getSampleRate()) + ResourceLookup.valueOf(180, "") + (f.isBigEndian() ? ResourceLookup.valueOf(171, "") : R.insert("", 312));
    }

}
