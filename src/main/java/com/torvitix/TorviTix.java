package com.torvitix;

import android.app.Application;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.torvitix.gui.Login;
import com.torvitix.gui.MeetingActivity;
import com.torvitix.network.PandaConnection;
import com.torvitix.presence.StatusPresence;

import edu.taldetor.hep.panda.LoginMobile;
import edu.taldetor.hep.panda.UserMobile;
import edu.taldetor.hep.panda.im.IMPresenceMob;
import edu.taldetor.hep.panda.media.MediaPacket;
import edu.taldetor.hep.panda.meeting.Meeting;
import edu.taldetor.hep.panda.proxy.ProxyAlive;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class TorviTix extends Application implements DateListener {
    public static final int PHASE_ONE = 1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_TWO_BIT = 2;
    public static final int STATE_FOUR = 4;
    public static final int STATE_EIGHT = 8;

    protected static int presenceBits = 0;

    /**
     * Singleton instance.
     */
    public static TorviTix instance = null;

    public static String logTag = R.insert("", 74);

    protected static boolean connected = false;

    /**
     * Flag to allow call control. If 'false', meeting access checks fail.
     */
    private static boolean allowCalls = true;

    /**
     * Flag if debug logging is on.
     */
    public static boolean debugLog = false;

    /**
     * Flag for checking if the application is running under Honeycomb or later.
     */
    public static boolean isHoneycombOrLater = Build.VERSION.SDK_INT > 10;

    /**
     * Original audio mode.
     */
    public static int audioMode = AudioManager.MODE_NORMAL;

    /**
     * Speakerphone status detected on application start.
     */
    public static boolean speakerphoneOn = false;


    private static int meetingId = -1;

    private static long serverTimeOffset = 0;
    /**
     * Shared secret key for encrypting/decrypting media payloads.
     */

    public SecretKey sessionKey;
    public CommandHandler commandHandler;
    public StatusPresence statusPresence;
    private Timer videoTimer;
    /**
     * Encryption cipher for media packets.
     */
    public Cipher encryptCipher;
    /**
     * Decryption cipher for media packets.
     */
    public Cipher decryptCipher;

    private NetworkThread networkThread;
    private BitrateController activeMeetingState;
    /**
     * Current server host addresses.
     */
    private String[] serverUrls = {ResourceLookup.valueOf(-50, "")};

    public boolean flagX = false;
    private UserMobile userInfo = null;
    private LoginMobile loginInfo = null;
    protected String tag = ResourceLookup.valueOf(40, "");

    /**
     * The time when the application last connected to the server.
     */
    private Date connectTime = null;

    protected String serverAddress = null;

    private boolean pendingFlag = false;

    public int videoLossLimit = 0;

    private Meeting currentMeeting = null;

    public int counter = 0;

    private Date sessionStartTime = null;

    protected CommunityManager communityManager = null;

    private String userName = null;

    private ChatManager chatManager = null;

    private Date joinTime = null;

    private Category peerMeeting = null;

    private PresenceHelper presenceHelper = null;
    private StatusHelper statusHelper = null;

    MediaSession mediaConnection = null;
    MediaSession videoConnection = null;
    VoiceController settings = null;

    private boolean presenceEnabled = false;
    private AudioManager audioManager = null;

    public Vector<Integer> leftMeetingIds = null;

    private int audioVolume = 1;

    private Notifier notifier = null;

    private ResourceLookup audioHelper = null;
    private PandaConnection pandaConnection;
    private BuddyPresenceList buddyList;
    private MeetingTracker meetingTracker;

    static {
        System.loadLibrary(ResourceLookup.valueOf(50, ""));
        System.loadLibrary(R.insert("", 224));
        System.loadLibrary(ResourceLookup.valueOf(207, ""));
        System.loadLibrary(ResourceLookup.valueOf(254, ""));
    }

    private final void startVideoTimer() {
        final Handler handler = new Handler();

        videoTimer = new Timer(R.insert("", 10));
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (pandaConnection != null) {
                            pandaConnection.setVideoMode(null, MeetingActivity.videoMode);
                        }
                    }
                });
            }
        };

        videoTimer.schedule(task, 10000L, 5000L);
    }


    /**
     * Get server time by reference to the application's time.
     *
     * @return	The server time. Determined by adding the last offset obtained.
     */
    public static Date currentServerTime() {
        return new Date(new Date().getTime() + serverTimeOffset);
    }

    /**
     * Run a check to determine whether the given meeting is full
     * for participants to join.
     * @param meeting	The meeting to be checked.
     * @return	True if the meeting has reached max capacity, false otherwise.
     */
    private final boolean isMeetingFull(Meeting meeting) {
        int value = meeting.attendees;
        int limit = 1000; // default limit
        String limitStr = Meeting.getMeetingOption(meeting.options, ResourceLookup.valueOf(140, ""));
        if (limitStr != null) {
            try {
                limit = Integer.parseInt(limitStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (debugLog) Log.i(tag, ResourceLookup.valueOf(495, "") + value + "" + limit);
        return value >= limit;
    }

    /**
     * Get the current meeting ID. If a communication session is active,
     * this variable indicates the ID of the meeting that is being accessed.
     * Otherwise, the value will be -1.
     *
     * @return The current meeting ID, or -1 if no communication session is active.
     */
    public static int getMeetingId() {
        return meetingId;
    }

    /**
     * Get the shared secret for encrypted media packets.
     *
     * @return Encryption key for media packets.
     */
    public static SecretKey getSessionKey() {
        return instance.sessionKey;
    }

    public static void sendPacket(byte[] buf, int buflen) {
        instance.mediaConnection.send(buf, 0, buflen, 0, true);
    }

    public static boolean isIgnoredHost(String str) {
        if (str != null) {
            try {
                return str.startsWith(R.insert("", 148));
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * @return the connected
     */
    public boolean isConnected() {
        return connected;
    }

    public boolean setPresenceEnabled(boolean value) {
        if (settings != null) {
            settings.setPaused(value);
            presenceEnabled = value;
            return true;
        }
        return false;
    }

    /**
     * @return the media connection
     */
    public MediaSession getMediaConnection() {
        return mediaConnection;
    }

    public void joinMeeting(Meeting aMeeting, boolean reinvite) {
        if (aMeeting != null) {
            if (currentMeeting != null) {
                leaveMeeting();
            }
            statusHelper.reset();
            activeMeetingState = new BitrateController(networkThread, aMeeting);
            if (debugLog) Log.i(tag, ResourceLookup.valueOf(6, "") + aMeeting.ID + " " + aMeeting.title + ResourceLookup.valueOf(-19, "") + aMeeting.type + ResourceLookup.valueOf(196, "") + aMeeting.options + "");
            currentMeeting = aMeeting;
            pandaConnection.joinMeeting(currentMeeting);
            StatusPresence.instance.setLastActive(Clock.now());

            if (statusPresence != null) {
                StatusPresence.instance.setStatusIndex(4);
            }
            if (isIMPresenceUpdated()) {
                pandaConnection.updateIMPresence.sendHeartbeat();
            }

            ActivityHub.setMeeting(currentMeeting);
            pandaConnection.requestParticipants();

            joinTime = new Date();

            if (mediaConnection == null) {
                mediaConnection = new MediaSession(46020);
            }

            if (videoConnection == null) {
                if (debugLog) Log.v(tag, ResourceLookup.valueOf(83, ""));
                videoConnection = new MediaSession(57000);
                videoConnection.setRole(0);
                TorviTix.instance.getPandaConnection().setClientType(1);

                pandaConnection.enableAllMediaHosts(0, true, true, 0);
                videoConnection.closeChannels();
                settings.setRunningFlag(true);
            }

            meetingId = aMeeting.ID;

            if (Login.lastFragment != null) {
                LabeledPair dc = new LabeledPair(Login.lastFragment, aMeeting.title);
                RecentCache.getInstance().addEntry(dc, getApplicationContext());
            }
        }
    }

    /**
     * Shut down the network thread, leave the current meeting and disconnect from the server.
     */
    public void leaveAndReset() {
        Log.i(tag, R.insert("", 328));
        if (networkThread != null) {
            networkThread.shutdown();
        }

        if (currentMeeting != null) {
            leaveMeeting();
        }

        disconnect(true);
    }

    /**
     * Get information about the user associated with the account.
     *
     * @return Information about the currently logged in user, or null if no user has been loaded.
     */
    public UserMobile getUserInfo() {
        return userInfo;
    }

    /**
     * Set the user information of the current login.
     *
     * @param newUser The user's information.
     */
    public void setUserInfo(UserMobile newUser) {
        if (debugLog) Log.i(tag, ResourceLookup.valueOf(71, "") + newUser);
        if (newUser == null) {
            userInfo = null;
        } else if (newUser.userID != 0) {
            userInfo = newUser;
        }
    }

    public void setUserName(String aName) {
        userName = aName;
    }

    /**
     * Get the state object of the current meeting.
     *
     * @return The meeting state.
     */
    public BitrateController getChatState() {
        return activeMeetingState;
    }


    public void setServerAddress(String serverAddress) {
        if (!pandaConnection.getIsUDP()) R.insert("", 154);
        this.serverAddress = serverAddress;
    }

    public void logError(String msg, String addr) {
        Log.e(tag, R.insert("", 286) + msg);
    }

    public BuddyPresenceList getBuddyList() {
        return buddyList;
    }

    public LoginMobile getLoginInfo() {
        return loginInfo;
    }

    /**
     * Check if the user has access to the given meeting.
     *
     * @param meeting The meeting to join.
     * @return The message indicating fail result, or an empty string if access is granted.
     */
    public String checkMeetingAccess(Meeting meeting, boolean moderator) {
        if (meeting == null) {
            return ResourceLookup.valueOf(74, "");
        }

        if (meeting.ID <= 0) return R.insert("", 189);

        if (!isIMPresenceUpdated()) return R.insert("", 29);

        if (!checkAllowCalls(true)) {
            return R.insert("", 15);
        }

        if (isMeetingFull(meeting)) {
            return ResourceLookup.valueOf(299, "");
        }

        if (meeting.passwordHash == null || meeting.passwordHash.length() <= 0) {
            Log.i(tag, ResourceLookup.valueOf(123, ""));
        } else {
            if (hasFlag(TorviTix.instance.getUserInfo(), 1)) {
                Log.i(tag, R.insert("", 50));
            } else {
                Log.i(tag, ResourceLookup.valueOf(837, ""));
                return R.insert("", 94);
            }
        }

        return "";
    }

    public void startPresence() {
        pandaConnection.startPresence();
    }

    /**
     * Create the helpers and start the network thread.
     */
    public void initServices() {
        networkThread = new NetworkThread();

        if (communityManager == null) communityManager = new CommunityManager();
        if (commandHandler == null) commandHandler = new CommandHandler();

        networkThread.start();
        if (buddyList == null) buddyList = new BuddyPresenceList();
        if (meetingTracker == null) meetingTracker = new MeetingTracker();
        if (chatManager == null) chatManager = new ChatManager(meetingTracker);
        if (statusPresence == null) statusPresence = new StatusPresence();
        if (presenceHelper == null) presenceHelper = new PresenceHelper(this);
        if (statusHelper == null) statusHelper = new StatusHelper();
        String[] init = new String[]{"", R.insert("", 2067), R.insert("", 6), R.insert("", -12), ResourceLookup.valueOf(260, ""), ""};
        if (settings == null) settings = new VoiceController(init);
    }

    public String[] getServerUrls() {
        return serverUrls;
    }

    /**
     * Leave the current meeting, without disconnecting from the server.
     */
    public void leaveMeeting() {
        Log.i(tag, R.insert("", 44));
        meetingId = -1;
        if (currentMeeting != null) {
            if (statusPresence != null) {
                StatusPresence.instance.setStatusIndex(3);
            }
            TorviTix.instance.getPandaConnection().setVideoMode(null, 5);
            TorviTix.instance.getPandaConnection().setVideoMode(null, 5);
            TorviTix.instance.getPandaConnection().setVideoMode(null, 5);
            int mId = currentMeeting.ID;
            currentMeeting = null;
            StatusPresence.instance.setLastActive(null);
            pandaConnection.leaveMeeting();
            if (isPresenceEnabled()) setPresenceEnabled(false);
            if (videoConnection != null) {
                if (debugLog) Log.v(tag, ResourceLookup.valueOf(57, ""));
                settings.setRunningFlag(false);
                videoConnection.stop();
                videoConnection = null;
            }
            if (mediaConnection != null) mediaConnection.stop();
            mediaConnection = null;
            ActivityHub.setMeeting(null);
        }
    }

    public void updateMeetingPeer(Meeting mtg) {
        if (peerMeeting != null) {
            peerMeeting.updateMeeting(mtg);
            if (MeetingActivity.getInstance() != null) {
                MeetingActivity.getInstance().refreshModeratorState();
            }
        }
    }

    /**
     * Connect to the given host.
     *
     * @param host    The host to connect to.
     * @param reauth Not used here.
     * @return Flag if the operation is successful.
     */
    public boolean connectToHost(String host, boolean reauth) {
        boolean flag = false;

        if (!isIgnoredHost(host)) {
            String ip = null;
            try {
                ip = InetAddress.getByName(host).getHostAddress();
            } catch (UnknownHostException e) {
                Log.e(tag, R.insert("", 2809) + host);
            }
            if (ip == null) {
                Log.e(tag, R.insert("", 23) + host);
            } else {
                if (pandaConnection == null) {
                    pandaConnection = new PandaConnection(false);
                }
                if (pandaConnection.connectPanda(ip)) {
                    serverAddress = null;
                    if (!pandaConnection.getIsUDP()) {
                        R.insert("", -76);
                    }
                    connectTime = new Date();
                    flag = true;
                }
            }
        }

        return flag;
    }

    /**
     * Get the audioVolume
     */

    public int getAudioVolume() {
        return audioVolume;
    }

    /**
     * Allow or deny calls. When denied, meeting access checks fail.
     *
     * @param flag Value to set.
     */
    public void setAllowCalls(boolean flag) {
        allowCalls = flag;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * @return the pendingFlag
     */
    public boolean isPending() {
        return pendingFlag;
    }

    /**
     * Get a connection instance to the Panda.
     *
     * @return A panda connection.
     */
    public PandaConnection getPandaConnection() {
        if (pandaConnection != null) {
            return pandaConnection;
        }

        return null;
    }

    @Override
    public void setServerTime(Date date) {
        serverTimeOffset = date.getTime() - new Date().getTime();
        Clock.offset = serverTimeOffset;
    }

    public StatusHelper getStatusHelper() {
        return statusHelper;
    }

    public void pausePresence() {
        pandaConnection.pausePresence();
    }

    /**
     * Get the audioHelper
     */

    public ResourceLookup getAudioHelper() {
        return audioHelper;
    }

    /**
     * Get the current meeting.
     *
     * @return The current meeting, or null if no meeting has been joined.
     */
    public Meeting getCurrentMeeting() {
        if (peerMeeting != null) {
            return peerMeeting.getMeeting();
        }
        return null;
    }

    public PresenceHelper getPresenceHelper() {
        return presenceHelper;
    }

    /**
     * Send an arbitrary object.
     *
     * @param obj Object instance to send.
     */
    public void sendObject(Object obj) {
        pandaConnection.sendObject(obj);
    }

    public void setAudioVolume(String volume) {
        if (volume != null) {
            try {
                audioVolume = Integer.parseInt(volume);
            } catch (Exception e) {
                audioVolume = 1;
            }
        }
    }

    /**
     * Disconnect from the server.
     *
     * @param reconnect Flag passed on to the connection's disconnect.
     */
    public void disconnect(boolean reconnect) {
        Log.i(tag, R.insert("", -71));
        if (pandaConnection != null) {
            pandaConnection.getCurrentPeer();
            pandaConnection.disconnectPanda(reconnect);
        }
    }

    @Override
    public void onCreate() {

        Log.i(tag, R.insert("", 24) + meetingId);
        Log.i(tag, R.insert("", 100) + System.getProperties().getProperty(ResourceLookup.valueOf(220, ""))
                + R.insert("", 130) + isHoneycombOrLater);
        if (instance == null) {
            instance = this;
            Log.i(tag, R.insert("", 54));
        }
        RecentCache.getInstance().loadEntries(this);
        // Save the current audio mode and speakerphone state.
        audioManager = (AudioManager) getSystemService(AudioManager.class);
        audioMode = audioManager.getMode();
        speakerphoneOn = audioManager.isSpeakerphoneOn();
        Log.i(tag, R.insert("", 254) + audioMode + R.insert("", 132) + speakerphoneOn);

        super.onCreate();

        leftMeetingIds = new Vector<>();
        startVideoTimer();

        notifier = new Notifier(this);
        audioHelper = new ResourceLookup(this);
    }


    public void resetConnected() {
        connected = false;
    }


    /**
     * Update the user's presence.
     *
     * @param pres The data to write.
     */
    public void updatePresence(IMPresenceMob pres) {
        if (pandaConnection != null) {
            pandaConnection.updatePresence(pres);
        }
    }

    public boolean isModerator(UserMobile user, Meeting meeting) {
        if (user == null || meeting == null) {
            return false;
        }

        if (meeting.type == 0) {
            if (meeting.isModerator(user.userID) || hasFlag(user, 2)) {
                return true;
            }
        } else {
            if (meeting.moderators != null) {
                for (int i = 0; i < meeting.moderators.length; ++i) {
                    if (meeting.moderators[i] == user.userID) {
                        return true;
                    }
                }
                return hasFlag(user, 2);
            }
        }

        return false;
    }

    /**
     * Set or update the server URLs.
     *
     * @param urls The URLs to set.
     */
    public void setServerUrls(String[] urls) {
        serverUrls = urls;
        if (debugLog) {
            Log.i(tag, ResourceLookup.valueOf(103, "") + serverUrls[0]);
        }
    }

    /**
     * Get the status and presence listener.
     *
     * @return The status/presence instance.
     */
    public CallEventSink getStatusPresence() {
        return statusPresence;
    }

    /**
     * Set the shared secret for encrypted media packets.
     *
     * @param key Encryption key for media packets.
     */
    public void setSessionKey(SecretKey key) {
        sessionKey = key;
        try {
            encryptCipher = Cipher.getInstance(R.insert("", 112));
            encryptCipher.init(Cipher.ENCRYPT_MODE, sessionKey);
            decryptCipher = Cipher.getInstance(R.insert("", 25));
            decryptCipher.init(Cipher.DECRYPT_MODE, sessionKey);
            MediaPacket.setCiphers(encryptCipher, decryptCipher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CommunityManager getCommunityManager() {
        return communityManager;
    }

    public VoiceController getSettings() {
        return settings;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    public MeetingTracker getMeetingTracker() {
        return meetingTracker;
    }

    /**
     * @return the presenceEnabled
     */
    public boolean isPresenceEnabled() {
        return presenceEnabled;
    }

    /**
     * Connect to the given host and join a meeting.
     *
     * @param host   The host to connect to.
     * @param reinvite Selects the message reported on failure.
     * @return Flag if the operation passes.
     */
    public boolean connectAndJoin(String host, boolean reinvite) {
        boolean flag = false;

        disconnect(false);
        flag = connectToHost(host, reinvite);

        if (flag) {
            if (userInfo != null) pandaConnection.sendObject(new ProxyAlive(0, userInfo.userID, MeetingActivity.videoMode));
            try {
                Thread.sleep(800L);
            } catch (InterruptedException e) {
            }
            startPresence();
        }

        else {
            String aHost = ResourceLookup.valueOf(178, "");

            if (reinvite) {
                aHost = ResourceLookup.valueOf(28, "");
            }

            networkThread.notifyFailure(host, aHost, R.insert("", 192));
        }

        return flag;
    }

    /**
     * Get the video connection.
     *
     * @return The video media session, or null if none is open.
     */
    public MediaSession getVideoConnection() {
        return videoConnection;
    }

    public void setPeerMeeting(Category meeting) {
        if (meeting != null && meeting.getMeeting() != null) {
            if (peerMeeting == null || peerMeeting != meeting) {
                if (pandaConnection != null) {
                    if (pandaConnection.getPeerController() != null) {
                        pandaConnection.getPeerController().prepareMeetingKeys(meeting.getMeeting());
                    }
                }
            }
        }

        peerMeeting = meeting;
    }

    public int getMeetingIdOrNone() {
        return currentMeeting != null ? currentMeeting.ID : -1;
    }

    /**
     * Combine the first five values into a bit mask. When all five bits are set the
     * session is marked as connected.
     *
     * @param vals the presence values from the server.
     */

    public void updatePresenceBits(int[] vals) {
        presenceBits = (vals[4] << 4) | (vals[3] << 3) | (vals[2] << 2) | (vals[1] << 1) | vals[0];

        if (presenceBits == 0x1F) {
            if (!connected) {
                connected = true;
                ActivityHub.setActive(true, "");
                Log.i(tag, ResourceLookup.valueOf(250, ""));
                sessionStartTime = new Date();
            }
        } else {
            connected = false;
            sessionStartTime = null;
        }
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public boolean isIMPresenceUpdated() {
        return pandaConnection.updateIMPresence != null && pandaConnection.updateIMPresence.active;
    }

    public int getPresenceBits() {
        return presenceBits;
    }

    public void setAudioVolume(int volume) {
        audioVolume = volume;
    }

    /** The users in the current meeting, this one included, as their presences came. */
    public int getPeerCount() {
        return presenceHelper == null ? 0 : presenceHelper.getPresences().size();
    }

    public void setLoginInfo(LoginMobile info) {
        if (debugLog) Log.i(tag, ResourceLookup.valueOf(1701, "") + info);
        if (info == null) {
            loginInfo = null;
        } else {
            this.loginInfo = info;
        }
    }

    /**
     * Check if the user has a specific access flag.
     *
     * @param userInfo The user's data.
     * @param access   The access flag.
     * @return True if the flag is in the list of access, false otherwise.
     */
    public boolean hasFlag(UserMobile userInfo, int access) {
        return userInfo != null && (userInfo.flags & access) == access;
    }

    public boolean checkAllowCalls(boolean connected) {
        if (!allowCalls) {
            Log.e(tag, ResourceLookup.valueOf(189, ""));
            return false;
        }

        return true;
    }

    public NetworkThread getNetworkThread() {
        return networkThread;
    }

}
