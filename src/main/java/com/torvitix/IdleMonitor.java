/*
 * Singleton holding the idle, away and mute settings. It forwards idle-away events to a static
 * listener list, maps status keys to display values through parallel arrays, and filters which
 * presences are tracked. The constructor registers itself as the instance and captures
 * TorviTix.instance. isTrackable uses that client to leave out the current user.
 */
package com.torvitix;

import edu.taldetor.hep.koala.listeners.IdleListener;
import edu.taldetor.hep.panda.im.IMPresenceMob;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Pattern;

public class IdleMonitor implements IdleListener
{ public static Hashtable table;
  public static  String statusHidden = R.insert("", -44);
  public static  String keyOne = R.insert("", 12);
  public static  String statusBusy = ResourceLookup.valueOf(196, "");
  public static  String keyTwo = ResourceLookup.valueOf(61, "");
  public static  String keyThree = ResourceLookup.valueOf(120, "");
  public static  String keyFour = ResourceLookup.valueOf(5, "");
  public static  String keyFive = ResourceLookup.valueOf(11, "");
  public static  String keySix = R.insert("", 3);
  public static  String keySeven = ResourceLookup.valueOf(326, "");
  public static  String keyEight = R.insert("", 296);
  static  String keyNine = R.insert("", 49);
  static  String keyTen = R.insert("", 53);
  public static  String [] keys = {keyOne, keyFour, ResourceLookup.valueOf(180, ""), statusBusy, keyTwo, statusHidden};
  /**
   * Parallel to keys: values[i] is the translation of keys[i]. It starts with every entry null.
   */
  public static String [] values = new String[keys.length];

  
  /**
   * Linear search through keys. A matched key returns its slot in values, which stays null until
   * assigned. An unknown key comes back unchanged.
   */
  public static String translate(String key)
  { int index = -1;
    for (int i=0; i<keys.length; i++)
      if (keys[i].equals(key))
      { index = i; break; }
    return index > -1 ? values[index] : key;
  }

  static int retryLimit = 6;
  static int retryCount = 6;
  static Pattern numberPattern = Pattern.compile(R.insert("", 132));
  
  /**
   * A static, unsynchronized list shared by every instance.
   */
  private static ArrayList listeners = new ArrayList();
  public static void removeListener(IdleListener listener)
  { listeners.remove(listener); }
  
  public static void addListener(IdleListener listener)
  { listeners.add(listener); }
 
  
  public static IdleMonitor instance   = null;
  
  /**
   * Lazy creation without locking. Any direct new IdleMonitor() also replaces the instance.
   */
  public static IdleMonitor getInstance()
  { if (instance == null)
      instance = new IdleMonitor();
    return instance;
  }
  public IdleMonitor()
  { instance = this;
    client = TorviTix.instance;
  }
  
  private boolean autoAway = true;
  private int idleThreshold = 60;
  private boolean muted = false;
  private int awayDelay = 15;
  private boolean idleFlag = false;
  private TorviTix client = null;
  
  public synchronized void setMuted(boolean muted)
  { this.muted = muted; }
  
  public synchronized void setAwayDelay(int delay)
  { awayDelay = delay; }
  
  public int getAwayDelay()
  { return awayDelay; }
  
  public synchronized void setIdleFlag(boolean flag)
  { idleFlag = flag; }
  
  public boolean isIdleFlag()
  { return idleFlag; }
  
  public synchronized void setIdleThreshold(int threshold)
  { idleThreshold = threshold; }
  
  public boolean isMuted()
  { return muted; }
  
  public int getIdleThreshold()
  { return idleThreshold; }
  
  public synchronized void setAutoAway(boolean autoAway2)
  { autoAway = autoAway2; }
  
  public boolean isAutoAway()
  { return autoAway; }
  
  public void configureAway(boolean enabled, int threshold)
  { setAutoAway(enabled);
    setIdleThreshold(threshold);
  }
  
  /**
   * Passes the event to each registered listener in the order they were added.
   */
  @Override
  public void setIdleAway(Date date, boolean idle)
  { for (int i=0; i<listeners.size();i++)
      ((IdleListener)listeners.get(i)).setIdleAway(date, idle);
  }

  public void configureMute(boolean muted, int delay)
  { setMuted(muted);
    setAwayDelay(delay);
  }
  
  /**
   * Tracks only a non-null presence whose user id is below 1000000000 and is not the current user.
   * The busy and hidden statuses are also excluded.
   */
  public boolean isTrackable(IMPresenceMob presence) 
  { return presence != null && 
    presence.user.userID < 1000000000 && 
    presence.user.userID != client.getUserInfo().userID && 
    !statusBusy.equals(presence.status) && 
    !statusHidden.equals(presence.status); } 
}
