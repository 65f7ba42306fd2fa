/*
 * Buffers incoming frames in a LinkedList and keeps reception counters. enqueue compares each
 * frame's flags with lastType. Frames of a new type gather in pendingItems, and once more than
 * three have arrived they replace the queue between the onQueueChange and onReady callbacks.
 * Frames of the current type are appended, counted and trimmed to maxQueueSize. dequeue hands out
 * frames while more than minQueueSize remain. update derives tick counts, fillRatio and timeLeft
 * from the values that trackValue unwraps. Queue swaps and edits happen under the instance lock.
 */
package com.torvitix;

import java.util.LinkedList;

public abstract class PacketQueue {
	private final int channelType = 3;
	public long tickCount;
	public int lastValue = 0;
	public long unwrappedBase;
	public int lastType = -1;

	public String name = "";
	public String label = "";
	public String tag = "";
	public String info = "";
	public String description = "";
	public String comment = "";
	public String prefix = "";
	public String suffix = "";
	protected int currentType = -1;
	protected long minQueueSize = 0; // items kept back on dequeue
	protected int lowWater = (int) 5000;
	protected int peakDepth = 0;
	protected long maxQueueSize = 100; // maximum queue size
	public boolean enabled = true;
	private long wrapStep = 65536;
	private boolean throttling = false;
	public long limit;
	public double fillRatio;
	public long delta;
	public long lastSeen;
	public long baseline;
	public long prevStamp;
	public long timeLeft;
	public boolean active;
	public long firstTime;
	public long lastActivity;
	public long deadline;
	public long count;
	public int firstValue;
	public long lastCount;
	public long lastCountPrev;
	protected LinkedList pendingItems;
	protected LinkedList queue;

	public PacketQueue(long size) {
		long now = RtpSession.now();
		limit = size;
		fillRatio = 0.0;
		delta = 0;
		lastSeen = 0;
		baseline = 0;
		prevStamp = 0;
		timeLeft = 0;
		active = false;
		firstTime = now;
		lastActivity = now;
		deadline = now;
		count = 0;
		firstValue = 0;
		lastCount = 0;
		lastCountPrev = 0;
		queue = new LinkedList();
	}

	/**
	 * Applies only when flags is 0. A larger queue picks a smaller VoiceController.bufferLength
	 * and sets throttling; for example, size 45 gives 0x10. Once size drops below 5 while
	 * throttling, the value 0x14 is set and throttling ends. Sizes 5 to 8 leave everything
	 * unchanged.
	 */
	private final void updatePriority(int flags, int size) {
		if (flags == 0 && size > 60) {
			VoiceController.bufferLength = 0x0F;
			throttling = true;
		} else if (flags == 0 && size > 40) {
			VoiceController.bufferLength = 0x10;
			throttling = true;
		} else if (flags == 0 && size > 19) {
			VoiceController.bufferLength = 0x11;
			throttling = true;
		} else if (flags == 0 && size > 13) {
			VoiceController.bufferLength = 0x12;
			throttling = true;
		} else if (flags == 0 && size > 8) {
			VoiceController.bufferLength = 0x13;
			throttling = true;
		} else if (flags == 0 && size < 5 && throttling) {
			VoiceController.bufferLength = 0x14;
			throttling = false;
		}
	}

	/* Called before the pending items replace the queue */
	public abstract void onQueueChange();

	/* Called once the pending items have become the queue */
	public abstract void onReady();

	public int update() {
		// Example: with unwrappedBase 65536, lastValue 10 and firstValue 65530, tickCount is 65546
		// - 65530 + 1 = 17.
		lastSeen = unwrappedBase + lastValue;
		tickCount = lastSeen - firstValue + 1;
		delta = tickCount - count;

		if (delta > 16777215) {
			delta = 16777215;
		}

		// These are the changes since the previous update: localDelta counts ticks and tmpCount
		// counts frames. fillRatio is the surplus scaled by 256; for example, 10 ticks against 8
		// frames gives (2 << 8) / 10 = 51.
		long localDelta = tickCount - lastCount;

		lastCount = tickCount;
		long tmpCount = count - lastCountPrev;
		lastCountPrev = count;
		long baselineDelta = localDelta - tmpCount;

		if (localDelta == 0 || baselineDelta <= 0) {
			fillRatio = 0.0;
		} else {
			fillRatio = (baselineDelta << 0x8) / localDelta;
		}

		// deadline starts at the construction time, so a fresh queue reports a negative or zero
		// timeLeft.
		timeLeft = (deadline - RtpSession.now()) / 65536;
		return 0;
	}

	public void enqueue(Frame frame) {
		int actualType = frame.flags;

		if (lastType != actualType) {
			// A new type discards any earlier pending list; further frames of the pending type
			// keep being appended to it.
			if (currentType != actualType) {
				pendingItems = null;
				pendingItems = new LinkedList();
				currentType = actualType;
			}

			pendingItems.addLast(frame);

			// The fourth pending frame triggers the swap. Setting lastType sends later frames of
			// that type to the counting branch.
			if (pendingItems.size() > 3) {
				onQueueChange();
				synchronized (this) {
					queue = null;
					queue = pendingItems;
					lastType = currentType;
				}
				onReady();
			}
		} else {
			this.active = true;
			lastActivity = RtpSession.now();
			trackValue(frame.type);
			// The first counted frame's type becomes firstValue, the base that update subtracts.
			if (count == 0) {
				firstValue = frame.type;
			}
			count = count + 1;
			synchronized (this) {
				queue.addLast(frame);
				if (VoiceController.warmupSeconds > 0) {
					updatePriority(0, queue.size());
				}
				// Dropping the oldest entry keeps the queue at no more than maxQueueSize, which is
				// 100 by default.
				if (queue.size() > maxQueueSize) {
					queue.removeFirst();
				}
			}

			if (queue.size() > peakDepth) {
				peakDepth = queue.size();
			}
		}
	}

	public Frame dequeue() {
		Frame requestedBlock = null;

		if (enabled) {
			synchronized (this) {
				// With minQueueSize 0, any non-empty queue yields a frame. Otherwise, and whenever
				// the queue is disabled, null is returned.
				if (queue.size() > minQueueSize) {
					requestedBlock = (Frame) queue.removeFirst();
				}
			}

			// lowWater starts at 5000, so the first dequeue records the current size as the low
			// mark.
			if (queue.size() < lowWater) {
				lowWater = queue.size();
			}
		}

		return requestedBlock;
	}

	/**
	 * Returns the peak since the last call and restarts tracking from the current size.
	 */
	public int takePeak() {
		int oldPeak = peakDepth;
		peakDepth = queue.size();
		return oldPeak;
	}

	protected void trackValue(int value) {
		int diff = Math.abs(value - lastValue);
		// While lastValue is 0, the value is only recorded. Afterwards, a jump larger than 32768
		// in either direction adds wrapStep; for example, 65530 followed by 5 differs by 65525, so
		// the base grows by 65536.
		if (lastValue == 0) {
			lastValue = value;
			return;
		}
		if (diff > 32768) {
			unwrappedBase = unwrappedBase + wrapStep;
		}

		lastValue = value;
	}

	public int takeLowWater() {
		int oldLow = lowWater;
		lowWater = queue.size();
		return oldLow;
	}

	public int size() {
		return queue != null ? queue.size() : 0;
	}
}
