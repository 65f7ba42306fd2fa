package com.torvitix;

import edu.taldetor.hep.panda.im.MeetingInvitation;

/**
 * A listener interface for receiving meeting invitations
 */
public interface InvitationHandler {

  /**
   * Invoked with a meeting invitation
   */
  public void onInvitation(MeetingInvitation invite);
}
