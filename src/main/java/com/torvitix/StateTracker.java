/*
 * Tracks a status of idle (0), ready (1) or failed (2). setReady also stores a message and a time
 * from TorviTix.currentServerTime, while reset and markFailed clear both. describe gives null when
 * idle; otherwise it gives a bracketed string of prefix, state, separator, time in milliseconds,
 * separator and any non-blank message.
 */
package com.torvitix;

import java.util.Date;

public class StateTracker
{

    public StateTracker()
    {
        state = 0;
        message = null;
        time = null;
    }

    private final String formatTime()
    {
        // Empty whenever no time is stored, which is the case in every state but ready.
        return time == null ? "" : Long.toString(time.getTime());
    }

    protected void reset()
    {
        state = 0;
        message = null;
        time = null;
    }

    public int getState()
    {
        return state;
    }

    protected void markFailed()
    {
        state = 2;
        message = null;
        time = null;
    }

    public boolean isReady()
    {
        return state == 1;
    }

    protected String describe()
    {
        String s = null;
        if(state > 0)
        {
            s = "[" + prefix + state + separator + formatTime() + separator;
            if(message != null && message.trim().length() > 0)
                s = s + message;
            s = s + "]";
        }
        return s;
    }

    protected void setReady(String s)
    {
        state = 1;
        time = TorviTix.currentServerTime();
        message = s;
    }

    private int state;
    private String message;
    private Date time;
    public static final int STATE_FAILED = 2;
    public static final int STATE_READY = 1;
    public static final int STATE_IDLE = 0;
    private static String separator = f.valueOf(6,"");
    private static String prefix = R.insert("",136);
}
