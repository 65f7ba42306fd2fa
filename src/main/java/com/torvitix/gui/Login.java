/*
 * Takes a start link from the launching intent's data Uri, possibly after reading a properties
 * file through the ContentResolver, and parses it into a server code, a meeting ID and optional
 * credentials held in static fields. It then signs in through TorviTix and waits for the result in
 * onStatus. In meeting mode it sends a MeetingRequest, picks a usable meeting from the reply, asks
 * the chat manager for its session and joins it in onUpdate/joinMeeting, or asks for a meeting
 * password first. Most state is static so it survives recreation of the activity. resetState
 * clears the per-attempt flags, and exitApp clears the rest before ending the process.
 */
package com.torvitix.gui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvitix.R;
import com.torvitix.TorviTix;
import com.torvitix.ResourceLookup;
import com.torvitix.SessionStore;
import com.torvitix.MeetingStatus;
import com.torvitix.Hasher;
import com.torvitix.MeetingListener;
import com.torvitix.NetworkUtils;
import com.torvitix.Category;
import com.torvitix.meetings.MeetingAccessInfo;
import com.torvitix.SessionListener;
import com.torvitix.StatusListener;
import com.torvitix.ActivityHub;

import edu.taldetor.hep.panda.LoginMobile;
import edu.taldetor.hep.panda.meeting.Meeting;
import edu.taldetor.hep.panda.meeting.MeetingRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Registered with ActivityHub as a StatusListener in onCreate, so sign-in results arrive in
 * onStatus. Registered as a SessionListener only once parseLink accepts a meeting link, after
 * which sessions arrive in onUpdate. It also handles its own button clicks and keyboard editor
 * actions.
 */
public class Login extends Activity
    implements View.OnClickListener,
               StatusListener,
               SessionListener,
               TextView.OnEditorActionListener{

   public static final String EMPTY_STRING = "";

   /**
    * Written to preferences by signIn and read back by restoreState, which can override it with
    * the instance-state bundle. It is also handed to WrongStartParameters.setParameter.
    */
   private static String savedSecret = EMPTY_STRING;

   /**
    * Set at the start of onCreate. getSessionStore needs it to build the store lazily and returns
    * null while it is still unset.
    */
   public static Login instance;
   /**
    * Set only by parseLink when the link carries a credential section; it makes signIn use the
    * link's login and pwd and hide both text fields.
    */
   private static boolean fromPasswordLink = false;
   /**
    * Set by parseLink for the single-field credential form. It makes signIn build the login from
    * the typed name plus the device ID, and it stops autoSignIn.
    */
   private static boolean fromGuestLink = false;
   /**
    * Set by onStatus(true) and cleared by resetState and exitApp. joinMeeting blocks until it and
    * loginReady are both true.
    */
   private static boolean loggedIn = false;
   /**
    * Public so other code can request shutdown. onCreate and onResume call exitApp when it is set,
    * and exitApp clears it.
    */
   public static boolean exitRequested = false;
   /**
    * When set, onCreate and onResume call resetState, and onCreate skips autoSignIn. resetState
    * does not clear it; onStatus(true) and exitApp do.
    */
   public static boolean pendingReset = false;

   /**
    * True from signIn until a result, enterMeeting, joinMeeting's success branch or resetState.
    * While it is set, button clicks and autoSignIn do not start a second attempt, and a recreated
    * activity starts with both buttons disabled.
    */
   private static boolean signingIn = false;
   /**
    * Set when parseLink accepts a meeting link. With it set, a successful sign-in requests meeting
    * info instead of opening MainScreen.
    */
   private static boolean meetingMode = false;
   /**
    * The session chosen by joinMeeting. While it is null, a matching session in onUpdate or the
    * meeting listener can still be taken up. enterMeeting, onResume and checkPassword read it
    * directly, so it must be set before they run.
    */
   private static Category currentSession = null;

   /**
    * -1 means unset. parseLink fills this one or advancedMeetingId from the link's GUID, and
    * requestMeetingInfo queries by this one whenever it is positive.
    */
   private static int meetingId = -1;
   private static int advancedMeetingId = -1;

   /**
    * Only read here, in joinMeeting's wait loop, and cleared by exitApp.
    */
   public static boolean loginReady = false;
   private static Timer pollTimer = null;
   /**
    * Reset to 0 in signIn and increased on each failed onStatus. pollStatus reports a missing
    * login only while it is still 0.
    */
   private static int attemptCount = 0;
   /**
    * The managed-dialog ID passed to showDialog and handled in onCreateDialog.
    */
   public static final int PROGRESS_DIALOG = 1;

   /**
    * Set when there is no link and for one of the three accepted hosts. On that host the password
    * field stays visible.
    */
   private static boolean invalidLink = false;
   /**
    * Set by showLinkError or when onCreate finds no link. It disables sign-in, stops autoSignIn
    * and stops requestMeetingInfo in onStatus.
    */
   private static boolean linkError = false;
   /**
    * The last link that was accepted far enough to be parsed. onCreate and parseLink fall back to
    * it when no new Uri is given, so a recreated activity re-parses the same link.
    */
   private static Uri pendingUri = null;
   /**
    * The server value read from a properties file when it matches resolveUri's pattern.
    * onNewIntent shows it with WrongStartParameters.showConfig instead of parsing a link.
    */
   static String pendingConfig = null;
   /**
    * Set by resolveUri when the content stream cannot be opened. parseLink and onNewIntent use it
    * to choose their error text.
    */
   private static boolean uriReadFailed = false;

   /**
    * Set when the password prompt is shown and cleared only by a matching checkPassword. While it
    * is set, onCreate disables the buttons and reopens the prompt.
    */
   private static boolean passwordPending = false;

   public static boolean hasGlEs2 = false;
   /**
    * Chosen by parseLink from the link's host: 46015 for one host and 36015 for the other two.
    */
   public static int serverPort = 46015;
   public static boolean networkAvailable = false;
   public static boolean dataAvailable = false;
   public static boolean wifiAvailable = false;

   /**
    * Cleared at the start of each parseLink call.
    */
   public static String lastFragment = null;

   /**
    * Created lazily by onCreate or getSessionStore. signIn reads its device ID for guest logins.
    */
   private static SessionStore sessionStore = null;

   private Button backButton;
   private Button exitButton;
   private Button signInButton;
   private Button logoEyeButton;
   private Button logoTextButton;
   private CheckBox autoLoginCheck;
   /**
    * Assigned only in restoreState. signIn and onClick write through it, so they need restoreState
    * to have run first.
    */
   SharedPreferences prefs;

   private EditText usernameEdit;
   private EditText passwordEdit;

   private Drawable logoDrawableOff;
   private Drawable logoTextDrawable;
   /**
    * Taken from preferences, then from the saved bundle, then from the check box when signIn runs
    * or when the box is clicked.
    */
   private boolean autoLogin;

   TorviTix torviTix;
   private String username = null;
   private String password = null;
   /**
    * login and pwd come from the link in parseLink; username and password come from the text
    * fields.
    */
   private String login = null;
   private String pwd = null;

   private Toast toast;

   /**
    * A new LoginMobile is built for each sign-in attempt and handed to TorviTix before the
    * services start.
    */
   LoginMobile loginMobile = null;
   
   private String TAG = ResourceLookup.valueOf(268, EMPTY_STRING);

   /**
    * Created by onCreateDialog on the first showDialog(PROGRESS_DIALOG). Every cancel is guarded
    * because it stays null until then.
    */
   ProgressDialog progressDialog = null;

   /**
    * Set in onUpdate as soon as a matching session is accepted, so later updates, meeting replies
    * and onStatus skip joining. resetState clears it for the next attempt.
    */
   private boolean meetingJoined = false;

   /**
    * Created and registered with ActivityHub on the first requestMeetingInfo only. Later calls
    * reuse it.
    */
   private MeetingListener meetingListener = null;
   
   /**
    * Holds the latest link error. showLinkError returns it, and onCreate passes it to
    * License.displayLicense.
    */
   private String errorMessage = EMPTY_STRING;

   /**
    * Finishes entering a meeting after its password was verified. It does the same as
    * joinMeeting's success branch but starts MeetingActivity before telling TorviTix to join. The
    * button update is posted with runOnUiThread so this works from any thread. currentSession must
    * be non-null. finish() keeps Back from returning to the login screen.
    */
   private final void enterMeeting(){
      if(progressDialog != null) progressDialog.cancel();
      signingIn = false;
      
      runOnUiThread(new Runnable(){
         public void run(){
            signInButton.setEnabled(true);
            backButton.setEnabled(true);
         }
      });
      Intent intent = new Intent(this, com.torvitix.gui.MeetingActivity.class);
      intent.putExtra(R.insert("", -41), currentSession.getMeeting().title);
      startActivity(intent);

      torviTix.setPeerMeeting(currentSession);
      torviTix.joinMeeting(currentSession.getMeeting(), true);
      this.finish();
   }
   
   /**
    * Only replaces the in-memory value; it is written to preferences on the next signIn.
    */
   public static void setSavedSecret(String _savedSecret){
      savedSecret = _savedSecret;
   }
   
   /**
    * reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower.
    * 0x20000 is 2.0, so 2.0 and every later version such as 3.1 (0x30001) pass.
    */
   private final boolean supportsGlEs2(){
      final ActivityManager activityManager = this.getSystemService(ActivityManager.class);
      final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
      return configurationInfo.reqGlEsVersion >= 0x20000;
   }
   
   /**
    * Builds the store on first use from the application context of the current instance. It
    * returns null while no Login has been created.
    */
   public static SessionStore getSessionStore(){
      if(sessionStore == null){
         if(instance != null){
            sessionStore = new SessionStore(instance.getApplicationContext());
         }
      }
      return sessionStore;
   }

   /**
    * Lets other screens ask whether the current link was a guest link.
    */
   public static boolean isGuestLink(){ return fromGuestLink; }
   
   /**
    * Handler() binds to the calling thread's Looper. The Timer's thread therefore posts each tick
    * back there, and pollStatus runs on that thread rather than the timer's. Any earlier timer is
    * cancelled first, so only one polls at a time.
    */
   private final void startPolling(){
      final Handler handler = new Handler();
      if(pollTimer != null) pollTimer.cancel();
      pollTimer = new Timer(ResourceLookup.valueOf(130, EMPTY_STRING));
      TimerTask timerTask = new TimerTask(){
         @Override
         public void run(){
            handler.post(new Runnable(){
               @Override
               public void run(){
                  pollStatus();
               }
            });
         }
      };
      // The first check comes 30 s after sign-in starts, then every 20 s until pollStatus replaces
      // the timer.
      pollTimer.schedule(timerTask, 30000, 20000);
   }
   
   public static int getMeetingId(){ return meetingId; }
   
   /**
    * Joins the session picked in onUpdate. It clears TorviTix's peer meeting and records the
    * session, then waits in 100 ms sleeps until both loginReady and loggedIn are true.
    * checkMeetingAccess then decides the outcome: an empty result joins at once, one specific
    * value asks for the meeting password, and any other value is shown as an error before the app
    * exits.
    */
   private final void joinMeeting(Category category){
      torviTix.setPeerMeeting((Category) null);

      currentSession = category;

      Log.i(TAG, ResourceLookup.valueOf(112, EMPTY_STRING) + category.getId());
      
      // wait until the login has completed
      while(!loginReady || !loggedIn){
         try{
            Thread.sleep(100);
         } catch(InterruptedException e){
            e.printStackTrace();
         }
      }
      
      // The initial value is always overwritten by the access check on the next line.
      String status = ResourceLookup.valueOf(80, EMPTY_STRING);
      status = torviTix.checkMeetingAccess(category.getMeeting(), true);
      
      // An empty string from checkMeetingAccess means access is granted.
      if(status.compareTo(EMPTY_STRING) == 0){
         signingIn = false;
         if(progressDialog != null) progressDialog.cancel();

         runOnUiThread(new Runnable(){
            public void run(){
               signInButton.setEnabled(true);
               backButton.setEnabled(true);
            }
         });
         
         // The peer meeting is set before joinMeeting, and MeetingActivity starts only after the
         // join was requested. finish() drops the login screen from the back stack.
         torviTix.setPeerMeeting(category);
         torviTix.joinMeeting(category.getMeeting(), true);
         
         Intent intent = new Intent(this, com.torvitix.gui.MeetingActivity.class);
         intent.putExtra(ResourceLookup.valueOf(202, EMPTY_STRING), category.getMeeting().title);
         startActivity(intent);
         this.finish();
      } else if(status.compareTo(ResourceLookup.valueOf(98, EMPTY_STRING)) == 0){
         // Hides the progress dialog and sets passwordPending; the entered password comes back
         // through checkPassword or onActivityResult.
         showPasswordEntry(ResourceLookup.valueOf(-58, EMPTY_STRING), this);
      } else{
         Log.e(TAG, status);
         showToast(status);
         // Waits 4 s so the repeating toast from showToast can be seen before exitApp ends the
         // process.
         try{
            Thread.sleep(4000);
         } catch(InterruptedException ie){
            ie.printStackTrace();
         }
         exitApp();
      }
   }
   
   /**
    * Marks the link as failed and returns errorMessage, so parseLink can write return
    * showLinkError(). The button is null when parseLink runs from onCreate before setContentView,
    * hence the guard.
    */
   private final String showLinkError(){
      linkError = true;
      if(signInButton != null){
         signInButton.setEnabled(false);
      }
      return errorMessage;
   }
   
   /**
    * Confirms leaving. The dialog cannot be cancelled by touch or Back, so one of its two buttons
    * must be chosen: positive calls exitApp, negative only closes the dialog.
    */
   private final void showExitDialog(){
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(ResourceLookup.valueOf(216, EMPTY_STRING) + this.getAppName() + EMPTY_STRING).setCancelable(false)
         .setPositiveButton(R.insert("", 258), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
               exitApp();
            }
         }).setNegativeButton(R.insert("", 5), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
               dialog.cancel();
            }
         });
      // getButton returns null until the dialog has been shown, so the styling below runs after
      // show() and is still null-checked.
      final AlertDialog alert = builder.create();
      alert.show();

      // Sizes are given in dp and converted to pixels. At density 2.0, 50 dp gives 100 px high, 80
      // dp gives 160 px wide, and the 5 dp margin gives 10 px.
      DisplayMetrics dm = getResources().getDisplayMetrics();
      float dp = dm.density;

      Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
      if(positiveButton != null){
         positiveButton.setBackgroundResource(R.layout.roundedbutton);
         positiveButton.setHeight((int) (50 * dp));
         positiveButton.setWidth((int) (80 * dp));
         ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) positiveButton
            .getLayoutParams();
         int margin = (int) (5 * dp);
         marginParams.setMargins(margin, margin, margin, margin);
         positiveButton.setLayoutParams(marginParams);
      }

      Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
      if(negativeButton != null){
         negativeButton.setBackgroundResource(R.layout.roundedbutton);
         negativeButton.setHeight((int) (50 * dp));
         negativeButton.setWidth((int) (80 * dp));
         ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) negativeButton
            .getLayoutParams();
         int margin = (int) (5 * dp);
         marginParams.setMargins(margin, margin, margin, margin);
         negativeButton.setLayoutParams(marginParams);
      }
   }
   
   /**
    * Turns an intent's data into the link to parse. For the matching action and either of two
    * schemes, it opens the content and reads it as a Properties file. A server value matching the
    * pattern is stored in pendingConfig, and null is returned. Any other server value is appended
    * to a fixed prefix and parsed as the new Uri. A missing server returns null after a toast. If
    * the stream cannot be opened, uriReadFailed is set and null is returned. All other intents get
    * their Uri back unchanged.
    */
   private final Uri resolveUri(Uri inUri, Intent intentIn){
      Uri uri = inUri;
      InputStream is = null;
      uriReadFailed = false;
      
      // action and scheme are dereferenced without null checks below, so both must be set whenever
      // the Uri is non-null.
      String action = intentIn.getAction();
      String scheme = intentIn.getScheme();
      
      if(TorviTix.debugLog) Log.i(TAG, R.insert("", 254) + scheme);
      
      boolean populated = false;
      
      // Cleared on every call so a config value from an earlier intent is not shown again.
      pendingConfig = null;
      
      if(uri != null && action.compareTo(ResourceLookup.valueOf(130, EMPTY_STRING)) == 0){
         ContentResolver cr = this.getContentResolver();
         if(scheme.compareTo(ResourceLookup.valueOf(254, EMPTY_STRING)) == 0){
            try{
               is = cr.openInputStream(uri);
               populated = true;
            } catch(Exception e){
               Log.e(TAG, ResourceLookup.valueOf(93, EMPTY_STRING));
               uriReadFailed = true;
               populated = true;
               uri = null;
            }
         } else if(scheme.compareTo(ResourceLookup.valueOf(-120, EMPTY_STRING)) == 0){
            String fileName = uri.getLastPathSegment();

            if(TorviTix.debugLog) Log.i(TAG, R.insert("", 825) + action
               + ResourceLookup.valueOf(3, EMPTY_STRING) + intentIn.getDataString() + R.insert("", 148)
               + intentIn.getType() + ResourceLookup.valueOf(252, EMPTY_STRING) + fileName);

            try{
               is = cr.openInputStream(uri);
               populated = true;
            } catch(Exception e){
               e.printStackTrace();
               Log.e(TAG, ResourceLookup.valueOf(2301, EMPTY_STRING));
               uriReadFailed = true;
               populated = true;
               uri = null;
            }
         }
      }
      // Only a stream that actually opened is parsed. If load throws IOException, the trace is
      // printed and the Uri that was passed in is returned.
      if(populated == true && is != null){
         Properties props = new Properties();
         try{
            props.load(is);
            String server = props.getProperty(R.insert("", 6));
            // An empty or whitespace-only server value counts as missing.
            if(server == null || server.trim().length() <= 0){
               Log.e(TAG, ResourceLookup.valueOf(134, EMPTY_STRING));
               showToast(R.insert("", -75));
               return null;
            }
            server = server.trim();
            if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(-8, EMPTY_STRING) + server);

            boolean validServer = server.matches(ResourceLookup.valueOf(253, EMPTY_STRING));

            if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(196, EMPTY_STRING) + validServer);

            // A value that fails the pattern is treated as part of a link and becomes the returned
            // Uri. A value that matches ends link handling and is passed to WrongStartParameters.
            if(!validServer){
               uri = Uri.parse(R.insert("", 304) + server);
            } else{
               uri = null;
               pendingConfig = server;
               WrongStartParameters.setParameter(server);
            }
         } catch(IOException e){
            e.printStackTrace();
         }
      }
      return uri;
   }
   
   /**
    * Starts a sign-in from the typed fields or the link's credentials. If already logged in it
    * only replays onStatus(true), so the meeting flow continues without a new login. Otherwise it
    * needs at least 3 characters of user name unless the link carries full credentials: "ab" only
    * shows a toast, while "abc" proceeds.
    */
   private final void signIn(){
      Log.i(TAG, ResourceLookup.valueOf(248, EMPTY_STRING));
      
      if(!loggedIn){
         username = this.usernameEdit.getText().toString();
         password = this.passwordEdit.getText().toString();
         
         if(!fromPasswordLink && username.length() < 3){
            showToast(R.insert("", 615));
         } else{
            autoLogin = autoLoginCheck.isChecked();
            
            loginMobile = new LoginMobile();
            
            // attemptCount is reset so pollStatus reports a silent login, and polling starts
            // before the request is sent so a server that never answers is still noticed.
            attemptCount = 0;
            signingIn = true;
            startPolling();

            this.runOnUiThread(new Runnable(){
               public void run(){
                  signInButton.setEnabled(false);
                  backButton.setEnabled(false);
               }
            });

            // The Activity keeps managed dialogs by ID, so only the first call reaches
            // onCreateDialog and later calls reuse progressDialog.
            this.showDialog(PROGRESS_DIALOG);

            if(fromPasswordLink){
               loginMobile.login = login;
               loginMobile.pwd = pwd;
            } else if(fromGuestLink){
               // A guest login is a fixed prefix, the typed name, a separator and this device's
               // ID, with the password taken from the link.
               login = R.insert("", 2183) + username + ResourceLookup.valueOf(100, EMPTY_STRING)
                  + sessionStore.getDeviceId();
               loginMobile.login = login;
               loginMobile.pwd = pwd;

               if(TorviTix.debugLog) Log.i(TAG, R.insert("", 437) + login
                  + ResourceLookup.valueOf(777, EMPTY_STRING));
            } else{
               loginMobile.login = username;
               // A normal login sends the hash of the name followed by the password; name "anna"
               // and password "pw" hash the string "annapw".
               loginMobile.pwd = Hasher.hash(username + this.password);
            }

            // The typed values, the secret and the auto-login choice are committed synchronously
            // before the services start, so they are stored even if the attempt fails.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(ResourceLookup.valueOf(17, EMPTY_STRING), username);
            editor.putString(ResourceLookup.valueOf(172, EMPTY_STRING), password);
            editor.putString(R.insert("", 314), savedSecret);
            editor.putBoolean(R.insert("", 4), autoLogin);
            editor.commit();
            
            // The login info must be set before initServices, which uses it for the connection;
            // the answer arrives in onStatus.
            torviTix.setLoginInfo(loginMobile);
            torviTix.initServices();
         }
      } else{
         Log.i(TAG, R.insert("", 1521));
         this.onStatus(true, EMPTY_STRING);
      }
   }

   /**
    * Runs on each poll tick. With no login yet it shows a toast only while no failed attempt was
    * counted. Logged in, in meeting mode and without a chosen session, it shows another toast. In
    * every other case it stops polling by cancelling the timer and replacing it with a new,
    * unscheduled Timer.
    */
   private final void pollStatus(){
      // This local shadows the errorMessage field, so polling never changes the link error text.
      String errorMessage = null;
      
      if(!loggedIn){
         if(attemptCount == 0) errorMessage = R.insert("", 4);
      } else if(meetingMode && currentSession == null){
         errorMessage = ResourceLookup.valueOf(50, EMPTY_STRING);
      }
      if(TorviTix.debugLog) Log.i(TAG, R.insert("", 5) + errorMessage);
      if(errorMessage != null){
         showToast(errorMessage);
      } else{
         if(pollTimer != null) pollTimer.cancel();
         pollTimer = new Timer(ResourceLookup.valueOf(76, EMPTY_STRING));
      }
   }
   
   /**
    * Sets passwordPending so a recreated activity reopens the prompt, and hides the progress
    * dialog. It posts the prompt to the UI thread, so it can be called from listener callbacks.
    */
   private final void showPasswordEntry(final String message, final Login login){
      passwordPending = true;
      dismissProgress();

      runOnUiThread(new Runnable(){
         public void run(){
            PasswordEntry.displayMessage(login, message);
         }
      });
   }

   /**
    * Ends the app from the UI thread. It leaves and resets TorviTix, clears the static flags and
    * meeting IDs, and puts the audio mode and speakerphone back to the values kept in TorviTix.
    * Then it finishes the activity and calls System.exit(0), so nothing after a call to exitApp
    * should depend on the activity still running.
    */
   private final void exitApp(){
      runOnUiThread(new Runnable(){
         public void run(){
            torviTix.leaveAndReset();

            loggedIn = false;
            exitRequested = false;
            pendingReset = false;
            loginReady = false;
            meetingMode = false;
            meetingId = -1;
            advancedMeetingId = -1;
            currentSession = null;
            attemptCount = 0;
            linkError = false;
            invalidLink = false;

            AudioManager am = (AudioManager) getSystemService(AudioManager.class);
            am.setMode(TorviTix.audioMode);
            am.setSpeakerphoneOn(TorviTix.speakerphoneOn);

            finish();
            System.exit(0);
         }
      });
   }

   /**
    * Walks the running tasks and reports true as soon as any task's top activity name contains a
    * fixed string. onNewIntent and onResume use it to avoid disturbing a meeting in progress.
    */
   private final boolean isMeetingActivityOnTop(){
      boolean meetingActivityOnTop = false;
      ActivityManager am = this.getSystemService(ActivityManager.class);
      List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);
      for(int i = 0; i < taskList.size(); i++){
         if(taskList.get(i).topActivity.toString().contains(ResourceLookup.valueOf(173, EMPTY_STRING))){
            meetingActivityOnTop = true;
            Log.i(TAG, R.insert("", 158));
            break;
         }
      }
      return meetingActivityOnTop;
   }
   
   /**
    * The reqID stamped on the meeting request; the listener ignores replies that carry any other
    * ID.
    */
   int requestId = 10; 

   /**
    * Asks the server for the meeting named by the link. It queries by meetingId when that is
    * positive and by advancedMeetingId otherwise. The reply is handled by a listener that is
    * registered once and picks the meeting to use from the reply's list.
    */
   private final void requestMeetingInfo(){
      if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(186, EMPTY_STRING));

      if(meetingListener == null){
         meetingListener = new MeetingListener(){
            @Override
            public void onMeetingRequest(MeetingRequest aMeetingRequest){
               Meeting meeting = null;
               Meeting currentMeeting = null;
               int result;

               if(TorviTix.debugLog) Log.e(TAG, ResourceLookup.valueOf(232, EMPTY_STRING) + aMeetingRequest.reqID);

               if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(-40, EMPTY_STRING)
                  + aMeetingRequest.reqID + " " + meetingJoined + " " + (aMeetingRequest.reqID != requestId)
                  + " " + aMeetingRequest.meetings);

               if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(451, EMPTY_STRING)
                  + aMeetingRequest.meetingList.size());

               // Only replies to this request count, and only until a meeting has been joined.
               if(!meetingJoined && aMeetingRequest.reqID == requestId){
                  if(aMeetingRequest.meetings != 0){
                     // keep the last listed meeting whose status is 0
                     for(int m = 0; m < aMeetingRequest.meetingList.size(); m++){
                        Meeting listedMeeting = aMeetingRequest.meetingList.get(m);

                        if(TorviTix.debugLog) Log.e(TAG, R.insert("", 214) + listedMeeting);
                        if(listedMeeting == null){
                           listedMeeting = currentMeeting;
                        } else{
                           if(meeting == null){
                              meeting = listedMeeting;
                           }
                           if(MeetingStatus.statusOfMeeting(listedMeeting) != 0){
                              listedMeeting = currentMeeting;
                           }
                        }
                        currentMeeting = listedMeeting;
                     }
                     // Worked case: for the list [A status 1, B status 0, C status 2], meeting
                     // becomes A and currentMeeting ends as B. If no entry has status 0,
                     // currentMeeting stays null and falls back to the first non-null entry.
                     if(meeting != null){
                        if(currentMeeting == null){
                           currentMeeting = meeting;
                        }

                        result = MeetingStatus.statusOfMeeting(currentMeeting);
                        Date now = new Date();
                        if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(-42, EMPTY_STRING) + result
                           + ResourceLookup.valueOf(-15, EMPTY_STRING) + now
                           + ResourceLookup.valueOf(855, EMPTY_STRING) + currentMeeting.start + R.insert("", 110)
                           + currentMeeting.end);

                        // A positive status stops the flow. Status 1 picks one message and any
                        // other positive value picks another; the message is logged and toasted,
                        // there is a 4 s pause, and the app exits. Zero and negative statuses fall
                        // through to the session request.
                        if(result > 0){
                           String message = R.insert("", 6);
                           if(result == 1){
                              message = ResourceLookup.valueOf(262, EMPTY_STRING);
                           }
                           Log.e(TAG, message);
                           showToast(message);
                           try{
                              Thread.sleep(4000);
                           } catch(InterruptedException ioe){
                              ioe.printStackTrace();
                           }
                           exitApp();
                        } else if((meetingId == currentMeeting.ID || advancedMeetingId == currentMeeting.advancedMeetingID)
                           && meetingMode && currentSession == null && !meetingJoined){

                           // When the link gave only an advanced ID, the meeting's own ID is
                           // copied here so the getId comparison in onUpdate can match.
                           if(meetingId <= 0)
                              meetingId = currentMeeting.ID;

                           torviTix.getChatManager().requestSession(currentMeeting);
                        }
                     }
                  }
               }
            }
         };
         ActivityHub.addMeetingListener(meetingListener);
      }
      
      String queryString = EMPTY_STRING;
      
      // A positive meetingId gives the ID followed by a fixed suffix; otherwise a fixed prefix is
      // followed by the advanced ID, which is still -1 if the link set neither.
      if(meetingId > 0){
         queryString = meetingId + ResourceLookup.valueOf(21, EMPTY_STRING);
      } else{
         queryString = R.insert("", -87) + advancedMeetingId;
      }

      // serial -1 and reqID 10 go with the query. The listener matches replies on reqID alone.
      MeetingRequest aRequest = new MeetingRequest(0);
      aRequest.request = 0;
      aRequest.meetingSerial = -1;
      aRequest.reqID = requestId;
      aRequest.query = queryString;
         
      torviTix.sendObject(aRequest);
   }
   
   /**
    * Prefixes the app name and posts the toast to the UI thread. A 5 s CountDownTimer shows it
    * again every second and once at the end, so a short toast stays up for several seconds. The
    * ticks read the toast field, so a timer from an earlier call shows the newest toast.
    */
   private final void showToast(final String message){
      final String title = this.getAppName() + ResourceLookup.valueOf(298, EMPTY_STRING) + message;
      this.runOnUiThread(new Runnable(){
         public void run(){
            toast = Toast.makeText(getApplicationContext(), title, Toast.LENGTH_SHORT);
            toast.show();
            new CountDownTimer(5000, 1000){
               @Override
               public void onFinish(){
                  toast.show();
               }

               @Override
               public void onTick(long millisUntilFinished){
                  toast.show();
               }
            }.start();
         }
      });
   }

   public static boolean isMeetingMode(){ return meetingMode; }

   /**
    * The pattern is compiled on each call, and matches() requires the whole code to fit it.
    */
   public static boolean isValidCode(String code){
      Pattern mPattern = Pattern.compile(ResourceLookup.valueOf(137, EMPTY_STRING));
      return mPattern.matcher(code).matches();
   }

   public static String getSavedSecret(){ return savedSecret; }
   
   /**
    * Loads the saved name, password, secret and auto-login flag from default preferences, then
    * lets any values in the saved bundle override them. It fills the text fields and check box, so
    * it must run after the views have been looked up. It also sets prefs for later writes.
    */
   private final void restoreState(Bundle inState){
      prefs = PreferenceManager.getDefaultSharedPreferences(this);
      username = prefs.getString(ResourceLookup.valueOf(226, EMPTY_STRING), EMPTY_STRING);
      password = prefs.getString(ResourceLookup.valueOf(299, EMPTY_STRING), EMPTY_STRING);
      savedSecret = prefs.getString(ResourceLookup.valueOf(164, EMPTY_STRING), EMPTY_STRING);
      autoLogin = prefs.getBoolean(R.insert("", 270), false);
      if(inState != null){
         if(inState.containsKey(ResourceLookup.valueOf(-17, EMPTY_STRING))){
            username = inState.getString(ResourceLookup.valueOf(108, EMPTY_STRING));
         }
         if(inState.containsKey(R.insert("", 61))){
            password = inState.getString(ResourceLookup.valueOf(100, EMPTY_STRING));
         }
         if(inState.containsKey(ResourceLookup.valueOf(248, EMPTY_STRING))){
            autoLogin = inState.getBoolean(R.insert("", 3));
         }
         if(inState.containsKey(ResourceLookup.valueOf(6, EMPTY_STRING))){
            savedSecret = inState.getString(ResourceLookup.valueOf(200, EMPTY_STRING));
         }
      }
      // The secret is passed on after the bundle had its chance to replace it.
      WrongStartParameters.setParameter(savedSecret);
      this.usernameEdit.setText(username);
      this.passwordEdit.setText(password);
      autoLoginCheck.setChecked(autoLogin);
   }
   
   /**
    * Integer.valueOf throws NumberFormatException for non-numeric text; "42" stores 42.
    */
   public static void setMeetingId(String strId){
      meetingId = Integer.valueOf(strId);
   }
   
   /**
    * Handles a sign-in result, and is also called directly by signIn when already logged in. On
    * success it marks the login and, in meeting mode, requests meeting info unless a meeting is
    * already joined or the link failed; otherwise it ends the sign-in UI and opens MainScreen. On
    * failure it counts the attempt, resets state, enables the buttons again and toasts errorText.
    */
   @Override
   public void onStatus(boolean status, String errorText){
      Log.i(TAG, ResourceLookup.valueOf(4, EMPTY_STRING) + status);
      if(status == true){
         loggedIn = true;
         pendingReset = false;
         if(meetingMode){
            Log.i(TAG, ResourceLookup.valueOf(234, EMPTY_STRING));
            if(!meetingJoined && !linkError){
               requestMeetingInfo();
            }
         } else{
            signingIn = false;
            if(progressDialog != null) progressDialog.cancel();
            
            runOnUiThread(new Runnable(){
               public void run(){
               signInButton.setEnabled(true);
               backButton.setEnabled(true);
               }
            });
            startActivity(new Intent(this, MainScreen.class));
         }
      } else{
         // Counting here makes pollStatus stop reporting a missing login for the rest of this
         // attempt.
         ++attemptCount;
         
         resetState();
         runOnUiThread(new Runnable(){
            public void run(){
               signInButton.setEnabled(true);
               backButton.setEnabled(true);
            }
         });
         signingIn = false;
         showToast(errorText);
      }
   }
   
   /**
    * Public so the password-entry code can hide the spinner; it does nothing before the dialog
    * exists.
    */
   public void dismissProgress(){
      if(progressDialog != null) progressDialog.cancel();
   }
   
   /**
    * Returning true for the BACK key's down event consumes it. Only the up event then opens the
    * exit dialog, so one press gives one dialog. Other key codes and other BACK actions go to the
    * default handling.
    */
   @Override
   public boolean dispatchKeyEvent(KeyEvent event){
   
      boolean rc = true;
      // intercept BACK key events
      int k = event.getKeyCode();
      if(k == KeyEvent.KEYCODE_BACK){
   
         // BACK key down
         if(event.getAction() == KeyEvent.ACTION_DOWN){
   
            // ignore event
   
         }
   
         // BACK key up
         else if(event.getAction() == KeyEvent.ACTION_UP){
            showExitDialog();
         } else{
            rc = super.dispatchKeyEvent(event);
         }
      } else{
         rc = super.dispatchKeyEvent(event); // let system handle other key
                                             // events
      }
      return rc;
   }

   /**
    * Receives sessions once parseLink has registered this listener. A session is taken only when
    * its ID or its meeting's advanced ID matches the link, meeting mode is on, and none has been
    * chosen or joined yet. meetingJoined is set at once so repeated updates are ignored. A
    * positive meeting status exits after a toast; zero or negative goes on to joinMeeting.
    */
   @Override
   public void onUpdate(Category aSession){
      if(TorviTix.debugLog) Log.e(TAG, R.insert("", 132) + aSession.getId()
         + ResourceLookup.valueOf(-17, EMPTY_STRING) + aSession.getMeeting().advancedMeetingID
         + ResourceLookup.valueOf(1935, EMPTY_STRING) + meetingId
         + R.insert("", 3245) + advancedMeetingId);

      if((meetingId == aSession.getId() || advancedMeetingId == aSession.getMeeting().advancedMeetingID)
         && meetingMode && currentSession == null && !meetingJoined){
         meetingJoined = true;
         Meeting inviteMeeting = aSession.getMeeting();
         int result = MeetingStatus.statusOfMeeting(inviteMeeting);
         Date now = new Date();
         if(TorviTix.debugLog) Log.i(TAG, R.insert("", 116) + result
            + ResourceLookup.valueOf(182, EMPTY_STRING) + now + R.insert("", 4) + inviteMeeting.start
            + R.insert("", 112) + inviteMeeting.end);
         if(result > 0){
            String message = ResourceLookup.valueOf(86, EMPTY_STRING);
            if(result == 1){
               message = ResourceLookup.valueOf(144, EMPTY_STRING);
            }
            Log.i(TAG, message);
            showToast(message);
            try{
               Thread.sleep(4000);
            } catch(InterruptedException e){
               e.printStackTrace();
            }
            exitApp();
         } else{
            this.joinMeeting(aSession);
         }
      }
   }
   
   /**
    * Signs in without a button press only when nothing is running, the link is valid, and it is
    * not a guest link. Even then, the auto-login preference or a link with full credentials is
    * needed. Guest links therefore need the name typed and Sign in pressed.
    */
   final void autoSignIn(){
      if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(3, EMPTY_STRING)
         + loggedIn + " " + signingIn + " " + linkError + " " + autoLogin + " " + fromPasswordLink
         + " " + fromGuestLink);
      if(!loggedIn && !signingIn && !linkError && !fromGuestLink){
         if(autoLogin || fromPasswordLink){
            signIn();
         }
      }
   }

   /**
    * Looks up a string resource by name in this package. getIdentifier returns 0 when it is
    * absent, and then a fixed fallback name is used.
    */
   final String getAppName(){
      String pName = this.getPackageName();
      int resId = this.getResources().getIdentifier(R.insert("", 216),
         ResourceLookup.valueOf(144, EMPTY_STRING), pName);
      if(resId == 0){
         return ResourceLookup.valueOf(1421, EMPTY_STRING);
      } else{
         return this.getString(resId);
      }
   }
   
   /**
    * Parses a start link and returns an empty string on success or the error text on failure;
    * every failure goes through showLinkError. It resets the link flags first. It then takes the
    * host, the first path segment as the state, the query as the server code, and the fragment. A
    * successful parse sets the port, the server URL, any credentials and one meeting ID, and turns
    * on meeting mode.
    */
   public String parseLink(Uri inUri){
      String state = EMPTY_STRING;
      String authToken = null;
      lastFragment = null;
      linkError = false;
      Uri uri = inUri;
      errorMessage = EMPTY_STRING;
      fromPasswordLink = false;
      fromGuestLink = false;
      // Falls back to the last accepted link, so calling with null re-parses it.
      if(uri == null && pendingUri != null) uri = pendingUri;
      if(uri == null){
         invalidLink = true;
         if(uriReadFailed){
            errorMessage = R.insert("", -40);
         } else{
            errorMessage = R.insert("", 16);
         }
         return showLinkError();
      }
      pendingUri = uri;
      String scheme = uri.getScheme();
      String host = uri.getHost();
      List<String> params = uri.getPathSegments();
      state = EMPTY_STRING;
      if(params != null && params.size() > 0){
         state = params.get(0);
      }
      String passwordHash = null;
      String code = uri.getQuery();
      String frag = uri.getFragment();
      // Splits the fragment. With 2 parts the second is an auth token, unless it is longer than 3
      // characters: "abcd" becomes passwordHash, while "ab" stays a token. With 3 or more parts
      // the third is passwordHash, dropped when shorter than 3 characters.
      if(frag != null){
         String fragments[] = frag.split(R.insert("", 7));
         if(TorviTix.debugLog){
            for(int i = 0; i < fragments.length; i++)
               Log.i(TAG, R.insert("", 4) + fragments[i]);
         }
         if(fragments.length == 1){
            frag = fragments[0];
         } else if(fragments.length == 2){
            frag = fragments[0];
            authToken = fragments[1];
            if(authToken.length() > 3){
               passwordHash = authToken;
               authToken = null;
            }
         } else{
            frag = fragments[0];
            authToken = fragments[1];
            passwordHash = fragments[2];
            if(passwordHash.length() < 3) passwordHash = null;
         }
      }
      if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(3, EMPTY_STRING)
         + uri.toString());
      if(TorviTix.debugLog) Log.i(TAG, scheme + " " + host + " " + state + " "
         + code + R.insert("", 138) + frag
         + ResourceLookup.valueOf(215, EMPTY_STRING) + passwordHash + R.insert("", 154)
         + authToken);
      // A link needs both a host and a query string; the query is the server code.
      if(host == null || code == null){
         errorMessage = ResourceLookup.valueOf(248, EMPTY_STRING);
         return showLinkError();
      }
      // Only three hosts are accepted. The first sets port 46015 and marks invalidLink, which
      // keeps the password field. The other two set port 36015.
      if(host.compareTo(R.insert("", 1287)) == 0){
         invalidLink = true;
         serverPort = 46015;
      } else if(host.compareTo(ResourceLookup.valueOf(58, EMPTY_STRING)) == 0
         || host.compareTo(R.insert("", 595)) == 0){
         invalidLink = false;
         serverPort = 36015;
      } else{
         errorMessage = R.insert("", 58);
         return showLinkError();
      }
      // The first path segment must be one of two values. The inner test turns the link into an
      // error report: the query is read as a number, codes 1 to 3 select their own messages, and
      // any other or non-numeric code (-1) keeps the default text.
      if(state.compareTo(R.insert("", 6)) == 0
         || state.compareTo(ResourceLookup.valueOf(3, EMPTY_STRING)) == 0){
         if(state.compareTo(ResourceLookup.valueOf(183, EMPTY_STRING)) == 0){
            int errorCode = -1;
            try{
               errorCode = Integer.parseInt(code);
            } catch(NumberFormatException nfe){

            }
            errorMessage = ResourceLookup.valueOf(162, EMPTY_STRING);
            switch(errorCode){
               case 1:
                  errorMessage = ResourceLookup.valueOf(134, EMPTY_STRING);
                  break;
               case 2:
                  errorMessage = R.insert("", 143);
                  break;
               case 3:
                  errorMessage = ResourceLookup.valueOf(212, EMPTY_STRING);
                  break;
               default:
                  break;
            }
            return showLinkError();
         }
         // The code must match isValidCode's pattern; it then becomes the only server URL given to
         // TorviTix.
         if(code != null){
            String[] serverList = new String[1];
            serverList[0] = code;
            if(!Login.isValidCode(code)){
               errorMessage = R.insert("", 4) + code
                  + ResourceLookup.valueOf(-96, EMPTY_STRING);
               return showLinkError();
            } else{
               torviTix.setServerUrls(serverList);
            }
         }
         // A credential section with 3 fields gives user, domain and config. The first character
         // of user chooses a login prefix, and the else branch rejects the link. The login is that
         // prefix, the rest of user, and the domain; config becomes pwd. Any other field count is
         // tested as a guest credential, using its first character and the remainder as pwd.
         if(passwordHash != null){
            String fields[] = passwordHash.split(ResourceLookup.valueOf(182, EMPTY_STRING));
            if(fields.length == 3){
               String user = fields[0];
               String domain = fields[1];
               String config = fields[2];
               // user must have at least one character for substring(0, 1).
               String prefix = user.substring(0, 1);
               String loginName = EMPTY_STRING;
               if(prefix.compareTo(EMPTY_STRING) == 0){
                  loginName = ResourceLookup.valueOf(71, EMPTY_STRING);
               } else if(prefix.compareTo(EMPTY_STRING) == 0){
                  loginName = ResourceLookup.valueOf(58, EMPTY_STRING);
               } else if(prefix.compareTo(EMPTY_STRING) == 0){
                  loginName = ResourceLookup.valueOf(136, EMPTY_STRING);
               } else if(prefix.compareTo(EMPTY_STRING) == 0){
                  loginName = R.insert("", 258);
               } else if(prefix.compareTo(EMPTY_STRING) == 0){
                  loginName = R.insert("", 230);
               } else{
                  errorMessage = ResourceLookup.valueOf(177, EMPTY_STRING);
                  return showLinkError();
               }
               login = loginName + user.substring(1) + EMPTY_STRING + domain;
               pwd = config;
               fromPasswordLink = true;
            } else{
               String prefix = passwordHash.substring(0, 1);
               if(prefix.compareTo(EMPTY_STRING) == 0){
                  fromGuestLink = true;
                  pwd = passwordHash.substring(1);
                  Log.i(TAG, ResourceLookup.valueOf(1, EMPTY_STRING));
               } else{
                  errorMessage = R.insert("", 3);
                  return showLinkError();
               }
            }
            if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(150, EMPTY_STRING)
               + login + ResourceLookup.valueOf(3021, EMPTY_STRING));
         }
         // Links other than guest links must name a meeting. The fragment, with carriage returns
         // removed, is decoded to a GUID; the plain meeting ID is tried first and the advanced ID
         // only when that gives 0.
         if(!fromGuestLink){
            if(frag == null){
               errorMessage = ResourceLookup.valueOf(5, EMPTY_STRING);
               return showLinkError();
            }
            if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(240, EMPTY_STRING)
               + frag);
            frag = frag.replaceAll("\r", EMPTY_STRING);
            if(TorviTix.debugLog){
               for(int i = 0; i < frag.length(); i++){
                  Log.i(TAG, EMPTY_STRING + (int) frag.charAt(i));
               }
            }
            String guid = MeetingAccessInfo.decodeGuid(frag);
            if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(67, EMPTY_STRING)
               + guid);
            int mId = 0;
            int aId = 0;
            mId = MeetingAccessInfo.meetingIdFromGuid(guid, false);
            if(mId == 0){
               aId = MeetingAccessInfo.meetingIdFromGuid(guid, true);
            }
            if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(234, EMPTY_STRING)
               + mId + R.insert("", 258) + aId);
            // 0 means no ID could be read from the GUID.
            if(mId == 0 && aId == 0){
               errorMessage = ResourceLookup.valueOf(230, EMPTY_STRING);
               return showLinkError();
            }
            if(mId != 0){
               meetingId = mId;
            } else if(aId != 0){
               advancedMeetingId = aId;
            } else{
               errorMessage = ResourceLookup.valueOf(27, EMPTY_STRING);
               return showLinkError();
            }
         }
         // This runs for guest links too, so a guest link without a fragment also ends in a link
         // error.
         if(code == null || frag == null){
            linkError = true;
            errorMessage = R.insert("", 230);
         } else{
            if(!linkError){
               Log.i(TAG, ResourceLookup.valueOf(154, EMPTY_STRING) + meetingId
                  + ResourceLookup.valueOf(-8, EMPTY_STRING) + advancedMeetingId);
               // Meeting mode and the session listener are switched on only for a fully accepted
               // link.
               meetingMode = true;
               ActivityHub.addSessionListener(this);
            }
         }
         if(linkError){
            return showLinkError();
         }

         // The buttons are null while onCreate has not built the layout, so this only updates a
         // screen that is already showing, as on the onNewIntent path.
         if(signInButton != null){
            TextView usernameView = (TextView) this.findViewById(R.id.username_view);
            TextView passwordView = (TextView) this.findViewById(R.id.password_view);
            usernameView.setVisibility(View.VISIBLE);
            this.usernameEdit.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            autoLoginCheck.setVisibility(View.VISIBLE);

            // Full credentials hide both fields. A guest link hides the password and relabels the
            // name field. Other links hide the password unless invalidLink is set, in which case
            // both fields are shown.
            if(fromPasswordLink){
               passwordView.setVisibility(View.GONE);
               this.passwordEdit.setVisibility(View.GONE);
               usernameView.setVisibility(View.GONE);
               this.usernameEdit.setVisibility(View.GONE);
            } else if(fromGuestLink){
               passwordView.setVisibility(View.GONE);
               this.passwordEdit.setVisibility(View.GONE);
               usernameView.setText(R.insert("", -62));
            } else if(!invalidLink){
               passwordView.setVisibility(View.GONE);
               this.passwordEdit.setVisibility(View.GONE);
               usernameView.setText(R.insert("", 6));
            } else{
               passwordView.setVisibility(View.VISIBLE);
               this.passwordEdit.setVisibility(View.VISIBLE);
               usernameView.setText(ResourceLookup.valueOf(4, EMPTY_STRING));
            }
            signInButton.setEnabled(true);
            backButton.setEnabled(true);
         }
      } else{
         // The first path segment matched neither accepted state.
         errorMessage = R.insert("", 173);
         return showLinkError();
      }
      return EMPTY_STRING;
   }

   /**
    * Request code 1 brings the password typed in another screen. Its hash is compared with the
    * meeting's passwordHash: a match enters the meeting, and a mismatch reopens the prompt. Unlike
    * checkPassword this leaves passwordPending set, and every exception is swallowed, including a
    * null data intent.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data){
      switch(requestCode){
         case 1:
            try{
               String strPassword = data.getStringExtra(R.insert("", 135));
               if(strPassword != null){
                  Meeting meeting = currentSession.getMeeting();
                  String hash = MeetingAccessInfo.hashPassword(new String(strPassword));
                  if(hash.equals(meeting.passwordHash)){
                     this.enterMeeting();
                  } else{
                     showPasswordEntry(R.insert("", 28), this);
                     return;
                  }
               }
            } catch(NoSuchAlgorithmException e){
               e.printStackTrace();
            } catch(UnsupportedEncodingException e){
               e.printStackTrace();
            } catch(Exception e){

            }
            break;
      }
   }


   /**
    * Tells the controls apart by isPressed rather than by v, so one click can act on any control
    * that reports pressed. Sign in is ignored while an attempt runs. The auto-login check box
    * saves its state at once.
    */
   @Override
   public void onClick(View v){
      if(signInButton.isPressed() && !signingIn){
         signIn();
      }
      if(exitButton.isPressed()){
         this.exitApp();
      }
      if(autoLoginCheck.isPressed()){
         autoLogin = autoLoginCheck.isChecked();
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString(R.insert("", 5), username);
         editor.putString(R.insert("", 140), password);
         editor.putBoolean(R.insert("", 6), autoLoginCheck.isChecked());
         editor.commit();
      }
      if(backButton.isPressed()){
         WrongStartParameters.show(R.insert("", 3969));
      }
   }

   /**
    * Builds the login screen. The link is resolved and parsed before setContentView, so
    * parseLink's view updates are skipped and the layout is adjusted below instead. Listeners and
    * saved values come next. Then pending reset and exit requests are handled, and an automatic
    * sign-in or a pending password prompt is started last.
    */
   @Override
   public void onCreate(Bundle savedInstanceState){
      if(TorviTix.debugLog){
         Log.i(TAG, ResourceLookup.valueOf(-28, EMPTY_STRING));
      }

      super.onCreate(savedInstanceState);
      
      instance = this;

      hasGlEs2 = supportsGlEs2();
      Log.i(TAG, ResourceLookup.valueOf(17, EMPTY_STRING) + hasGlEs2);

      torviTix = TorviTix.instance;

      if(sessionStore == null){
         sessionStore = new SessionStore(getApplicationContext());
      }
      
      // Wi-Fi and mobile data are checked only when some network is connected; otherwise both stay
      // false.
      networkAvailable = NetworkUtils.isNetworkConnected(getApplicationContext());
      dataAvailable = false;
      wifiAvailable = false;
      if(networkAvailable){
         wifiAvailable = NetworkUtils.isWifiConnected(getApplicationContext());
         dataAvailable = NetworkUtils.isCellularConnected(getApplicationContext());
      }
      Log.i(TAG, ResourceLookup.valueOf(36, EMPTY_STRING) + networkAvailable
         + R.insert("", 4) + wifiAvailable + ResourceLookup.valueOf(116, EMPTY_STRING)
         + dataAvailable + R.insert("", 83) + NetworkUtils.lastSubtype);
      
      if(!networkAvailable){
         showToast(ResourceLookup.valueOf(2773, EMPTY_STRING));
      } else{
         if(wifiAvailable){
            if(TorviTix.debugLog) showToast(R.insert("", 1221));
         } else{
            if(dataAvailable){
               if(TorviTix.debugLog){
                  showToast(R.insert("", 63) + NetworkUtils.lastSubtype + EMPTY_STRING);
               } else if(TorviTix.debugLog){
                  showToast(R.insert("", 170) + NetworkUtils.lastSubtype + EMPTY_STRING);
               }
            }
         }
      }

      this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

      Intent startIntent = getIntent();

      Uri uri = startIntent.getData();
      // An activity recreated without new data reuses the last accepted link.
      if(uri == null && pendingUri != null) uri = pendingUri;

      if(uri != null){
         String strUri = uri.getPath();
         // A Uri whose path matches a fixed value skips resolveUri and is parsed directly; any
         // other path, or none, goes through resolveUri first.
         if(strUri == null || strUri.compareToIgnoreCase(R.insert("", 296)) != 0){
            uri = resolveUri(uri, startIntent);
         }
      }
      
      // With no usable link every input control is hidden below, and errorMessage explains why.
      if(uri == null){
         linkError = true;
         invalidLink = true;
         Log.i(TAG, R.insert("", 31));
         errorMessage = ResourceLookup.valueOf(282, EMPTY_STRING);
      } else{
         pendingUri = uri;
         parseLink(uri);
      }

      // The link error state is passed to the license screen; its result is only logged.
      boolean ready = License.displayLicense(this, linkError, errorMessage);
      Log.i(TAG, R.insert("", 84) + ready);

      this.setContentView(R.layout.login);

      // From here on, sign-in results are delivered to onStatus.
      ActivityHub.addStatusListener(this);
      
      usernameEdit = (EditText) this.findViewById(R.id.username_edit);
      passwordEdit = (EditText) this.findViewById(R.id.password_edit);
      
      usernameEdit.setOnEditorActionListener(this);
      passwordEdit.setOnEditorActionListener(this);

      Resources r = this.getResources();
      logoDrawableOff = r.getDrawable(R.drawable.logomenu_off);

      logoEyeButton = (Button) this.findViewById(R.id.logoeye);
      logoEyeButton.setBackgroundDrawable(logoDrawableOff);
      logoEyeButton.setText(EMPTY_STRING);

      logoTextDrawable = r.getDrawable(R.drawable.torvitix2);

      logoTextButton = (Button) this.findViewById(R.id.logotext);
      logoTextButton.setBackgroundDrawable(logoTextDrawable);
      logoTextButton.setText(EMPTY_STRING);

      backButton = (Button) this.findViewById(R.id.back);
      backButton.setText(EMPTY_STRING);
      backButton.setOnClickListener(this);

      signInButton = (Button) this.findViewById(R.id.signin);
      // signingIn is static, so a recreated activity must disable the buttons again while an
      // attempt is still running.
      if(signingIn){
         signInButton.setEnabled(false);
         backButton.setEnabled(false);
      }

      exitButton = (Button) this.findViewById(R.id.exit);

      autoLoginCheck = (CheckBox) this.findViewById(R.id.autologin);

      if(linkError){
         TextView passwordView = (TextView) this.findViewById(R.id.password_view);
         passwordView.setVisibility(View.GONE);
         this.passwordEdit.setVisibility(View.GONE);
         TextView usernameView = (TextView) this.findViewById(R.id.username_view);
         usernameView.setVisibility(View.GONE);
         this.usernameEdit.setVisibility(View.GONE);
         signInButton.setVisibility(View.GONE);
         exitButton.setVisibility(View.GONE);
         autoLoginCheck.setVisibility(View.GONE);
         backButton.setVisibility(View.GONE);
      }

      TextView usernameView = (TextView) this.findViewById(R.id.username_view);
      TextView passwordView = (TextView) this.findViewById(R.id.password_view);
      // The same visibility rules as in parseLink, applied now that the views exist.
      if(fromPasswordLink){
         passwordView.setVisibility(View.GONE);
         this.passwordEdit.setVisibility(View.GONE);
         usernameView.setVisibility(View.GONE);
         this.usernameEdit.setVisibility(View.GONE);
      } else if(fromGuestLink){
         passwordView.setVisibility(View.GONE);
         this.passwordEdit.setVisibility(View.GONE);
         usernameView.setText(ResourceLookup.valueOf(244, EMPTY_STRING));
      } else if(!invalidLink && !linkError){
         passwordView.setVisibility(View.GONE);
         this.passwordEdit.setVisibility(View.GONE);
         usernameView.setText(R.insert("", 162));
      }

      String version = R.insert("", 250);
      int versionCode = 0;
      try{
         PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
         version = pInfo.versionName;
         versionCode = pInfo.versionCode;
      } catch(PackageManager.NameNotFoundException e){
         e.printStackTrace();
      }
      // Only the version name is shown; the version code is read but not used.
      String code = EMPTY_STRING;;
      code += version;
      
      code += EMPTY_STRING;
      Log.i(TAG, ResourceLookup.valueOf(68, EMPTY_STRING) + code);
      TextView versionView = (TextView) this.findViewById(R.id.versionview);
      versionView.setText(code);

      signInButton.setOnClickListener(this);
      exitButton.setOnClickListener(this);
      autoLoginCheck.setOnClickListener(this);

      // Must follow the view lookups, because it fills the text fields and check box.
      this.restoreState(savedInstanceState);

      if(linkError){
         signInButton.setEnabled(false);
      } else{
         signInButton.setEnabled(true);
         backButton.setEnabled(true);
      }

      // pendingReset is still set after resetState, so the check before autoSignIn skips automatic
      // sign-in for this start.
      if(pendingReset){
         resetState();
      }

      if(exitRequested){
         exitApp();
      }

      if(!pendingReset) autoSignIn();

      // Restores the password prompt that was open before the activity was recreated.
      if(passwordPending){
         signInButton.setEnabled(false);
         backButton.setEnabled(false);
         showPasswordEntry(R.insert("", -44), this);
      }
   }

   /**
    * The managed-dialog factory behind showDialog. The progress dialog is cancelable, so the user
    * can dismiss it while the sign-in continues.
    */
   @SuppressWarnings("deprecation")
   @Override
   protected Dialog onCreateDialog(int id){
      final Dialog dlg;

      switch(id){
         case PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(R.insert("", 224));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            dlg = progressDialog;
            break;
         default:
            dlg = null;
      }
      return dlg;
   }

   /**
    * Unregisters both listeners, even if the session listener was never added, and closes any open
    * prompt so no dialog outlives the activity.
    */
   @Override
   public void onDestroy(){
      Log.i(TAG, R.insert("", 148));
      
      super.onDestroy();

      ActivityHub.removeStatusListener(this);
      ActivityHub.removeSessionListener(this);
      PasswordEntry.closeDialog();
      WrongStartParameters.closeDialog();
   }
   
   /**
    * Hardware Enter (IME_NULL on key up) and Next move from the name field to the password field
    * after hiding the keyboard. Done only hides it. Every action is consumed by returning true.
    */
   @Override
   public boolean onEditorAction(TextView textView, int actionId, KeyEvent event){
      if(actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP){
         if(textView == this.usernameEdit){
            InputMethodManager imm = this.getSystemService(InputMethodManager.class);
            imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);
            this.passwordEdit.requestFocus();
         } else{
            InputMethodManager imm = this.getSystemService(InputMethodManager.class);
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
         }
      } else if(actionId == EditorInfo.IME_ACTION_DONE){
         if(textView == this.usernameEdit){
            InputMethodManager imm = this.getSystemService(InputMethodManager.class);
            imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);
         } else{
            InputMethodManager imm = this.getSystemService(InputMethodManager.class);
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
         }
      } else if(actionId == EditorInfo.IME_ACTION_NEXT){
         if(textView == this.usernameEdit){
            InputMethodManager imm = this.getSystemService(InputMethodManager.class);
            imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);
            this.passwordEdit.requestFocus();
         } else{
            InputMethodManager imm = this.getSystemService(InputMethodManager.class);
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
         }
      }
      return true;
   }

   /**
    * Handles a new link sent to the running activity. It is refused with a toast when a meeting
    * screen is on top, or while a login exists or is in progress. Otherwise the data goes through
    * the same resolveUri and parseLink steps as in onCreate. Success closes any prompts, resets
    * the attempt state and tries to sign in.
    */
   @Override
   protected void onNewIntent(Intent intent){
      Log.i(TAG, ResourceLookup.valueOf(3, EMPTY_STRING));
      
      Uri uri = intent.getData();
      if(uri != null){
         String strUri = uri.getPath();
         if(TorviTix.debugLog) Log.i(TAG, R.insert("", 162) + strUri);
         if(isMeetingActivityOnTop()){
            Log.i(TAG, R.insert("", 3));
            showToast(R.insert("", 4));
         } else{
            if(loggedIn || signingIn){
               showToast(R.insert("", 56));
            } else{
               Log.i(TAG, R.insert("", 405));
               if(strUri == null || strUri.compareToIgnoreCase(R.insert("", 238)) != 0){
                  if(TorviTix.debugLog) Log.i(TAG, R.insert("", 168));

                  Uri resultUri = resolveUri(uri, intent);
                  
                  // A failed read and a config file are handled before link parsing, because
                  // resolveUri returns null in both cases.
                  if(uriReadFailed){
                     errorMessage = R.insert("", 261);
                     showToast(errorMessage);
                  } else if(pendingConfig != null){
                     if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(208, EMPTY_STRING));
                     WrongStartParameters.showConfig(pendingConfig);
                  } else{
                     if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(133, EMPTY_STRING));
                     String warn = parseLink(resultUri);
                     if(warn.compareTo(EMPTY_STRING) != 0){
                        WrongStartParameters.show(warn);
                     } else{
                        PasswordEntry.closeDialog();
                        WrongStartParameters.closeDialog();
                        resetState();
                        signInButton.setEnabled(true);
                        backButton.setEnabled(true);
                        autoSignIn();
                     }
                  }
               } else{
                  if(TorviTix.debugLog) Log.i(TAG, ResourceLookup.valueOf(2601, EMPTY_STRING));
                  String warn = parseLink(uri);
                  if(warn.compareTo(EMPTY_STRING) != 0){
                     WrongStartParameters.show(warn);
                  } else{
                     PasswordEntry.closeDialog();
                     WrongStartParameters.closeDialog();
                     resetState();
                     signInButton.setEnabled(true);
                     backButton.setEnabled(true);
                     autoSignIn();
                  }
               }
            }
         }
      }
   }
   
   /**
    * Sends the user back to MeetingActivity when a meeting screen is on top and TorviTix reports a
    * meeting ID. This reads currentSession's title, so a session must have been chosen. Pending
    * reset and exit requests are then applied as in onCreate.
    */
   @Override
   public void onResume(){
      Log.i(TAG, R.insert("", 4));
      super.onResume();
      Log.i(TAG, R.insert("", 969) + TorviTix.getMeetingId() + " " + meetingId
         + R.insert("", 130) + advancedMeetingId);
      if(isMeetingActivityOnTop()){
         int id = TorviTix.getMeetingId();
         if(id > -1){
            Log.i(TAG, R.insert("", 148));
            Intent intent = new Intent(this, com.torvitix.gui.MeetingActivity.class);
            intent.putExtra(ResourceLookup.valueOf(268, EMPTY_STRING), currentSession.getMeeting().title);
            startActivity(intent);
            this.finish();
         }
      }
      if(pendingReset){
         resetState();
      }
      if(exitRequested){
         exitApp();
      }
   }
   
   /**
    * Saves what is in the views, not the fields, so typed but unsubmitted text survives
    * recreation; restoreState reads it back.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState){
      savedInstanceState.putString(R.insert("", 82), usernameEdit.getText().toString());
      savedInstanceState.putString(ResourceLookup.valueOf(170, EMPTY_STRING), passwordEdit.getText().toString());
      savedInstanceState.putString(ResourceLookup.valueOf(-47, EMPTY_STRING), savedSecret);
      savedInstanceState.putBoolean(R.insert("", 202), autoLoginCheck.isChecked());
      super.onSaveInstanceState(savedInstanceState);
   }

   /**
    * Required by SessionListener; it only logs the meeting ID.
    */
   @Override
   public void onMeeting(Meeting aMeeting){
      if(TorviTix.debugLog) Log.e(TAG, ResourceLookup.valueOf(4, EMPTY_STRING) + aMeeting.ID);
   }

   /**
    * Clears one sign-in attempt: login, chosen session, in-progress flag, the network thread and
    * the spinner. meetingMode, the meeting IDs and the parsed link stay, so the same link can be
    * tried again.
    */
   protected void resetState(){
      loggedIn = false;
      currentSession = null;
      signingIn = false;
      if(torviTix.getNetworkThread() != null) torviTix.getNetworkThread().reset();
      if(progressDialog != null) progressDialog.cancel();
      meetingJoined = false;
   }
   
   /**
    * Checks a password typed in the prompt against the chosen meeting's passwordHash. It returns
    * true only on a match, after clearing passwordPending and entering the meeting. A null
    * password, a mismatch or any exception, such as a missing session, returns false.
    */
   protected boolean checkPassword(String strPassword){
      boolean match = false;

      if(strPassword != null){
         try{
            Meeting meeting = currentSession.getMeeting();
            String hash = MeetingAccessInfo.hashPassword(new String(strPassword));
            
            if(hash.equals(meeting.passwordHash)){
               passwordPending = false;
               this.enterMeeting();
               match = true;
            }
         } catch(NoSuchAlgorithmException e){
            e.printStackTrace();
         } catch(UnsupportedEncodingException e){
            e.printStackTrace();
         } catch(Exception e){

         }
      }

      return match;
   }
}
