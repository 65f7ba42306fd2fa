/*
 * Callback contract for presence changes carrying an added flag, newly added presences, and
 * updated buddy lists.
 */
package com.torvitix;

import edu.taldetor.hep.panda.im.Buddies;
import edu.taldetor.hep.panda.im.IMPresenceMob;

public interface PresenceListener {
    public abstract void onPresenceChanged(IMPresenceMob pres, boolean added);

    public abstract void onPresenceAdded(IMPresenceMob pres);

    public abstract void onBuddiesUpdated(Buddies buddy);
}
