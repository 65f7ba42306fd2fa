/*
 * Callback contract with a single method that receives the affected Participant.
 */
package com.torvitix;

import edu.taldetor.hep.panda.media.Participant;

public interface ParticipantListener {
  public void participantChanged(Participant participant);
}
