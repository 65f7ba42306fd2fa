/*
 * An empty serializable type whose stream form holds only its class and serialVersionUID 1.
 */
package edu.taldetor.hep.panda.im;

import java.io.Serializable;

public class MeetingInvitation implements Serializable {
	private static final long serialVersionUID = 1L;
}
