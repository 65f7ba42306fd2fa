/*
 * An empty serializable type; its stream form is just its class and serialVersionUID 1.
 */
package edu.taldetor.hep.panda.media;

import java.io.Serializable;

public class Participant implements Serializable {
	private static final long serialVersionUID = 1L;
}
