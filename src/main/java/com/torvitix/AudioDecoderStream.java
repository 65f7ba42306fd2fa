/*
 * Resamples audio from a source BlockInputStream to the sample rate of the given format by linear
 * interpolation. The constructor takes the ratio of source rate to target rate. Each output frame
 * uses the integer part of a fractional position as the current frame index and loads that frame
 * and the next one through loadBlock. It blends every channel by the fractional part, writes the
 * result and advances position by ratio. loadBlock only reads forward, so window tracks the last
 * frame decoded.
 */
package com.torvitix;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AudioDecoderStream extends BlockInputStream
{
	private class SampleFrame
	{
		public long        index = 0;
		public int         size = 0; 
		public int[]     samples =  null;
		
		public SampleFrame(int nSampleCount)
		{
			this.size = nSampleCount;	
			this.samples = new int[this.size];
			this.index = 0;
		}
	}
	
	private BlockInputStream input;

	private double          ratio;
    
	private int             channelCount;
	private int             bytesPerSample;
	
	private boolean         bigEndian;
   
	private SampleFrame			  window = null;

	private byte[]       buffer = null;
	
	private double       position = 0;
	private long         blockIndex = 0;
	private long         nextBlockIndex = 0;

	private SampleFrame			  currentFrame = null;
	private SampleFrame        nextFrame = null;

	public AudioDecoderStream(AudioFormat format, BlockInputStream source)
	{
		super(new ByteArrayInputStream(new byte[0]), format, -1);

		input = source;
		// Example: a 44100 Hz source read as 22050 Hz gives ratio 2, so each output frame skips
		// one input frame.
		ratio = input.getSource().getSampleRate()/format.getSampleRate();

		buffer = new byte[super.blockSize];
		channelCount = super.source.getChannels();
		bytesPerSample   = super.source.getSampleSizeInBits()/8;
		bigEndian = super.source.isBigEndian();

		window           = new SampleFrame(channelCount);
		currentFrame         = new SampleFrame(channelCount);
		nextFrame    = new SampleFrame(channelCount);
	}

	/**
	 * Reads whole blocks until window.index reaches index and throws once input returns nothing.
	 * It then decodes one sample per channel from the last block read. An index behind
	 * window.index changes nothing, so the frame keeps its earlier samples.
	 */
	private final void loadBlock(SampleFrame frame, long index) throws Exception
	{
		if(index >= window.index)
		{
			while(window.index < index)
			{
				if(input.read(buffer,0,super.blockSize) <= 0)
					throw new Exception();
				window.index++;				frame.index = window.index;
			}
			
			for(int i = 0; i < channelCount; i++)
				frame.samples[i] = SampleWriter.readSample(buffer,i*bytesPerSample,bigEndian);
			
			window = frame;
		}
	}

	public int read(byte[] samples, int offset, int size) throws IOException
	{
		// Only whole blocks are filled; with size 10 and blockSize 4, at most 8 bytes are written.
		int newSize = size - size % super.blockSize;

		while(newSize >= super.blockSize)
		{
			/* Get the target and subsequent blocks. */
			blockIndex = (long)position;
			nextBlockIndex = (blockIndex+1);
			
			try
			{
				/* Read the two subsequent blocks of audio. */
				loadBlock(currentFrame,blockIndex);
				loadBlock(nextFrame,nextBlockIndex);
			}
			catch(Exception e)
			{
				// Exhausted input ends the loop early, and the returned count covers only the
				// bytes already written.
				break;
			}
			
			for(int i = 0; i < channelCount; i++)
			{
				// Linear interpolation between the two frames
				int value = (int)(currentFrame.samples[i] + (this.position % 1)*(nextFrame.samples[i]-currentFrame.samples[i]));
				SampleWriter.writeSample(value,samples,offset,bigEndian);
				
				offset += bytesPerSample;
				newSize -= bytesPerSample;
			}

			position += ratio;
		}
		
		// Bytes written equal the rounded-down request minus what is still left in newSize.
		return size - size % super.blockSize - newSize;
	}
}
