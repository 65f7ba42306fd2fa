/*
 * Wraps a native Speex decoder reached through SpeexLib, holding a decoder handle and a SpeexBits
 * object. initDecoder has to run first: it creates the handle, passes the enhance, sample-rate and
 * frame-size values to it and initialises the bits object. readBits then loads encoded bytes into
 * that bits object, and decode hands the same object and handle to the native decoder. destroy
 * releases both. Errors thrown by the native calls come back as ProtocolException.
 */
package com.torvitix;

import com.torvitix.eat.audio.speex.SpeexBits;
import com.torvitix.eat.audio.speex.SpeexLib;

public class SpeexDecoder
{
    private int mode = 0;
    private int enhance = 1;
    private int frameSize = 160;
    private int sampleRate = 8000;
    private int bitsPerSample = 16;
    private long handle = 0;
    SpeexBits bits = new SpeexBits();
    int frameCount = 0;
    int sampleCount = 0;

    public SpeexDecoder(int sampleRate, int bitsPerSample)
    {
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
    }

    /**
     * Guards each native call that uses bits: a bits object whose address is still zero fails here
     * with a ProtocolException.
     */
    private final void checkBits() throws ProtocolException
    {
        if (this.bits.address == 0)
        {
            throw new ProtocolException(
                    StringTable.insert("", 935));
        }
    }

    /**
     * The handle starts at zero, and this check also runs right after speex_decoder_init, so a
     * zero handle from that call is rejected at once.
     */
    private final void checkHandle() throws ProtocolException
    {
        if (handle == 0)
        {
            throw new ProtocolException(StringTable.insert("", 6));
        }
    }

    public void setSampleRate(int sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public int getBitsPerSample()
    {
        return bitsPerSample;
    }

    public int decode(byte[] data, boolean isEnd)
            throws ProtocolException
    {
        int decodeBytes = 0;
        // The buffer must hold exactly frameSize * 2 bytes, e.g. 320 bytes for the default 160;
        // this is checked before the handle and bits.
        if(data.length != frameSize * 2)
        {
            throw new ProtocolException(StringTable.insert("", 4));
        }
        checkHandle();
        checkBits();
        try
        {
            if (isEnd == true)
            {
                decodeBytes = SpeexLib.speex_decode(handle, bits, data,
                    true);
            }
            else
            {
                decodeBytes = SpeexLib.speex_decode(handle, bits, data,
                    false);
            }
            // Results of -1 and above go back to the caller unchanged; only values below -1 become
            // an exception carrying the code.
            if(decodeBytes < -1)
            {
                throw new ProtocolException(ResourceLookup.valueOf(136, "") +
                    decodeBytes);
            }
        }
        catch (Error e)
        {
            // An Error from the native call is rethrown as a checked ProtocolException with the
            // error text appended.
            throw new ProtocolException(StringTable.insert("", 6) + e.toString());
        }
        return decodeBytes;
    }

    /**
     * Replaces the native handle directly; no init or ctl call is made, so the stored settings are
     * not passed to this handle.
     */
    public void setHandle(long handle)
    {
        this.handle = handle;
    }

    public void initDecoder(int mode)
            throws ProtocolException
    {
        this.mode = mode;
        handle = SpeexLib.speex_decoder_init(mode);
        checkHandle();
        try
        {
            // Settings go to the handle in this order, enhance, sample rate, then frame size, each
            // boxed as a Long with its own request code.
            Long val = new Long(enhance);

            SpeexLib.speex_decoder_ctl(handle, 0, val);

            val = new Long(sampleRate);

            SpeexLib.speex_decoder_ctl(handle, 24, val);
            val = new Long(frameSize);

            SpeexLib.speex_decoder_ctl(handle, 3, val);
            frameSize = val.intValue();
            // The bits object is initialised only after the handle has passed its check, and is
            // then verified by checkBits.
            SpeexLib.speex_bits_init(bits);
            checkBits();
        }
        catch (Error e)
        {
            throw new ProtocolException(
                    ResourceLookup.valueOf(1519, "") +
                    e.toString());
        }
    }

    public int getEnhance()
    {
        return enhance;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

    public int getFrameSize()
    {
        return frameSize;
    }

    public void destroy() throws ProtocolException
    {
        // Both releases are attempted even if the first throws; when both fail, only the second
        // Error is reported.
        Error exception = null;

        try

        {
            SpeexLib.speex_bits_destroy(bits);
        }
        catch (Error e)
        {
            exception = e;
        }
        try
        {
            SpeexLib.speex_decoder_destroy(handle);
        }
        catch (Error e)
        {
            exception = e;
        }
        if (exception != null)
        {
            throw new ProtocolException(
                    ResourceLookup.valueOf(248, "") +
                    exception.toString());
        }
    }

    public void readBits(byte[] bytes, int length)
            throws ProtocolException
    {
        // Loading bits needs both the handle and the bits object to be set up, so calling this
        // before initDecoder fails here.
        checkHandle();
        checkBits();
        try
        {
            SpeexLib.speex_bits_read_from(bits, bytes, length);
        }
        catch (Error e)
        {
            throw new ProtocolException(
                    StringTable.insert("", 391) + e.toString());
        }
    }

    public void setFrameSize(int size)
    {
        this.frameSize = size;
    }

    public int getMode()
    {
        return mode;
    }

    public void setBitsPerSample(int bits)
    {
        this.bitsPerSample = bits;
    }

    public long getHandle()
    {
        return handle;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setEnhance(int val)
    {
        this.enhance = val;
    }
}
