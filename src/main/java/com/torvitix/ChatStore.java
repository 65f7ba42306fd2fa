/*
 * Collects every chat that ActivityHub posts, since each instance registers itself on
 * construction, and marks live chats unread until markRead. getChats creates a conversation's list
 * on first access and returns the stored Vector itself.
 */
package com.torvitix;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * The chats of the session by conversation: -1 holds the meeting's chat, any
 * other key the private chat with that user.
 */
public class ChatStore implements ChatListener {
	protected final Hashtable<Integer, Vector<IMChatMobile>> chats = new Hashtable<Integer, Vector<IMChatMobile>>();
	protected final Set<Integer> unread = new HashSet<Integer>();

	public ChatStore() {
		ActivityHub.registerChatListener(this);
	}

	public synchronized Vector<IMChatMobile> getChats(int conversation) {
		Vector<IMChatMobile> list = chats.get(conversation);
		if (list == null) chats.put(conversation, list = new Vector<IMChatMobile>());
		return list;
	}

	public synchronized void markRead(int conversation) {
		unread.remove(conversation);
	}

	public synchronized void onChatReceived(IMChatMobile chat, boolean historical) {
		int conversation = -1;
		// For a private chat (type 1) the key is the other user: if user 7 sends to 12 the key is
		// 12, and if 12 sends to 7 it is also 12. With no user info yet, the sender is taken as
		// the other user.
		if (chat.chatType == 1) {
			boolean mine = TorviTix.instance.getUserInfo() != null && chat.srcIM.userID == TorviTix.instance.getUserInfo().userID;
			conversation = mine ? chat.destID : chat.srcIM.userID;
		}
		getChats(conversation).add(chat);
		if (!historical) unread.add(conversation);
	}

	public void onRequestCompleted(int id, int event) {
	}
}
