/*
 * A serializable settings class that holds no fields beyond its fixed serialVersionUID.
 */
package koala.plugin.settings;

import java.io.Serializable;

public class TranscoderSettings implements Serializable {
	private static final long serialVersionUID = 1L;
}
