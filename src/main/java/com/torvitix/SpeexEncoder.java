/*
 * Wraps a native Speex encoder handle and its bit buffer so that 16-bit frames can be encoded and
 * written out as bytes. initEncoder must run first: it creates the encoder, reads its frame size,
 * pushes complexity, sample rate, a tuning value and quality, and then initialises bits. After
 * that, each frame goes through encodeSamples, which appends to bits, and then writeFrame, which
 * copies the packed bytes out and resets bits for the next frame. destroy releases both native
 * resources, and native Errors are rethrown as ProtocolException.
 */
package com.torvitix;

import com.torvitix.eat.audio.speex.SpeexBits;
import com.torvitix.eat.audio.speex.SpeexLib;

public class SpeexEncoder
{
    private int frameSize = 0;
    private int sampleRate = 8000;
    private int bitDepth = 16;
    private int channels = 1;
    /**
     * Native encoder handle; 0 means no encoder, which checkEncoderReady rejects.
     */
    private long encoderState = 0L;
    private int vbrQuality = 0;
    private int quality = 8;
    private int bitRate = 0;
    private int mode = 0;
    private int complexity = 4;
    private int dtx = 0;
    SpeexBits bits = new SpeexBits();

    /**
     * Running totals: samples accepted by encodeSamples and bytes returned by writeFrame.
     */
    int sampleCount = 0;
    int byteCount = 0;

    /**
     * Only stores the format and the DTX flag; no native call happens until initEncoder.
     */
    public SpeexEncoder(int sampleRate, int bitsPerSample, int channels, boolean withDTX)
    {
        this.sampleRate = sampleRate;
        this.bitDepth = bitsPerSample;
        this.channels = channels;

        if (withDTX)
        {
            this.dtx = 1;
        }
    }

    public void setEncoderState(long state)
    {
        this.encoderState = state;
    }

    public int getSampleCount()
    {
        return this.sampleCount;
    }

    public long getEncoderState()
    {
        return this.encoderState;
    }

    public void initEncoder(int mode)
        throws ProtocolException
    {
        if (!SpeexLib.isLoaded())
        {
            throw new ProtocolException(StringTable.insert("",
                                                           3));
        }
        else
        {
            this.mode = mode;
            this.encoderState = SpeexLib.speex_encoder_init(mode);

            if (TorviTix.debugLog)
            {
                System.out.println(StringTable.insert("",
                                                      74));
            }

            this.checkEncoderReady();

            try
            {
                Long tmp = new Long(0L);

                // SPEEX_GET_FRAME_SIZE
                SpeexLib.speex_encoder_ctl(this.encoderState, 3, tmp);
                // frameSize is read from tmp after the get call, and encodeSamples later requires
                // exactly this length.
                this.frameSize = ((Long)tmp).intValue();
                tmp = new Long(this.complexity);
                // SPEEX_SET_COMPLEXITY
                SpeexLib.speex_encoder_ctl(this.encoderState, 16, tmp);
                tmp = new Long(this.sampleRate);
                // SPEEX_SET_SAMPLING_RATE
                SpeexLib.speex_encoder_ctl(this.encoderState, 24, tmp);
                tmp = new Long(10L);
                // SPEEX_SET_PLC_TUNING
                SpeexLib.speex_encoder_ctl(this.encoderState, 40, tmp);
                // Quality is pushed only after the handle exists; setQuality sends it only when it
                // is above 0, and the default is 8.
                this.setQuality(this.quality);
                SpeexLib.speex_bits_init(this.bits);
                // checkBitsReady treats an address of 0 as an uninitialised bit buffer.
                this.checkBitsReady();
            }
            catch (Error e)
            {
                throw new ProtocolException(ResourceLookup.valueOf(5, ""), e);
            }
        }
    }

    private final void checkEncoderReady()
        throws ProtocolException
    {
        if (this.encoderState == 0L)
        {
            throw new ProtocolException(ResourceLookup.valueOf(1161,
                                                               ""));
        }
    }

    private final void checkBitsReady()
        throws ProtocolException
    {
        if (this.bits.address == 0L)
        {
            throw new ProtocolException(ResourceLookup.valueOf(273,
                                                               ""));
        }
    }

    public void encodeSamples(short[] samples)
        throws ProtocolException
    {
        this.checkEncoderReady();
        this.checkBitsReady();

        // Each call must supply exactly frameSize samples; partial or combined frames are refused.
        if (samples.length != this.frameSize)
        {
            throw new ProtocolException(ResourceLookup.valueOf(1827,
                                                               ""));
        }
        else
        {
            try
            {
                // Encoded data accumulates in bits until writeFrame drains it.
                SpeexLib.speex_encode(this.encoderState, samples, this.bits);
                this.sampleCount += samples.length;
            }
            catch (Error e)
            {
                System.out.println(StringTable.insert("",
                                                      6) + e);
                throw new ProtocolException(StringTable.insert("",
                                                               108), e);
            }
        }
    }

    public int writeFrame(byte[] data)
        throws ProtocolException
    {
        this.checkBitsReady();

        try
        {
            // Returns the byte count the native writer reports, bounded by data.length. Resetting
            // after every write means each call yields only what was encoded since the previous
            // writeFrame.
            int return_value = SpeexLib.speex_bits_write(this.bits, data,
                                                         data.length);
            SpeexLib.speex_bits_reset(this.bits);
            this.byteCount += return_value;

            return return_value;
        }
        catch (Error e)
        {
            throw new ProtocolException(StringTable.insert("",
                                                           6), e);
        }
    }

    public void destroy()
        throws ProtocolException
    {
        // Both native releases are attempted even if the first one fails; when both fail, only the
        // second Error is reported because error is overwritten.
        Error error = null;

        try
        {
            SpeexLib.speex_bits_destroy(this.bits);
        }
        catch (Error e)
        {
            error = e;
        }

        try
        {
            SpeexLib.speex_encoder_destroy(this.encoderState);
        }
        catch (Error e)
        {
            error = e;
        }

        if (error != null)
        {
            throw new ProtocolException(ResourceLookup.valueOf(136,
                                                               "") +
                                        error.toString());
        }
    }

    public SpeexBits getBits()
    {
        return this.bits;
    }

    public int getMode()
    {
        return this.mode;
    }

    public void setLeftOrSampleRate(int r)
    {
        this.sampleRate = r;
    }

    public int getLeftOrSampleRate()
    {
        return this.sampleRate;
    }

    public void setBits(SpeexBits bits)
    {
        this.bits = bits;
    }

    public void setBitRate(int rate)
    {
        this.bitRate = rate;
    }

    public int getBitRate()
    {
        return this.bitRate;
    }

    public void setChannels(int channels)
    {
        this.channels = channels;
    }

    public int getChannels()
    {
        return this.channels;
    }

    public void setQuality(int quality)
    {
        this.quality = quality;

        // Values of 0 or below are only stored and never sent to the encoder.
        if (this.quality > 0)
        {
            Long qual = new Long(this.quality);

            // SPEEX_SET_QUALITY
            SpeexLib.speex_encoder_ctl(this.encoderState, 4, qual);
        }
    }

    public int getQuality()
    {
        return this.quality;
    }

    public void setVbrQuality(int vbrQuality)
    {
        this.vbrQuality = vbrQuality;
    }

    public int getVbrQuality()
    {
        return this.vbrQuality;
    }

    public void setComplexity(int complexity)
    {
        this.complexity = complexity;

        // As with quality, only a positive complexity reaches the encoder; 0 or below is just
        // stored.
        if (this.complexity > 0)
        {
            Long value = new Long(this.complexity);

            // SPEEX_SET_COMPLEXITY
            SpeexLib.speex_encoder_ctl(this.encoderState, 16, value);
        }
    }

    public int getComplexity()
    {
        return this.complexity;
    }

    public void setBitDepth(int depth)
    {
        this.bitDepth = depth;
    }

    public int getBitDepth()
    {
        return this.bitDepth;
    }

    public void setDtx(int dtx)
    {
        this.dtx = dtx;
    }

    public int getDtx()
    {
        return this.dtx;
    }

    /**
     * Overrides the size read in initEncoder; encodeSamples compares against whatever value is set
     * here.
     */
    public void setFrameSize(int frameSize)
    {
        this.frameSize = frameSize;
    }

    public int getFrameSize()
    {
        return this.frameSize;
    }
}
