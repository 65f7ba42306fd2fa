package com.torvitix;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int back = 0x7f020000;
        public static final int back_disabled = 0x7f020001;
        public static final int back_over = 0x7f020002;
        public static final int backbutton = 0x7f020003;
        public static final int bell = 0x7f020004;
        public static final int camera_off = 0x7f020005;
        public static final int camera_on = 0x7f020006;
        public static final int chat_off = 0x7f020007;
        public static final int chat_on = 0x7f020008;
        public static final int hand_disabled = 0x7f020009;
        public static final int hand_off = 0x7f02000a;
        public static final int hand_off_over = 0x7f02000b;
        public static final int hand_on = 0x7f02000c;
        public static final int hand_on_over = 0x7f02000d;
        public static final int icon = 0x7f02000e;
        public static final int kiss = 0x7f02000f;
        public static final int logomenu_off = 0x7f020010;
        public static final int microphone_off = 0x7f020011;
        public static final int microphone_on = 0x7f020012;
        public static final int novideo = 0x7f020013;
        public static final int participants_off = 0x7f020014;
        public static final int participants_on = 0x7f020015;
        public static final int sad = 0x7f020016;
        public static final int torvitix = 0x7f020017;
        public static final int torvitix2 = 0x7f020018;
        public static final int smile = 0x7f020019;
        public static final int smilebig = 0x7f02001a;
        public static final int speakers_off = 0x7f02001b;
        public static final int speakers_on = 0x7f02001c;
        public static final int tongue = 0x7f02001d;
        public static final int vumeter_0 = 0x7f02001e;
        public static final int vumeter_1 = 0x7f02001f;
        public static final int vumeter_2 = 0x7f020020;
        public static final int vumeter_3 = 0x7f020021;
        public static final int vumeter_4 = 0x7f020022;
        public static final int vumeter_5 = 0x7f020023;
        public static final int vumeter_6 = 0x7f020024;
        public static final int vumeter_7 = 0x7f020025;
        public static final int wink = 0x7f020026;
        public static final int zoomicon = 0x7f020027;
    }

    public static final class id {
        public static final int Send = 0x7f070004;
        public static final int aparteEnd = 0x7f07002b;
        public static final int aparteLayout = 0x7f070029;
        public static final int aparteWith = 0x7f07002a;
        public static final int audioall = 0x7f07002c;
        public static final int autologin = 0x7f070012;
        public static final int back = 0x7f070011;
        public static final int buttonsLayout = 0x7f070015;
        public static final int camera = 0x7f07001a;
        public static final int chat = 0x7f070000;
        public static final int chatEntry = 0x7f070003;
        public static final int chatEntryPrivate = 0x7f07003a;
        public static final int chatLayout = 0x7f070026;
        public static final int chatList = 0x7f070033;
        public static final int chatSendLayout = 0x7f070034;
        public static final int chatView = 0x7f070032;
        public static final int chatbuttonlayout = 0x7f07001f;
        public static final int chatingWith = 0x7f070002;
        public static final int chatingWithPrivate = 0x7f070039;
        public static final int chatview = 0x7f070007;
        public static final int closeButtonPrivate = 0x7f07003c;
        public static final int communityView = 0x7f070035;
        public static final int emptyspace = 0x7f070005;
        public static final int emptyspacePrivate = 0x7f07003d;
        public static final int exit = 0x7f07000b;
        public static final int logoeye = 0x7f070008;
        public static final int logotext = 0x7f070009;
        public static final int meetingView = 0x7f070036;
        public static final int menulogo = 0x7f070017;
        public static final int menutext = 0x7f070018;
        public static final int message = 0x7f070037;
        public static final int microphone = 0x7f07001c;
        public static final int particbuttonlayout = 0x7f070021;
        public static final int participants = 0x7f070022;
        public static final int participantsLayout = 0x7f070027;
        public static final int participantsList = 0x7f070028;
        public static final int password_edit = 0x7f070010;
        public static final int password_view = 0x7f07000f;
        public static final int popup_chat = 0x7f070038;
        public static final int raisehand = 0x7f070019;
        public static final int relativeLayout1 = 0x7f070001;
        public static final int relativeLayout2 = 0x7f07000a;
        public static final int seekBarPrefBarContainer = 0x7f070041;
        public static final int seekBarPrefUnitsLeft = 0x7f070040;
        public static final int seekBarPrefUnitsRight = 0x7f07003e;
        public static final int seekBarPrefValue = 0x7f07003f;
        public static final int torvitixB = 0x7f070024;
        public static final int selectchat = 0x7f070006;
        public static final int sendButtonPrivate = 0x7f07003b;
        public static final int showChats = 0x7f070014;
        public static final int signin = 0x7f07000c;
        public static final int speakers = 0x7f07001e;
        public static final int textchat = 0x7f070020;
        public static final int textpartic = 0x7f070023;
        public static final int username_edit = 0x7f07000e;
        public static final int username_view = 0x7f07000d;
        public static final int versionview = 0x7f070013;
        public static final int videoLayout = 0x7f07002d;
        public static final int videoParticipantsLayout = 0x7f070025;
        public static final int videodecframe = 0x7f07002e;
        public static final int videoencframe = 0x7f070016;
        public static final int vumetermic = 0x7f07001b;
        public static final int vumeterspk = 0x7f07001d;
        public static final int zoomIcon = 0x7f070030;
        public static final int zoomLabel = 0x7f070031;
        public static final int zoomLayout = 0x7f07002f;
    }

    public static final class layout {
        public static final int chat = 0x7f030000;
        public static final int chathistory = 0x7f030001;
        public static final int listitemmeetingchat = 0x7f030002;
        public static final int listitempartic = 0x7f030003;
        public static final int listitemprivatechat = 0x7f030004;
        public static final int login = 0x7f030005;
        public static final int main = 0x7f030006;
        public static final int meetinglayout = 0x7f030007;
        public static final int meetinglist = 0x7f030008;
        public static final int meetingpassw = 0x7f030009;
        public static final int message = 0x7f03000a;
        public static final int popup_chat = 0x7f03000b;
        public static final int roundedbutton = 0x7f03000c;
        public static final int sliderbarpref = 0x7f03000d;
    }

    public static final class raw {
        public static final int chat = 0x7f050000;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int autologin = 0x7f060003;
        public static final int close = 0x7f060008;
        public static final int exit = 0x7f060009;
        public static final int forgetpassword = 0x7f060004;
        public static final int password = 0x7f060001;
        public static final int send = 0x7f060007;
        public static final int signin = 0x7f060005;
        public static final int spinner_community = 0x7f060006;
        public static final int username = 0x7f060002;
    }

    public static final class xml {
        public static final int preferences = 0x7f040000;
    }

    /**
     * Internal routine for string obfuscation.
     *
     * @param in Input string to be decoded.
     * @param d  Key for the decoding.
     * @return Decoded string
     */
    public static String insert(String in, int d) {
        char t[] = in.toCharArray();
        for (int i = 0, l = t.length, k = d + 1; i != l; i++, k -= 15) {
            t[i] ^= k & 0x5f;
        }
        return String.valueOf(t, 0, t.length).intern();
    }

}
