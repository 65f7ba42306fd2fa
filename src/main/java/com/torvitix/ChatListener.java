package com.torvitix;

/**
 * This listener is told about chat sessions and selection changes.
 */
public interface ChatListener {
	
	/**
	 * Called when a chat session has changed.
	 *
	 * @param activeSession IMChatMobile object that has changed
	 * @param added A boolean value true if the session was added.
	 */
	public void onChatReceived(IMChatMobile activeSession, boolean added);
	/**
	 * Called when the selection has changed.
	 *
	 * @param id the id
	 * @param event the event
	 */
	public void onRequestCompleted(int id, int event);
}
