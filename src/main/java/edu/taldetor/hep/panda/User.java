/*
 * An empty serializable type; only its class and serialVersionUID 1 go into a stream.
 */
package edu.taldetor.hep.panda;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
}
