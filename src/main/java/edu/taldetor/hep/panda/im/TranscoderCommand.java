/*
 * Serializable carrier for an int mode, an int vr and a TranscoderSettings object, all public and
 * unset by default.
 */
package edu.taldetor.hep.panda.im;

import java.io.Serializable;

import koala.plugin.settings.TranscoderSettings;

public class TranscoderCommand implements Serializable {

	private static final long serialVersionUID = -2895377128822581141L;

	public int mode;
	public int vr;

	public TranscoderSettings settings;

}
