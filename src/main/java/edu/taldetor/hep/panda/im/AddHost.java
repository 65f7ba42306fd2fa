/*
 * Serializable message describing one host's media setup within a meeting. It holds the host's
 * external address with audio and video ports, a second address with its own port set, and flags
 * asking to delete the entry or add ports. It also holds four mute flags, codec and video
 * parameters, free-form options and a result string. Every field is public with a default value,
 * and toString renders a one-line summary.
 */
package edu.taldetor.hep.panda.im;

import java.io.Serializable;

public class AddHost  implements Serializable {

	private static final long serialVersionUID = -7175726757579619302L;
	
	
	public int userID = 0;
	public int meetingID = 0;
	public String extAddress = null;
	public int extAudioPort = 0;
	public int extVideoPort = 0;
	public int clientType = 0;
	public int videoMode = 0;
	public boolean useVideoTranscoder = true;
	public boolean useAudioMixer = true;

	public String pandaAddress = null;
	public int pandaAudioPort = 0;
	public int pandaVideoPort = 0;
	public int panda239VideoPort = 0;

        public boolean delete = false;
	public int newMeetingID = 0;

	public boolean addPandaAudioPort = false;
	public boolean addPandaVideoPort = false;
	public boolean addPanda239VideoPort = false;

	public String resultStr = null;

	public boolean disabledAudioIn = false;
	public boolean disabledAudioOut = false;
	public boolean disabledVideoIn = false;
	public boolean disabledVideoOut = false;

	public String videoSize = null;

	public int videoPayload = 0;
	public int videoBandwidth = 0;
	public int videoRate = 0;
	public String vcodec = null;

	public String acodec = null;

	public String options = null;
	
	public boolean isIOSUDP = false;


	/**
	 * Packs the four disabled flags into the first letters of "true" or "false", in the order
	 * audio-in, audio-out, video-in, video-out; only audio-in disabled gives "tfff".
	 */
	private final String getMutedStr() {
		String r = "" +
				("" + disabledAudioIn).charAt(0) +
				("" + disabledAudioOut).charAt(0) +
				("" + disabledVideoIn).charAt(0) +
				("" + disabledVideoOut).charAt(0);

		return r;
	}

	/**
	 * Leaves out codec, video and client-type fields; the delete and add flags appear as plain
	 * true/false words after the two address/port groups.
	 */
	public String toString() {
		return "" + meetingID + " " +
		extAddress + "/" + extAudioPort + "/" + extVideoPort + " " +
		pandaAddress + "/" + pandaAudioPort + "/" + pandaVideoPort + " " +
		delete + " " + addPandaAudioPort + " " + addPandaVideoPort + " " +
		getMutedStr() +
		" " + resultStr;
	}

	

}
