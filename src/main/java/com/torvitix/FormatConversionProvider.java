/*
 * Abstract converter contract: subclasses list their encodings and target formats and build
 * converting streams. The support checks here are linear searches over what those abstract methods
 * return.
 */
package com.torvitix;

public abstract class FormatConversionProvider
{
    public abstract BlockInputStream getAudioInputStream(AudioFormat audioFormat, BlockInputStream sourceStream);

    public abstract AudioFormat.Encoding[] getSourceEncodings();

    public abstract AudioFormat.Encoding[] getTargetEncodings();

    public abstract AudioFormat.Encoding[] getTargetEncodings(AudioFormat audioFormat);

    /**
     * Compares with type.equals, so a null type throws NullPointerException once any encoding is
     * listed; an empty list gives false.
     */
    public boolean isSourceEncodingSupported(AudioFormat.Encoding type)
    {
        boolean isMatch = false;
        AudioFormat.Encoding[] encodings = getSourceEncodings();
        for (AudioFormat.Encoding encoding : encodings)
        {
            if (type.equals(encoding))
            {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }

    public boolean isConversionSupported(AudioFormat.Encoding type, AudioFormat fmt)
    {
        boolean isMatch = false;
        // Uses the encodings offered for this source format, so the answer depends on fmt;
        // BaseFilter offers none for a source it does not accept.
        AudioFormat.Encoding[] encodings = getTargetEncodings(fmt);
        for (AudioFormat.Encoding encoding : encodings)
        {
            if (type.equals(encoding))
            {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }

    public boolean isTargetEncodingSupported(AudioFormat.Encoding type)
    {
        boolean isMatch = false;
        AudioFormat.Encoding[] encodings = getTargetEncodings();
        for (AudioFormat.Encoding encoding : encodings)
        {
            if (type.equals(encoding))
            {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }


    public abstract AudioFormat[] getTargetFormats(AudioFormat.Encoding type, AudioFormat fmt);

    public abstract BlockInputStream getAudioInputStream(AudioFormat.Encoding encoding, BlockInputStream sourceStream);


    public boolean isConversionSupported(AudioFormat targetFormat, AudioFormat sourceFormat)
    {
        boolean isMatch = false;
        AudioFormat.Encoding type = targetFormat.getEncoding();
        // Asks for the formats derivable in the target's encoding and accepts if the target
        // matches any of them, which is stricter than the encoding-only checks above.
        AudioFormat[] formats = getTargetFormats(type, sourceFormat);
        for (AudioFormat format : formats)
        {
            // The requested target is the receiver of matches, and each derived format is its
            // argument.
            if (targetFormat.matches(format))
            {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }
}
