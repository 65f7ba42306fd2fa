/*
 * Tracks meetings for the TorviTix client. Construction registers the tracker with ActivityHub for
 * meeting and update events. sendQuery turns a range and filter choice into a MeetingRequest query
 * string and sends it through the client. The static categorize methods sort a meeting by where
 * its start and end fall relative to Clock.now(). The event handlers print diagnostics when
 * TorviTix.debugLog is set. The client comes from TorviTix.instance at construction, so that
 * instance must be set first for sendQuery to work.
 */
package com.torvitix;

import edu.taldetor.hep.panda.meeting.BasicMeeting;
import edu.taldetor.hep.panda.meeting.Meeting;
import edu.taldetor.hep.panda.meeting.MeetingRequest;
import edu.taldetor.hep.panda.meeting.MeetingUpdate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Performs tracking of meetings.
 */

public class MeetingTracker implements ClockListener, MeetingListener,
    MeetingUpdateListener {
  /**
   * Range codes for sendQuery's first switch; any other value leaves the end date unset.
   */
  public static final int RANGE_TODAY = 0;
  public static final int RANGE_FROM_DATE = 1;
  public static final int RANGE_PAST_WEEK = 2;
  public static final int RANGE_NEXT_WEEK = 3;
  public static final int RANGE_NEXT_MONTH = 4;
  public static final int RANGE_HALF_YEAR = 5;
  public static final int RANGE_YEAR = 6;

  /**
   * Filter codes for sendQuery's second switch; the literal values 1 and 2 there select the
   * meeting-ID list and the current user's ID.
   */
  public static final int FILTER_NONE = 0;
  public static final int FILTER_UNSET = -2;

  private static final long serialVersionUID = -5965696016611541443L;

  /**
   * Compared with req.reqID in onMeetingRequest to decide when to stop handling a reply.
   */
  public int currentReqId = -1;
  public int requestId = -1;
  private String label  = StringTable.insert("",1591);

  public static int categorizeBasic(BasicMeeting meeting) {
    return categorizeDates(meeting.start, meeting.end);
  }

  public static int categorizeMeeting(Meeting meeting) {
    return categorizeDates(meeting.start, meeting.end);
  }

  /**
   * Places the meetings by a certain time.
   *
   * @param start The start date.
   * @param end The end date.
   */
  public static int categorizeDates(Date start, Date end) {

    int res = Category.MODE_OFF;

    // A meeting without an end is MODE_OFF; when end is set and not already past, start must be
    // non-null or start.after throws.
    if (end==null) return res;
    Date leaway = Clock.now();
    // 600000 ms is ten minutes. Example with now 10:00 and end 11:00: start 10:05 is not after
    // 10:10 but is after 10:00, so MODE_MANUAL; start 10:20 gives MODE_AUTO, and start 9:30 gives
    // MODE_OFF.
    Date dateForLateness = new Date(leaway.getTime() + 600000);
    if (end.before(leaway))
      res = Category.MODE_ON;
    else if (start.after(dateForLateness))
      res = Category.MODE_AUTO;
    else if (start.after(leaway))
      res = Category.MODE_MANUAL;
    else
      res = Category.MODE_OFF;
    return res;
  }

  TorviTix client;

  /**
   * 86,400,000 ms; fixed-length days are used for every range except the half-year and year cases.
   */
  static long millisPerDay = 24*60*60*1000;

  /**
   * Sends a query for meetings.
   *
   * @param requestID The request ID #.
   * @param rangeType The range-type that determines that time-range.
   * @param filterType The filter type that determines which filter to obey.
   * @param date The date to begin searching by.
   * @param descr Contains the parameters for searching.
   * @param meetingIDs The meeting IDs.
   */
  public void sendQuery(int requestID, int rangeType, int filterType, Date date, String descr, int [] meetingIDs) {
    String typeName ="";
    String pattern  ="";
    // The default start is the beginning of today in Clock's zone; the today and from-date cases
    // replace it with the start of the given date, which must then be supplied.
    Date start = Clock.startOfDay(Clock.now());
    Date end = null;
    String format = "";

    Calendar cal = Calendar.getInstance(Clock.getTimeZone());

    switch(rangeType) {
      case MeetingTracker.RANGE_TODAY:
        start = Clock.startOfDay(date);
        end = new Date(start.getTime() + millisPerDay - 1);
        format = StringTable.insert("",24);
        break;
      case MeetingTracker.RANGE_FROM_DATE:
        start = Clock.startOfDay(date);
        end = new Date(start.getTime() + millisPerDay - 1);
        break;
      case MeetingTracker.RANGE_PAST_WEEK:
        // End is the last millisecond of today, and start is 6 days and 1 ms before today's
        // midnight, so the window holds the seven days ending today plus the final millisecond of
        // the day before them.
        end = new Date(start.getTime() +millisPerDay - 1);
        start = new Date(end.getTime() - millisPerDay*7);
        break;
      case MeetingTracker.RANGE_NEXT_WEEK:
        end = new Date(start.getTime() + millisPerDay*7 - 1);
        break;
      case MeetingTracker.RANGE_NEXT_MONTH:
        end = new Date(start.getTime() + millisPerDay*30 - 1);
        break;
      case MeetingTracker.RANGE_HALF_YEAR:
        // Calendar arithmetic in the clock's time zone follows real month lengths; subtracting 1
        // ms keeps the end inclusive, as in the other cases.
        cal.setTime(start);
        cal.add(Calendar.MONTH,  6);
        end = new Date(cal.getTimeInMillis()-1);
        break;
      case MeetingTracker.RANGE_YEAR:
        cal.setTime(start);
        cal.add(Calendar.MONTH, 12);
        end = new Date(cal.getTimeInMillis()-1);
        break;
    }

    // Only the today case appends format; every other case leaves it empty.
    String range = MeetingRequest.ReqDateFormat.format(start) + "" +
      MeetingRequest.ReqDateFormat.format(end) + format;

    switch(filterType) {
      case MeetingTracker.FILTER_NONE:
        typeName = "";
        break;
      case 1:
        String ids = "";
        // For filter 1, meetingIDs must be non-null; the IDs are appended in array order.
        for (int i=0; i<meetingIDs.length; i++)
          ids = ids + "" + meetingIDs[i];
        pattern = ids.replaceFirst("", "");
        typeName = "";
        break;
      case 2:
        typeName = "" + client.getUserInfo().userID;
        break;
      default:
        typeName = "";
        break;
    }

    // A null descr adds nothing rather than the text "null".
    String query = "" + range + "" + pattern + "" + typeName + "" + (descr == null ? "" : descr);

    if (TorviTix.debugLog) System.out.println(query);

    if (TorviTix.debugLog) System.out.println(ResourceLookup.valueOf(124,"") + MeetingRequest.ReqDateFormat.format(start) + StringTable.insert("",429) + MeetingRequest.ReqDateFormat.format(end));

    if (TorviTix.debugLog) System.out.println(StringTable.insert("",174) + start + ResourceLookup.valueOf(215,"") + end);

    MeetingRequest req = new MeetingRequest(requestID);
    // Request value 1 is the same value onMeetingRequest tests in its first branch.
    req.request = 1;
    req.query   = query;

    client.sendObject(req);
  }

  /**
   * Creates a new <code>MeetingTracker</code> and registers it for meeting events.
   */
  public MeetingTracker() {
    // Registration happens in the constructor, so each tracker receives ActivityHub events from
    // the moment it is built.
    client = TorviTix.instance;
    ActivityHub.addMeetingListener(this);
    ActivityHub.addUpdateListener(this);
    setTimeZone(Clock.getTimeZone());
  }

  /**
   * Handles the server's response.
   *
   * @param req The request from the server.
   */
  @Override
  public void onMeetingRequest(MeetingRequest req) {
    if (TorviTix.debugLog) System.out.println(StringTable.insert("",120) + req);
    if (req.request == 1) {
      if (TorviTix.debugLog) System.out.println(ResourceLookup.valueOf(5,""));
      if (req.meetingList!=null) {
      }
    }
    else if ( req.meetingList != null ) {
      // Replies with an empty list or a serial other than 1 enter the loop, which prints each
      // meeting when debug logging is on. Serial 0 returns after the first meeting, -1 returns
      // once currentReqId equals req.reqID, and other serials print every meeting.
      if (req.meetingList.size() <= 0 || req.meetingSerial != 1) {
        for (Meeting meeting : (ArrayList<Meeting>) req.meetingList) {
          if (TorviTix.debugLog) System.out.println(StringTable.insert("",1769)+meeting.ID+" "+meeting.title+StringTable.insert("",280)+meeting.description+ResourceLookup.valueOf(6,"")+req.meetingSerial+StringTable.insert("",5)+meeting.advancedMeetingID);
          if (req.advMeeting!=null && TorviTix.debugLog)
            System.out.println(ResourceLookup.valueOf(6,"")+req.advMeeting.ID);
          if (req.meetingSerial==-1) {
            if (currentReqId == req.reqID)
              return;
          } else {
            if (req.meetingSerial==0) {
              if (currentReqId == req.reqID)
                return;
              return;
            }
            if (req.meetingSerial==1) {
              if (currentReqId == req.reqID && req.advMeeting!=null)
                return;
              return;
            }
          }
        }
        return;
      }
    } else if (req.advMeeting!=null && req.advMeeting.meetingDescr!=null) {
      if (TorviTix.debugLog) System.out.println(StringTable.insert("",250)+req.advMeeting);
      Meeting meeting = req.advMeeting.meetingDescr;
      if (req.meetingSerial==-1) {
        if (currentReqId == req.reqID) {
        }
      } else if (req.meetingSerial==0) {
        if (currentReqId == req.reqID) {
        }
      } else if (req.meetingSerial==1 && currentReqId == req.reqID && req.advMeeting!=null) {
      }
    }
  }


  /**
   * Sets the time zone.
   */
  public void setTimeZone(TimeZone timezone) {
  }

  @Override
  public void onRefresh() {
    // Reapplies the clock's zone only when one is set, so a null zone never reaches setTimeZone.
    if (Clock.getTimeZone() != null)
      setTimeZone(Clock.getTimeZone());
  }

  @Override
  public void onClear() {
  };

  /**
   * Performs an update on a meeting.
   *
   * @param update The meeting update.
   */
  @Override
  public void onMeetingUpdate(MeetingUpdate update) {
    if (TorviTix.debugLog) System.out.println(ResourceLookup.valueOf(224,"") + update);
    // Prints the result and the meeting when debug logging is on; this handler assigns no fields
    // of the tracker.
    if (update.delete) {
      if (update.result != null) {
        String result = update.result;
      } else {
        StringTable.insert("",320);
      }
    }
    if (update.result != null) {
      if ((TorviTix.debugLog)) System.out.println(StringTable.insert("",242)+update.result);
    }

    if (update.meeting != null)
      if (TorviTix.debugLog) System.out.println(ResourceLookup.valueOf(163,"")+update.meeting.title+"\n"+update.meeting.description+StringTable.insert("",296)+update.meeting.ID);
  }
}
