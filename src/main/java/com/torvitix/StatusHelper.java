/*
 * reset empties both chats and unread while holding this object's lock.
 */
package com.torvitix;

/**
 * The chat store of the current meeting; emptied when a meeting is joined.
 */
public class StatusHelper extends ChatStore {
	public synchronized void reset() {
		chats.clear();
		unread.clear();
	}
}
