/*
 * Interface for recording a call's last-active time and supplying its presence.
 */
package com.torvitix;

import edu.taldetor.hep.panda.im.IMPresenceMob;

import java.util.Date;

public interface CallEventSink
{
  public void setLastActive(Date date);
  public IMPresenceMob getPresence();
}
