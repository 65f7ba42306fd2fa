/*
 * Exposes a user session: its user name, user object, host, nickname, status message, presence
 * code and state, the underlying connection, and a setter for the current presence.
 */
package com.torvitix;

import com.torvitix.network.PandaConnection;

import edu.taldetor.hep.panda.UserMobile;
import edu.taldetor.hep.panda.im.IMPresenceMob;

public interface Session {
    public abstract String getUsername();

    public abstract UserMobile getUser();

    public abstract String getHost();

    public abstract void setPresence(IMPresenceMob presence);

    public abstract int getPresenceCode();

    public abstract String getNickname();

    public abstract PandaConnection getConnection();

    public abstract String getStatusMessage();

    public abstract int getState();
}
