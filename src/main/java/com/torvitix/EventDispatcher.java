/*
 * Runs the beforeDispatch hook once, then calls dispatch on each Category of the Vector in order;
 * both hooks do nothing by default.
 */
package com.torvitix;

import java.util.Vector;

public class EventDispatcher
{
	private static final long serialVersionUID = -5278011208816099102L;

	
	
	protected void beforeDispatch()
	{
		
	}

	public void dispatch(Category category)
	{
	}

	public void dispatchAll(Vector cats) 
	{
		beforeDispatch();
		for (int i=0; i<cats.size(); i++)
			dispatch((Category)cats.get(i));
	}
	
}
