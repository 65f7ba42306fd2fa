package com.torvitix;

/**
 * This class contains default timing and size settings.
 */
public class Settings {
	/** The min delay. */
	public static long minDelay = 0;
	
	/** The max delay. */
	public static long maxDelay = 2000;
	
	/** The retry delay. */
	public static long retryDelay = 200;
	
	/** The initial delay. */
	public static long initialDelay = 0;
	
	/** The poll interval. */
	public static long pollInterval = 20;
	
	/** The send interval. */
	public static long sendInterval = 20;
	
	/** The buffer limit. */
	public static int bufferLimit = 1000;
	
	/** The hold time. */
	public static long holdTime = 20;
	
	/** The idle time. */
	public static long idleTime = 20;
	
	/** The wait time. */
	public static long waitTime = 20;
	
	/** The timeout. */
	public static long timeout = 1000;
	
	/** The interval. */
	public static long interval = 20;
	
	/** The backoff. */
	public static long backoff = 120;

    /** The start delay. */
    public static long startDelay = 20;
	
	/** The deadline. */
	public static long deadline = 1000;
	
	/** The step delay. */
	public static long stepDelay = 20;
	
	/** The max wait. */
	public static long maxWait = 60;
	
	/** The check interval. */
	public static long checkInterval = 20;
	
	/** The expiry. */
	public static long expiry = 1000;
	
	/** The grace time. */
	public static long graceTime = 20;
	
	/** The max size. */
	public static long maxSize = 100;
	
}
