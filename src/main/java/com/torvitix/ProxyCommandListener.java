/*
 * Callback for a proxy command received together with its mobile user.
 */
package com.torvitix;

import edu.taldetor.hep.panda.UserMobile;
import edu.taldetor.hep.panda.proxy.ProxyCommand;

public interface ProxyCommandListener
{
    void onProxyCommand(ProxyCommand command, UserMobile mobile);
}
