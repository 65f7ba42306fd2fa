package com.torvitix;

import edu.taldetor.hep.panda.UserMobile;
import edu.taldetor.hep.panda.im.IMPresenceMob;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodically sends presence information on behalf of a session.
 */
public class PresenceReporter {
	public UserMobile user;
	private Session host;
	private boolean started = false;
	private String statusText = ResourceLookup.valueOf(304, "");
	Timer timer;
	String location;
	int baseId;

	/**
	 * Creates the reporter.
	 * 
	 * @param host
	 * @param location
	 * @param baseId
	 * 		Base ID added to the user ID of the sent presences.
	 */
	public PresenceReporter(Session host, String location, int baseId) {
		this.host = host;
		this.location = location;
		this.baseId = baseId;
	}

	/**
	 * Stops sending presence information.
	 */
	public void stopPresence() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			IMPresenceMob p;

			p = new IMPresenceMob(user);
			p.status = statusText;
			p.currentCommunity = communityId();
			p.meetingID = 0;
			host.setPresence(p);;

			p = new IMPresenceMob(user);
			p.status = TextResources.insert("", 4);
			p.currentCommunity = communityId();
			p.meetingID = 0;
			host.setPresence(p);;
		}
		started = false;
	}

	/**
	 * Community code taken from the host session.
	 */
	protected int communityId() {
		return host.getPresenceCode();
	}
	
	/**
	 * Sets the email field from the position and count to make this
	 * 'user' distinct.
	 * 
	 * @param pos
	 * 		The position of this site in the array of sites included 
	 * in this secondary presence.
	 * @param count
	 * 		The number of sites this presence was started with.
	 */
	public void updateEmail(int pos, int count) {
		user.email = pos + "" + count;
		System.out.println(ResourceLookup.valueOf(68, "") + user.email);
	}

	/**
	 * Starts sending presence information every five seconds.
	 */
	public void start() {
		if (!started) {
			stopPresence();
			user = new UserMobile();
			user.userID = (int) (System.currentTimeMillis() % 1000000) + baseId;
			user.firstName = host.getStatusMessage();
			user.lastName = host.getHost();
			user.color = host.getUser().color;
			user.location = location;

			sendPresence(0);
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendPresence(host.getState());
				}}, 1000, 5000);
			started = true;
		}
	}

	protected void sendPresence(int meeting) {
		IMPresenceMob p;
		user.firstName = host.getStatusMessage();
		user.lastName = host.getHost();
		user.email = TextResources.insert("", 3);
		user.location = host.getUsername();
		p = new IMPresenceMob(user);
		p.status = statusText;
		p.currentCommunity = communityId();
		p.meetingID = meeting;
		host.setPresence(p);
	}
}
