/*
 * Immutable pair of a stream item and its change type, both set once in the constructor and stored
 * as given.
 */
package com.torvitix;

/**
 * A change of a participant's stream: 1 added, 2 updated, 3 removed.
 */
public class AudioEvent {
	private final StreamItem item;
	private final int type;

	public AudioEvent(StreamItem item, int type) {
		this.item = item;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public StreamItem getStreamItem() {
		return item;
	}
}
