/*
 * Callback that receives a message together with its sender address and a scram flag.
 */
package com.torvitix;

public interface MessageListener
{ 
  public void onMessage(String fromAddress, String message, boolean scram);
  
}
