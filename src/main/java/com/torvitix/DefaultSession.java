/*
 * Extends TimedEntry without adding any members or behaviour.
 */
package com.torvitix;

public class DefaultSession extends TimedEntry
{ 
}
