/*
 * Runs the in-meeting screen of a video meeting client. onCreate wires the toolbar buttons,
 * participant list, chat panel, private-talk section and video views, and then keeps them in step
 * with the shared session object. Chat, presence, login, phone and timer events arrive on other
 * threads and reach the UI thread either through runOnUiThread or through a Handler that acts on
 * whichever key a message Bundle carries. Meeting options are parsed once per meeting into static
 * flags, and those flags gate chat, private calls and the camera and microphone controls.
 * leaveMeeting tears down media and resets the statics, so the next meeting reloads its options.
 */
package com.torvitix.gui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvitix.ActivityHub;
import com.torvitix.ChatListener;
import com.torvitix.PresenceView;
import com.torvitix.ChatStore;
import com.torvitix.IMChatMobile;
import com.torvitix.PresenceStore;
import com.torvitix.R;
import com.torvitix.TorviTix;
import com.torvitix.f;

import edu.taldetor.hep.panda.UserMobile;
import edu.taldetor.hep.panda.im.IMPresenceMob;
import edu.taldetor.hep.panda.meeting.Meeting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The video meeting main activity class
 */
public class MeetingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, 
				ChatListener, TextView.OnEditorActionListener, PresenceView, AdapterView.OnItemLongClickListener {
	
	/**
	 * Static, so code outside this instance can set it. onCreate and onResume call leaveMeeting at
	 * once while it is true, and onPause and onDestroy clear it back to false.
	 */
	public static boolean finishing = false;
	/**
	 * Static camera state read by dialogs, callbacks and the delayed auto-start thread. The code
	 * that sets it to true or false also calls startCamera or stopCamera on the encoder and swaps
	 * the camera button image.
	 */
	public static boolean cameraActive = false;
	public static boolean videoEnabled = true; 
	/**
	 * Static, so the microphone state outlives a recreated activity. The code that flips it also
	 * calls setPresenceEnabled with the same value and swaps the mic button image, and it blanks
	 * the mic meter when turning off.
	 */
	private static boolean micOn = false;
	/**
	 * Video mode sent to the connection: 20 when video is on and Wi-Fi is available, 19 when video
	 * is on without Wi-Fi, and 5 when video is off or after leaving. See setVideoMode, onCreate
	 * and leaveMeeting.
	 */
	public static int videoMode = 20;
	private Button raiseHandButton;
	private Drawable handOffDrawable;
	private Drawable handOnDrawable;
	private Drawable handDisabledDrawable;
	private Button torviTixButton;
	private Drawable torviTixLogoDrawable;
	private Button micButton;
	private Drawable micOffDrawable;
	private Drawable micOnDrawable;
	private Drawable speakersOffDrawable;
	private Drawable speakersOnDrawable;
	private Button cameraButton;
	private Drawable cameraOffDrawable;
	private Drawable cameraOnDrawable;
	private Button chatButton;
	private Drawable chatOffDrawable;
	private Drawable chatOnDrawable;
	private TextView textChatView;
	private Button participantsButton;
	private Drawable participantsOffDrawable;
	private Drawable participantsOnDrawable;
	private TextView participantCountView;
	private Button speakersButton;
	VideoEncodeView encodeView;
	private VideoDecodeView decodeView;
	private ListView participantsList;
	/**
	 * Eight meter images, from index 0 for silence to index 7 for the loudest band. updateVuMeters
	 * picks one image per meter on each 100 ms tick.
	 */
	private Drawable vuLevel0;
	private Drawable vuLevel1;
	private Drawable vuLevel2;
	private Drawable vuLevel3;
	private Drawable vuLevel4;
	private Drawable vuLevel5;
	private Drawable vuLevel6;
	private Drawable vuLevel7;
	/**
	 * True only between onResume and onPause. The delayed camera start and updateMeetingState
	 * check it, so the camera is never started from there while the activity is paused.
	 */
	private static boolean resumed = false;
	/**
	 * Assigned near the end of onCreate and cleared in onDestroy, so getInstance returns null
	 * during early creation and after destruction.
	 */
	private static MeetingActivity instance = null;
	private static boolean reverseOrientation = false;
	
	private Button vuMicButton;
	private Button vuSpeakerButton;
	/**
	 * Static guard, so loadPreferences runs only on the first onCreate of a meeting and a
	 * recreated activity keeps the parsed options without repeating the auto-start. leaveMeeting
	 * clears it for the next meeting.
	 */
	private static boolean initialized = false;
	
	/**
	 * Participation modes parsed from the meeting options. 0 hides the control, 4 always
	 * auto-starts, 2 auto-starts unless the auto-participate preference is set, and 3 never
	 * auto-starts. Any other value, including the default 1, auto-starts only when the user's own
	 * auto preference is on.
	 */
	private static int micMode  = 1;
	private static int cameraMode = 1;
	
	// Meeting options bits
	private static byte optionBits = 0;
	/**
	 * Integer bitfield taken from the meeting's IM option. loadPreferences tests it against the
	 * four masks below, and each match sets one of the four boolean flags above.
	 */
	private static int optionMask = 0;
	
	// optionBits options
	private static boolean allowPrivate = false;          // 1
	private static boolean allowAnyChat = false;          // 2
	private static boolean restrictChat = false;          // 4
	private static boolean chatDisabled = false;          // 8
	private static boolean inputLocked = false;           // 16
	private static boolean chatLimited = false;           // 32
	
	// optionMask options
	private static boolean privateCallAllowed = false;
	private static boolean showAudioAll = false;
	private static boolean privateCallLimited = false;
	private static boolean extraFlag = false;
	
	// Masks for the optionMask options
	private static final int flagModerator = Integer.parseInt("0" + f.valueOf(123, ""), 2);
	private static final int flagAudioAll = Integer.parseInt("0" + R.insert("", 1), 2);
	private static final int flagRaiseHand = Integer.parseInt("0" + R.insert("", 39), 2);
	private static final int flagPrivateChat = Integer.parseInt("0" + R.insert("", 165), 2);
	
	
	/**
	 * The shared session object, taken from TorviTix.instance in onCreate. Almost every action
	 * here goes through it.
	 */
	TorviTix session;      //the main session object
	/**
	 * Adapter backed by the participants list below. refreshParticipants clears it and re-adds
	 * every presence from the store, so adapter positions match the store's order.
	 */
	private ArrayAdapter<IMPresenceMob> participantAdapter;
	private ArrayList<IMPresenceMob> participants = new ArrayList<IMPresenceMob>();
	/**
	 * Holds the vector last returned by the presence store, and it is replaced on each refresh.
	 * The private-chat highlight in onChatReceived synchronizes on it while walking the adapter.
	 */
	protected Vector<IMPresenceMob> participantList = new Vector<IMPresenceMob>();
		
	private ListView chatListView;
	private RelativeLayout chatSendLayout;
	private ChatPopupWindow chatPopup;
	/**
	 * Speaker output state. Turning it off stops the settings' running flag and blanks the speaker
	 * meter. The phone listener turns it off when a call goes off hook and back on when the line
	 * returns to idle.
	 */
	private boolean speakersOn = true;
	/**
	 * True while the full chat panel is shown. While it is false, incoming meeting chats raise
	 * unreadCount and the chat badge displays that count.
	 */
	private boolean chatOpen = false;
	private boolean participantsOpen = true;
	/**
	 * Tracks the button bar. The vertical fling and menu item 0 both toggle it, and
	 * onPrepareOptionsMenu reads it to set the menu title.
	 */
	private boolean buttonsOpen = true;
	/**
	 * Starts true so that the first refreshControls call hides the private-talk section when no
	 * private audio is active.
	 */
	private boolean aparteOpen = true;
	private int unreadCount = 0;
	private Drawable logoMenuOffDrawable;
	private Button menuLogoButton;
	private TextView chatView;	
	private Drawable smileDrawable;
	private Drawable smileBigDrawable;
	private Drawable winkDrawable;
	private Drawable sadDrawable;
	private Drawable kissDrawable;
	private Drawable tongueDrawable;
	private Drawable bellDrawable;
	ChatStore chatStore = null;
	/**
	 * Last chat vector taken from the store. refreshChat synchronizes on it while building the
	 * adapter, and it stays as it was if the store is null.
	 */
	private Vector<IMChatMobile> chatMessages = new Vector<IMChatMobile>(); 
	String unusedText = null;
	private ListView chatList;
	private ArrayAdapter<Spanned> chatAdapter;
	private EditText chatEntry;
	private TextView emptySpaceView;
	private Button sendButton;
	private PresenceStore presenceStore;
	private Toast toast;
	private MediaPlayer chatSound;
	private RelativeLayout zoomLayout;
	private TextView zoomLabel;
	private Drawable zoomIconDrawable;
	private Button zoomIconButton;
	/**
	 * Static, so a recreated activity knows the last zoom; onResume uses it to show the zoom panel
	 * above 1.0 and hide it otherwise.
	 */
	private static float zoomLevel = 1.0f;

	private AudioManager audioManager = null;
	private int maxVolume = 0;
    private int currentVolume = 0;
    
    /**
     * Mirrors the audio mode applied in onCreate. onDestroy restores the session's saved mode and
     * speakerphone state instead of these fields.
     */
    private int audioMode = 0;
    /**
     * Speakerphone preference, first loaded from shared preferences and then replaced by the value
     * the system reports. The phone listener reapplies it when a call ends.
     */
    private boolean speakerphoneOn = true;
	
	/**
	 * Both timers are cancelled in onDestroy. Their tasks post to the handler, because a
	 * java.util.Timer runs on its own thread and may not touch views.
	 */
	private Timer vuTimer;
	private Timer clockTimer;	
	
	private Button aparteEndButton;
	private TextView aparteWithView;
	private EditText privateEntry;
	private CheckBox audioAllCheck;
	
	/**
	 * Package-visible static, recomputed in refreshControls and refreshModeratorState. It exempts
	 * the user from the input lock and chat limits, and it widens who may be chatted with.
	 */
	static boolean moderatorActive = false;
	/**
	 * Creation time in milliseconds. onChatReceived suppresses alert sounds and vibration for
	 * meeting chats arriving within 10 s of it.
	 */
	private long startTime;
	
	private TextView menuText;

	private final int callStateIdle = 0;
	private final int callStateRinging = 1;
	private final int callStateOffhook = 2;
	private final int callStateExtra = 3;

	/*
	 * A simple subclass of GestureListener
	 */
	class MeetingGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * A double tap switches cameras only when the encoder reports more than one. Returning
		 * false leaves the event unconsumed.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (encodeView.getCameraCount() > 1) {
				encodeView.switchCamera();
			}
			return false;
		}
		
		/**
		 * Flings are ignored while the decoded video is zoomed past 1.0. A horizontal fling needs
		 * a speed and a distance over 50 and a vertical drift under a third of the horizontal
		 * distance. For example, dx 120 with dy 30 passes (30 < 40), while dx 120 with dy 50 fails
		 * and is then tried as a vertical fling.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Only respond if not zoomed
			if (decodeView.getZoom() > 1.0f) {
				return false;
			}
			// Check for horizontal scroll
			float deltaX = Math.abs(e1.getX() - e2.getX());
			float deltaY = Math.abs(e1.getY() - e2.getY());
			float velX = Math.abs(velocityX);
			float velY = Math.abs(velocityY);
			if ((velX > 50) && (deltaX > 50) && (deltaY < (deltaX/3))) {
				RelativeLayout partLayout = (RelativeLayout)findViewById(R.id.participantsLayout);
				// Right to left shows the participants panel and left to right hides it. Each
				// branch acts only when the panel is in the opposite state, and it keeps the
				// button image in sync.
				if (e1.getX() > e2.getX()) {
					// Horizontal scroll right to left
					if (!participantsOpen) {
						partLayout.setVisibility(View.VISIBLE);
						participantsOpen = true;
						participantsButton.setBackgroundDrawable(participantsOnDrawable);
					}
				} else {
					// Horizontal scroll left to right
					if (participantsOpen) {
						// The panel ends in GONE, so it gives up its layout space instead of
						// leaving a blank area.
						partLayout.setVisibility(View.INVISIBLE);
						partLayout.setVisibility(View.GONE);
						participantsOpen = false;
						participantsButton.setBackgroundDrawable(participantsOffDrawable);
					}
				}
				return true;
			}
			
			// check for vertical scroll
			if ((velY > 50) && (deltaY > 50) && (deltaX < (deltaY/3))) {
				RelativeLayout buttonsLayout = (RelativeLayout)findViewById(R.id.buttonsLayout);
				if (e1.getY() > e2.getY()) {
					// Vertical scroll bottom to top
					if (buttonsOpen) {
						buttonsLayout.setVisibility(View.INVISIBLE);
						buttonsLayout.setVisibility(View.GONE);
						buttonsOpen = false;
					} 
				} else {
					// Vertical scroll top to bottom
					if (!buttonsOpen) {
						buttonsLayout.setVisibility(View.VISIBLE);
						buttonsOpen = true;
					} 
				}
				return true;
			}
			return false;
		}
		
	}
	
	private GestureDetector gestureDetector;
	View.OnTouchListener touchListener;
	
	/**
	 * Display the leave meeting dialog
	 */
	private final void showLeaveDialog() {
		// The dialog cannot be dismissed with back or an outside touch, so only its two buttons
		// close it. The positive button clears cameraActive and then leaves the meeting.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.insert("", 272) + getAppName() + "")
		       .setCancelable(false)
		       .setPositiveButton(f.valueOf(246, ""), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   cameraActive = false;
		               leaveMeeting();
		           }
		       })
		       .setNegativeButton(R.insert("", 6), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
		
		// Set up yes/no button display
		float scale = getResources().getDisplayMetrics().density;
		Button yesBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		if (yesBtn != null) {
			yesBtn.setBackgroundResource(R.layout.roundedbutton);
			yesBtn.setHeight((int) (50 * scale));
			yesBtn.setWidth((int) (80 * scale));	
			ViewGroup.LayoutParams params = yesBtn.getLayoutParams();
			((ViewGroup.MarginLayoutParams)params).setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
			yesBtn.setLayoutParams(params);
		}
		Button noBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (noBtn != null) {
			noBtn.setBackgroundResource(R.layout.roundedbutton);
			noBtn.setHeight((int) (50 * scale));
			noBtn.setWidth((int) (80 * scale));
			ViewGroup.LayoutParams params = noBtn.getLayoutParams();
			((ViewGroup.MarginLayoutParams)params).setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
			noBtn.setLayoutParams(params);
		}
	}
	
	
	/**
	 * Access the instance to be able to do GUI updates
	 * @return the current Meeting activity instance
	 */
	public static MeetingActivity getInstance() {
		return instance;
	}

	/**
	 * @return true while the activity is resumed
	 */
	public static boolean isActivityResumed() {
		return resumed;
	}

	/**
	 * @return true if the meeting allows chat with anyone
	 */
	public static boolean isAnyChatAllowed() {
		return allowAnyChat;
	}
	
	  /*
	   * Orientation detection method. Records whether the display is in a reversed
	   * orientation. Called every second from a timer.
	   */
	  private final void updateOrientation() {
	     // The reported rotation is relative to the device's natural orientation, so the screen
	     // aspect ratio is used to tell whether that natural orientation is portrait. For example,
	     // ROTATION_90 with a screen wider than tall means a portrait-natural device.
	     int or = getWindowManager().getDefaultDisplay().getRotation();

	     DisplayMetrics metrics = new DisplayMetrics();
	     getWindowManager().getDefaultDisplay().getMetrics(metrics);
	     int actualWidth = metrics.widthPixels;
	     int actualHeight = metrics.heightPixels;

	     // true when the device's natural orientation is portrait
	     boolean portraitDevice = (((or == Surface.ROTATION_0) || (or == Surface.ROTATION_180)) &&
	     		(actualHeight > actualWidth)) ||
	     		(((or == Surface.ROTATION_90) || (or == Surface.ROTATION_270)) &&
	    		 (actualWidth > actualHeight));

	     // Maps rotation to an orientation constant according to the natural orientation. For
	     // example, a portrait-natural phone at ROTATION_270 gives REVERSE_LANDSCAPE, and a
	     // landscape-natural tablet at ROTATION_90 gives PORTRAIT. An unknown rotation is logged
	     // and treated as LANDSCAPE.
	     int orientation;
	     if (!portraitDevice) {
	    	 switch (or) {
	    	 	case Surface.ROTATION_0:
	    	 		orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    	 		break;
	    	 	case Surface.ROTATION_90:
	    	 		orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    	 		break;
	    	 	case Surface.ROTATION_180:
	    	 		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	    	 		break;
	    	 	case Surface.ROTATION_270:
	    	 		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	    	 		break;
	    	 	default:
	    			Log.e(f.valueOf(3, ""), R.insert("", 63));
	    			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    			break;
	    	 }
	     } else {
	    	 switch (or) {
    	 		case Surface.ROTATION_0:
    	 			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    	 			break;
    	 		case Surface.ROTATION_90:
    	 			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    	 			break;
    	 		case Surface.ROTATION_180:
    	 			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    	 			break;
    	 		case Surface.ROTATION_270:
    	 			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    	 			break;
    	 		default:
    				Log.e(f.valueOf(306, ""), f.valueOf(-84, ""));
    				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    				break;
    	 	}
	     }
	     // Only the two reversed orientations set the flag, which isReversedOrientation exposes
	     // statically.
	     if ((orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
	    		|| (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)) {
	    	 reverseOrientation = true;
	     } else {
	    	 reverseOrientation = false;
	     }
	}

	public static boolean isReversedOrientation() {
		return reverseOrientation;
	}
	
	/**
	 * Show the leave dialog when back button is pressed
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both key-down and key-up and returns true, so the default back
		// handling never finishes the activity. Only key-up opens the leave dialog, which gives
		// one dialog per press. Other back actions and all other keys go to the superclass.
		boolean result = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Do nothing at this point
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				showLeaveDialog();
			} else {
				result = super.dispatchKeyEvent(event);
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	/**
	 * Set the videoMode value
	 * @param on the new settings for video mode
	 */
	final void setVideoMode(boolean on) {
		// For example, false gives mode 5, and true gives mode 20 on Wi-Fi or 19 otherwise.
		// videoEnabled is updated to match, so a later onCreate picks the same family of modes.
		if (on == false) {
			videoEnabled = false;
			videoMode = 5;
		} else {
			if (Login.wifiAvailable) {
				videoMode = 20;			
			} else {
				videoMode = 19;
			}
			videoEnabled = true;
		}
		// The mode is pushed to the connection on every call, even when it has not changed.
		session.getPandaConnection().setVideoMode(null, videoMode);
	}
	
	/**
	 * Show the requested text string as a toast, kept visible for several seconds
	 * @param message the text to display
	 */
	final void showToast(String message) {
		// Built before switching threads so the runnable captures a final copy. The app name and a
		// separator prefix every message.
		final String toastMessage = getAppName() + f.valueOf(3, "") + message;
		this.runOnUiThread(new Runnable() {
			public void run() {
				final Context context = getApplicationContext();
				// Assigns the shared toast field, so the countdown below re-shows whichever toast
				// was created last. A second showToast within six seconds replaces the toast that
				// both countdowns keep showing.
				toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT);
				toast.show();

				// A LENGTH_SHORT toast alone disappears after a few seconds. Calling show again at
				// each one-second tick and at the finish after 6000 ms keeps it on screen for
				// roughly six seconds plus one last short display.
				new CountDownTimer(6000, 1000)
				{
				    public void onTick(long millisUntilFinished) {toast.show();}
				    public void onFinish() {toast.show();}
				}.start();
			}
	    });		
	}
	
	
	/**
	 * Process the messages posted to the activity
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (TorviTix.debugLog)
       		     Log.e(f.valueOf(35, ""), f.valueOf(1665, "") + msg.getData());
        	// Keys are tested in this order and the first one present decides the action, so a
        	// bundle carrying two known keys runs only the earlier branch. A bundle with none of
        	// the keys is ignored.
        	if (msg.getData().containsKey(R.insert("", 6))) {
                 refreshParticipants();
                 } 
        	else if (msg.getData().containsKey(R.insert("", 164))) {
                refreshChat();
                } 
        	else if (msg.getData().containsKey(R.insert("", 131))) {
             showToast(msg.getData().getString(R.insert("", 17)));
        	} 
        	
        	else if (msg.getData().containsKey(f.valueOf(103, ""))) {
                leaveMeeting();
        	} 
        	else if (msg.getData().containsKey(f.valueOf(116, ""))) {
                // Carries the participation state and an optional message for updateMeetingState,
                // which shows or hides the presenter controls.
                boolean loggedInMeeting = msg.getData().getBoolean(R.insert("", 25));
                String message = msg.getData().getString(f.valueOf(94, ""));
                updateMeetingState(loggedInMeeting,message);
        	}
            else if (msg.getData().containsKey(f.valueOf(52, ""))) {
                boolean enabled = msg.getData().getBoolean(R.insert("", 94));
                setHandRaiseEnabled(enabled);
        	}
        	else if (msg.getData().containsKey(R.insert("", 118))) {
        		// An invite carries the peer name, the invite text and a connection ID.
        		// showAparteInvite echoes the connection ID back in its reply.
        		String aparteWith = msg.getData().getString(f.valueOf(246, ""));
           		String text = msg.getData().getString(R.insert("", 1581));
           		int connection = msg.getData().getInt(f.valueOf(345, ""));
           		showAparteInvite(connection, aparteWith, text);
        	} 
        	else if (msg.getData().containsKey(f.valueOf(173, ""))) {
                enterAparte();
        	} 
        	else if (msg.getData().containsKey(f.valueOf(180, ""))) {
        		endAparte();
        	}
        	else if (msg.getData().containsKey(f.valueOf(222, ""))) {
        		showErrorDialog(msg.getData().getString(R.insert("", 1225)));
        	}
        	else if (msg.getData().containsKey(f.valueOf(5, ""))) {
        		// Pushes the new zoom factor to the label and panel.
        		setZoomLevel(msg.getData().getFloat(f.valueOf(97, "")));
        	}
        }
	};

    /**
     * Refresh the participant list
     */
    private final void refreshParticipants() {
    	// Rebuilds the adapter from scratch instead of comparing lists. The loop counter equals
    	// the number of presences added, and that number becomes the participant count. Nothing
    	// happens when the store or the vector it returns is null, so the previous list stays on
    	// screen.
    	if (TorviTix.debugLog)
   		     Log.i(f.valueOf(304, ""), f.valueOf(-47, "") + Thread.currentThread().getId());
        if (presenceStore != null) {
        	synchronized (participantList) {
                participantList = presenceStore.getPresences();
	            if (participantList != null) {
                    participantAdapter.clear();       
                    int index = 0;
                    for (IMPresenceMob user : participantList) {
                        participantAdapter.add(user);
                        index++;
                    }
                    // Update the participant list count
                    participantCountView.setText("" + index);
                    participantCountView.invalidate();					
	            }
        	}
        }
    }
	
    /**
     * Request refresh of chat text
     */
	private final void requestRefresh() {
       // Only posts a message, so it can be called from background threads such as the startup
       // refresh thread; refreshChat then runs on the handler's thread. Nothing is sent once
       // onDestroy has cleared the handler.
       if (TorviTix.debugLog)
		     Log.i(R.insert("", 136), R.insert("", 124));

       if (handler != null) {
          Message msg = handler.obtainMessage();
          Bundle requestBundle = new Bundle();
          requestBundle.clear();
          requestBundle.putString(R.insert("", 166), R.insert("", 264));
          msg.setData(requestBundle);
          handler.sendMessage(msg);
       }
	}
	
    /**
     * Refresh the chat display list
     */
	private final void refreshChat() {
		
       // Reloads the chats from the store, passing -1, and rebuilds the adapter. When chatLimited
       // is on and the user is not a moderator, only messages whose sender is this user are
       // listed. Each message has its emoticons replaced and is parsed as HTML with inline images.
       if (TorviTix.debugLog)
		     Log.i(R.insert("", 1755), f.valueOf(2499, "") + chatOpen);
       
		if (chatStore != null) {
			chatMessages = chatStore.getChats(-1);
		}
		chatAdapter.clear();
		if (chatMessages != null) {
			String message;
			int index;
			synchronized (chatMessages) {
				message = null;
				index = 0;
				for (IMChatMobile chat : chatMessages) {
					if ((chatLimited == true) && (moderatorActive == false)) {
						if (chat.srcIM.userID != session.getUserInfo().userID) {
							continue;
						}
					}
					message = replaceEmoticons(chat.IMMsg);
					chatAdapter.add(Html.fromHtml(message,imageGetter,null));
					index++;
				}
			}
			// message holds the last chat that was listed, so the collapsed one-line view shows
			// the newest visible message, and the list scrolls to index, which equals the number
			// of entries listed. When nothing was listed, both keep their previous state.
			if (message != null) {
			
				chatView.setText(Html.fromHtml(message,imageGetter,null));
				chatList.smoothScrollToPosition(index);
			}
		}
		// The count shows only while the panel is closed and chat is not limited for this user;
		// otherwise the badge is blank. unreadCount itself is raised and reset in onChatReceived
		// and onClick.
		if ((chatOpen == false) && ((chatLimited == false) || (moderatorActive == true))) {
			textChatView.setText("" + unreadCount);
		} else {
			textChatView.setText("");
		}
		textChatView.invalidate();
	}
	
	/**
	 * Show a toast indication
	 * @param info the indication to show
	 */
	private final void showNotice(String info) {
		showToast(R.insert("", 29) + info);
	}
	
	/*
	 * Show the private chat again if it belongs to this participant.
	 * Called when a participant presence is added
	 */
	private final void showChatForParticipant(IMPresenceMob presence) {
		// Matches on the popup's destination user ID, so only an open popup with this exact
		// participant is shown again.
		if (chatPopup.isActive() && (chatPopup.getDestId() == presence.user.userID)) {
			chatPopup.redisplay();
		}
	}
	
	/*
	 * Hide the private chat if it belongs to this participant.
	 * Called when a participant presence changes
	 */
	private final void hideChatForParticipant(IMPresenceMob presence) {
		if (chatPopup.isActive() && (chatPopup.getDestId() == presence.user.userID)) {
			chatPopup.dismissChat();
		}
	}
	
	/**
	 * Image getter class needed to load smilies from HTML code
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
        // Html.fromHtml calls this for each image tag. Exact, case-sensitive matches return a
        // drawable whose bounds onCreate set to its intrinsic size, because a drawable with empty
        // bounds draws nothing. Any other source returns null.
        public Drawable getDrawable(String source) {
        	// swap chat image tags with actual drawable
        	if (source.compareTo(R.insert("", 96)) == 0) return smileDrawable;
        	if (source.compareTo(R.insert("", 1003)) == 0) return smileBigDrawable;
        	if (source.compareTo(R.insert("", 6)) == 0) return winkDrawable;
        	if (source.compareTo(R.insert("", 238)) == 0) return sadDrawable;
        	if (source.compareTo(f.valueOf(201, "")) == 0) return kissDrawable;
        	if (source.compareTo(R.insert("", 164)) == 0) return tongueDrawable;
        	if (source.compareTo(f.valueOf(232, "")) == 0) return bellDrawable;
        	
            return null;
        };
};

    /**
     * Process a tap on an array item
     * 
     */
public synchronized void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
	if (TorviTix.debugLog)
      Log.i(R.insert("", 119), f.valueOf(2183, "") + Thread.currentThread().getId() + R.insert("", -81) + adapter);
	if (adapter == participantsList) {
		IMPresenceMob presence = participantAdapter.getItem(position);
		if (TorviTix.debugLog)
			Log.i(f.valueOf(1739, ""), f.valueOf(150, "") + presence + R.insert("", 160) + position);
		// Integer division drops the low six digits. For example, 1998000042 / 1000000 = 1998, and
		// 1998 × 1000000 = 1998000000 matches one of the four ranges, so that row is skipped when
		// the presence has a location.
		int prefix = presence.user.userID / 1000000;
		boolean event = (presence.user.location != null) && 
							   (((prefix * 1000000) == 1999000000) || ((prefix * 1000000) == 1998000000)
							   || ((prefix * 1000000) == 1995000000) || ((prefix * 1000000) == 1993000000));  
		// Skip the special user ID ranges
		if (event) return;
		// Any ID above 1000000 returns here as well, so only IDs up to 1000000 that are not the
		// user's own can open the chat popup.
		if (presence.user.userID > 1000000) return;
		if (presence.user.userID == session.getUserInfo().userID) return;
		if (v != null) {
			// The tapped row is painted black. onChatReceived paints rows blue to flag incoming
			// private messages, so this also clears that flag.
			v.setBackgroundColor(Color.BLACK);	
		} else {
			Log.e(R.insert("", 3355), R.insert("", 7));
		}
		// Check if private chat is allowed or is moderator
		boolean isModerator = session.isModerator(presence.user, session.getCurrentMeeting()); 
		boolean reply = true;
		// reply starts true and each enabled flag overwrites it in turn, so the later flag wins.
		// allowPrivate allows only a moderator user, or a moderator peer with existing chats.
		// allowAnyChat then forces true, and restrictChat applies last and requires a moderator on
		// either side. For example, allowPrivate plus restrictChat with a non-moderator peer opens
		// only if this user is a moderator.
		if (allowPrivate == true) {
			boolean chatActive = false;
			Vector<IMChatMobile> allChats = chatStore.getChats(presence.user.userID);
			if (allChats != null) {
				if ((allChats.isEmpty() == false)) {
					chatActive = true;
				}
			}
		   reply = ((moderatorActive == true) || ((isModerator == true) && (chatActive == true)));
		}
		if (allowAnyChat == true) {  // Always show if any chat is allowed
			reply = true;
		}
		if (restrictChat == true) {
			reply =  ((moderatorActive == true) || (isModerator == true));
		}
		if (reply == true) {
		    chatPopup.open(presence.user.userID,presence.user.name());
	    }
       } else if (adapter == chatList) {
		Spanned message = chatAdapter.getItem(position);
		if (TorviTix.debugLog)
		   Log.i(f.valueOf(218, ""), f.valueOf(99, "") + message + f.valueOf(172, "") + position);

		// Splits the tapped message on spaces and opens a dialog for the first token that starts
		// with either prefix; the loop breaks there, so only one dialog opens per tap.
		String[] tokens = message.toString().split(" ");
		for (int index=0; index<tokens.length; index++) {
			if (tokens[index] == null) continue;
			if (tokens[index].startsWith(R.insert("", 4)) || tokens[index].startsWith(f.valueOf(5, ""))) {
				showLinkDialog(tokens[index]);
				break;
			}
		}
	}
}
/**
 * Display an external meeting link
 * 
 * @param text the text of the link clicked
 */
final void showLinkDialog(final String text) {
	// On confirmation the text is parsed as a Uri and passed to startActivity with that intent
	// action. startActivity throws ActivityNotFoundException when no installed app handles the
	// intent.
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(f.valueOf(5, ""))
	       .setCancelable(false)
	       .setMessage(text)
		   .setPositiveButton(R.insert("", 288), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	    Uri uri = Uri.parse(text);
	        	    Intent intent = new Intent(R.insert("", 150), uri);
	        	    startActivity(intent);
                }
	       })
	       .setNegativeButton(R.insert("", 435), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	       });
	AlertDialog alert = builder.create();
	alert.show();
	
	// Set up yes/no button display
	float scale = getResources().getDisplayMetrics().density;
	Button yesBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
	if (yesBtn != null) {
		yesBtn.setBackgroundResource(R.layout.roundedbutton);
		yesBtn.setHeight((int) (50 * scale));
		yesBtn.setWidth((int) (80 * scale));	
		ViewGroup.LayoutParams params = yesBtn.getLayoutParams();
		((ViewGroup.MarginLayoutParams)params).setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
		yesBtn.setLayoutParams(params);
	}
	Button noBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
	if (noBtn != null) {
		noBtn.setBackgroundResource(R.layout.roundedbutton);
		noBtn.setHeight((int) (50 * scale));
		noBtn.setWidth((int) (80 * scale));
		ViewGroup.LayoutParams params = noBtn.getLayoutParams();
		((ViewGroup.MarginLayoutParams)params).setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
		noBtn.setLayoutParams(params);
	}
	
}

	/**
	 * Process a long tap on an array item
	 */
	public synchronized boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
		// Applies the same row filters as a short tap. Rows that pass also require that no private
		// audio is active before a private call dialog can open.
		if (adapter == participantsList) {
			IMPresenceMob presence = participantAdapter.getItem(position);
			if (TorviTix.debugLog)
				Log.i(f.valueOf(191, ""), R.insert("", 294) + presence + f.valueOf(6, "") + position + f.valueOf(180, "") + presence.user.userID);
			int prefix = presence.user.userID / 1000000;
			boolean event = (presence.user.location != null) && 
								   (((prefix * 1000000) == 1999000000) || ((prefix * 1000000) == 1998000000)
								   || ((prefix * 1000000) == 1995000000) || ((prefix * 1000000) == 1993000000));  
			// Skip the special user ID ranges
			if (event) return false;
			if (presence.user.userID > 1000000) return false;
			if (presence.user.userID != session.getUserInfo().userID) {
				if (v != null) {
					v.setBackgroundColor(Color.BLACK);	
				} else {
					Log.e(R.insert("", 37), R.insert("", 111));
				}
				if (session.getAudioHelper().isPrivateActive() == false) {
					// Pop up dialog box requesting aparte with participant
					if (privateCallAllowed == true) {
						// Because && binds tighter than ||, this test reduces to "calls are not
						// limited, or this user is a moderator". For example, limited calls with a
						// non-moderator user show nothing.
						if ((privateCallLimited == false) || (moderatorActive == true) && (privateCallLimited == true)) {
							showPrivateMessageDialog(presence.user);
						}
					}
				}
			}
		} 
		// Returning true, even for ignored rows, consumes the long press, so the list does not
		// also deliver a short click for it.
		return true;  // Stop additional detection
	}

	/**
	 * Runs on the UI thread because it touches the entry field and the keyboard, and it is reached
	 * from the editor action and the Send button. Empty text only hides the keyboard. Otherwise it
	 * sends a type 3 chat to the current meeting ID (the type onChatReceived treats as meeting
	 * chat), clears the field and restarts input so the IME drops its composing state.
	 */
	private final void sendChatText(final String outText) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager)getSystemService(InputMethodManager.class);
				imm.hideSoftInputFromWindow(chatEntry.getWindowToken(), 0);
				chatEntry.clearFocus();
				if (outText.contentEquals("") == false) {
					createAndSendChat(3, 
							session.getMeetingIdOrNone(), outText);
					chatEntry.setText("");
					imm.restartInput(chatEntry);
				}
			}
		});
	}
	
    /**
     * The OnEditorAction keyboard event handler
     */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A hardware Enter arrives as IME_NULL with a key event, and only ACTION_UP sends, so each
		// press sends once. The soft keyboard's Done sends directly. Returning true in every case
		// stops the editor's default action.
		if ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_UP)) {
			sendChatText(chatEntry.getText().toString());
		} else if (actionId == EditorInfo.IME_ACTION_DONE) {
			sendChatText(chatEntry.getText().toString());  // From SoftKeyboard
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// The source view is found by isPressed() instead of by v, so the first pressed view in
		// this chain wins. A click from a view that is not listed, such as the video decoder,
		// falls through when none of the listed views reports pressed.
		if (TorviTix.debugLog)
			Log.i(R.insert("", 200), R.insert("", 154));
		if (cameraButton.isPressed()) {
			if (cameraActive) {
				cameraButton.setBackgroundDrawable(cameraOffDrawable);
				cameraActive = false;
				encodeView.stopCamera();
			} else {
				cameraButton.setBackgroundDrawable(cameraOnDrawable);
				cameraActive = true;
				encodeView.startCamera();
			}
		} else if (micButton.isPressed()) {
			// Turning the mic off also blanks its meter, because updateVuMeters stops updating
			// that meter while micOn is false and would otherwise leave the last level showing.
			if (micOn) {
				micButton.setBackgroundDrawable(micOffDrawable);
				micOn = false;
				session.setPresenceEnabled(false);
				vuMicButton.setBackgroundDrawable(vuLevel0);
			} else {
				micButton.setBackgroundDrawable(micOnDrawable);
				micOn = true;
				session.setPresenceEnabled(true);
			}
		} else if (speakersButton.isPressed()) {
			// Speakers are toggled through the settings' running flag. The meter is blanked for
			// the same reason as the mic meter.
			if (speakersOn) {
				speakersButton.setBackgroundDrawable(speakersOffDrawable);
				speakersOn = false;
				session.getSettings().setRunningFlag(false);
				vuSpeakerButton.setBackgroundDrawable(vuLevel0);			
			} else {
				speakersButton.setBackgroundDrawable(speakersOnDrawable);
				speakersOn = true;
				session.getSettings().setRunningFlag(true);
			}
		} else if (chatButton.isPressed()) {
			// This local view shadows the field of the same name; both are found through the same
			// view ID. Closing shows the one-line view, and opening shows the list and entry row
			// and hides the one-line view.
			TextView chatView = (TextView)findViewById(R.id.chatView);
	        chatListView = (ListView)findViewById(R.id.chatList);
	        chatSendLayout = (RelativeLayout)findViewById(R.id.chatSendLayout);
			if (chatOpen) {
				chatButton.setBackgroundDrawable(chatOffDrawable);
				chatListView.setVisibility(View.INVISIBLE);
				chatSendLayout.setVisibility(View.INVISIBLE);
				chatListView.setVisibility(View.GONE);
				chatSendLayout.setVisibility(View.GONE);
				chatView.setVisibility(View.VISIBLE);
				chatOpen = false;
			} else {
				chatButton.setBackgroundDrawable(chatOnDrawable);
				chatListView.setVisibility(View.VISIBLE);
				chatSendLayout.setVisibility(View.VISIBLE);
				chatView.setVisibility(View.INVISIBLE);
				chatView.setVisibility(View.GONE);
				chatOpen = true;
				
				// Now display unread messages and clear them
				unreadCount = 0;
				Message msg = handler.obtainMessage();
				Bundle newMsg = new Bundle();
				newMsg.clear();
				newMsg.putString(R.insert("", 5), null);
				msg.setData(newMsg);
				session.getStatusHelper().markRead(-1);
			    handler.sendMessage(msg);
			}
		} else if (participantsButton.isPressed()) {
			// Reopening the panel refreshes the list so it catches up on presence changes made
			// while it was hidden.
			RelativeLayout partLayout = (RelativeLayout)findViewById(R.id.participantsLayout);
			if (participantsOpen) {
				partLayout.setVisibility(View.INVISIBLE);
				partLayout.setVisibility(View.GONE);
				participantsOpen = false;
				participantsButton.setBackgroundDrawable(participantsOffDrawable);				
			} else {
				partLayout.setVisibility(View.VISIBLE);
				participantsOpen = true;
				participantsButton.setBackgroundDrawable(participantsOnDrawable);
				refreshParticipants();
			}
		} else if (sendButton.isPressed()) {
			sendChatText(chatEntry.getText().toString());  // From onClick
		}
		else if (menuLogoButton.isPressed() || (menuText.isPressed() == true)) {
			openOptionsMenu();
		}
		else if (raiseHandButton.isPressed()) {
			// Hand raising applies only to meeting types other than 0 and 1. State 0 asks for a
			// message and raises the hand, state 1 asks to confirm the cancel, and state 2 cancels
			// at once without a dialog, logging it at error level.
			int currentState = session.getNotifier().getHandState();
			if (TorviTix.debugLog)
			    Log.i(R.insert("", 230), R.insert("", 260) + session.getCurrentMeeting().type + R.insert("", 211) + currentState);
			if ((session.getCurrentMeeting().type != 0) && (session.getCurrentMeeting().type != 1)) {
				if (currentState == 0) {
					showHandRequestDialog();
				} else if (currentState == 1) {
					showCancelHandDialog();
				} else if (currentState == 2) {
					Log.e(R.insert("", 278), f.valueOf(48, ""));
					raiseHandButton.setBackgroundDrawable(handOffDrawable);
					session.getNotifier().cancelHandRaise();
				}
			}
		}
		else if (aparteEndButton.isPressed()) {
			// Ends the private audio only when it is active, but always runs endAparte, which
			// turns the mic off and hides the section.
			if (session.getAudioHelper().isPrivateActive() == true) {
				session.getAudioHelper().endPrivateChat();
			}
			endAparte();
		}
		else if (audioAllCheck.isPressed()) {
			// Passes the box's new checked state to the audio helper on each tap.
			session.getAudioHelper().setAudioAll(audioAllCheck.isChecked());
		}
	}
	
	/**
	 * Sends a type 1 chat, the type onChatReceived treats as private, carrying fixed text to the
	 * given user.
	 */
	private final void sendAparteRequest(int sourceID) {
		createAndSendChat(1, sourceID, 
				R.insert("", 4)); 
	}
	
	private final void showHandRequestDialog() {
		// privateEntry is a field shared with showPrivateMessageDialog. The positive button reads
		// the typed text from it, clears it and raises the hand with that text after switching the
		// button to the raised image.
		privateEntry = new EditText(this);
        privateEntry.setInputType(InputType.TYPE_CLASS_TEXT);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(privateEntry);
        builder.setMessage(R.insert("", 2065))
	       .setCancelable(false)
	       .setPositiveButton(R.insert("", 6), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   raiseHandButton.setBackgroundDrawable(handOnDrawable);
	        	   String message = privateEntry.getText().toString();
	        	   session.getNotifier().raiseHand(message);
	        	   privateEntry.setText("");
                 }
		       })
	       .setNegativeButton(R.insert("", 156), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   raiseHandButton.setBackgroundDrawable(handOffDrawable);
	                dialog.cancel();
	           }
           });
        AlertDialog alert = builder.create();
        alert.show();
        
		// Set up yes/no button display
		float scale = getResources().getDisplayMetrics().density;
		Button yesBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		if (yesBtn != null) {
			yesBtn.setBackgroundResource(R.layout.roundedbutton);
			yesBtn.setHeight((int) (50 * scale));
			yesBtn.setWidth((int) (80 * scale));	
			ViewGroup.LayoutParams params = yesBtn.getLayoutParams();
			((ViewGroup.MarginLayoutParams)params).setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
			yesBtn.setLayoutParams(params);
		}
		Button noBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (noBtn != null) {
			noBtn.setBackgroundResource(R.layout.roundedbutton);
			noBtn.setHeight((int) (50 * scale));
			noBtn.setWidth((int) (80 * scale));
			ViewGroup.LayoutParams params = noBtn.getLayoutParams();
			((ViewGroup.MarginLayoutParams)params).setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
			noBtn.setLayoutParams(params);
		}	
		
	}

	private final void showCancelHandDialog() {
		// Confirming switches the button back to the lowered image and cancels the raise. The
		// other button only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(f.valueOf(123, ""))
		       .setCancelable(false)
		       .setPositiveButton(R.insert("", 286), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	    raiseHandButton.setBackgroundDrawable(handOffDrawable);
		        	    session.getNotifier().cancelHandRaise();
                    }
		       })
		       .setNegativeButton(R.insert("", 2205), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
		
		// Set up yes/no button display
		float scale = getResources().getDisplayMetrics().density;
		Button yesBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		if (yesBtn != null) {
			yesBtn.setBackgroundResource(R.layout.roundedbutton);
			yesBtn.setHeight((int) (50 * scale));
			yesBtn.setWidth((int) (80 * scale));	
			ViewGroup.LayoutParams params = yesBtn.getLayoutParams();
			((ViewGroup.MarginLayoutParams)params).setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
			yesBtn.setLayoutParams(params);
		}
		Button noBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (noBtn != null) {
			noBtn.setBackgroundResource(R.layout.roundedbutton);
			noBtn.setHeight((int) (50 * scale));
			noBtn.setWidth((int) (80 * scale));
			ViewGroup.LayoutParams params = noBtn.getLayoutParams();
			((ViewGroup.MarginLayoutParams)params).setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
			noBtn.setLayoutParams(params);
		}	
		
	}
	
	final private void setHandRaiseEnabled(boolean enabled) {
		// Enabling shows the lowered-hand image. Disabling shows a separate disabled image and
		// also blocks clicks.
		raiseHandButton.setEnabled(enabled);
		if (enabled == true) {
			raiseHandButton.setBackgroundDrawable(handOffDrawable);
		} else {
			raiseHandButton.setBackgroundDrawable(handDisabledDrawable);
		}
	}
	
	private final void playChatSound() {
		// Each call creates a new MediaPlayer that releases itself on completion, so overlapping
		// sounds each keep their own player. The field only ever points to the latest one.
		chatSound = MediaPlayer.create(MeetingActivity.this, R.raw.chat);
		chatSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			   public void onCompletion(MediaPlayer sound) {
			       // Release resources
				   sound.release();
			   }
			});
		chatSound.start();
	}
	
	private final void showPrivateMessageDialog(final UserMobile peer) {
		privateEntry = new EditText(this);
		privateEntry.setInputType(InputType.TYPE_CLASS_TEXT);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(privateEntry);
		// The peer's name, with a prefix, becomes the dialog title. The typed text travels with
		// the invite.
		String name = peer.name();
		name = R.insert("", 192) + name + "";
	    builder.setTitle(name)
		     	.setCancelable(false)
		     	.setMessage(R.insert("", 1189))
			    .setPositiveButton(R.insert("", 314), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        		// Checked again at confirmation, because a private talk may have started
		        		// while the dialog was open; in that case nothing is sent.
		        		if (session.getAudioHelper().isPrivateActive() == false) {
		        			String message = privateEntry.getText().toString();
		        			privateEntry.setText("");
		        			session.getAudioHelper().inviteUser(peer, message);
		        		}
		           		}
		      	})
			   .setNegativeButton(f.valueOf(226, ""), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		        });

		AlertDialog alert = builder.create();
		alert.show();
		
		// Set up yes/no button display
		float scale = getResources().getDisplayMetrics().density;
		Button yesBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		if (yesBtn != null) {
			yesBtn.setBackgroundResource(R.layout.roundedbutton);
			yesBtn.setHeight((int) (50 * scale));
			yesBtn.setWidth((int) (80 * scale));	
			ViewGroup.LayoutParams params = yesBtn.getLayoutParams();
			((ViewGroup.MarginLayoutParams)params).setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
			yesBtn.setLayoutParams(params);
		}
		Button noBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (noBtn != null) {
			noBtn.setBackgroundResource(R.layout.roundedbutton);
			noBtn.setHeight((int) (50 * scale));
			noBtn.setWidth((int) (80 * scale));
			ViewGroup.LayoutParams params = noBtn.getLayoutParams();
			((ViewGroup.MarginLayoutParams)params).setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
			noBtn.setLayoutParams(params);
		}	
	}
	
	final void setSpeakerphone(boolean on) {
		// Fetches the AudioManager again on each call, then applies and records the requested
		// speakerphone state.
		audioManager = (AudioManager)getSystemService(AudioManager.class);
		if (on == false) {
			audioManager.setSpeakerphoneOn(false);
			speakerphoneOn = false;
		} else {
			audioManager.setSpeakerphoneOn(true);
			speakerphoneOn = true;
		}
	}
	
	/**
	 *  Private message request received
	 */
	private final void showAparteInvite(final int connectionID, final String name, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A null invite text is shown as an empty message.
        if (message == null) message = "";
        String title = R.insert("", 258) + name + "";
        builder.setTitle(title)
	       .setCancelable(false)
	       .setMessage(message)
	       .setPositiveButton(R.insert("", 190), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	    // Accepting while no private talk is active replies with one text and enters
	        	    // the private section at once. Accepting while another private talk is active
	        	    // replies with a different text and stays put. Declining replies with a third
	        	    // text.
	        	    if (session.getAudioHelper().isPrivateActive() == false) {
	               	    String text = R.insert("", 262);
	               	    session.getAudioHelper().respondToRequest(connectionID,text);
	               	    enterAparte();
	        	    } else {
    					String text = f.valueOf(5, "");
    					session.getAudioHelper().respondToRequest(connectionID,text);
	        	    }
           		}
       		})
       		           .setNegativeButton(f.valueOf(6, ""), new DialogInterface.OnClickListener() {
       		           public void onClick(DialogInterface dialog, int id) {
       					String text = f.valueOf(235, "");
       					session.getAudioHelper().respondToRequest(connectionID,text);
       		                dialog.cancel();
       		           }
                  });
		AlertDialog alert = builder.create();
		alert.show();	
		
		// Set up yes/no button display
		float scale = getResources().getDisplayMetrics().density;
		Button yesBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		if (yesBtn != null) {
			yesBtn.setBackgroundResource(R.layout.roundedbutton);
			yesBtn.setHeight((int) (50 * scale));
			yesBtn.setWidth((int) (80 * scale));	
			ViewGroup.LayoutParams params = yesBtn.getLayoutParams();
			((ViewGroup.MarginLayoutParams)params).setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
			yesBtn.setLayoutParams(params);
		}
		Button noBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (noBtn != null) {
			noBtn.setBackgroundResource(R.layout.roundedbutton);
			noBtn.setHeight((int) (50 * scale));
			noBtn.setWidth((int) (80 * scale));
			ViewGroup.LayoutParams params = noBtn.getLayoutParams();
			((ViewGroup.MarginLayoutParams)params).setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
			noBtn.setLayoutParams(params);
		}	}
	
	/**
     * The OnCreate method of the MeetingActivity
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The session must already exist, because the rest of onCreate reads its helpers, meeting
		// and connection.
		session = TorviTix.instance;
		startTime = new Date().getTime();
		Log.i(f.valueOf(45, ""), f.valueOf(106, "") + getResources().getConfiguration().orientation);
        // requestWindowFeature must come before setContentView, or the platform throws an
        // exception. The fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.meetinglayout);
        // Orientation is locked to landscape either way round; onConfigurationChanged applies the
        // same request again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
               
        decodeView = (VideoDecodeView)findViewById(R.id.videodecframe);
        encodeView = (VideoEncodeView)findViewById(R.id.videoencframe);
        
        Resources res = getResources();
        handOffDrawable = res.getDrawable(R.drawable.hand_off);
        handOnDrawable = res.getDrawable(R.drawable.hand_on);
        handDisabledDrawable = res.getDrawable(R.drawable.hand_disabled);
        raiseHandButton = (Button)this.findViewById(R.id.raisehand);
        // Initial images: hand lowered, camera off, mic off, speakers on, chat closed,
        // participants open. They match the starting values of the flags.
        raiseHandButton.setBackgroundDrawable(handOffDrawable);
        raiseHandButton.setText("");
        raiseHandButton.setOnClickListener(this);
        
        cameraOffDrawable = res.getDrawable(R.drawable.camera_off);
        cameraOnDrawable = res.getDrawable(R.drawable.camera_on);
        cameraButton = (Button)this.findViewById(R.id.camera);
        cameraButton.setBackgroundDrawable(cameraOffDrawable);
        cameraButton.setText("");
        cameraButton.setOnClickListener(this);

        micOffDrawable = res.getDrawable(R.drawable.microphone_off);
        micOnDrawable = res.getDrawable(R.drawable.microphone_on);
        micButton = (Button)this.findViewById(R.id.microphone);
        micButton.setBackgroundDrawable(micOffDrawable);
        micButton.setText("");
        micButton.setOnClickListener(this);

        speakersOffDrawable = res.getDrawable(R.drawable.speakers_off);
        speakersOnDrawable = res.getDrawable(R.drawable.speakers_on);
        speakersButton = (Button)this.findViewById(R.id.speakers);
        speakersButton.setBackgroundDrawable(speakersOnDrawable);
        speakersButton.setText("");
        speakersButton.setOnClickListener(this);

        chatOffDrawable = res.getDrawable(R.drawable.chat_off);
        chatOnDrawable = res.getDrawable(R.drawable.chat_on);
        chatButton = (Button)this.findViewById(R.id.chat);
        chatButton.setBackgroundDrawable(chatOffDrawable);
        chatButton.setText("");
        chatButton.setOnClickListener(this);

        textChatView = (TextView)this.findViewById(R.id.textchat);
        textChatView.setText("");
        
        participantsOffDrawable = res.getDrawable(R.drawable.participants_off);
        participantsOnDrawable = res.getDrawable(R.drawable.participants_on);
        participantsButton = (Button)this.findViewById(R.id.participants);
        participantsButton.setBackgroundDrawable(participantsOnDrawable);
        participantsButton.setText("");
        participantsButton.setOnClickListener(this);

        participantCountView = (TextView)this.findViewById(R.id.textpartic);
        participantCountView.setText("");
        
        torviTixLogoDrawable = res.getDrawable(R.drawable.torvitix);
        torviTixButton = (Button)this.findViewById(R.id.torvitixB);
        torviTixButton.setBackgroundDrawable(torviTixLogoDrawable);
        torviTixButton.setText("");

        vuLevel0 = res.getDrawable(R.drawable.vumeter_0);
        vuLevel1 = res.getDrawable(R.drawable.vumeter_1);
        vuLevel2 = res.getDrawable(R.drawable.vumeter_2);
        vuLevel3 = res.getDrawable(R.drawable.vumeter_3);
        vuLevel4 = res.getDrawable(R.drawable.vumeter_4);
        vuLevel5 = res.getDrawable(R.drawable.vumeter_5);
        vuLevel6 = res.getDrawable(R.drawable.vumeter_6);
        vuLevel7 = res.getDrawable(R.drawable.vumeter_7);
        
        smileDrawable = res.getDrawable(R.drawable.smile);
        // Html image spans draw a drawable within its bounds, so each emoticon gets its intrinsic
        // size here before imageGetter hands it out.
        smileDrawable.setBounds(0, 0, smileDrawable.getIntrinsicWidth(), smileDrawable.getIntrinsicHeight());
        smileBigDrawable = res.getDrawable(R.drawable.smilebig);
        smileBigDrawable.setBounds(0, 0, smileBigDrawable.getIntrinsicWidth(), smileBigDrawable.getIntrinsicHeight());
        winkDrawable = res.getDrawable(R.drawable.wink);
        winkDrawable.setBounds(0, 0, winkDrawable.getIntrinsicWidth(), winkDrawable.getIntrinsicHeight());
        sadDrawable = res.getDrawable(R.drawable.sad);
        sadDrawable.setBounds(0, 0, sadDrawable.getIntrinsicWidth(), sadDrawable.getIntrinsicHeight());
        kissDrawable = res.getDrawable(R.drawable.kiss);
        kissDrawable.setBounds(0, 0, kissDrawable.getIntrinsicWidth(), kissDrawable.getIntrinsicHeight());
        tongueDrawable = res.getDrawable(R.drawable.tongue);
        tongueDrawable.setBounds(0, 0, tongueDrawable.getIntrinsicWidth(), tongueDrawable.getIntrinsicHeight());
        bellDrawable = res.getDrawable(R.drawable.bell);
        bellDrawable.setBounds(0, 0, bellDrawable.getIntrinsicWidth(), bellDrawable.getIntrinsicHeight());
        
        vuMicButton = (Button)this.findViewById(R.id.vumetermic);
        vuMicButton.setBackgroundDrawable(vuLevel0);
        vuMicButton.setText("");
        vuSpeakerButton = (Button)this.findViewById(R.id.vumeterspk);
        vuSpeakerButton.setBackgroundDrawable(vuLevel0);
        vuSpeakerButton.setText("");

        logoMenuOffDrawable = res.getDrawable(R.drawable.logomenu_off);
		menuLogoButton = (Button)this.findViewById(R.id.menulogo);
		menuLogoButton.setBackgroundDrawable(logoMenuOffDrawable);
		menuLogoButton.setText("");
		menuLogoButton.setOnClickListener(this);
        
		chatView = (TextView)this.findViewById(R.id.chatView);
		chatView.setText("");
		
        presenceStore = session.getPresenceHelper();
        // Caches the store's vector, but the adapter stays empty until the first
        // refreshParticipants call.
        participantList = presenceStore.getPresences();
        participantsList = (ListView)this.findViewById(R.id.participantsList);
        participantAdapter = new ArrayAdapter<IMPresenceMob>(this, R.layout.listitempartic, participants);
        participantsList.setAdapter(participantAdapter);
        participantsList.setOnItemClickListener(this);
        participantsList.setOnItemLongClickListener(this);
        
        chatListView = (ListView)this.findViewById(R.id.chatList);
        chatSendLayout = (RelativeLayout)this.findViewById(R.id.chatSendLayout);
        // The chat list and entry row start hidden because chatOpen starts false.
        chatListView.setVisibility(View.GONE);
        chatSendLayout.setVisibility(View.GONE);
        
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LayoutInflater.class);
        View popupView = layoutInflater.inflate(R.layout.popup_chat,
        		(ViewGroup)findViewById(R.id.popup_chat));
        // The private chat popup is built once per activity. onDestroy unregisters it from the
        // chat listeners.
        chatPopup = new ChatPopupWindow(this,layoutInflater,popupView);
        
        chatStore = session.getStatusHelper();
        chatAdapter = new ArrayAdapter<Spanned>(this,R.layout.listitemmeetingchat);
        chatList = (ListView)this.findViewById(R.id.chatList);
        chatList.setAdapter(chatAdapter);
        chatEntry = (EditText)this.findViewById(R.id.chatEntry);
        chatEntry.setOnEditorActionListener(this);
        chatEntry.clearFocus();
        
        emptySpaceView = (TextView)this.findViewById(R.id.emptyspace);
        emptySpaceView.setText("");
        sendButton = (Button)this.findViewById(R.id.Send);
        sendButton.setOnClickListener(this);
        
        zoomLayout = (RelativeLayout)this.findViewById(R.id.zoomLayout);
        zoomLabel = (TextView)this.findViewById(R.id.zoomLabel);
        zoomIconDrawable = res.getDrawable(R.drawable.zoomicon);
        zoomIconButton = (Button)this.findViewById(R.id.zoomIcon);
        zoomIconButton.setBackgroundDrawable(zoomIconDrawable);
        zoomIconButton.setText("");
               
        
        // Set up aparte elements
		menuText = (TextView)this.findViewById(R.id.menutext);
        menuText.setOnClickListener(this);
               
		aparteEndButton = (Button)findViewById(R.id.aparteEnd);
		aparteEndButton.setOnClickListener(this);
		aparteWithView = (TextView)findViewById(R.id.aparteWith);
		aparteWithView.setText("");
    	audioAllCheck = (CheckBox)findViewById(R.id.audioall);
        audioAllCheck.setOnClickListener(this);

		// Marks every existing chat read, then registers for chat and presence events. Both
		// registrations are removed in onDestroy.
		session.getStatusHelper().markRead(-1);
	    ActivityHub.registerChatListener(this);
	    ActivityHub.registerPresenceListener(this);
		// Same mode choice as setVideoMode, taken from the static videoEnabled, so a recreated
		// activity keeps the user's video choice.
		if (videoEnabled == true) {
			if (Login.wifiAvailable) {
				videoMode = 20;
			} else {
				videoMode = 19;
			}
		} else {
			videoMode = 5;
		}
		session.getPandaConnection().setVideoMode(null,videoMode);

		// gesture detection
		gestureDetector = new GestureDetector(new MeetingGestureListener());
		touchListener = new View.OnTouchListener() {
			  public boolean onTouch(View v, MotionEvent event) {
				  return gestureDetector.onTouchEvent(event);
			  }
			};		
		decodeView.setOnClickListener(this);    // Pass touch to decoder
		decodeView.setOnTouchListener(touchListener);
		
		// Add phone listener
		startCallListener();  
		
		// Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
        audioManager = (AudioManager)getSystemService(AudioManager.class);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (TorviTix.debugLog)
		     Log.i(R.insert("", 222), R.insert("", 141) + maxVolume + f.valueOf(119, "") + currentVolume);

		   // Get existing audio settings
		   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		   // The saved speakerphone preference defaults to true when no value is stored.
		   speakerphoneOn = prefs.getBoolean(R.insert("", 4),true);
		     
		   // On newer platforms the audio goes into communication mode and the saved speakerphone
		   // choice is applied; older platforms use normal mode. Reading isSpeakerphoneOn back
		   // records what the system actually applied.
		   if (TorviTix.isHoneycombOrLater == true) {   
	        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	        audioMode = AudioManager.MODE_IN_COMMUNICATION;
	        audioManager.setSpeakerphoneOn(speakerphoneOn);
	    }
		else {
			audioManager.setMode(AudioManager.MODE_NORMAL);
	        audioMode = AudioManager.MODE_NORMAL;
		}
		   speakerphoneOn = audioManager.isSpeakerphoneOn();
		   
		instance = this;

		// Check if the activity is being killed from the login screen
	   if (finishing == true) {
		   leaveMeeting();
	   } else {
	      startVuTimer();
	      startClockTimer();
	   }
	   // Requests two chat refreshes, about 5 s and 10 s after creation, whether or not the chat
	   // panel is open. An interrupt only cuts a wait short.
	   new Thread(f.valueOf(777, "")) {
		   public void run() {
				// Sleep for a while and then request chat refreshes
			   try {
				   Thread.sleep(5000);
			   } catch (InterruptedException ex) {  }
			   requestRefresh();
			   try {
				   Thread.sleep(5000);
			   } catch (InterruptedException ex) {  }
			   requestRefresh();
		   }
	   }.start();


	   if (TorviTix.debugLog)
			Log.i(f.valueOf(-45, ""), f.valueOf(2079, "") + session.getCurrentMeeting().type + 
						R.insert("", 212) + session.getNotifier().getHandState());
	   // Meeting type 1 hides the hand, camera and mic controls. Other non-zero types hide the
	   // camera and mic but keep the hand button. Type 0, or a hand state of 2, hides only the
	   // hand button.
	   if ((session.getCurrentMeeting().type != 0) &&
			(session.getNotifier().getHandState() != 2)) {

			if (session.getCurrentMeeting().type == 1) {
				raiseHandButton.setVisibility(View.GONE); 
				cameraButton.setVisibility(View.GONE);
				micButton.setVisibility(View.GONE);
				vuMicButton.setVisibility(View.GONE);
			} else {
				cameraButton.setVisibility(View.GONE);
				micButton.setVisibility(View.GONE);
				vuMicButton.setVisibility(View.GONE);
			}
	   } else {
		   	raiseHandButton.setVisibility(View.GONE); 
	   }
	   
		// Options load only on the first creation of a meeting. The flag is then set, so a
		// recreated activity skips the auto-start.
		if (initialized == false) {
			   loadPreferences();
		   }
		initialized = true;
	}
	
	/**
	 * Load the preferences after connection to check required states for the meeting
	 */
	private final void loadPreferences() {
		// Get existing settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		             
		// Writes a boolean true and the integer 100 into preferences before reading the auto
		// settings. commit writes synchronously.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(f.valueOf(3, ""), true);
		   
		// Get the current saved setting
		boolean autoMic = prefs.getBoolean(f.valueOf(5, ""), false);
		boolean autoVideo = prefs.getBoolean(R.insert("", 103), false);

		editor.putInt(f.valueOf(80, ""), 100);
		editor.commit();
		
		// Start from the defaults, so that a meeting keeps none of the last one's options
		micMode = 1; cameraMode = 1; optionBits = 0; optionMask = 0;
		allowPrivate = allowAnyChat = restrictChat = chatDisabled = inputLocked = chatLimited = false;
		privateCallAllowed = showAudioAll = privateCallLimited = extraFlag = false;

		// Get the options from the meeting
		String micValue = Meeting.getMeetingOption(session.getCurrentMeeting().options,R.insert("", 17));
		String cameraValue = Meeting.getMeetingOption(session.getCurrentMeeting().options,f.valueOf(238, ""));
		String generalValue = Meeting.getMeetingOption(session.getCurrentMeeting().options,R.insert("", 2597));
		String IMValue = Meeting.getMeetingOption(session.getCurrentMeeting().options,f.valueOf(4, ""));
		
		// Set the participant type options
		if (micValue != null) {
			// A value that does not parse prints a stack trace and leaves the default.
			try {
				micMode = Integer.parseInt(micValue); 
			} catch (Exception ex) {ex.printStackTrace();}
		}
		if (cameraValue != null) {
			try {
			   cameraMode = Integer.parseInt(cameraValue);
			} catch (Exception ex) {ex.printStackTrace();}
		}
		
		// Set the option bits
		if (generalValue != null) {
			try {
				// Byte.parseByte only accepts -128 to 127, so a value such as "200" throws, is
				// caught, and optionBits stays 0.
				optionBits = Byte.parseByte(generalValue);
			} catch (Exception ex) {ex.printStackTrace();}
		}
		
		
		// Get any IM prefs
		if (IMValue != null) {
			try {
				optionMask = Integer.parseInt(IMValue);
			} catch (Exception ex) {ex.printStackTrace();}
		}

		// Set the options values
		if ((optionBits & 8) == 8) {
			chatDisabled = true;
		} 
		if ((optionBits & 16) == 16) {
			inputLocked = true;
		} 
		if ((optionBits & 32) == 32) {
			chatLimited = true;
		} 
		
		// Set the option bits
		if ((optionBits & 1) == 1) {
			allowPrivate = true;
		} 
		if ((optionBits & 2) == 2) {
			allowAnyChat = true;
		} 
		if ((optionBits & 4) == 4) {
			restrictChat = true;
		} 
		
		// Each flag is set only when all bits of its mask are present in optionMask.
		if ((optionMask & flagModerator) == flagModerator) {
			privateCallAllowed = true;
			}
		if ((optionMask & flagAudioAll) == flagAudioAll) {
			showAudioAll = true;
			}
		if ((optionMask & flagRaiseHand) == flagRaiseHand) {
			privateCallLimited = true;
			}
		if ((optionMask & flagPrivateChat) == flagPrivateChat) {
			extraFlag = true;
			}
		// Applies the new flags to the views and recomputes moderatorActive before the auto-start
		// below runs.
		refreshControls();
		
		// Automatically enable camera or microphone on start for presenter
		if (session.getCurrentMeeting().type == 0) {
			boolean autoParticipate = prefs.getBoolean(R.insert("", 5), false);
			if ((micOn == false) && 
				((micMode == 4) ||
				((micMode == 2) && (autoParticipate == false)) ||
				((autoMic == true) && (micMode != 3) && 
						(micMode != 0)))) {
				micButton.setBackgroundDrawable(micOnDrawable);
				micOn = true;
				session.setPresenceEnabled(true);
			} 
			// The button shows the camera as on immediately, but the camera itself starts about 3
			// s later on the UI thread. The later check skips the start if the camera came on in
			// the meantime or the activity is no longer resumed.
			if ((cameraActive == false) && 
				((cameraMode == 4) ||
				((cameraMode == 2) && (autoParticipate == false)) ||
				((autoVideo == true) && (cameraMode != 3) && 
						(cameraMode != 0)))) {
				cameraButton.setBackgroundDrawable(cameraOnDrawable);
				new Thread(R.insert("", 44)) {
					public void run() {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException ex) {
						}
						runOnUiThread(new Runnable() {
			    		    public void run() {
			    		    	 if ((cameraActive == false) && (MeetingActivity.isActivityResumed())) {
							           cameraActive = true;
							           encodeView.startCamera();
			    		    	 }
			    		    }
			    		});							
					}
				}.start(); 
			} 	
		}
	}

	/*
	 * Check the current control settings against current meeting options
	 */
	private final void refreshControls() {
		// Called from loadPreferences and onResume. Controls are only hidden or disabled here,
		// never shown again; refreshModeratorState re-enables the locked chat input when the user
		// becomes a moderator.
		moderatorActive = session.isModerator(session.getUserInfo(), session.getCurrentMeeting());
		if (micMode == 0) {
			micButton.setVisibility(View.GONE);
			micButton.setEnabled(false);
			vuMicButton.setVisibility(View.GONE);
}
		if (cameraMode == 0) {
			cameraButton.setVisibility(View.GONE);
			cameraButton.setEnabled(false);
		}
		if (chatDisabled == true) {
			chatButton.setVisibility(View.GONE);
			chatButton.setEnabled(false);
			sendButton.setEnabled(false);
		}
		// A locked input disables Send, makes the entry unfocusable with no input type, fills it
		// with fixed text and restarts the IME so the keyboard lets go of the field. Moderators
		// are exempt.
		if ((inputLocked == true) && (moderatorActive == false)) {   // Moderator is exempt
			sendButton.setEnabled(false);
			chatEntry.setFocusableInTouchMode(false);
			chatEntry.setFocusable(false);
			chatEntry.setInputType(InputType.TYPE_NULL);
			chatEntry.setText(f.valueOf(767, ""));
			InputMethodManager imm = (InputMethodManager)getSystemService(InputMethodManager.class);
			imm.restartInput(chatEntry);
		}
		if (chatLimited == true) {
		}
		
		// Brings the private-talk section into line with the audio helper: it opens when private
		// audio is active and closes when it is not.
		if (session.getAudioHelper().isPrivateActive() == false) {
			if (aparteOpen) setAparteVisible(false);
		} else {
			if (aparteOpen == false) {
				setAparteVisible(true);
			}
		}
	}

	/*
	 * Set up the timer that updates the VU meters
	 */
    private final void startVuTimer() {
		   vuTimer = new Timer(R.insert("", 190));
		   TimerTask task = new TimerTask() {
			   @Override
			   public void run() {
			     // Posts to the handler so the meters are updated on the UI thread.
			     handler.post(new Runnable() {
			       public void run() {
			    	   updateVuMeters();
			       }
			     });
			   }
		   };
		   // Runs every 100 ms after an initial 100 ms delay.
		   vuTimer.schedule(task, 100, 100); // 10 per second	   
    }

	/**
	 * Set up the timer to poll for orientation change
	 */
    private final void startClockTimer() {
		   clockTimer = new Timer(f.valueOf(-83, ""));
		   TimerTask task = new TimerTask() {
			   @Override
			   public void run() {
			     // Same pattern as the meter timer, with a one-second period starting after one
			     // second.
			     handler.post(new Runnable() {
			       public void run() {
			    	   updateOrientation();
			       }
			     });
			   }
		   };
		   clockTimer.schedule(task, 1000, 1000); // once per second   	
    }

    /**
     * Update the VU meters for microphone and speakers
     */
    private final void updateVuMeters() {
    	// Bands are 18 wide: 0 shows image 0, 1–17 image 1, 18–35 image 2, on up to 90–108 image
    	// 6, and 109 or more image 7. A negative reading matches no band and also shows image 7.
    	// For example, a mic reading of 40 shows image 3.
    	if (micOn == true) {
	    	int micLevel = session.getSettings().getFrameCount();
	    	if (micLevel == 0) {
	    		vuMicButton.setBackgroundDrawable(vuLevel0);
	    	} else if ((micLevel > 0) && (micLevel < 18)) {
	    		vuMicButton.setBackgroundDrawable(vuLevel1);
	    	} else if ((micLevel >= 18) && (micLevel < 36)) {
	    		vuMicButton.setBackgroundDrawable(vuLevel2);
	    	} else if ((micLevel >= 36) && (micLevel < 54)) {
	    		vuMicButton.setBackgroundDrawable(vuLevel3);
	    	} else if ((micLevel >= 54) && (micLevel < 72)) {
	    		vuMicButton.setBackgroundDrawable(vuLevel4);
	    	} else if ((micLevel >= 72) && (micLevel < 90)) {
	    		vuMicButton.setBackgroundDrawable(vuLevel5);
	    	} else if ((micLevel >= 90) && (micLevel < 109)) {
	    		vuMicButton.setBackgroundDrawable(vuLevel6);
	    	} else {
	    		vuMicButton.setBackgroundDrawable(vuLevel7);
	    	}    
    	}
    	// The speaker meter is driven by the settings' level instead of the frame count, with the
    	// same bands. While a source is off its meter keeps the blank image set when it was turned
    	// off.
    	if (speakersOn == true) {
	    	int spkrLevel = session.getSettings().getLevel();
	    	if (spkrLevel == 0) {
	    		vuSpeakerButton.setBackgroundDrawable(vuLevel0);
	    	} else if ((spkrLevel > 0) && (spkrLevel < 18)) {
	    		vuSpeakerButton.setBackgroundDrawable(vuLevel1);
	    	} else if ((spkrLevel >= 18) && (spkrLevel < 36)) {
	    		vuSpeakerButton.setBackgroundDrawable(vuLevel2);
	    	} else if ((spkrLevel >= 36) && (spkrLevel < 54)) {
	    		vuSpeakerButton.setBackgroundDrawable(vuLevel3);
	    	} else if ((spkrLevel >= 54) && (spkrLevel < 72)) {
	    		vuSpeakerButton.setBackgroundDrawable(vuLevel4);
	    	} else if ((spkrLevel >= 72) && (spkrLevel < 90)) {
	    		vuSpeakerButton.setBackgroundDrawable(vuLevel5);
	    	} else if ((spkrLevel >= 90) && (spkrLevel < 109)) {
	    		vuSpeakerButton.setBackgroundDrawable(vuLevel6);
	    	} else {
	    		vuSpeakerButton.setBackgroundDrawable(vuLevel7);
	    	}
    	}
    }
    
    final private void updateMeetingState(boolean currentState,String message) {
    	// Presenter meetings (type 0) ignore these updates.
    	if (session.getCurrentMeeting().type == 0) {
			return;
    	}
    	// When participation is granted, the hand button hides, the camera and mic controls appear
    	// unless their mode is 0, and they auto-start under the same rules as loadPreferences. The
    	// camera also needs the activity to be resumed.
    	if (currentState == true) {
    		raiseHandButton.setVisibility(View.GONE);
    		if (cameraMode != 0) {
    			cameraButton.setVisibility(View.VISIBLE);
    		}
    		if (micMode != 0) {
    			micButton.setVisibility(View.VISIBLE);
    			vuMicButton.setVisibility(View.VISIBLE);
    		}
    		// Now enable camera/microphone according to user rights
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean autoMic = prefs.getBoolean(R.insert("", 6), false);
			boolean autoVideo = prefs.getBoolean(f.valueOf(459, ""), false);
			boolean autoParticipate = prefs.getBoolean(f.valueOf(159, ""), false);
			if ((micOn == false) && 
				((micMode == 4) ||
				((micMode == 2) && (autoParticipate == false)) ||
				((autoMic == true) && (micMode != 3) && 
						(micMode != 0)))) {
				micButton.setBackgroundDrawable(micOnDrawable);
				micOn = true;
				session.setPresenceEnabled(true);
			} 
			if ((cameraActive == false) && (MeetingActivity.isActivityResumed())) {
				if (((cameraMode == 4) ||
				    ((cameraMode == 2) &&
				    (autoParticipate == false)) ||
				    ((autoVideo == true) && (cameraMode != 3) && 
						(cameraMode != 0)))) {
        			cameraButton.setBackgroundDrawable(cameraOnDrawable);
					cameraActive = true;
					encodeView.startCamera();
				} 
			}	
			
    	} else {
    		// When participation ends, the hand button shows again only for meeting types above 1.
    		// The camera and mic are stopped and their controls hidden.
    		raiseHandButton.setBackgroundDrawable(handOffDrawable);
    		if (session.getCurrentMeeting().type > 1) {
    			raiseHandButton.setVisibility(View.VISIBLE);
    		} else {
    			raiseHandButton.setVisibility(View.GONE);
    		}
	   		cameraButton.setVisibility(View.GONE);
			micButton.setVisibility(View.GONE);
			vuMicButton.setVisibility(View.GONE);
    		if (cameraActive  == true) {
    			cameraButton.setBackgroundDrawable(cameraOffDrawable);
    			cameraActive   = false;
    			encodeView.stopCamera();
    		}
    		if (micOn == true) {
    			TorviTix.instance.setPresenceEnabled(false);
    			micOn = false;
    			micButton.setBackgroundDrawable(micOffDrawable);
    			vuMicButton.setBackgroundDrawable(vuLevel0);
    		}
    	}
    	// An optional message is shown as a toast after either branch.
    	if (message != null) {
    		showToast(message);
    	}
    }
    
    /**
     * Process the end aparte request from user
     * This turns the microphone off and hides the aparte section
     */
    private final void endAparte() {
    	// Turns the mic off with a toast only if it was on, then always hides the section.
    	if (micOn == true) {
    		micButton.setBackgroundDrawable(micOffDrawable);
    		micOn = false;
    		session.setPresenceEnabled(false);
    		vuMicButton.setBackgroundDrawable(vuLevel0);
    		showToast(R.insert("", 222));
    	}
    	setAparteVisible(false);
    }
    
    /**
     * Process the start aparte request from user
     */
    private final void enterAparte() {
    	// Turns the mic on with a toast only if it was off. It always applies the checkbox's
    	// current state to the audio helper, even when the box is hidden.
    	setAparteVisible(true);
    	if (micOn == false) {
    		micButton.setBackgroundDrawable(micOnDrawable);
    		micOn = true;
    		session.setPresenceEnabled(true);
    		showToast(f.valueOf(6, ""));
    	}
    	session.getAudioHelper().setAudioAll(audioAllCheck.isChecked());
    }
    
    /**
     * Set the aparte section visibility status
     */
    private final void setAparteVisible(boolean visible) {
        // Opening also forces the participants panel open and refreshes it. The audio-all box
        // shows only when the meeting option allows it, and a null peer name is shown as blank.
        final LinearLayout headcountBox = (LinearLayout)findViewById(R.id.aparteLayout);
        if (visible == true) {
        	if (showAudioAll == true) {
        		audioAllCheck.setVisibility(View.VISIBLE);
        	} else {
        		audioAllCheck.setVisibility(View.INVISIBLE);
        		audioAllCheck.setVisibility(View.GONE);
        	}
        	String peerName = session.getAudioHelper().getPeerName();
        	if (peerName == null) {
        		peerName = "";
        	}
        	aparteWithView.setText(peerName);
 	        headcountBox.setVisibility(View.VISIBLE);
 	        aparteOpen = true;
 	        if (participantsOpen == false) {
				RelativeLayout partLayout = (RelativeLayout)findViewById(R.id.participantsLayout);
				partLayout.setVisibility(View.VISIBLE);
				participantsOpen = true;
				participantsButton.setBackgroundDrawable(participantsOnDrawable);
				refreshParticipants();
			}
        } else {
 	        headcountBox.setVisibility(View.INVISIBLE);
 	        headcountBox.setVisibility(View.GONE);
 	        aparteOpen = false;
       }
    }
   
    
    /**
     * Build the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item IDs 0–3 match the cases in onOptionsItemSelected. Item 1 exists only when more than
    	// one camera is available.
    	menu.add(0, 0, 0, R.insert("", -17));
    	// Only show this if multiple video surfaces are available
    	if (encodeView.getCameraCount() > 1) {
    	   menu.add(0, 1, 0, R.insert("", 232));
    	}
    	menu.add(0, 2, 0, f.valueOf(4, ""));
    	menu.add(0, 3, 0, R.insert("", 2475) + getAppName());
    	return true;
    }
    
    /**
     * Called when MeetingActivity is shutting down
     * Release resources
     */
    @Override
    public void onDestroy() {
        // Stops the camera, cancels both timers and the refresh loop, and unregisters every
        // listener. It then clears the handler and the static instance before calling the
        // superclass.
        Log.i(R.insert("", 4), f.valueOf(250, ""));
        if (MeetingActivity.cameraActive  == true) {
            encodeView.stopCamera();
        }
        if (vuTimer != null) {
            vuTimer.cancel();
        }
        if (clockTimer != null) {
            clockTimer.cancel();
        }
        handler.removeCallbacks(refreshRunnable);
        ActivityHub.unregisterChatListener(this);
        ActivityHub.unregisterPresenceListener(this);
        stopCallListener();
        unreadCount = 0;
        ActivityHub.unregisterChatListener(chatPopup);
        finishing = false;
		// Zero the references to the activity
		handler = null;
		instance = null;
        super.onDestroy();
        
		// Check if we are shutting down the session also
		if (isAppInForeground() == false) {
			Log.i(R.insert("", 221), R.insert("", 182));
			if (session.getNetworkThread() != null) {
			   session.getNetworkThread().shutdown();
		     }
			
			this.runOnUiThread(new Runnable() {
				public void run() {
					session.leaveAndReset();
					// Restore initial audio mode and speakerphone state
					audioManager.setMode(TorviTix.audioMode);
					audioManager.setSpeakerphoneOn(TorviTix.speakerphoneOn);
					System.exit(0);
				}
			});
	        
		}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		if (TorviTix.debugLog)
   		     Log.i(f.valueOf(48, ""), R.insert("", 4) + newConfig.orientation);
		if (TorviTix.debugLog)
   		     Log.i(R.insert("", 152), getWindowManager().getDefaultDisplay().getRotation() + 
   		    		 " " + getResources().getConfiguration().orientation);
        // Applies the sensor-landscape request again on each configuration change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onConfigurationChanged(newConfig);
    }
	
    /**
	 * Refresh the menu text to set onscreen buttons visible
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so item 0's title follows buttonsOpen even after a fling
		// changed it.
		MenuItem button_item = menu.getItem(0);
		if (buttonsOpen) {
			button_item.setTitle(f.valueOf(274, ""));
		} else {
			button_item.setTitle(R.insert("", 30));
		}
		return true;
	}
	/**
	 * Process a selection from the Options menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 0 toggles the button bar, 1 switches cameras, 2 opens the settings screen and 3
		// leaves the meeting. Every case returns false.
		switch (item.getItemId()) {
			case 0:
				RelativeLayout buttonsLayout = (RelativeLayout)findViewById(R.id.buttonsLayout);
				if (buttonsOpen) {
					buttonsLayout.setVisibility(View.INVISIBLE);
					buttonsLayout.setVisibility(View.GONE);
					buttonsOpen = false;
					item.setTitle(R.insert("", 525));
				} else {
					buttonsLayout.setVisibility(View.VISIBLE);
					buttonsOpen = true;
					item.setTitle(R.insert("", 323));
				}
			    break;
			case 1:
				encodeView.switchCamera();
				break;
			case 2:
				startActivity(new Intent(getBaseContext(),
						Preferences.class));
				break;
			case 3:
				leaveMeeting();
				break;
			default:
				break;
		}
		return false;
	}

	
	/**
	 * Called when the activity returns to the foreground
	 * 
	 * Resume the decoder and schedule chat refreshes
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(f.valueOf(212, ""), f.valueOf(3, ""));
		chatEntry.clearFocus();
	    // Removing first keeps a single refresh chain running; each run reposts itself, so a
	    // second post would double the refresh rate.
	    handler.removeCallbacks(refreshRunnable);  // if any
	    handler.postDelayed(refreshRunnable, 5000);  // Schedule a refresh from chat buffer
		decodeView.onResume();
		// A pending leave request is handled on resume as well as in onCreate.
		if (finishing == true) {
			leaveMeeting();
		}
		refreshControls();
		resumed = true;
		
		// Now handle zoom level
		if (zoomLevel > 1.0f) {
			if (zoomLayout.getVisibility() == View.GONE) {
				zoomLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (zoomLayout.getVisibility() == View.VISIBLE) {
				zoomLayout.setVisibility(View.INVISIBLE);
				zoomLayout.setVisibility(View.GONE);
			}
		}
		
	}

	/**
	 * Runs every second and requests a chat refresh while a chat view is open
	 */
	private Runnable refreshRunnable = new Runnable() {
		  public void run() {
			  
			  // Refreshes only while the chat panel or the popup is showing. It reposts itself
			  // every 1000 ms until onPause or onDestroy removes it.
			  if ((chatOpen == true) || (chatPopup.isActive() == true)) {
				  requestRefresh();
			   }		
			
			  handler.postDelayed(this, 1000);
		  }
	};	
	
	/**
	 * Called when the activity is partly obscured
	 * 
	 * Stop the camera, pause the decoder and reset the VU meters
	 */
	@Override
	protected void onPause() {
		super.onPause();
        Log.i(R.insert("", -30), f.valueOf(122, ""));
        // Stops the camera but leaves cameraActive as it is. Both meters are blanked, and resumed
        // is cleared last.
        if (cameraActive  == true) {
        	encodeView.stopCamera();
        }
        handler.removeCallbacks(refreshRunnable);  // if any
        decodeView.onPause();
		finishing = false;
		vuMicButton.setBackgroundDrawable(vuLevel0);
		vuSpeakerButton.setBackgroundDrawable(vuLevel0);
        resumed = false;
	}

	/**
	 * Leave the meeting and close the activity
	 */
	private final void leaveMeeting() {
		Log.i(R.insert("", 459), R.insert("", 156));
		// Order: end the private audio, stop the camera, set video mode 5, disable presence, then
		// leave the meeting and clear the session's meeting data.
		if (session.getAudioHelper().isPrivateActive() == true) {
			session.getAudioHelper().endPrivateChat();
		}
		if (MeetingActivity.cameraActive  == true) {
    		cameraButton.setBackgroundDrawable(cameraOffDrawable);
    		MeetingActivity.cameraActive = false;
			encodeView.stopCamera();
		}

		MeetingActivity.videoMode = 5;
		session.setPresenceEnabled(false);
		session.leaveMeeting();
		session.setPeerMeeting(null);
		session.getPresenceHelper().clearPresences();
		// In meeting mode the login screen is asked to exit and reset.
		if (Login.isMeetingMode()) {
			Login.exitRequested = true;
			Login.pendingReset = true;
		}
		// The statics are reset after finish so the next meeting starts with video on, the mic off
		// and its options reloaded.
		finish();
		videoEnabled = true;
		micOn = false;
		initialized = false;
	}
	
	/**
	 *  Called when the login state changes; turns the microphone off when logged out
	 */
	@Override
	public void onLogin(final boolean loggedIn, final String reason) {
		// Only acts on logout while the mic is on: it disables presence, shows the mic as off,
		// blanks its meter and shows a toast with the reason.
		this.runOnUiThread(new Runnable() {
			public void run() {
				String message = f.valueOf(87, "");
				if ((loggedIn == false) && (micOn == true)) {
					TorviTix.instance.setPresenceEnabled(false);
	        		micOn = false;
	        		micButton.setBackgroundDrawable(micOffDrawable);
	        		vuMicButton.setBackgroundDrawable(vuLevel0);
	        		message = f.valueOf(189, "") + message + 
	        				R.insert("", 185) + reason;
	        		showToast(message);
				} 
			}
		});
	}
	
	/**
	 *  Called when the connection state changes; turns the camera off when disconnected
	 */
	@Override
	public void onConnected(final boolean loggedIn, final String reason) {
		// Only acts on disconnection while the camera is on: it stops the camera, shows it as off
		// and shows a toast with the reason.
		this.runOnUiThread(new Runnable() {
			public void run() {
				String message = f.valueOf(3087, "");
				if ((loggedIn == false) && (MeetingActivity.cameraActive == true)) {
    	    			cameraButton.setBackgroundDrawable(cameraOffDrawable);
    	    			MeetingActivity.cameraActive = false;
    	    			encodeView.stopCamera();
						message = R.insert("", 206) + message + 
							R.insert("", 6) + reason;
						showToast(message);
	    		}
			}
		});

	}
	
	/**
	 *  Called when a new participant is added
	 */
	@Override
	public void onPresenceAdded(IMPresenceMob presence) {
		// Posts a name-keyed message so the list refreshes on the handler's thread. A private
		// popup open for this participant is shown again.
		Message msg = handler.obtainMessage();
		if (TorviTix.debugLog)
		    Log.i(f.valueOf(3, ""), f.valueOf(4, "") + presence.user.firstName +
			" " + presence.user.lastName);
		Bundle newMsg = new Bundle();
		newMsg.clear();
		newMsg.putString(f.valueOf(146, ""), presence.user.firstName + " " + presence.user.lastName);
		msg.setData(newMsg);
		handler.sendMessage(msg);
		showChatForParticipant(presence);
	}

	/**
	 *  Called when a participant is removed
	 */
	@Override
	public void onPresenceRemoved(IMPresenceMob presence) {
	}

	/**
	 *  Called when a presence status changes
	 */
	@Override
	public void onPresenceChanged(IMPresenceMob presence) {
		// Posts a message for the handler to act on, and closes any private popup open with this
		// participant.
		Message msg = handler.obtainMessage();
		if (TorviTix.debugLog)
		    Log.i(R.insert("", 171), R.insert("", 2) + presence.user.firstName +
			" " + presence.user.lastName);
		Bundle newMsg = new Bundle();
		newMsg.clear();
		newMsg.putString(R.insert("", 6), presence.user.firstName + " " + presence.user.lastName);
		msg.setData(newMsg);
		handler.sendMessage(msg);
		hideChatForParticipant(presence);
	}

	/**
	 *  Called when an error occurs
	 */
	@Override
	public void onError(int reason) {
		// Only logs the reason when debug logging is on.
		if (TorviTix.debugLog)
			Log.e(f.valueOf(3, ""), f.valueOf(-40, "") + reason);
		if ((encodeView == null) || (encodeView.getCamera() == null)) {
		}
		
	}


	/**
	 *  Called when a message arrives. 
	 */
	@Override
	public synchronized void onChatReceived(final IMChatMobile chat, boolean historical) {
		
		// Type 1 is a private chat. It is handled only when the sender is neither this user nor
		// the chat's own destination.
		if (chat.chatType == 1) {
			if ((chat.srcIM.userID != session.getUserInfo().userID) && (chat.srcIM.userID != chat.destID)) {
		        if (TorviTix.debugLog)
						Log.i(f.valueOf(1029, ""), R.insert("", 94) + chat.srcIM.name());
				runOnUiThread(new Runnable() {
					public synchronized void run() {
						synchronized (participantList) {
							// Find the participant whose chat is in progress so we highlight it.
							if (chatPopup.isActive() == false) {
							    boolean found = false;
							    for (int i=0; i<participantAdapter.getCount(); i++) {
								    final IMPresenceMob user = participantAdapter.getItem(i);
								    if ((user.user.userID == chat.srcIM.userID)) {
								        found = true;
								        participantsList.setSelection(i);
								        participantsList.refreshDrawableState();
								 		// Posted so the highlight runs after the selection has
								 		// been laid out and the sender's row has a child view.
								 		participantsList.post(new Runnable() {
											@Override
											public void run() {

											int first = participantsList.getFirstVisiblePosition();
										    int last = participantsList.getLastVisiblePosition();		
										    
									        // counter runs from 0 to last − first inclusive,
									        // covering every visible child. getChildAt indexes
									        // from the first visible row, and getPositionForView
									        // maps back to an adapter position.
									        for (int counter=0; counter<=(last-first); counter++) {
									        	View v = participantsList.getChildAt(counter);
									        	int index = participantsList.getPositionForView(v);
												IMPresenceMob newUser = participantAdapter.getItem(index);
												if (user.user.userID == newUser.user.userID) {
													if (v != null) {
												        v.setBackgroundColor(Color.BLUE);		
													} else {
														Log.e(f.valueOf(-43, ""), R.insert("", 122) + counter);
													}
													break;
							        	      }
									        }
		    						}
								 		});

	        					// Notify user of unread aparte message
	        					if (chat.IMMsg.contains(f.valueOf(5, ""))) {
	        						vibrateAndNotify(chat.srcIM.name());
	        					} else {
						         	showNotice(chat.srcIM.name());
	        					}
	        					playChatSound(); 
	        					break;
								    }
							    }
							    
							    if (found == false) {
							    	showNotice(chat.srcIM.name());
							        sendAparteRequest(chat.srcIM.userID);
							    }
							    
							} else {  // popup visible
								
							    // With the popup open, a sender other than the popup partner is
							    // highlighted and alerted, but only from inside the posted
							    // runnable and only when the sender's row is among the visible
							    // rows.
							    boolean found = false;
							    
							    for (int j=0; j<participantAdapter.getCount(); j++) {
							       final IMPresenceMob user = participantAdapter.getItem(j);
							       if (user.user.userID == chat.srcIM.userID) {
								    if (user.user.userID != chatPopup.getDestId()) {   // highlight in participant list
								        participantsList.setSelection(j);
								        participantsList.refreshDrawableState();
								 		participantsList.post(new Runnable() {
											@Override
											public void run() {

											int first = participantsList.getFirstVisiblePosition();
										    int last = participantsList.getLastVisiblePosition();		
										    if (TorviTix.debugLog)
										    	Log.i(f.valueOf(149, ""), first + " " + last);
										    
									        for (int counter=0; counter<=(last-first); counter++) {
									        	View v = participantsList.getChildAt(counter);
												int position = participantsList.getPositionForView(v);
												IMPresenceMob newUser = participantAdapter.getItem(position);
												if (user.user.userID == newUser.user.userID) {
													if (TorviTix.debugLog)
												       Log.e(R.insert("", 346), R.insert("", 369) + counter);
													if (v != null) {
												        v.setBackgroundColor(Color.BLUE);		
													} else {
														Log.e(R.insert("", 240), f.valueOf(65, "") + counter);
												        showNotice(chat.srcIM.name());
											        }
							        					// Notify user of unread aparte message
							        					if (chat.IMMsg.contains(f.valueOf(14, ""))) {
							        						vibrateAndNotify(chat.srcIM.name());
							        					} else {
												         	showNotice(chat.srcIM.name());
							        					}
							        					playChatSound(); 
													break;
							        	      }
									        }
		    						}
								 		});
								        found = true;
								    } else {
			        					// Notify user of unread aparte message
			        					if (chat.IMMsg.contains(f.valueOf(3, ""))) {
			        						vibrateAndNotify(chat.srcIM.name());
				        					playChatSound(); 
			        					} 
			        					found = true;
							        }
							     }
						      }
							 if (found == false) {  // Sender not in participant list
						       	showNotice(chat.srcIM.name());
						       	sendAparteRequest(chat.srcIM.userID);
						     } 
						  }
						
				   	}
					}
				});
			}
		} else if (chat.chatType == 3) {   
   			// Type 3 is a meeting chat. The unread count is updated before the disabled check, so
   			// it counts even when chat is disabled.
   			if (chatOpen) {
				unreadCount = 0;
			} else {
				unreadCount++;
			}
		    
	        if (TorviTix.debugLog)
					Log.i(R.insert("", 34), R.insert("", 364));
	    	if (chatDisabled) {
	    		return;
	    	}
	    	if (inputLocked) {
	    	}
	       
        // Notify user of unread chat
        	if (chat.IMMsg.contains(R.insert("", 246))) {
        		Date now = new Date();
        		if (now.getTime() > (startTime + 10 * 1000)) { // Allow 10 seconds for initial messages
        			if ((chatLimited == true) && (moderatorActive == false)) {
        				return;
        			}
                	vibrateAndNotify(chat.srcIM.name());
                	playChatSound(); 
        		}
        	} 
			
			// The bundle carries the sender's last name and the text. Every chat is marked read
			// before the message is sent.
			Message msg = handler.obtainMessage();
			Bundle newMsg = new Bundle();
			newMsg.clear();
			newMsg.putString(R.insert("", 77), chat.srcIM.lastName + f.valueOf(302, "") + chat.IMMsg);
			msg.setData(newMsg);
			session.getStatusHelper().markRead(-1);
		    handler.sendMessage(msg);
		}
	}

	@Override
	public void onMeeting(Meeting meeting) {
	}

	/**
	 * Show the disconnect information and leave the meeting
	 */
	@Override
	public void onInfo(final String info) {
    	
        // The toast shows first. The sleep then blocks the calling thread for 8 s before leaving
        // on the UI thread.
        this.runOnUiThread(new Runnable() {
			public void run() {
				MeetingActivity.this.showToast(f.valueOf(2303, "") + info);
			}
		});
        
        try {
        	Thread.sleep(8000);
        } catch (InterruptedException iex) {
        	iex.printStackTrace();
        }
        
        this.runOnUiThread(new Runnable() {
			public void run() {
				leaveMeeting();  // Force leave and clean up
			}
		});
	}

	/*
	 * Return the current application name. 
	 */
	private final String getAppName() {
		String packageName = this.getPackageName();
		// Looks up a resource by name in this package. 0 means it was not found, and a fixed
		// fallback name is returned instead.
		int stringId = getResources().getIdentifier(R.insert("", 5), f.valueOf(88, ""), packageName);
		if (stringId == 0) {
			return f.valueOf(132, "");
		}
		String appName = this.getString(stringId);
		return appName;
	}

    /**
     * Display the error dialog
     * Prompts to exit with ok
     */    
   final private void showErrorDialog(String message) {
    	// The single button clears cameraActive and leaves the meeting. The dialog cannot be
    	// cancelled, so that is the only way out.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message)
    	       .setCancelable(false)
    	       .setPositiveButton(f.valueOf(117, ""), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   cameraActive = false;
    	               leaveMeeting();  // Force leaving meeting
    	           }
    	       });	
    	AlertDialog alert = builder.create();
    	alert.show();
		
		// Set up button display
		float scale = getResources().getDisplayMetrics().density;
		Button yesBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		if (yesBtn != null) {
			yesBtn.setBackgroundResource(R.layout.roundedbutton);
			yesBtn.setHeight((int) (50 * scale));
			yesBtn.setWidth((int) (80 * scale));	
			ViewGroup.LayoutParams params = yesBtn.getLayoutParams();
			((ViewGroup.MarginLayoutParams)params).setMargins((int)(5 * scale), (int)(5 * scale), (int)(5 * scale), (int)(5 * scale));
			yesBtn.setLayoutParams(params);
		}

    }

	/**
	 * Process the results of attempt to send a new chat
	 */
	@Override
	public void onRequestCompleted(int requestID, int responseID) {
		
	}

	/**
	 * Alert the user with vibration and notification
	 * 
	 * @param user name of notifying user
	 */
	private final void vibrateAndNotify(final String user) {
		 ((Vibrator) getSystemService(Vibrator.class)).vibrate(300);
		 // Vibrates for 300 ms, then shows the user's name with a suffix as a toast. Vibration
		 // requires the VIBRATE permission.
		 showToast(user + f.valueOf(144, ""));
	}

	/**
	 * Create a chat message and send it
	 */
	private IMChatMobile createAndSendChat(int mode, int destID, String IMMsg) {
		
		// Built from the current user with no extra data. For meeting chats (mode 3) the
		// destination doubles as the meeting ID.
		IMChatMobile newChat = new IMChatMobile(mode, session.getUserInfo(),
				destID, IMMsg, null);
		if (mode == 3) {
	    	newChat.meetingID = destID;
	    }
		// Sent over the connection, then posted locally to ActivityHub with the historical flag
		// false.
		session.getPandaConnection().sendIMChat(newChat);
		
		ActivityHub.postChat(newChat,false);
		return newChat;
	}

	/*
	 * The chat replace call makes all string replacements one-at-a-time
	 * from emoticons to smilies.
	 * 
	 * @param chatText the text received or sent
	 * @return formatted chat text with smiley codes replaced
	 */
	public String replaceEmoticons(String chatText) {

		String formattedText = chatText;
		// replaceAll treats each first argument as a regular expression. The calls run in order,
		// so text produced by an earlier replacement can be matched again by a later one.
		formattedText = formattedText.
		   replaceAll(R.insert("", 1827), f.valueOf(29, "")).
		   replaceAll(f.valueOf(779, ""), f.valueOf(202, "")).
		   replaceAll(R.insert("", 172), f.valueOf(190, "")).
		   replaceAll(f.valueOf(5, ""), R.insert("", 891)).
		   replaceAll(R.insert("", 154), R.insert("", 252)).
		   replaceAll(R.insert("", 42), f.valueOf(316, "")).
		   replaceAll(f.valueOf(298, ""), f.valueOf(77, "")).
		   replaceAll(R.insert("", 38), f.valueOf(57, "")).
		   replaceAll(f.valueOf(174, ""), R.insert("", 148)).
		   replaceAll(f.valueOf(114, ""), R.insert("", 252)).
		   replaceAll(f.valueOf(234, ""), R.insert("", 1683)).
		   replaceAll(R.insert("", 144), R.insert("", 5)).
		   replaceAll(f.valueOf(62, ""), f.valueOf(234, "")).
		   replaceAll(R.insert("", 1), R.insert("", 3));
		

		return formattedText;
	}

	/**
	 * Turn camera and microphone off, show the status and leave the meeting
	 */
	@Override
	public void onStatus(final String message) {
        // On the UI thread it stops the camera and mic if they are on and shows the status. After
        // 8 s on the calling thread it records the current meeting ID in leftMeetingIds and
        // leaves.
        this.runOnUiThread(new Runnable() {
			public void run() {
				if (MeetingActivity.cameraActive  == true) {
	    			cameraButton.setBackgroundDrawable(cameraOffDrawable);
					MeetingActivity.cameraActive = false;
					encodeView.stopCamera();
	    		}
	    		if (micOn == true) {
	    			TorviTix.instance.setPresenceEnabled(false);
	    			micOn = false;
	    			micButton.setBackgroundDrawable(micOffDrawable);
	    			vuMicButton.setBackgroundDrawable(vuLevel0);
	    		}
				MeetingActivity.this.showToast(f.valueOf(5, "") + message);
			}
		});
        
        try {
        	Thread.sleep(8000);
        } catch (InterruptedException iex) {
        	iex.printStackTrace();
        }
        
		session.leftMeetingIds.add(new Integer(session.getCurrentMeeting().ID));
		leaveMeeting();  // Force leave and clean up
	}

	/**
	 * @return the handler processing the activity messages
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Refresh the moderator state and unlock chat input when the user becomes moderator
	 */
	public void refreshModeratorState() {
		// Acts only on the change from non-moderator to moderator: it unlocks a locked chat input
		// and refreshes the popup when any chat is allowed. A change the other way only updates
		// the flag.
		if (TorviTix.instance != null) {
			boolean wasModerator = MeetingActivity.moderatorActive;
			TorviTix current = TorviTix.instance;
			MeetingActivity.moderatorActive = current.isModerator(current.getUserInfo(), TorviTix.instance.getCurrentMeeting());
			if (TorviTix.debugLog)
				Log.i(f.valueOf(176, ""), R.insert("", 44) + MeetingActivity.moderatorActive);
			if (MeetingActivity.moderatorActive && !wasModerator) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (inputLocked) {
							sendButton.setEnabled(true);
							chatEntry.setFocusableInTouchMode(true);
							chatEntry.setFocusable(true);
							chatEntry.setInputType(InputType.TYPE_CLASS_TEXT);
							chatEntry.setText("");
							((InputMethodManager) getSystemService(InputMethodManager.class)).restartInput(chatEntry);
						}
						if (allowAnyChat) {
							chatPopup.refreshDisplay();
						}
					}
				});
			}
		}
	}

	/**
	 * Change the zoom level shown in the zoom label
	 * @param newZoomLevel
	 */
	private final void setZoomLevel(float newZoomLevel) {
		// Updates the label with the formatted factor. The panel appears only when the zoom
		// crosses above 1.0 and hides at or below it; for example, 1.5 shows it and 1.0 hides it.
		zoomLevel = newZoomLevel;
		zoomLabel.setText(f.valueOf(326, "") + String.format(f.valueOf(459, ""), Float.valueOf(zoomLevel)));
		if (zoomLevel > 1.0f) {
			if (zoomLayout.getVisibility() == View.GONE) {
				zoomLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (zoomLayout.getVisibility() == View.VISIBLE) {
				zoomLayout.setVisibility(View.INVISIBLE);
				zoomLayout.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Register the phone state change listener
     */
	private final void startCallListener() {
		// Registers for call-state events only. stopCallListener passes the same listener with
		// LISTEN_NONE to unregister, and onDestroy calls it.
		TelephonyManager tmgr = (TelephonyManager) getSystemService(TelephonyManager.class);
		tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
    /**
     * Unregister the phone state change listener
     */
	private final void stopCallListener() {
		TelephonyManager tmgr = (TelephonyManager) getSystemService(TelephonyManager.class);
		tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);	
	}

	/**
	 * Check whether a running task has this application's activity on top
	 */
	private final boolean isAppInForeground() {
		// Scans every running task and returns true as soon as one task's top activity name
		// contains the fixed text. onDestroy uses this to decide whether to shut down the whole
		// session.
		boolean result = false;
		List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(ActivityManager.class))
				.getRunningTasks(Integer.MAX_VALUE);
		for (int i = 0; i < runningTasks.size(); i++) {
			if (runningTasks.get(i).topActivity.toString().contains(f.valueOf(2793, ""))) {
				result = true;
				Log.i(R.insert("", 56), R.insert("", 56));
				break;
			}
		}
		return result;
	}
	
	/**
	 * Listener for phone call events
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber){
            // The message is only logged. The idle and off-hook branches do their view work
            // through runOnUiThread because this callback does not run on the UI thread.
            String message = R.insert("", 135);
            switch (state) {
                // When a call ends, the saved speakerphone choice is reapplied, and speakers that
                // were turned off come back on with a toast.
                case TelephonyManager.CALL_STATE_IDLE:          //0
                		message = f.valueOf(73, "");
                		MeetingActivity.this.runOnUiThread(new Runnable() {
						   public void run() {
							   // Reset the speaker mode to last preferred setting
							   if (speakersOn == false) {
								   audioManager = (AudioManager)getSystemService(AudioManager.class);
			                       showToast(f.valueOf(2065, ""));
								   audioManager.setSpeakerphoneOn(speakerphoneOn);
								   speakersButton.setBackgroundDrawable(speakersOnDrawable);	
								   speakersOn = true;
								   session.getSettings().setRunningFlag(true);
							   } else {
								   audioManager.setSpeakerphoneOn(speakerphoneOn);
							   }
						   }
                        });
                	break;
                // Ringing only builds a log message that includes the incoming number.
                case TelephonyManager.CALL_STATE_RINGING:       //1
                		message = f.valueOf(893, "") + incomingNumber + "";
                	break;
                // When a call goes off hook, the mic and speakers are turned off and their meters
                // blanked, so the meeting neither hears nor plays audio during the call.
                case TelephonyManager.CALL_STATE_OFFHOOK:       //2
                		message = f.valueOf(-102, "");
                		MeetingActivity.this.runOnUiThread(new Runnable() {
                			   public void run() {
                		   showToast(f.valueOf(274, ""));
                		   if (micOn == true) {
                			   micButton.setBackgroundDrawable(micOffDrawable);
                			   vuMicButton.setBackgroundDrawable(vuLevel0);
                			   micOn = false;
                			   session.setPresenceEnabled(false);
                		   }
                		   if (speakersOn == true) {
                			   speakersButton.setBackgroundDrawable(speakersOffDrawable);
                			   vuSpeakerButton.setBackgroundDrawable(vuLevel0);
                			   speakersOn = false;
        					   session.getSettings().setRunningFlag(false); 
                		   }
                			   }
                		});
                	break;                	
                default:
                	break;
            }
            if (TorviTix.debugLog)
                Log.i(R.insert("", 5), f.valueOf(9, "") + message);
            // The superclass is called last, after the UI work has been queued.
            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
