/*
 * Callbacks a view receives about presences, connection and login results, errors, meetings, info
 * and status text; an implementer must handle all nine.
 */
package com.torvitix;

import edu.taldetor.hep.panda.im.IMPresenceMob;
import edu.taldetor.hep.panda.meeting.Meeting;

public interface PresenceView {
   public void onPresenceAdded(IMPresenceMob presence);
   public void onPresenceRemoved(IMPresenceMob presence);
   public void onPresenceChanged(IMPresenceMob presence);
   public void onConnected(boolean success, String message);
   public void onLogin(boolean success, String message);
   public void onError(int errorCode);
   public void onMeeting(Meeting meeting);
   public void onInfo(String msg);
   public void onStatus(String status);
}
