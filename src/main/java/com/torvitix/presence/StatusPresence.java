/*
 * Builds the user's IM presence and hands it to the app. Construction records the object in the
 * static instance, publishes presence at once and registers with ActivityHub. getPresence
 * assembles an IMPresenceMob from the status index, the session start, idle time, subscribed
 * communities, join time and either a connection or a meeting extra. publishPresence sends the
 * result through updatePresence. Values set by setStatusIndex, setLastActive and onSubscribed show
 * up on the next publish.
 */
package com.torvitix.presence;

import com.torvitix.ActivityHub;
import com.torvitix.CallEventSink;
import com.torvitix.Clock;
import com.torvitix.CommunityListener;
import com.torvitix.IdleMonitor;
import com.torvitix.PrivateChatManager;
import com.torvitix.TorviTix;
import com.torvitix.network.PandaConnection;

import edu.taldetor.hep.koala.listeners.IdleListener;
import edu.taldetor.hep.panda.im.Communities;
import edu.taldetor.hep.panda.im.IMPresenceMob;
import edu.taldetor.hep.panda.im.SubscribedCommunities;

import java.util.Date;

/**
 * User IM presence.
 * 
 */
public class StatusPresence implements CallEventSink, IdleListener, CommunityListener {
	private SubscribedCommunities subscribedCommunities = null;
	public static StatusPresence instance = null;
	private TorviTix app;

	/**
	 * Index into IdleMonitor.keys used by getStatusText; it starts at 3.
	 */
	int statusIndex = 3;

	boolean dirty = false;
	protected int retries = 0;
	protected final int version = 1;

	Date sessionStart = null;
	boolean idleAwayReported = false;
	Date idleSince = null;
	boolean awayFlag = false;
	boolean busy = false;
	private Date joinedTime = null;

	public StatusPresence() {
		// instance is set before initialize because the first publish calls
		// instance.getStatusText.
		instance = this;
		initialize();
	}

	private final void initialize() {
		// TorviTix.instance must already exist, since publishPresence right after this line uses
		// app.
		this.app = TorviTix.instance;
		this.publishPresence();
		ActivityHub.register(this);
	}

	public static StatusPresence getInstance() {
		if (instance == null) {
			instance = new StatusPresence();
		}
		return instance;
	}

	private final String getConnectionAddress() {
		PandaConnection conn = this.app.getPandaConnection();
		// The extra is a prefix plus destUI only when the connection exists and its destType is 1;
		// otherwise it is null.
		return (conn != null && conn.destType == 1) ? PrivateChatManager.valueOf(6, "") + conn.destUI + "" : null;
	}

	private final String getActivityExtra(int mediaType, int outgoing, long holdPeriodMs) {
		Date currentTime = Clock.now();
		Date endTime = Clock.now();
		// The method returns non-null only while endTime plus holdPeriodMs has not passed
		// currentTime.
		boolean withinHoldPeriod = endTime != null && endTime.getTime() + holdPeriodMs >= currentTime.getTime();
		return (withinHoldPeriod) ? PrivateChatManager.valueOf(5, "") : null;
	}

	@Override
	public synchronized void onSubscribed(SubscribedCommunities subscribe) {
		// Stored for later getPresence calls; until this runs, presence carries no community list.
		this.subscribedCommunities = subscribe;
	}

	/*********************************************************
	 * Constructor and methods for handling IMPresence ****************************************************
	 */
	@Override
	public void setLastActive(Date time) {
		this.joinedTime = time;
	}

	public Date getSessionStart() {
		return sessionStart;
	}

	public void setStatusIndex(int index) {
		this.statusIndex = index;
	}

	public void publishPresence() {
		IMPresenceMob presence = this.getPresence();

		if (presence != null) {
			this.app.updatePresence(presence);
		}
	}

	public String getStatusText() {
		String text = IdleMonitor.keys[this.statusIndex];
		// When the indexed key equals keyTwo, keyFive from IdleMonitor.instance is shown instead.
		if (IdleMonitor.keyTwo.equals(text)) {
			IdleMonitor idleMonitor = IdleMonitor.instance;
			text = idleMonitor.keyFive;
		}
		return text;
	}

	@Override
	public IMPresenceMob getPresence() {
		// The session start is fixed on the first call and kept afterwards.
		if (this.sessionStart == null) {
			this.sessionStart = new Date();
		}

		// The Clock offset is applied at most once, guarded by idleAwayReported; while the offset
		// is 0, later calls keep checking.
		if (!this.idleAwayReported && Clock.offset != 0) {
			this.sessionStart = Clock.applyOffset(sessionStart);
			this.idleAwayReported = true;
		}

		String status = instance.getStatusText();
		String callerActivery = this.getActivityExtra(0, 1, 10 * 1000L);
		boolean isCallAccepted = this.getActivityExtra(0, 0, 5 * 1000L) != null;
		String imActivery = this.getActivityExtra(1, 1, 10 * 1000L);
		boolean isImAccepted = this.getActivityExtra(1, 0, 5 * 1000L) != null;
		IMPresenceMob presence = new IMPresenceMob(app.getUserInfo(), status, app.getMeetingIdOrNone(), callerActivery, isCallAccepted, imActivery, isImAccepted, this.sessionStart);

		presence.idle = this.idleSince;
		if(subscribedCommunities != null){
			presence.communities = subscribedCommunities.getCommunities();
		}
		// The connection extra is set first and is replaced below when the current meeting has a
		// nonzero type.
		presence.extra = this.getConnectionAddress();
		presence.joined = this.joinedTime;

		if (app.getCurrentMeeting() != null && app.getCurrentMeeting().type != 0) {
			presence.extra = app.getNotifier().getPresenceExtra();
		}
		return presence;
	}

	@Override
	public void setIdleAway(Date idleSince, boolean isAway) {
	}

	@Override
	public void onCommunities(Communities communities) {
	}
}
