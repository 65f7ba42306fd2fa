/*
 * Callback interface that receives DBTransport objects through onTransport.
 */
package com.torvitix;

import edu.taldetor.hep.panda.DBTransport;

public interface TransportListener
{

    public abstract void onTransport(DBTransport dbtransport);
}
