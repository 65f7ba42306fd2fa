/*
 * Clock calls onRefresh, on its timer or through refresh, and never onClear.
 */
package com.torvitix;

public interface ClockListener {

	public void onRefresh();

	public void onClear();
}
