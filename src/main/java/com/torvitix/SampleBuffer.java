package com.torvitix;

import java.util.ArrayList;
import java.util.Random;

public class SampleBuffer {
  public static final int DITHER_AUTO = 0;
  public static final int DITHER_ON = 1;
  public static final int DITHER_OFF = 2;

  private static Random ditherRandom = null;
  private ArrayList channels = new ArrayList();
  private int length = 0;
  private int channelCount = 0;
  private float sampleRate = 0.0f;
  private int formatCode = 0;
  private float ditherScale = 0.8f;
  private boolean dither = false;
  private int ditherMode = DITHER_AUTO;
  
  public SampleBuffer() {
    this(0, 0, 1.0f);
  }

  public SampleBuffer(int channelCount, int length, float sampleRate) {
    allocate(channelCount, length, sampleRate, true);
  }

  public SampleBuffer(byte[] data, int offset, int byteCount, AudioFormat fmt) {
    this(fmt.getChannels(), 
      byteCount / ((fmt.getSampleSizeInBits() / 8) * fmt.getChannels()),
      fmt.getSampleRate());
    loadBytes(data, offset, byteCount, fmt);
  }

  
  private final void reallocate(int newChannelCount, int newLength, boolean copyData) {
    length = newLength;
    channelCount = 0;
    for (int ii = 0; ii < newChannelCount; ii++) {
      insertChannel(ii, false, copyData);
    }
    if (!copyData) {
      while (channels.size() > newChannelCount) {
        channels.remove(channels.size() - 1);
      }
    }
  }
  
  private final void encodeChannel(float[] src, int length, byte[] dst, int offset, int delta, int code) {
    int ii = 0;
    
    switch (ditherMode) {
    case DITHER_AUTO:
      dither = (formatCode & 7) > (code & 7);
      break;
    case DITHER_ON:
      dither = true;
      break;
    case DITHER_OFF:
      dither = false;
      break;
    }
    if (dither && ditherRandom == null) ditherRandom = new Random();
    for (ii = 0; ii < length; ii++) {
      switch (code) 
      {
      case 1: // 8 bit unsigned
        dst[offset] = (byte)(toInt8(src[ii]*128.0f) + 128);
        break;
      case 9: // 8 bit signed
        dst[offset] = (byte)toInt8(src[ii]*128.0f);
        break;
      case 10: { // 16 bit signed, little-endian
        int val = toInt16(src[ii]*32768.0f);
        dst[offset + 1] = (byte)(val >> 8);
        dst[offset] = (byte)(val & 0xff);
        break;
      }
      case 11: { // 24 bit signed, little-endian
        int val = toInt24(src[ii]*8388608.0f);
        dst[offset + 2] = (byte)(val >> 16);
        dst[offset + 1] = (byte)((val >>> 8) & 0xff);
        dst[offset] = (byte)(val & 0xff);
        break;
      }
      case 12: { // 32 bit signed, little-endian
        int val = toInt32(src[ii]*2147483648.0f);
        dst[offset + 3] = (byte)(val >> 24);
        dst[offset + 2] = (byte)((val >>> 16) & 0xff);
        dst[offset + 1] = (byte)((val >>> 8) & 0xff);
        dst[offset] = (byte)(val & 0xff);
        break;
      }
      case 26: { // 16 bit signed, big-endian
        int val = toInt16(src[ii]*32768.0f);
        dst[offset] = (byte)(val >> 8);
        dst[offset + 1] = (byte)(val & 0xff);
        break;
      }
      case 27: { // 24 bit signed, big-endian
        int val = toInt24(src[ii]*8388608.0f);
        dst[offset] = (byte)(val >> 16);
        dst[offset + 1] = (byte)((val >>> 8) & 0xff);
        dst[offset + 2] = (byte)(val & 0xff);
        break;
      }
      case 28: { // 32 bit signed, big-endian
        int val = toInt32(src[ii]*2147483648.0f);
        dst[offset] = (byte)(val >> 24);
        dst[offset + 1] = (byte)((val >>> 16) & 0xff);
        dst[offset + 2] = (byte)((val >>> 8) & 0xff);
        dst[offset + 3] = (byte)(val & 0xff);
        break;
      }
      default:
        throw new IllegalArgumentException(ResourceLookup.valueOf(252, "") + code);
      }
      offset += delta;
    }
  }

  private static void decodeChannel(byte[] src, int offset, int delta, int code, float[] dst, int dstIndex, int len) {
    int ii;
    int maxii = dstIndex + len;
    
    for (ii = dstIndex; ii < maxii; ii++) {
      switch (code) {
      case 1: // 8 bit unsigned
        dst[ii] = ((src[offset] & 0xff) - 128) * 0.0078125f;
        break;
      case 9: // 8 bit signed
        dst[ii] = src[offset] * 0.0078125f;
        break;
      case 10: // 16 bit signed, little-endian
        dst[ii] = ((src[offset + 1] << 8 ) | (src[offset] & 0xff)) * 3.0517578e-05f;
        break;
      case 11: // 24 bit signed, little-endian
        dst[ii] = ((src[offset + 2] << 16) | ((src[offset + 1] & 0xff) << 8) | (src[offset] & 0xff)) * 1.1920929e-7f;
        break;
      case 12: // 32 bit signed, little-endian
        dst[ii] = ((src[offset + 3] << 24) | ((src[offset + 2] & 0xff) << 16) | ((src[offset + 1] & 0xff) << 8) | (src[offset] & 0xff)) * 4.656613e-10f;
        break;
      case 26: // 16 bit signed, big-endian
        dst[ii] = ((src[offset] << 8 ) | (src[offset + 1] & 0xff)) * 3.0517578e-05f;
        break;
      case 27: // 24 bit signed, big-endian
        dst[ii] = ((src[offset] << 16) | ((src[offset + 1] & 0xff) << 8) | (src[offset + 2] & 0xff)) * 1.1920929e-7f;
        break;
      case 28: // 32 bit signed, big-endian
        dst[ii] = ((src[offset] << 24) | ((src[offset + 1] & 0xff) << 16) | ((src[offset + 2] & 0xff) << 8) | (src[offset + 3] & 0xff)) * 4.656613e-10f;
        break;
      default:
        throw new IllegalArgumentException(ResourceLookup.valueOf(1599, "") + code);
      }
      offset += delta;
    }   
  }


  /**
   * Resets the SampleBuffer to the specified format.
   */
  public void resetFormat(int channels, int length, float sampleRate) {
    allocate(channels, length, sampleRate, false);
  }
  
  
  public void copyFrom(SampleBuffer src) {
    configure(src.getChannels(), src.getLength(), src.getSampleRate());
    for (int ii = 0; ii < getChannels(); ii++) {
      System.arraycopy(src.getChannel(ii), 0, getChannel(ii), 0, length);
    }
  }
  
  /**
   * Adds an additional channel to the SampleBuffer.  The new channel can either be
   * filled with zeros (true), or undefined values (false).
   */
  public void appendChannel(boolean clear) {
    insertChannelAt(getChannels(), clear);
  }

  /**
   * Reads the contents of a byte array into the current buffer.
   * The 'start' parameter allows the data to be written starting at an arbitrary index
   * into the samples arrays.
   */
  public void readSamples(byte[] bytes, int startPos, AudioFormat format, int start, int length) {
    boolean signed;
    boolean unsigned;
    int code, ii;
    int sampleByteSize = (format.getSampleSizeInBits() + 7) / 8;
    int conversionSize = sampleByteSize * format.getChannels();
    if (length * conversionSize + startPos > bytes.length) {
      throw new IllegalArgumentException(StringTable.insert("", 295));
    }
    if (start + length > getLength()) {
      throw new IllegalArgumentException(ResourceLookup.valueOf(209, ""));
    }
    signed = format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
    unsigned = format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED);
    if (!signed && !unsigned) {
      throw new IllegalArgumentException(ResourceLookup.valueOf(35, ""));
    }
    code = getEncodingCode(format.getSampleSizeInBits(), signed, format.isBigEndian());
    for (ii = 0; ii < format.getChannels(); ii++) {
      decodeChannel(bytes, startPos, conversionSize, code, 
        getChannel(ii), start, length);
      startPos += sampleByteSize;
    }
  }
  
  public Object[] getChannelArrays() {
    Object[] chans = new Object[getChannels()];
    for (int ii = 0; ii < getChannels(); ii++) {
      chans[ii] = getChannel(ii);
    }
    return chans;
  }
  
  public void copySamples(int channel, int startPos, int endPos, int length) {
    float[] samples = this.getChannel(channel);
    int sl = this.getLength();
    if ((startPos + length > sl) || (endPos + length > sl) || startPos < 0 || endPos < 0 || length < 0) {
      throw new IndexOutOfBoundsException(ResourceLookup.valueOf(195, ""));
    }
    System.arraycopy(samples, startPos, samples, endPos, length);
  }

  /**
   * Alias for decodeBytes(data, offset, byteCount, fmt, true);
   */
  public void loadBytes(byte[] data, int offset, int byteCount, AudioFormat fmt) {
    decodeBytes(data, offset, byteCount, fmt, true);
  }
  
  /**
   * Protected helper function to convert generic float sample value to
   * specific int32 value suitable for a particular format. 
   */
  protected int toInt32(float val) {
    if (dither) {
      val += ditherRandom.nextFloat() * ditherScale;
    }
    return (val >= Integer.MAX_VALUE) ? Integer.MAX_VALUE : 
      ((val <= Integer.MIN_VALUE) ? Integer.MIN_VALUE : (val < 0.0f ? (int)(val - 0.5f) : (int)(val + 0.5f)));
  }

  /**
   * Prepares the buffer for a new channel count, length or sample rate.  The
   * default implementation just calls allocate(channels, length, sampleRate, true);
   */
  protected void configure(int channels, int length, float sampleRate) {
    allocate(channels, length, sampleRate, true);
  }

  /**
   * Removes a channel from the SampleBuffer.
   * If 'move' is true then the channel is actually moved to the end of the buffer,
   * rather than being deleted.
   */
  public void removeChannel(int which, boolean move) {
    if (!move) {
      channels.remove(which);
    } else {
      if (which < getChannels() - 1) {
        Object tmp = channels.remove(which);
        channels.add(tmp);
      }
    }
    channelCount--;
  }

  /**
   * Returns a byte array containing of all the samples from this buffer
   * encoded into a byte buffer of the specified format.
   */
  public byte[] toBytes(AudioFormat fmt) {
    byte[] bytes = new byte[byteCount(fmt)];
    writeBytes(bytes, 0, fmt);
    return bytes;
  }

  /**
   * Supports expanding a mono stream's channels into a stereo stream by
   * duplicating the first channel as many times as is desired.  An exception
   * is thrown if this method is applied to a buffer that does not have exactly
   * one channel.
   */
  public void expandChannels(int channels) {
    int ii;
    if (getChannels() != 1) {
      throw new IllegalArgumentException(StringTable.insert("", -49));
    }
    for (ii = 1; ii < channels; ii++) {
      appendChannel(false);
      copyChannel(0, ii);
    }
  }

  /**
   * Releases all audio data buffers, making their space available to the
   * garbage collector.  The buffer will internally be left with zero channels
   * and length.
   */
  public void release() {
    allocate(0, 0, 1.0f, false);
  }


  /**
   * Sets the mode for dithering the sample.  Values can be either
   * DITHER_AUTO, DITHER_ON (always dither) or DITHER_OFF (never dither).
   * The default value is DITHER_AUTO, which triggers dithering 
   * whenever the bit depth is reduced.
   */
  public void setDitherMode(int mode) {
    if (mode != DITHER_AUTO && mode != DITHER_ON && mode != DITHER_OFF) {
      throw new IllegalArgumentException(ResourceLookup.valueOf(5, ""));
    }
    ditherMode = mode;
  }
  

  public float getDitherScale() {
    return ditherScale;
  }

  /**
   * Sets the sample rate for the corresponding sample data.
   */
  public void setSampleRate(float sampleRate) {
    if (sampleRate <= 0.0f) {
      throw new IllegalArgumentException(ResourceLookup.valueOf(-87, ""));
    }
    this.sampleRate = sampleRate;
  }
  
  /**
   * Silences the first channel and then copies it into all other channels.
   */
  public void copyFirstChannel() {
    int ii;
    if (getChannels() > 0) {
      zeroChannel(0);
      for (ii = 1; ii < getChannels(); ii++) {
        copyChannel(0, ii);
      }
    }
  }
  
  /**
   * Move the specified channel to the end of the list of channels.
   */
  public void moveChannelToEnd(int which) {
    removeChannel(which, true);
  }
  
  /**
   * Checks the dimensions, sets the sample rate and reallocates the channels
   * when the channel count or length changes.
   */
  protected void allocate(int channels, int length, float sampleRate, boolean copyData) {
    if (channels < 0 || length < 0) {
      throw new IllegalArgumentException(StringTable.insert("", 58));
    }
    setSampleRate(sampleRate);
    if (getLength() != length || getChannels() != channels) {
      reallocate(channels, length, copyData);
    }
  }
  
  // Utility functions for making sample conversion code more readable
  protected int toInt16(float val) {
    if (dither) {
      val += ditherRandom.nextFloat() * ditherScale;
    }
    return (val >= Short.MAX_VALUE) ? Short.MAX_VALUE : 
      ((val <= Short.MIN_VALUE) ? Short.MIN_VALUE : (val < 0.0f ? (int)(val - 0.5f) : (int)(val + 0.5f)));
  }

  protected int toInt24(float val) {
    if (dither) {
      val += ditherRandom.nextFloat() * ditherScale;
    }
    return (val >= 8388607.0f) ? 8388607 : 
      ((val <= -8388608.0f) ? -8388608 : (val < 0.0f ? (int)(val - 0.5f) : (int)(val + 0.5f)));
  }
  
  // code: 1-4 = bytes per sample, 8 = signed, 0x10 = big-endian
  public int getEncodingCode(int bitsPerChannel, boolean signed, boolean bigEndian) {
    int byteCount = bitsPerChannel / 8;
    int code = 0;

    if (bitsPerChannel == 8) code = 1;
    else if (bitsPerChannel == 16) code = 2;
    else if (bitsPerChannel == 24) code = 3;
    else if (bitsPerChannel == 32) code = 4;
    
    if (code == 0) {
      throw new IllegalArgumentException(StringTable.insert("", -28) 
         + bitsPerChannel + ResourceLookup.valueOf(3, ""));
    }
    if (!signed && byteCount > 1) {
      throw new IllegalArgumentException(StringTable.insert("", 4));
    }
    if (signed) code |= 8;
    if (bigEndian && bitsPerChannel != 8)  code |= 0x10;
    return code;
  }
  
  public int getDitherMode() {
    return ditherMode;
  }
  
  protected byte toInt8(float val) {
    if (dither) {
      val += ditherRandom.nextFloat() * ditherScale;
    }
    return (val >= Byte.MAX_VALUE) ? Byte.MAX_VALUE : 
      ((val <= Byte.MIN_VALUE) ? Byte.MIN_VALUE : 
        (byte)(val < 0.0f ? (int)(val - 0.5f) : (int)(val + 0.5f)));
  }


  public int byteCount(AudioFormat target) {
    if (!target.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) && 
    	        !target.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
      throw new IllegalArgumentException(ResourceLookup.valueOf(121, ""));
    }
    return (target.getSampleSizeInBits() / 8) * target.getChannels() * getLength();
  }
  
  /**
   * Returns an array containing the data samples for the channel with the given index.
   * A value between 0 and nChannels-1 should be passed in for the index parameter.
   */
  public float[] getChannel(int index) {
    if (index < 0 || index >= getChannels()) {
      throw new IllegalArgumentException(ResourceLookup.valueOf(441, ""));
    }
    return (float[])channels.get(index);
  }
  
  public int getLength() {
    return length;
  }
  
  /**
   * Sets the length of this buffer.  
   * @param copyToNewBuffer indicates whether current sample data should be copied to new data buffer.
   */
  public void setLength(int newLength, boolean copyToNewBuffer) {
    int oldLength = getLength();
    if (oldLength != newLength) {
      int ii, len, jj;
      Object src[] = null;
      if (copyToNewBuffer) src = getChannelArrays();
      configure(getChannels(), newLength, getSampleRate());
      if (copyToNewBuffer) {
        len = newLength >= oldLength ? oldLength : newLength;
        for (ii = 0; ii < getChannels(); ii++) {
          float[] sa = (float[]) src[ii];
          float[] da = this.getChannel(ii);
          if (sa != da) System.arraycopy(sa, 0, da, 0, len);
          if (oldLength < newLength) {
            for (jj = oldLength; jj < newLength; jj++) da[jj] = 0.0f;
          }
          
        }
      }
    }
    
  }


  
  public int getChannels() {
    return channelCount;
  }
  
  /**
   * Initializes the specified channel to complete silence.
   */
  public void zeroChannel(int which) {
    float[] chp = this.getChannel(which);
    for (int ii = 0; ii < this.getLength(); ii++) {
      chp[ii] = 0;
    }
  }

  
  /**
   * Copies a range of samples in all channels to the specified position
   * within the same channel.
   */
  public void copyRangeAll(int startPos, int endPos, int length) {
    for (int ii = 0; ii < getChannels(); ii++) {
      copySamples(ii, startPos, endPos, length);
    }
  }
  
  
  /**
   * Sets the scaling factor for added noise when downmixing to a lower
   * resolution.  In other words, higher values result in louder noise.
   */
  public void setDitherScale(float ditherScale) {
    if (ditherScale <= 0.0f) throw new IllegalArgumentException(ResourceLookup.valueOf(741, ""));
    this.ditherScale = ditherScale;
  }

  /**
   * Mixes down all channels to a single channel.  
   */
  public void mixDown() {
    int ii, jj, len;
    float[] src, dst;
    len = this.getLength();
    dst = this.getChannel(0);
    for (ii = getChannels() - 1; ii > 0; ii--) {
      src = this.getChannel(ii);
      for (jj = 0; jj < len; jj++) {
        dst[jj] += src[jj];
      }
      this.moveChannelToEnd(ii);
    }
  }
  
  /**
   * Inserts a channel at the specified index, filling the channel with zeros
   * if the clear parameter is true, or filling it with undefined samples if
   * clear is false.
   */
  public void insertChannel(int which, boolean clear, boolean copy) {
    // better to use a channel instead of allocate new - if a channel bigger than needed
    // already exists, use it.
    float[] chan = null;
    int reusableChannelIndex = this.channels.size();
    if (reusableChannelIndex > this.getChannels()) {
      for (int ii = this.getChannels(); ii < reusableChannelIndex; ii++) {
        chan = (float[])channels.get(ii);
        if ((copy && chan.length >= this.getLength())
          || (!copy && chan.length == this.getLength())) {
          channels.remove(ii);
          break;
        } else {
          chan = null;
        }
      } 
    }
    if (chan == null) chan = new float[getLength()];
    channels.add(which, chan);
    channelCount++;
    if (clear) {
      zeroChannel(which);
    }
  }


  /**
   * Copies all the data from one channel to another existing
   * channel.  The destination channel must be large enough
   * to accomodate the copy.
   */
  public void copyChannel(int fromChannel, int toChannel) {
    System.arraycopy(this.getChannel(fromChannel), 0, this.getChannel(toChannel), 0, getLength());
    
  }


  /**
   * Decodes the given byte array in the given format into this buffer.  Causes
   * the buffer to be allocated such that the resulting sound will have length
   * equal to byteCount / (sample bytes * fmt.channels).
   * The constructor for this class uses decodeBytes with clear == true.
   */
  public void decodeBytes(byte[] data, int offset, int byteCount, AudioFormat fmt, boolean clear) {
    boolean signed;
    if (offset + byteCount > data.length) {
      throw new IllegalArgumentException(ResourceLookup.valueOf(1353, ""));
    }
    signed = fmt.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
    if (!signed && !fmt.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
      throw new IllegalArgumentException(StringTable.insert("", 4));
    }
    int frameStride = (fmt.getSampleSizeInBits() / 8) * fmt.getChannels();
    int sampleCount = byteCount / frameStride;
    // allocate initializes our internal variables (channel count, sample length) before we read values
    allocate(fmt.getChannels(), sampleCount, fmt.getSampleRate(), clear);
    this.formatCode = getEncodingCode(fmt.getSampleSizeInBits(), signed, fmt.isBigEndian());
    for (int ii = 0; ii < fmt.getChannels(); ii++) {
      decodeChannel(data, offset, 
        frameStride, 
        formatCode, 
        this.getChannel(ii),
        0,
        length);
      offset += fmt.getSampleSizeInBits() / 8;
    }
  }

  /**
   * Writes the sample data for this sample to a byte array in the offset
   * and format specified.  Returns the number of bytes written to the stream.
   */
  public int writeBytes(byte[] data, int offset, AudioFormat fmt) {
    boolean signed;
    if (byteCount(fmt) + offset > data.length) {
      throw new IllegalArgumentException(StringTable.insert("", 3));
    }
    signed = fmt.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED);
    if (!signed && !fmt.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
      throw new IllegalArgumentException(StringTable.insert("", 228));
    }
    if (fmt.getSampleRate() != this.getSampleRate()) {
      throw new IllegalArgumentException(StringTable.insert("", 78));
    }
    if (fmt.getChannels() != this.getChannels()) {
      throw new IllegalArgumentException(ResourceLookup.valueOf(134, ""));
    }
    int frameStride = (fmt.getSampleSizeInBits() / 8) * fmt.getChannels();
    int wordSize = fmt.getSampleSizeInBits() / 8;
    int code = getEncodingCode(fmt.getSampleSizeInBits(), signed, fmt.isBigEndian());
    for (int ii = 0; ii < fmt.getChannels(); ii++) {
      encodeChannel(
        this.getChannel(ii), 
        this.length, 
        data, 
        offset, 
        frameStride, 
        code
      );
      offset += wordSize;
    }
    return getLength() * frameStride;
  }
  
  /**
   * Inserts a channel at the specified index, filling the channel with zeros
   * if clear is true.
   */
  public void insertChannelAt(int which, boolean clear) {
    insertChannel(which, clear, true);
  }


  /**
   * Returns the playback resolution of this soundfile in samples per second.
   */
  public float getSampleRate() {
    return sampleRate;
  }

}
