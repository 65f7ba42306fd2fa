package com.torvitix;

/**
 * Defines player control: a listener, seeking, sample lookup by position, reset, and volume by
 * level, with the LEVEL constants running from 1 (MIN) to 5 (MAX).
 */
public interface Player
{
	static final int LEVEL_HIGH = 4;
	static final int LEVEL_LOW = 2;
	static final int LEVEL_MAX = 5;
	static final int LEVEL_MID = 3;
	static final int LEVEL_MIN = 1;

	public abstract void setListener(ParameterSink listener);
	
	public abstract void seek(long pos);
	
	public abstract int getSampleAt(int position);
	
	public abstract void setVolume(int level);
	
	public abstract void reset();
		
}
