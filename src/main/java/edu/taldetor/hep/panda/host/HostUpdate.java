/*
 * An empty serializable type; only its class and serialVersionUID 1 are written.
 */
package edu.taldetor.hep.panda.host;

import java.io.Serializable;

public class HostUpdate implements Serializable {
	private static final long serialVersionUID = 1L;
}
