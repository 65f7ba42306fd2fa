/*
 * Callbacks for a Category update and for a Meeting.
 */
package com.torvitix;

import edu.taldetor.hep.panda.meeting.Meeting;

public interface SessionListener {
    public void onUpdate(Category category);
    public void onMeeting(Meeting meeting);
}
