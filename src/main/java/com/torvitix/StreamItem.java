/*
 * Holds a queue of audio frames and exposes them as an input stream for playback. When the queue
 * becomes ready, onReady looks up the codec for lastType, recomputes the queue limits and installs
 * a RingSource; setSource installs an outside stream instead, and both send event 1 to the
 * listener, while queue changes send event 3. RingSource drains frames from the enclosing queue
 * into a 256000-byte ring buffer and serves reads from that ring.
 */
package com.torvitix;

import java.io.ByteArrayInputStream;

public class StreamItem extends PacketQueue {

	private BlockInputStream source = null;
	private PacketHandler listener = null;

	public StreamItem(long ts) {
		super(ts);
	}

	@Override
	public void onQueueChange() {
		dispatch(new AudioEvent(this, 3));
	}

	public BlockInputStream getSource() {
		return source;
	}

	private final int chunkSize = 320;

	public class RingSource extends BlockInputStream {

		int totalLength;
		RingBuffer ring;
		int lastSeq = 0;
		byte[] readBuffer;

		/**
		 * Data comes from the ring, not the empty stream handed to the superclass; readBuffer is
		 * sized from the codec profile's channel value.
		 */
		public RingSource(AudioFormat format) {
			super(new ByteArrayInputStream(new byte[0]), format, -1);
			totalLength = format.getFrameSize();
			ring = new RingBuffer(256000, false, false, null);
			CodecProfile profile = CodecTable.get(StreamItem.this.lastType);
			readBuffer = new byte[profile.channel];
		}

		@Override
		public boolean markSupported() {
			return false;
		}

		/**
		 * Dequeues frames into the ring until it holds at least the last frame's payload length or
		 * the queue is empty, then reads; it returns -1 when the last dequeued frame's type equals
		 * the type seen on the previous call, otherwise it records that type.
		 */
		@Override
		public int read(byte[] buffer) {
			Frame dt;
			while (true) {
				dt = StreamItem.this.dequeue();
				if (dt == null) {
					break;
				}
				ring.write(dt.payload);
				if (ring.available() < dt.payload.length) {
					continue;
				} else {
					break;
				}
			}
			int i = ring.read(buffer);
			if (dt != null) {
				if (dt.type == lastSeq) {
					System.out.println(R.insert("", 88));
					return -1;
				}
				lastSeq = dt.type;
			}
			return i;
		}

		/**
		 * Tops the ring up until it holds length bytes, so it can return fewer than length when
		 * the queue runs dry.
		 */
		@Override
		public int read(byte[] buffer, int offset, int length) {
			Frame dt;
			while (ring.available() < length) {
				dt = StreamItem.this.dequeue();
				if (dt == null) {
					break;
				}
				ring.write(dt.payload);
			}
			int i = ring.read(buffer, offset, length);
			return i;
		}

	}

	protected void dispatch(AudioEvent event) {
		if (listener != null) {
			listener.onPacket(event);
		}
	}

	public void setListener(PacketHandler listener) {
		this.listener = listener;
	}

	public void setSource(BlockInputStream t) {
		source = t;
		dispatch(new AudioEvent(this, 1));
	}

	@Override
	public void onReady() {
		// Unlike updateRates, this reads codec.settings without a null check, so lastType must
		// have a table entry.
		CodecProfile codec = CodecTable.get(lastType);
		AudioFormat tcf = codec.settings;
		if (TorviTix.debugLog) {
			System.out.println(ResourceLookup.valueOf(5, "") + lastType + R.insert("", 126) + tcf);
		}
		updateRates();
		source = new RingSource(tcf);
		dispatch(new AudioEvent(this, 1));
	}

	/**
	 * Returns early with the limits unchanged when lastType has no codec profile.
	 */
	public void updateRates() {
		CodecProfile c = CodecTable.get(lastType);
		if (c == null) {
			return;
		}
		AudioFormat tcf = c.settings;
		float frameSize = tcf.getChannels() * 2.0F;
		// milliseconds of audio in one 320-byte chunk
		double packetMillis = 320000.0F / (tcf.getSampleRate() * frameSize);
		super.minQueueSize = (long) (Settings.minDelay / packetMillis);
		maxQueueSize = (long) (Settings.maxDelay / packetMillis);
		// These overrides run in order and later ones win: warmup forces 100 even for types 0 and
		// 84, and any result of 10 or less becomes 20.
		if (lastType == 0) {
			maxQueueSize = 20;
		}
		if (lastType == 84) {
			maxQueueSize = 40;
		}
		if (VoiceController.warmupSeconds > 0) {
			maxQueueSize = 100;
		}
		if (maxQueueSize <= 10) {
			maxQueueSize = 20;
		}
	}

	public String toString() {
		return ResourceLookup.valueOf(6, "") + limit + ResourceLookup.valueOf(2709, "") + getSource();
	}
}
