/*
 * Keeps a one-to-one chat with at most one peer on top of the IM connection. Invites, replies and
 * hangups go out as sealed XchangeCom objects, while incoming commands reach onMessage, registered
 * in the constructor, and are dispatched on the second token of the command. A peerUserId of -1
 * means no private session, and UI updates are posted as Bundles to the meeting activity's
 * handler, dropped when either is absent. Entering private mode points the connection at the peer
 * with destination type 1; resetSession returns it to type 0 with audioAll on.
 */
package com.torvitix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torvitix.gui.MeetingActivity;

import edu.taldetor.hep.panda.UserMobile;
import edu.taldetor.hep.panda.im.XchangeCom;
import edu.taldetor.hep.panda.meeting.Meeting;

public class PrivateChatManager implements XchangeListener {
	
	public static String valueOf(int i, String s) {
		char[] raw=s.toCharArray();
		int len=raw.length;
		// Each character is XORed with the running key masked by 0x5f; the key starts at i-14 and
		// drops by 9 per character, so for i=14 the first character is XORed with 0 and the second
		// with -9&0x5f, which is 87. Applying the same i twice restores the input, and the result
		// is interned.
		int key=i-14;
		int j=0;
		while(j!=len) {
			raw[j]=(char)(key&0x5f^raw[j]);
			j++;
			key-=9;
		}
		return String.valueOf(raw,0,len).intern();
	}
	
	private TorviTix app;
	/**
	 * Stays -1 until loadLocalIdentity copies the user's ID and name, which it does only once.
	 */
	private int localUserId=-1;
	private int peerUserId=-1;
	private String localName=new String();
	private String peerName=new String();
	private XchangeCom outgoingMessage=null;
	
	private int meetingId=-1;
	
	public PrivateChatManager(TorviTix appcon) {
		app=appcon;

		ActivityHub.addMessageListener(this);
	}
	
	final private void notifyChatClear() {
		Handler h;
		MeetingActivity ca=MeetingActivity.getInstance();

		if(ca!=null) {
			h=ca.getHandler();
			if(h!=null) {
				Message m=h.obtainMessage();
				Bundle b=new Bundle();
				b.clear();
				b.putString(R.insert("",282),"");
				m.setData(b);
				h.sendMessage(m);
			}
		}

	}

	/**
	 * signal update to notify a private chat has been accepted
	 */
	final private void postStatusText(String from) {
	   MeetingActivity ca;
	   Handler h;

	    ca=MeetingActivity.getInstance();
		if(ca!=null) {
			h=ca.getHandler();
			if(h!=null) {
				Message m=h.obtainMessage();
				Bundle b=new Bundle();
				b.clear();
				b.putString(R.insert("",-58),from);
				m.setData(b);
				h.sendMessage(m);
			}
		}
	}
	private final void sendInvite(int fromuid,int touid,String name,String invmsg) {
		if(invmsg!=null) {
			// The sender fields come from localUserId and localName, so loadLocalIdentity must run
			// first, as inviteUser does; a null message selects the constructor without text.
			outgoingMessage=new XchangeCom(localUserId,localName,R.insert("",25),invmsg);
		} else {
			outgoingMessage=new XchangeCom(localUserId,localName,R.insert("",246));
		}
		app.getPandaConnection().sendSealedObjToUser(touid,outgoingMessage,false);
	}
	private final void loadLocalIdentity() {
		if(localUserId==-1) {
			localUserId=app.getUserInfo().userID;
			localName=app.getUserInfo().name();
		}
	}
	private final void clearState() {
	}
	private final void enterPrivateMode() {
		// Callers set peerUserId before this call, since traffic is routed to that ID.
		app.getPandaConnection().setDestType(1,peerUserId,0);
		app.getPandaConnection().updateIMPresence.sendHeartbeat();
		clearState();
		Log.i(R.insert("",4),valueOf(18,""));
	}

	/**
	 * signal update to MeetingActivity about an incoming request
	 */
	final private void postIncomingRequest(int from,String fromS,String msg) {
	   MeetingActivity ca;
	   Handler h;

		ca=MeetingActivity.getInstance();
		if(ca!=null) {
			h=ca.getHandler();
			if(h!=null) {
				Message m=h.obtainMessage();
				Bundle b=new Bundle();
				b.clear();
				b.putString(R.insert("",-45),fromS);
				b.putString(R.insert("",112),msg);
				b.putInt(R.insert("",-77),from);
				m.setData(b);
				h.sendMessage(m);
			}
		}
	}

	/**
	 * signal update to notify the peer user did not accept
	 */
	final private void postSystemNotice(String from) {
	   MeetingActivity ca;
	   Handler h;

		ca=MeetingActivity.getInstance();
		if(ca!=null) {
			h=ca.getHandler();
			if(h!=null) {
				Message m=h.obtainMessage();
				Bundle b=new Bundle();
				b.clear();
				b.putString(R.insert("",2),from+valueOf(1083,""));
				m.setData(b);
				h.sendMessage(m);
			}
		}
	}

	public void sendHangup() {
		if(peerUserId!=-1) {
			outgoingMessage=new XchangeCom(localUserId,localName,valueOf(338,""),valueOf(230,""));
			app.getPandaConnection().sendSealedObjToUser(peerUserId,outgoingMessage,false);
		}
	}

	public String getPeerName() {
		return peerName;
	}

	public void setMeeting(Meeting m) {
	    if(m!=null) {
	    	meetingId=m.ID;
	    } else {
			// leaving meeting so cancel any active links
			loadLocalIdentity();
			// Leaving a meeting hangs up and resets only when a peer is set.
			if(peerUserId!=-1) {
				sendHangup();
				resetSession();
			}
			meetingId=-1;
	    }
	}
	
	public void inviteUser(UserMobile um,String invmsg) {
		loadLocalIdentity();
		sendInvite(app.getUserInfo().userID,um.userID,um.name(),invmsg);
	}
	public void setAudioAll(boolean mode) {
		app.getPandaConnection().audioAll=mode;
	}
	public void endPrivateChat() {
		sendHangup();
		resetSession();
	}
	public boolean isPrivateActive() {
		return (peerUserId!=-1);
	}
	public void resetSession() {
		peerUserId=-1;
		peerName=null;
		app.getPandaConnection().setDestType(0,0,0);
		app.getPandaConnection().audioAll=true;
		app.getPandaConnection().updateIMPresence.sendHeartbeat();
		Log.i(valueOf(82,""),valueOf(109,""));
	}

	/**
	 * IM listener to receive remote chat requests
	 */
	@Override
	public void onMessage(XchangeCom msg) {
		if(msg.command.startsWith(valueOf(53,""))) {
			loadLocalIdentity();
			String[] cmds=msg.command.split(R.insert("",4));
			// Reading cmds[1] needs the command to split into at least two tokens.
			if(cmds[1].equals(valueOf(-124,""))) {
				new String();
				if(peerUserId!=-1) {
					// already connected to a peer
					String resp=valueOf(21,"");
					respondToRequest(msg.fromID,resp);
				} else {
					// Only the name is stored here; peerUserId stays -1 until respondToRequest
					// sends the accepting reply.
					peerName=msg.fromS;
					postIncomingRequest(msg.fromID,peerName,msg.message);
				}
			} else if (cmds[1].equals(R.insert("",136))) {
				if(msg.message.equals(R.insert("",4))) {
					// An acceptance arriving while a session is already active is ignored, so the
					// current peer is not replaced.
					if(!isPrivateActive()) {
						peerUserId=msg.fromID;
						peerName=msg.fromS;
						postStatusText(peerName);
						enterPrivateMode();
					}
				} else {
					postSystemNotice(msg.fromS);
				}
			} else if(cmds[1].equals(valueOf(138,""))) {
				notifyChatClear();
				resetSession();
			}
		}
	}
	public void respondToRequest(int touid,String rsp){
		if(touid!=-1) {
			outgoingMessage=new XchangeCom(localUserId,localName,R.insert("",78),rsp);
			app.getPandaConnection().sendSealedObjToUser(touid,outgoingMessage,false);
			// A declining reply clears the peer only if it went to the current peer.
			if(rsp.compareTo(R.insert("",74))==0 && touid==peerUserId) {
				peerUserId=-1;
				peerName=null;
			} else if(rsp.compareTo(R.insert("",6))==0) {
				peerUserId=touid;
				enterPrivateMode();
			}
		}
	}
}
