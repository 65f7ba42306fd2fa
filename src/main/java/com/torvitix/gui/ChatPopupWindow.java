/*
 * Shows one private conversation in a focusable popup and keeps it current from the chat stream.
 * The constructor wires the layout's views and registers with ActivityHub, so chats arrive before
 * open is called, but onChatReceived ignores them until open has set a partner and marked the
 * window active. Sending hands a chatType 1 message to the server connection and also posts it
 * locally, so the sender's own line appears through the same listener path. dismissChat only hides
 * the popup; the close button also clears active, which stops both redisplay and refreshing.
 */
package com.torvitix.gui;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvitix.ActivityHub;
import com.torvitix.ChatListener;
import com.torvitix.IMChatMobile;
import com.torvitix.R;
import com.torvitix.TorviTix;

/**
 * The private chat with one participant, in a popup over the meeting screen.
 * It stays active while hidden, until its close button is pressed.
 */
public class ChatPopupWindow implements ChatListener, View.OnClickListener {
	private final MeetingActivity activity;
	private final PopupWindow popup;
	private final TextView title;
	private final TextView history;
	private final EditText entry;
	private final View sendButton;
	/**
	 * -1 until open supplies a partner, so no user ID matches before then.
	 */
	private int destId = -1;
	private boolean active = false;

	public ChatPopupWindow(MeetingActivity activity, LayoutInflater inflater, View view) {
		this.activity = activity;
		// The fourth argument makes the popup focusable, which lets the EditText take keyboard
		// input.
		popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		title = (TextView) view.findViewById(R.id.chatingWithPrivate);
		history = (TextView) view.findViewById(R.id.emptyspacePrivate);
		entry = (EditText) view.findViewById(R.id.chatEntryPrivate);
		sendButton = view.findViewById(R.id.sendButtonPrivate);
		sendButton.setOnClickListener(this);
		view.findViewById(R.id.closeButtonPrivate).setOnClickListener(this);
		ActivityHub.registerChatListener(this);
	}

	/**
	 * destId is set before refreshDisplay so the history shown is the new partner's, not the
	 * previous one's.
	 */
	public void open(int destId, String name) {
		this.destId = destId;
		title.setText(name);
		active = true;
		refreshDisplay();
		redisplay();
	}

	public boolean isActive() {
		return active;
	}

	public int getDestId() {
		return destId;
	}

	public void redisplay() {
		// Guarded so a call while showing does nothing and a closed chat never reappears; the
		// popup is centred on the activity's decor view.
		if (active && !popup.isShowing()) popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * Hides without clearing active, so a later redisplay brings the same conversation back.
	 */
	public void dismissChat() {
		popup.dismiss();
	}

	public void refreshDisplay() {
		// Rebuilds the whole history each time from the status helper, one "name: message" line
		// per chat, e.g. "Ann: hi\n".
		StringBuilder text = new StringBuilder();
		for (IMChatMobile chat : TorviTix.instance.getStatusHelper().getChats(destId)) {
			text.append(chat.srcIM.name()).append(": ").append(chat.IMMsg).append('\n');
		}
		history.setText(text);
	}

	public void onChatReceived(IMChatMobile chat, boolean historical) {
		// Only type 1 chats with this partner on either side count, so received messages and our
		// own echoed ones both refresh; the refresh is posted to the UI thread because the
		// TextView must be changed there.
		if (active && chat.chatType == 1 && (chat.srcIM.userID == destId || chat.destID == destId)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					refreshDisplay();
				}
			});
		}
	}

	public void onRequestCompleted(int id, int event) {
	}

	public void onClick(View v) {
		if (v == sendButton) {
			String message = entry.getText().toString();
			// An empty entry sends nothing.
			if (message.length() == 0) return;
			IMChatMobile chat = new IMChatMobile(1, TorviTix.instance.getUserInfo(), destId, message, null);
			TorviTix.instance.getPandaConnection().sendIMChat(chat);
			// The local post reaches onChatReceived, since its destID is this partner.
			ActivityHub.postChat(chat, false);
			entry.setText("");
		} else {
			active = false;
			popup.dismiss();
		}
	}
}
