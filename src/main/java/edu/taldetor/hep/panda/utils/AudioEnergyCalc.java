/*
 * Declares an empty class, with no fields or methods to call.
 */
package edu.taldetor.hep.panda.utils;

public class AudioEnergyCalc {
}
