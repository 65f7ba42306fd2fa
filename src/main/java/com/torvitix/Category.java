/*
 * Wraps one Meeting with a display status, a visibility flag and a registration with Clock, and
 * lets the meeting be swapped for a newer copy with the same ID. Status, visibility and meeting
 * changes, plus the Clock callbacks onRefresh and onClear, all route into the private refresh
 * step. The nested comparators sort Category objects (and, for dates, BasicMeeting objects) by
 * title or start date, ascending when their order or mode value is 1 and descending for any other
 * value.
 */
package com.torvitix;

import android.content.Context;

import edu.taldetor.hep.panda.meeting.BasicMeeting;
import edu.taldetor.hep.panda.meeting.Meeting;

import java.util.Comparator;
import java.util.Date;

public class Category implements ClockListener {

	private static final long serialVersionUID = 2791110421385466890L;

	public static final int TIMEOUT_MILLIS = 600000;

	public static int MODE_OFF = 0;
	public static int MODE_ON = 1;
	public static int MODE_AUTO = 2;
	public static int MODE_MANUAL = 3;

	private Meeting meeting = null;
	private MeetingTracker listener = null;
	private int status = Category.MODE_OFF;

	static int MAX_TITLE_LENGTH = 35;
	static int REFRESH_INTERVAL = 60;

	private BasicMeeting basicMeeting = null;
	private boolean visible;
	private TorviTix app = null;

	public Context context;
	int width = 200;
	int height = 140;
	private int count = 0;

	/**
	 * The delegated constructor registers this object with Clock before the meeting is assigned,
	 * so getId, toString and updateMeeting can only be used once this assignment has run.
	 */
	public Category(Meeting meeting, String ident, MeetingTracker root) {
		this(ident, root);
		this.meeting = meeting;
	}

	/**
	 * The ident argument is not stored; a Category built only through this constructor keeps a
	 * null meeting.
	 */
	public Category(String ident, MeetingTracker root) {
		app = TorviTix.instance;
		visible = true;
		this.listener = root;
		this.status = MODE_OFF;
		Clock.register(this);
	}

	private final void refresh() {
	}

	public void show() {
		Clock.refresh(this);
	}

	public void notifyChanged() {
		refresh();
	}

	public Meeting getMeeting() {
		return meeting;
	}

	public BasicMeeting getBasicMeeting() {
		return basicMeeting;
	}

	static class TitleComparator implements Comparator {
		int order;

		public TitleComparator(int order) {
			this.order = order;
		}

		/**
		 * Both arguments must be Category objects; titles compare case-insensitively, so "alpha"
		 * against "Beta" is negative and alpha sorts first with order 1, Beta first with any other
		 * order.
		 */
		@Override
		public final int compare(Object o1, Object o2) {
			Meeting m1 = ((Category) o1).getMeeting();
			Meeting m2 = ((Category) o2).getMeeting();
			int v = m1.title.compareToIgnoreCase(m2.title);
			if (order != 1)
				v *= -1;
			return v;
		}
	}

	static class DateComparator implements Comparator {
		int mode;
		Date defaultDate;

		public DateComparator(int mode) {
			this.mode = mode;
			this.defaultDate = Clock.now();
		}

		public DateComparator(int mode, Date defaultDate) {
			this.mode = mode;
			this.defaultDate = defaultDate;
			System.out.println(R.insert("", 4) + defaultDate);
		}

		/**
		 * Whether to read BasicMeeting or Category is decided from o1 alone, so both arguments
		 * must be the same kind.
		 */
		@Override
		public final int compare(Object o1, Object o2) {
			Date d1 = null, d2 = null;
			if (o1 instanceof BasicMeeting) {
				d1 = ((BasicMeeting) o1).start;
				d2 = ((BasicMeeting) o2).start;
			} else {
				Meeting m1 = ((Category) o1).getMeeting();
				Meeting m2 = ((Category) o2).getMeeting();
				d1 = m1.start;
				d2 = m2.start;
			}
			// A missing start date sorts as defaultDate, which is the clock time when the
			// comparator was built unless one is passed in.
			if (d1 == null) {
				d1 = defaultDate;
			}
			if (d2 == null) {
				d2 = defaultDate;
			}
			// The long difference is reduced to -1, 0 or 1 rather than cast to int, so a gap too
			// large for an int cannot flip its sign; d1 at 5000 ms and d2 at 2000 ms give 1, then
			// -1 when mode is not 1.
			long diff = (d1.getTime() - d2.getTime());
			int diffInt = 0;
			if (diff > 0) {
				diffInt = 1;
			} else if (diff == 0) {
				diffInt = 0;
			} else {
				diffInt = -1;
			}
			if (mode != 1) {
				diffInt *= -1;
			}
			return diffInt;
		}
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onClear() {
		refresh();
	}

	public int getId() {
		return meeting.ID;
	}

	public void setVisible(boolean b) {
		visible = b;
		notifyChanged();
	}

	public int getStatus() {
		return status;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * The meeting is replaced only when the IDs match; otherwise it returns false and the current
	 * meeting stays.
	 */
	public boolean updateMeeting(Meeting m) {
		if (meeting.ID == m.ID) {
			meeting = m;
			notifyChanged();
			return true;
		} else {
			return false;
		}
	}

	public String toString() {
		return meeting.title;
	}

	/**
	 * Only a real change triggers notifyChanged, so setting the same status twice notifies once.
	 */
	public void setStatus(int status) {
		if (status != this.status) {
			this.status = status;
			notifyChanged();
		}
	}

	public int getCount() {
		return count;
	}
}
