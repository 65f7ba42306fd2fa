/*
 * Serializable record of one media stream's SSRC, receive and send ports, an ID, two names and a
 * disabled flag; the three-argument constructor leaves the ports at 0 and rtpname empty.
 */
package edu.taldetor.hep.panda.media;

import java.io.Serializable;

public class MediaInfo implements Serializable{

	private static final long serialVersionUID = 8454207746917941916L;
	
	public String rtpname = "";
	public String cname = "";
	
	public int ssrc = 0;
	public int portRcv = 0;
	public int portSnd = 0;
	public int mediaID = 0;
	public boolean isDisable = false;
 
	public MediaInfo() {
		
	}
	
	public MediaInfo(int ssrc, int mediaID, String cname) {
		this.ssrc = ssrc;
		this.mediaID = mediaID;
		this.cname = cname;
	}
	
}
