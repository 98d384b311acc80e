/*
 * Gathers the constants shared by command handling: single-bit int flags and composite masks built
 * from them, the CMD_PROGRAM and CMD_MANUAL values, command and page-target strings, namespace
 * prefixes, and the byte codes in PROTOCOL and GENERIC_CMD. The masks are written as unions of raw
 * bit shifts rather than by naming the flags they cover, so changing one flag's bit leaves any
 * mask that uses that bit unchanged, and the two no longer match.
 */
package fentario.android.command;

public class CMD {

    public static final String CMD_TAG = "MOCMD";

    public static final int REPLACE_VIEW = 0;
    /**
     * A literal like 01 is octal, but 01 equals 1, so each shift gives a plain power of two:
     * SLIDE_TO_RIGHT is 2 and SLIDE_TO_LEFT is 4.
     */
    public static final int SLIDE_TO_RIGHT = 01 << 1;
    public static final int SLIDE_TO_LEFT = 01 << 2;
    /**
     * SLIDE_MASK covers bits 1 to 3, that is 2|4|8 = 14, so masking a mode with it also keeps bit
     * 3, which has no named constant here.
     */
    public static final int SLIDE_MASK = SLIDE_TO_RIGHT | SLIDE_TO_LEFT | (01 << 3);

    public static final int FORCE_REFRESH = 01 << 4;
    /**
     * BACK_MODE has the same bits as NOT_SEND, NO_STACK_OPER and SLIDE_TO_RIGHT: 1024|32|2 = 1058.
     */
    public static final int BACK_MODE = (01 << 10) | (01 << 5) | (01 << 1);

    public static final int NO_STACK_OPER = 01 << 5;
    public static final int NO_PREPROCESS = 01 << 6;
    public static final int NO_SHOW = 01 << 7;
    /**
     * RELOAD_FLAG is FORCE_REFRESH, NO_STACK_OPER and NO_PREPROCESS, 16+32+64 = 112.
     * BACKGROUND_FLAG adds NO_SHOW, giving 240.
     */
    public static final int RELOAD_FLAG = (01 << 4) | (01 << 5) | (01 << 6);
    public static final int BACKGROUND_FLAG = (01 << 7) | (01 << 6) | (01 << 5) | (01 << 4);
    /**
     * REPACE_FLAG has the same bits as NO_SHOW_LOADING and NO_STACK_OPER, 8192+32 = 8224.
     */
    public static final int REPACE_FLAG = (01 << 13) | (01 << 5);
    public static final int IGNORE_FETCH = 01 << 8;
    public static final int NO_INNER_LOADING_ACTION = 01 << 9;
    public static final int NOT_SEND = 01 << 10;
    /**
     * NO_READ_CACHE and PREPARE_BY_SYSTEM share bit 11 (2048), and NO_PROMPT and IN_URL_ACTIONS
     * share bit 12, so a mode value cannot tell the two members of each pair apart.
     */
    public static final int NO_READ_CACHE = 01 << 11;
    public static final int PREPARE_BY_SYSTEM = 01 << 11;
    public static final int NO_PROMPT = 01 << 12;
    public static final int IN_URL_ACTIONS = 01 << 12;
    public static final int NO_SHOW_LOADING = 01 << 13;
    public static final int NO_URL_NOMALIZE = 01 << 14;
    public static final int NO_SHOW_PROGRESS = 01 << 15;

    /**
     * Bits 16 and 17 are the highest flags defined, so bits 18 to 31 are unassigned.
     */
    public static final int IGNORE_VIEW_SWITH_FLAG = 01 << 16;
    // fetch while in cache
    public static final int FETCH_WHILE_IN_CACHE = 01 << 17;

    // Execute CMD
    public static final int CMD_PROGRAM = 1;
    /**
     * These two are plain values rather than bit flags. CMD_MANUAL is 0, so it cannot be detected
     * by masking.
     */
    public static final int CMD_MANUAL = 0;

    /**
     * The history commands start with a dot, while page targets use a prefix before a colon, such
     * as mohomepage:, moim:, setting: or local:.
     */
    public static final String HIS_BACK = ".back()";
    public static final String REFRESH = ".reload()";
    public static final String HIS_CLOSE = ".close()";
    public static final String HIS_CLOSE_ALL = ".closeAll()";
    public static final String GO_HOME = "mohomepage:GoHome?refresh=0";
    public static final String HOME_URL = "mohomepage:ShowHomeTabs";
    public static final String SERVER_SETTING = "mohomepage:ShowSettings";
    public static final String SETTINGS_CATEGORY = "mohomepage:ShowLocalSettings";
    public static final String SETTINGS_IM_SETTINGS = "moim:ShowAccountList";
    public static final String SETTINGS_ACCOUNT_INFO = "setting:AccountInfo";
    public static final String SETTINGS_GENERAL_SETTINGS = "setting:GeneralSettings";
    public static final String SETTINGS_PRIVACY_SETTINGS = "setting:PrivacySettings";
    public static final String SETTINGS_SOCIAL_SETTINGS = "setting:SocialSetting";
    public static final String SETTINGS_TELL_A_FRIEND = "setting:TellAFriend";
    public static final String SETTINGS_HELPPAGE = "setting:HelpPage";
    public static final String SETTINGS_ABOUTPAGE = "setting:AboutPage";
    public static final String LOCAL_SETTING = "local:Setting";
    public static final String LOCAL_QUIT = "local:Quit";
    public static final String LOCAL_LOGIN = "local:Login";
    public static final String LOCAL_LOGOUT = "local:Logout";
    public static final String LOCAL_GO_BACK = "local:GoBack";
    public static final String LOCAL_SHOW_WELCOME = "local:ShowWelcome";
    public static final String LOCAL_SHOW_BUILDIN_PROMPT = "local:ShowBuildinPrompt";
    public static final String LOCAL_START_MOAGENT_HTTP = "local:StartMoAgentHTTP";
    public static final String LOCAL_HISTORY_CLOSE = "local:Close";
    public static final String LOCAL_HISTORY_CLOSEALL = "local:CloseAll";
    public static final String LOCAL_POWER_SAVING = "local:PowerSaving";
    @Deprecated
    public static final String LOCAL_FETCHHOME = "local:FetchHome";
    public static final String LOCAL_CLEAR_CACHE = "local:ClearCache";
    public static final String LOCAL_SHOW_NETWORK_STATS = "local:ShowNetworkStats";
    public static final String LOCAL_DUMP_LOG = "local:DumpLog";

    /**
     * start of namespace
     */
    public static final String NATIVE = "native:";
    /**
     * These string prefixes share their names with the byte codes PROTOCOL.NATIVE and
     * PROTOCOL.MOAPP.
     */
    public static final String MOAPP = "moapp:";

    /**
     * The codes run without gaps from 0x00 to 0x0f, and LOCAL is set apart at 0x7f, the largest
     * positive byte value.
     */
    public static class PROTOCOL {
        public static final byte UNKNOWN = 0x00;
        public static final byte GENERIC = 0x01;

        public static final byte HOMEPAGE = 0x02;
        public static final byte IM = 0x03;
        public static final byte EMAIL = 0x04;
        public static final byte WEB = 0x05;
        public static final byte CHATROOM = 0x06;
        public static final byte MOCHAT = 0x07;
        public static final byte SETTING = 0x08;
        public static final byte MOPHOTO = 0x09;
        public static final byte HTTP = 0x0a;
        public static final byte MOAPP = 0x0b;
        public static final byte NATIVE = 0x0c;
        public static final byte TEL = 0x0d;// Tel
        public static final byte SETTINGS_2 = 0x0e;
        public static final byte MOEVENTFEEDS = 0x0f;

        public static final byte LOCAL = 0x7f;
    }

    /**
     * The codes run without gaps from 0x00 to 0x11 (17). UNKOWN takes 0, the value a byte field
     * holds before it is assigned.
     */
    public static class GENERIC_CMD {
        public static final byte UNKOWN = 0x00;
        public static final byte BACK = 0x01;
        public static final byte CLOSE = 0x02;
        public static final byte RELOAD = 0x03;
        public static final byte SNAPSHOT = 0x04;
        public static final byte SLEEP = 0x05;
        public static final byte VIEW_IMAGE = 0x06;
        public static final byte QUICK_INPUT = 0x07;
        public static final byte PLAY_AUDIO = 0x08;
        public static final byte RECORD_AUDIO = 0x09;
        public static final byte OPEN_URL = 0x0A;
        public static final byte OPEN_OVERLAY = 0x0B;
        public static final byte SEND_MMS = 0x0C;
        public static final byte SEND_SMS = 0x0D;
        public static final byte SHOW_MSGBOX = 0x0E;
        public static final byte UPLOAD_CONTACTS = 0x0F;
        public static final byte DOWNLOAD_CONTACTS = 0x10;
        public static final byte CLOSE_ALL = 0x11;
    }
}
