/*
 * Adapts a source BlockInputStream to another AudioFormat. read pulls whole source frames into a
 * reusable buffer and hands them to the subclass's decode. available, skip and read convert byte
 * counts between the source frame size and this stream's frame size from getSource(). In
 * pass-through mode read fills the caller's array directly and calls writeSamples instead of
 * decode; the mode turns on only after isPassThrough finds equal frame sizes.
 */
package com.torvitix;

import java.io.IOException;

public abstract class ResamplingStream extends BlockInputStream {
  private AudioFormat format;
  private BlockInputStream sourceStream;
  private int frameSize;
  protected byte [] buffer = null;
  private float rateRatio;
  private float markRatio;
  private boolean passThrough = false;

  public ResamplingStream(BlockInputStream source, AudioFormat targetFormat) {
    super(source, targetFormat, source.getLimit());
    sourceStream = source;

    format = sourceStream.getSource();
    frameSize = format.getFrameSize();
    if(DebugUtil.verbose) {
      DebugUtil.log(StringTable.insert("",555) + RateMath.describe(format));
      DebugUtil.log(ResourceLookup.valueOf(230,"") + RateMath.describe(getSource()));
    }

    // A frame size of -1 is treated as one byte per frame in the read and skip conversions.
    if(frameSize == -1) {
      frameSize = 1;
    }

    // Output bytes per source byte; for example, 2-byte source frames and 4-byte output frames
    // give 2.0.
    rateRatio = (float)getSource().getFrameSize()/(float)format.getFrameSize();
    markRatio = (float)getSource().getFrameSize()/(float)format.getFrameSize();

    passThrough = false;

    if(DebugUtil.verbose) {
      DebugUtil.log(ResourceLookup.valueOf(130,"") + rateRatio );
    }
  }

  private final void clearBuffer() {
    buffer = null;
  }

  /**
   * Determines whether to use a passthrough.
   */
  protected boolean isPassThrough() {
    // Once set, passThrough stays true; read checks the field directly, so this method must be
    // called first for pass-through to take effect.
    if(getSource().getFrameSize() == format.getFrameSize()) {
      passThrough = true;
    }
    return passThrough;
  }

  @Override
  public int available() throws IOException {
    int i = sourceStream.available();
    if(i>0){

      // The compound assignment truncates back to int: 101 source bytes at ratio 1.5 report 151.
      i *= rateRatio;
    }
    return i;
  }

  @Override
  public void close() throws IOException {
    sourceStream.close();
    clearBuffer();
  }

  /**
   * Converts the source samples into the destination.
   */
  protected abstract int decode(byte src[], byte dest[],
        int destOffset, int numWrite)
        ;

  @Override
  public void mark(int readLimit) {
    sourceStream.mark((int)((float)readLimit * markRatio));
  }

  @Override
  public boolean markSupported() {
    return sourceStream.markSupported();
  }

  /**
   * @return The media format of the source stream.
   */
  public AudioFormat getFormat() {
    return format;
  }

  @Override
  public int read() throws IOException {
    if(getSource().getFrameSize() != 1) {
      throw new IOException (ResourceLookup.valueOf(240,""));
    }

    byte [] data = new byte [1];

    int result = read(data);
    if(result == -1 || result ==0) return -1;

    return data[0] & 0xff;
  }

  @Override
  public int read(byte out[], int outOffset, int outSize) throws IOException {
    // Whole output frames are converted to source bytes. Example with outSize 10, output frame 4
    // and source frame 2: 10/4 = 2 frames, so 4 source bytes are requested and a trailing partial
    // frame never is.
    int size = outSize / getSource().getFrameSize()* frameSize;

    byte srcData[];
    int srcOff;

    if(DebugUtil.verbose) {
    }

    if (passThrough) {
      srcData = out;
      srcOff=outOffset;
    } else {
      // The buffer grows only when too small and is reused otherwise, so it may be longer than
      // size.
      if (buffer == null || buffer.length < size)
	buffer = new byte[size];
      srcData = buffer;
      srcOff=0;
    }

    int srcLen = sourceStream.read(srcData, srcOff, size);
    if (srcLen==-1) {
      clearBuffer();
      return -1; /* EOF!! */
    }

    // Counts stay in frames between the two conversions; decode returns the number of frames it
    // wrote.
    srcLen /= frameSize; // src to samples
    if(DebugUtil.verbose) {
    }

    // The base writeSamples throws, so a subclass that uses pass-through must override it.
    if(passThrough) writeSamples(out, outOffset, srcLen);
    else srcLen = decode(buffer, out, outOffset, srcLen);

    if(DebugUtil.verbose) {
    }

    srcLen *= getSource().getFrameSize(); // samples to dst

    return srcLen;
  }

  @Override
  public void reset() throws IOException {
    sourceStream.reset();
  }

  /**
   * @param skipAmount Number of output bytes to skip.
   * @return The number of output bytes skipped.
   */
  @Override
  public long skip(long skipAmount) throws IOException {
    // Example with output frame 4 and source frame 2: skipping 10 bytes asks the source for 4; if
    // the source skips all 4, the method reports 8 and drops the partial frame.
    skipAmount /= getSource().getFrameSize(); // dst to samples
    skipAmount *= frameSize; // samples to src
    skipAmount = sourceStream.skip(skipAmount);
    skipAmount = (int) (skipAmount / frameSize); // src to samples
    skipAmount    *= getSource().getFrameSize(); // samples to dst
    return skipAmount;
  }

  /**
   * Writes the sample in a passthrough.
   *
   * @param out The sample.
   * @param outOffset The offset for the sample.
   * @param sampleCount The sample count.
   */
  protected void writeSamples(byte[] out, int outOffset, int sampleCount) {
    throw new RuntimeException((StringTable.insert("",274)));
  }

 public BlockInputStream getSourceStream() {
   return sourceStream;
 }
}
