/*
 * Runs a background thread that, every TIMER_PACKET_LOSS seconds, sends a ProxyAlive keep-alive
 * and then refreshes packet loss, reordering and bandwidth statistics. The keep-alive goes to the
 * connection, and also to the media channel when a media peer exists. All statistics are read from
 * and written back into fields of the shared PandaConnection. The per-interval counters are
 * cleared after each read, so every cycle measures only the last interval. The thread starts in
 * the constructor and loops until stopTimer clears the volatile running flag.
 */
package com.torvitix.network;

import android.util.Log;

import com.torvitix.R;
import com.torvitix.gui.MeetingActivity;

import edu.taldetor.hep.panda.Parameters;
import edu.taldetor.hep.panda.UserMobile;
import edu.taldetor.hep.panda.meeting.Meeting;
import edu.taldetor.hep.panda.proxy.ProxyAlive;

import java.text.NumberFormat;

/**
 * Timer updates
 * 
 * - Packet loss, reordering and bandwidth statistics 
 * - Log output 
 * - Timer keeps connection and monitoring statistics 
 * - Timer send Presence message to Panda
 */

public class TimerUpdates extends Thread {
	protected static final NumberFormat numberFormat = NumberFormat.getInstance();
	protected PandaConnection connection;

	protected int timerCount = 0;
	/**
	 * Volatile so that a stopTimer call from another thread is seen by the loop in run; the loop
	 * ends after its current sleep.
	 */
	protected volatile boolean running;
	/**
	 * These values are kept between cycles, so when isUDP is false but a peer controller exists,
	 * the previous counts are reported again.
	 */
	protected long audioReordering = 0, videoReordering = 0;

	private String logTag = R.insert("", 43);

	public TimerUpdates(PandaConnection conn) {
		this.connection = conn;
		running = true;
		// The thread starts before the constructor returns, so conn must already be usable when it
		// is passed in.
		start();
	}

	// Updates packet loss, reordering and bandwidth statistics
	public void updateStatistics() {
		try {
			connection.lostPacket = connection.getLossPacketNbr();
			connection.receivedPacket = connection.getReceivedPacket();

			// With no packets at all, receivedPacket becomes 1 so the loss below is 0 / 1 = 0%
			// rather than NaN; that 1 is also added to totalPacketseqRcv.
			if ((connection.lostPacket + connection.receivedPacket) == 0) {
				connection.receivedPacket = 1;
			}

			// Loss percentage for this interval; for example, 5 lost and 95 received gives 500 /
			// 100 = 5.0.
			double tmpPacketLoss = ((double) (connection.lostPacket * 100) / (connection.lostPacket + connection.receivedPacket));

			// Rolling packet loss averages:
			connection.packetLoss15 = ((((connection.packetLoss10 * 2.0) + tmpPacketLoss) / 3.0));
			// The order matters: packetLoss15 above used the old packetLoss10, and this line uses
			// the old packetLoss05 before the next line replaces it. For example, with old 05 = 4,
			// old 10 = 6 and a new 9: 15 = (12 + 9) / 3 = 7, 10 = (4 + 9) / 2 = 6.5, and 05 = 9.
			connection.packetLoss10 = (((connection.packetLoss05 + tmpPacketLoss)) / 2.0);
			connection.packetLoss05 = tmpPacketLoss;
			connection.informPacketsLostListeners();

			// Audio & Video reordering
			if (connection.udpPeerController != null) {
				if (connection.isUDP) {
					// Reordering counts come from the peer controller's packet buffers, indexed by
					// Parameters.AUDIO (0) and VIDEO (1).
					audioReordering = ((PeerController) connection.udpPeerController).packetBuffers[Parameters.AUDIO].getPacketReordered();
				}
				if (connection.isUDP) {
					videoReordering = ((PeerController) connection.udpPeerController).packetBuffers[Parameters.VIDEO].getPacketReordered();
				}

				connection.informPacketInfoListenersAboutAudioReordering(audioReordering);
				connection.informPacketInfoListenersAboutVideoReordering(videoReordering);
			}

			connection.totalPacketseqLost = connection.totalPacketseqLost + connection.lostPacket;
			connection.totalPacketseqRcv = connection.totalPacketseqRcv + connection.receivedPacket;

			// The running totals wrap to 0 once they reach 2^32.
			if (connection.totalPacketseqLost >= 0x100000000L) {
				connection.totalPacketseqLost = 0;
			}

			if (connection.totalPacketseqRcv >= 0x100000000L) {
				connection.totalPacketseqRcv = 0;
			}

			// Clears the per-interval loss state for KOALA_SSRC and the local counters, so the
			// next cycle counts from zero.
			connection.pktLossCalc.initLossPacket(PandaConnection.KOALA_SSRC);
			connection.lostPacket = 0;
			connection.receivedPacket = 0;
			connection.origSeq = -1;

			// Reset statistics:
			// bits/second:
			connection.bandwidthReceive = connection.totalPacketSizeRcv * 8 / (Parameters.TIMER_PACKET_LOSS + 0.0);
			// Bytes are turned into bits per second over the interval; for example, 62,500 bytes
			// in 5 seconds gives 500,000 / 5 = 100,000.
			connection.bandwidthSend = connection.totalPacketSizeSnd * 8 / (Parameters.TIMER_PACKET_LOSS + 0.0);

			// Byte totals are cleared only after both rates are computed.
			connection.totalPacketSizeRcv = 0;
			connection.totalPacketSizeSnd = 0;
		} catch (Exception e) {
			// Any failure skips the rest of this cycle's update and is only logged; the loop keeps
			// running.
			Log.e(logTag, R.insert("", 168) + e);
		}
	}

	public void stopTimer() {
		running = false;
	}

	@Override
	public void run() {
		setName(R.insert("", 49));

		while (running) {
			// When connected, the keep-alive carries the meeting's pandaVRID and the current video
			// mode, or 0 and mode 5 outside a meeting. When not connected, it carries the negated
			// presence bits with mode 5. A missing user is sent as id 0.
			Meeting meeting = connection.main.getCurrentMeeting();
			UserMobile user = connection.main.getUserInfo();
			int userId = user != null ? user.userID : 0;
			ProxyAlive proxyAlive = null;
			if (connection.main.isConnected()) {
				if (meeting != null)
					proxyAlive = new ProxyAlive(meeting.pandaVRID, userId, MeetingActivity.videoMode);
				else
					proxyAlive = new ProxyAlive(0, userId, 5);
			} else {
				proxyAlive = new ProxyAlive(-1 * connection.main.getPresenceBits(), userId, 5);
			}
			// The keep-alive is sent only while a connection is active, but statistics and
			// media-host updates run on every cycle.
			if (connection.hasActiveConnection()) { 
				connection.sendObjectDirect(proxyAlive);
				if(connection.hasMediaPeer()){
					connection.sendObjectDirectMedia(proxyAlive);
				}
			}
			updateStatistics();
			connection.updateMediaHosts();

			try {
				// An interrupt only cuts the sleep short; the loop then checks running again.
				sleep(Parameters.TIMER_PACKET_LOSS * 1000);
			} catch (InterruptedException e) {
			}
		}

	} // run

} // TimerUpdates
