/*
 * Static event bus: each kind of listener sits in its own CopyOnWriteArrayList, and every post
 * method walks that list on the caller's thread, in registration order. The walk runs over a
 * snapshot, so a listener may add or remove listeners during a callback without
 * ConcurrentModificationException; the change shows from the next post on. PresenceView instances
 * have a list of their own and receive meeting and presence events alongside the session and
 * presence listeners. updateMeeting reads ChatManager.sessions, the list that
 * ChatManager.requestSession fills.
 */
package com.torvitix;

import edu.taldetor.hep.panda.DBTransport;
import edu.taldetor.hep.panda.im.Buddies;
import edu.taldetor.hep.panda.im.Communities;
import edu.taldetor.hep.panda.im.IMPresenceMob;
import edu.taldetor.hep.panda.im.SubscribedCommunities;
import edu.taldetor.hep.panda.im.XchangeCom;
import edu.taldetor.hep.panda.meeting.Meeting;
import edu.taldetor.hep.panda.im.MeetingInvitation;
import edu.taldetor.hep.panda.meeting.MeetingRequest;
import edu.taldetor.hep.panda.meeting.MeetingUpdate;
import edu.taldetor.hep.panda.media.Participant;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the events of the server connection on to the parts of the app that listen for them.
 */
public final class ActivityHub {
	/**
	 * Every add copies the backing array, so dispatch needs no lock; a listener registered twice
	 * is called twice, and remove drops one occurrence.
	 */
	private static final List<CommunityListener> communityListeners = new CopyOnWriteArrayList<CommunityListener>();
	private static final List<PresenceListener> presenceListeners = new CopyOnWriteArrayList<PresenceListener>();
	private static final List<MeetingListener> meetingListeners = new CopyOnWriteArrayList<MeetingListener>();
	private static final List<MeetingUpdateListener> updateListeners = new CopyOnWriteArrayList<MeetingUpdateListener>();
	private static final List<XchangeListener> messageListeners = new CopyOnWriteArrayList<XchangeListener>();
	private static final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<ProgressListener>();
	private static final List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
	private static final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();
	private static final List<ChatListener> chatListeners = new CopyOnWriteArrayList<ChatListener>();
	private static final List<PresenceView> presenceViews = new CopyOnWriteArrayList<PresenceView>();

	/**
	 * Community and presence listeners, like the meeting, update, message and progress ones, have
	 * no remove method, so once added they stay registered for as long as the class is loaded.
	 */
	public static void register(CommunityListener l) { communityListeners.add(l); }
	public static void register(PresenceListener l) { presenceListeners.add(l); }
	public static void addMeetingListener(MeetingListener l) { meetingListeners.add(l); }
	public static void addUpdateListener(MeetingUpdateListener l) { updateListeners.add(l); }
	public static void addMessageListener(XchangeListener l) { messageListeners.add(l); }
	public static void addProgressListener(ProgressListener l) { progressListeners.add(l); }
	public static void addStatusListener(StatusListener l) { statusListeners.add(l); }
	public static void removeStatusListener(StatusListener l) { statusListeners.remove(l); }
	public static void addSessionListener(SessionListener l) { sessionListeners.add(l); }
	public static void removeSessionListener(SessionListener l) { sessionListeners.remove(l); }
	public static void registerChatListener(ChatListener l) { chatListeners.add(l); }
	public static void unregisterChatListener(ChatListener l) { chatListeners.remove(l); }
	public static void registerPresenceListener(PresenceView l) { presenceViews.add(l); }
	public static void unregisterPresenceListener(PresenceView l) { presenceViews.remove(l); }

	/**
	 * historical is passed on unchanged; ChatStore stores such chats without marking their
	 * conversation unread.
	 */
	public static void postChat(IMChatMobile chat, boolean historical) {
		for (ChatListener l : chatListeners) l.onChatReceived(chat, historical);
	}

	/**
	 * Every session listener is called before any presence view.
	 */
	public static void setMeeting(Meeting meeting) {
		for (SessionListener l : sessionListeners) l.onMeeting(meeting);
		for (PresenceView l : presenceViews) l.onMeeting(meeting);
	}

	/** Tells the status listeners whether the server connection is up. */
	public static void setActive(boolean active, String message) {
		for (StatusListener l : statusListeners) l.onStatus(active, message);
	}

	public static void updatePresence(IMPresenceMob presence) {
		for (PresenceListener l : presenceListeners) l.onPresenceAdded(presence);
		for (PresenceView l : presenceViews) l.onPresenceAdded(presence);
	}

	/** A known presence changed; it is never announced as added here. */
	public static void notifyPresence(IMPresenceMob presence, boolean added) {
		// Presence listeners get the added flag, while presence views get only the presence.
		for (PresenceListener l : presenceListeners) l.onPresenceChanged(presence, added);
		for (PresenceView l : presenceViews) l.onPresenceChanged(presence);
	}

	public static void updateCommunities(Communities communities) {
		for (CommunityListener l : communityListeners) l.onCommunities(communities);
	}

	public static void updateSubscribedCommunities(SubscribedCommunities communities) {
		for (CommunityListener l : communityListeners) l.onSubscribed(communities);
	}

	public static void updateBuddies(Buddies buddies) {
		for (PresenceListener l : presenceListeners) l.onBuddiesUpdated(buddies);
	}

	/** A meeting changed: the sessions that hold it take it and their listeners are told. */
	public static void updateMeeting(Meeting meeting) {
		// toArray copies the Vector under its lock, so sessions added or removed while listeners
		// run don't disturb this loop. A session counts only if its updateMeeting returns true,
		// and then every session listener gets onUpdate for that session.
		for (Category session : ChatManager.sessions.toArray(new Category[0])) {
			if (session.updateMeeting(meeting)) {
				for (SessionListener l : sessionListeners) l.onUpdate(session);
			}
		}
	}

	public static void onMeetingUpdate(MeetingUpdate update) {
		for (MeetingUpdateListener l : updateListeners) l.onMeetingUpdate(update);
	}

	public static void onXchangeCom(XchangeCom message) {
		for (XchangeListener l : messageListeners) l.onMessage(message);
	}

	public static void onMeetingRequest(MeetingRequest request) {
		for (MeetingListener l : meetingListeners) l.onMeetingRequest(request);
	}

	/** No part of the app listens for invitations, participants, database or panda lists. */
	public static void onMeetingInvitation(MeetingInvitation invitation) {
	}

	public static void updateParticipant(Participant participant) {
	}

	public static void updateDatabase(DBTransport transport) {
	}

	public static void updateFromVector(Vector list) {
	}
}
