package com.torvitix;

/**
 * An object which can apply an integer parameter value to itself
 */
public interface ParameterSink {

  public void setIntValue (int val);

  public void setBooleanValue (boolean val);

}
