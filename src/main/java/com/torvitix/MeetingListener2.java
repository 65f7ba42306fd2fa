package com.torvitix;

public interface MeetingListener2 {

	public void onRefresh();

	public void onClear();
}
