/*
 * Listener interface through which RangeEvent objects are delivered to implementers via onEvent.
 */
package com.torvitix;

import java.util.EventListener;

public interface DataListener
    extends EventListener
{

    public abstract void onEvent(RangeEvent rangeevent);
}
