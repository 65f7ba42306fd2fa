/*
 * requestSession adds a Category to the static sessions list that ActivityHub.updateMeeting reads,
 * then pushes the meeting through it so the sessions holding it and their listeners update at
 * once.
 */
package com.torvitix;

import edu.taldetor.hep.panda.meeting.Meeting;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Keeps the meeting sessions the user asked for and the communities the user is in.
 */
public class ChatManager {
	static final List<Category> sessions = new Vector<Category>();
	private final Hashtable<Integer, String> communities = new Hashtable<Integer, String>();
	private final MeetingTracker tracker;

	public ChatManager(MeetingTracker tracker) {
		this.tracker = tracker;
	}

	public void requestSession(Meeting meeting) {
		sessions.add(new Category(meeting, meeting.title, tracker));
		ActivityHub.updateMeeting(meeting);
	}

	public void addCommunity(String name, int id) {
		// Hashtable rejects a null name with NullPointerException.
		communities.put(id, name);
	}
}
