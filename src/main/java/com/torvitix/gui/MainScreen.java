/*
 * Lists today's meetings, filled from the meeting tracker's answer to one query sent when the
 * activity is created. The screen registers as a meeting listener first and only then sends the
 * query, so the answer can't arrive before it listens.
 */
package com.torvitix.gui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torvitix.ActivityHub;
import com.torvitix.MeetingListener;
import com.torvitix.MeetingTracker;
import com.torvitix.R;
import com.torvitix.TorviTix;

import edu.taldetor.hep.panda.meeting.Meeting;
import edu.taldetor.hep.panda.meeting.MeetingRequest;

import java.util.Date;

/**
 * The list of today's meetings, shown after signing in without a meeting link.
 */
public class MainScreen extends Activity implements MeetingListener {
	/**
	 * Tags this screen's query so onMeetingRequest can tell its own answer from other requests'
	 * answers.
	 */
	private static final int REQUEST_ID = 20;
	private ArrayAdapter<Meeting> meetings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meetinglist);
		meetings = new ArrayAdapter<Meeting>(this, R.layout.listitempartic);
		((ListView) findViewById(R.id.meetingView)).setAdapter(meetings);
		ActivityHub.addMeetingListener(this);
		TorviTix.instance.getMeetingTracker().sendQuery(REQUEST_ID, MeetingTracker.RANGE_TODAY, MeetingTracker.FILTER_NONE, new Date(), null, null);
	}

	public void onMeetingRequest(final MeetingRequest request) {
		// A null list leaves the current entries in place.
		if (request.reqID != REQUEST_ID || request.meetingList == null) return;
		runOnUiThread(new Runnable() {
			public void run() {
				// Clearing first replaces the list rather than appending; the adapter is changed
				// on the UI thread as Android views require. Each row shows Meeting.toString, the
				// ID and title.
				meetings.clear();
				meetings.addAll(request.meetingList);
			}
		});
	}
}
