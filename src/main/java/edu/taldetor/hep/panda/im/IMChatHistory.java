/*
 * Serializable wrapper around a raw ArrayList of chats; the constructor stores the caller's list
 * itself in place of the default empty one.
 */
package edu.taldetor.hep.panda.im;

import java.io.Serializable;
import java.util.ArrayList;

public class IMChatHistory implements Serializable {
	private static final long serialVersionUID = 1L;

    public ArrayList chats = new ArrayList();

    public IMChatHistory(ArrayList c) {
        chats = c;
    }
}
