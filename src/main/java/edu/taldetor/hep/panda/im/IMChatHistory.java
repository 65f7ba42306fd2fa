package edu.taldetor.hep.panda.im;

import java.io.Serializable;
import java.util.ArrayList;

public class IMChatHistory implements Serializable {

    public ArrayList chats = new ArrayList();

    public IMChatHistory(ArrayList c) {
        chats = c;
    }
}
