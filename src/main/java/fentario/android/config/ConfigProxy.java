/*
 * Keeps the app's process-wide configuration in static fields and fills them in two passes. load()
 * first copies built-in resource strings (server addresses, service ids, language support flags,
 * profile bits), then overlays the user's choices from a key=value text file in app-private
 * storage, then raises the ready flag and notifies PrincipalGroupAdapter. save() rewrites that
 * whole file from the current fields, and setUser and OpenURL call it after changes. The settings
 * screen addresses options by "$:" keys: GetSettingsString renders a row's current value and
 * OpenURL toggles it or opens a dialog. A separate one-string binary record of the last login
 * version is kept in IMCache.
 */
package fentario.android.config;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import fentario.android.IM.data.IMCache;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.carrier.Carrier;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.StringUtils;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.constant.Language;
import fentario.android.constant.UIC;
import fentario.android.log.MoLog;
import fentario.android.net.NetworkProxy;
import fentario.android.sys.MetaData;
import fentario.android.sys.PingProxy;
import fentario.android.sys.PushClient;
import fentario.android.sys.ServiceProxy;
import fentario.android.sys.TSLProxy;

public class ConfigProxy {
	public static final String LOG_TAG = "[Config Proxy]";
	public static final int cfgFlag = 0x06EE96AC;
	/**
	 * Every S_ settings key below begins with this prefix, so OpenURL can reject any other URL
	 * before it compares keys or changes state.
	 */
	public static final String SETTINGS_URL_PREFIX = "$:";
	public static final String URL_PREFIX_SETTINGS = "$:";
	/**
	 * The ENABLE_ bits below are ORed into ProfileFlags by loadFrRsc when the matching resource
	 * string is anything other than "0".
	 */
	public static final int ENABLE_HTTP_REGISTER = 0x00000001;
	public static final int ENABLE_SMS_REGISTER = 0x00000002;
	public static final int ENABLE_FEEL = 0x00000004;
	public static final int ENABLE_RETRIEVE_PASSWORD = 0x00000008;
	public static final int ENABLE_MOAGENT_HTTP = 0x00000010;
	/**
	 * Bit tested in the flag argument of setUser. It lives in a different flag word from
	 * ENABLE_HTTP_REGISTER, although both have the value 1.
	 */
	public static final int NO_APPEND_DOMAIN = 0x00000001;
	public static final int ARRAY_IGNORE_EMPTY_STRING = 0x00008000;

	public static boolean returnIMResult = false;

	private static final int FLAG_GROUP1 = 0x00003A95;

	private static final String S_VER = "$:VER";
	private static final String S_AUTO_LOGIN = "$:AUTO_LOGIN";
	private static final String S_CONNECTION = "$:CONNECTION";
	private static final String S_PHONE_MODEL = "$:PHONE_MODEL";
	private static final String S_CLOCK = "$:CLOCK";
	private static final String S_VOLUME = "$:VOLUME";
	private static final String S_VIBRATION = "$:VIBRATION";
	private static final String S_AUDIO_ALERT = "$:AUDIO_ALERT";

	private static final String S_FLASH_BACKLIGHT = "$:FLASH_BACKLIGHT";
	private static final String S_BRING_TO_FOREGROUND = "$:BRING_TO_FOREGROUND";
	private static final String S_CAMERA_RESOLUTION = "$:CAMERA_RESOLUTION";
	private static final String S_FONT_SIZE = "$:FONT_SIZE";
	private static final String S_IMAGE_QUALITY = "$:IMAGE_QUALITY";
	private static final String S_AUTO_RUN = "$:AUTO_RUN";
	private static final String S_LANG = "$:LANG";
	private static final String S_APN = "$:APN";
	private static final String S_ENABLED_PUSH = "$:ENABLE_PUSH";

	public static final int USING_NEW_EMAIL = 0x4;
	public static final int ALLOW_CARRIER_SWITCH = 0x1;
	public static final int USING_NEW_CONTACT_PAGE = 32;
	public static final int AUTO_BACK_REFRESH = 0x00000100;
	public static final int DISABLE_INNER_LOADING = 0x00000080;
	public static final int SUPPORT_CHAT_BROADCAST = 0x00800000;
	public static final int HIDE_IM_CHANGE_STATUS = 0x00000200;
	public static final int HIDE_IM_VIEW_PROFILE = 0x00000400;
	public static final int COMPRESS_IN_UPLOADPHOTO = 0x04000000;

	public static final int DISABLE_SYSTEM_LAYOUT = 0x00000010;
	public static final int MIN_ARABIC_SDK_INT = 7;//for arabic appliacation
	public static final int DISABLE_VM = 0x00000002;
	public static final int IM_AGGREGAT_MODE = 1 << 21;
	public static final int IM_PRINCIPAL_NEW_MSG = 1 << 22;
	public static final int IM_AUTO_LOGIN = 1 << 24;
	public static final int USE_SERVER_SETTING = 1 << 25;

	// set the push sender account
	public static final String PUSH_SENDER_ID = "push@sender.example";
	public static final byte VIBRATE_ALERT = 0x2;
	public static final byte AUDIO_ALERT = 0x1;
	public static final byte POPUP_ALERT = 0x4;
	public static final byte FLASH_LIGHT_ALERT = 0x8;

	public static final int HISTORY_REMOVE_REDUNDANCE = 1 << 17;
	public static final int KEEP_OVERWRITTEN_ITEM_ID = 1 << 19;
	public static final int KEEP_IMAGESLOADED_STATUS = 1 << 18;

	public static final int DUPLICATE_ID_EXCEPTION = 1 << 20;

	/**
	 * The JPEG-style quality percentages that imgFetchQuality may hold. save writes them as the
	 * words low, medium and high, and loadConfig maps those words back.
	 */
	public static final int IMG_QUALITY_LOW = 60;
	public static final int IMG_QUALITY_HIGH = 95;
	public static final int IMG_QUALITY_MEDIUM = 80;

	public static final int DISABLE_IM_SEND_IMAGE = 0x00000008;

	public static final int SCRIPT_DUMP = 1 << 12;

	public static final String ADD_FRIEND_BY_URL = "matrix:addfriendby?action=addfriendby&domain=%s&graphname=phone&username=%s&monetid=%s";
	public static final String REPORT_INVITED_URL = "http://matrix-interface.example/mark_invited.ashx?invitee=%s&monetid=%s&domain=%s";
	public static final String FETCH_ADDRFRIEND_URL = "momatrix:JASONAPI/GetFriends?lang=%s&caps=%d&domain=%s&isretry=%d&hash=%s";

	/**
	 * Language code used throughout. From the locale mapping in loadFrCfg: 0 English, 1 Chinese, 2
	 * Arabic (right-to-left), 3 Indonesian, 4 Russian, 5 Japanese, 6 Vietnamese.
	 */
	public static byte lang = 0;
	public static String imsi = null;

	/**
	 * These address and port defaults apply only until loadFrRsc replaces them with resource
	 * values during load().
	 */
	public static String monetAddr = "server.example";
	public static int monetPort = 4018;
	public static String updateAddr = "server.example";
	public static int updatePort = 8080;
	public static String regAddr = "http://server.example:8080/regweb";
	public static String feelAddr = "http://api.example/createuser.ashx";
	public static int monetConnTimeout = 10 * 1000;

	public static String MATRIX_PARAM_DOMAIN = "demo";

	public static String moAgentAddr_1 = "http://192.168.3.8:8080/index.jsp";
	public static String moAgentAddr_2 = "http://192.168.3.8:8080/index.jsp";
	public static String moAgentStartPage_1 = "mohomepage:ShowStart1";
	public static String moAgentStartPage_2 = "mohomepage:ShowStart2";
	public static String httpAddr = "http://server.example:4018";
	public static int imgFetchQuality = IMG_QUALITY_MEDIUM;
	/**
	 * Five days in milliseconds: 5 * 24 * 60 * 60 * 1000 = 432,000,000.
	 */
	public static long cacheTimeout = 5L * 24 * 60 * 60 * 1000;
	public static int maxCacheNum = 256;
	public static boolean sendUserAgent = true;

	public static int carrier = 0;

	/**
	 * loadFrRsc overwrites each of these ids from resources. The two session-range bounds are not
	 * touched there.
	 */
	public static int systemSvcId = 0;
	public static int webSvcId = 29;
	public static int chatRoomSvcId = 31;
	public static int privateChatSvcId = 14;
	public static int imSvcId = 5;
	public static int mailSvcId = 3;
	public static int noteSvcId = 32;
	public static int sysInforSvcId = 18;

	public static int fileTransferSvcId = 89;
	public static int groupChatSvcId = 124;
	public static int min_sessionSvcId = 512;
	public static int max_sessionSvcId = 768;

	public static String SIGAccounts = "";
	public static String SOCAccounts = "";

	/**
	 * Stays true unless the config file holds an LRV line equal to the running version name. save
	 * always writes the current version, so the flag is true only on the first start after an
	 * install or upgrade.
	 */
	private static boolean gNewlyInstalled = true;
	public static boolean autoLogin = false;
	public static boolean gIsPushEnabled = true;

	/**
	 * Written once by load() and polled by WaitForReady on other threads. volatile makes the
	 * polling loop see the write.
	 */
	private static volatile boolean gIsReady = false;

	public static long gLastCheckUpdate = 0;
	public static String gLastLineLog = "";
	public static String gAdditionalUA = "";

	private static boolean allowVibrate = true;
	private static boolean allowAudioAlert = true;
	public static boolean allowPopupAlert = true;
	private static boolean allowFlashAlert = true;

	/**
	 * All four alert bits ORed together: 1|2|4|8 = 0x0F.
	 */
	private static byte alertFlags = VIBRATE_ALERT | AUDIO_ALERT | POPUP_ALERT | FLASH_LIGHT_ALERT;

	/**
	 * loadFrRsc sets this to 0 when the fetch_flag resource is "0" and to 1 for any other value.
	 */
	public static byte fetchFlag = 0;
	public static String fetchAddr = null;

	public static byte conType = 1;
	/**
	 * loadFrRsc always sets the pair together, so usrSuffix is "@" + domain. setUser appends it to
	 * bare names.
	 */
	public static String usrSuffix = "@chat.example";
	public static String domain = "chat.example";
	/**
	 * Password state has two modes. With pwdMD5 false, plainPwd holds the text and the digest is
	 * derived from it. With pwdMD5 true, only md5Pwd is known and plainPwd is null.
	 */
	private static String usr = "";
	private static String plainPwd = null;
	private static byte[] md5Pwd = null;
	private static boolean pwdMD5 = false;

	/**
	 * Cache key under which SaveUserData and LoadUserData store the last-login version record in
	 * IMCache.
	 */
	private final static String USER_DATA_STORAGE_KEY = "fentario://userdata";
	/**
	 * File name in the app's private files directory, read by loadFrCfg and rewritten by save.
	 */
	private static final String cfgFile = "fentario.cfg";

	/**
	 * Extra chat-room service ids beyond chatRoomSvcId. It is created lazily by addChatroomSvcId.
	 */
	private static Vector<Integer> vecChatSvc = null;

	public static int ProfileFlags = 0x00;

	public static String gURLastLoginAppVer = "";
	private static boolean gIsFirstLogin = true;

	// vibrate unless the ringer is silent (mode 0)
	public static final boolean toVibrate() {
		// Example: with allowVibrate true, ringer mode 1 (vibrate-only) or 2 (normal) vibrates and
		// mode 0 does not.
		return allowVibrate && ServiceProxy.getRingtone().getRingerMode() != 0;
	}

	public static final boolean toFlash() {
		return allowFlashAlert;
	}

	/**
	 * Changes only the in-memory flag. The value reaches the config file only on the next save().
	 */
	public static final synchronized void setAllowFlashLight(boolean flag) {
		allowFlashAlert = flag;
	}

	// play sound only when the ringer is in normal mode (mode 2)
	public static final boolean toPlaySound() {
		// Example: ringer mode 1 (vibrate-only) suppresses sound even when allowAudioAlert is
		// true.
		return allowAudioAlert && (2 == ServiceProxy.getRingtone().getRingerMode());
	}

	public static boolean RTL() {
		// Code 2 is Arabic in the mapping loadFrCfg uses, so this reports right-to-left layout.
		return lang == 2;
	}

	public static void loadCarrier(Carrier c) {
	}

	public static String getFeelAddr() {
		if (feelAddr == null) {
			return null;
		} else {
			String url = feelAddr;

			String domain = "d=" + usrSuffix + "&";
			String language;
			switch (lang) {
				case 1 :
					language = "l=cn&";
					break;
				case 2 :
					language = "l=ar&";
					break;
				case 5 :
					language = "l=ja&";
					break;
				default :
					language = "l=en&";
			}

			url = url + "?a=gen&" + domain + language + "p=m.";
			return url;
		}
	}

	/**
	 * Stores the plain text and also caches its MD5, so save's null check sees a password. A null
	 * argument clears both. Nothing is written to the file here.
	 */
	public static synchronized void setPlainPwd(String plain) {
		pwdMD5 = false;
		plainPwd = plain;
		if (plain == null) {
			md5Pwd = null;
		} else {
			md5Pwd = Util.toMD5(StringUtils.toBytes(plain));
		}
	}

	/**
	 * Switches to digest-only mode. getPlainPwd returns null from here on, until setPlainPwd is
	 * called again.
	 */
	public static synchronized void setMD5Pwd(byte[] md5) {
		pwdMD5 = true;
		plainPwd = null;
		md5Pwd = md5;
	}

	/**
	 * In plain mode the digest is recomputed on each call instead of read from md5Pwd. Returns
	 * null when no password is set in either mode.
	 */
	public static byte[] getMD5Pwd() {
		if (pwdMD5) {
			return md5Pwd;
		} else {
			return (null != plainPwd) ? Util.toMD5(StringUtils.toBytes(plainPwd)) : null;
		}
	}

	public static String getPlainPwd() {
		return plainPwd;
	}

	/**
	 * Matches the primary chat-room id, or any id added through addChatroomSvcId.
	 */
	public static final boolean isChatroomSvc(int svcId) {
		boolean rValue = false;
		if (svcId == chatRoomSvcId) {
			rValue = true;
		} else if (null != vecChatSvc) {
			Iterator<Integer> it = vecChatSvc.iterator();
			while (it.hasNext()) {
				Integer id = it.next();
				if (svcId == id.intValue()) {
					rValue = true;
					break;
				}
			}
		}
		return rValue;
	}

	/**
	 * The isChatroomSvc check keeps the list free of duplicates. It also means the primary
	 * chatRoomSvcId is never stored in it.
	 */
	public static void addChatroomSvcId(int svcId) {
		if (null == vecChatSvc) {
			vecChatSvc = new Vector<Integer>();
		}

		if (!isChatroomSvc(svcId)) {
			vecChatSvc.add(new Integer(svcId));
		}
	}

	/**
	 * Empties the list but keeps the instance, so later adds reuse it.
	 */
	public static void cleanChatroomSvc() {
		if (null != vecChatSvc) {
			vecChatSvc.clear();
		}
	}

	public static void setUser(String name, int flag) {
		if (1 == (flag & NO_APPEND_DOMAIN) || name.contains("@")) {
			usr = name;
		} else {
			usr = name + usrSuffix;
		}
		ConfigProxy.save();
	}

	public final static boolean emptyUserName() {
		return Util.isEmpty(usr);
	}

	public static String getUser() {
		return usr;
	}

	public static String getShortUsr() {
		int pos = usr.indexOf('@');
		if (pos != -1) {
			return usr.substring(0, pos);
		} else {
			return usr;
		}
	}

	/**
	 * All members are static, and constructing an instance only runs load().
	 */
	private ConfigProxy() {
		load();
	}

	/**
	 * Order matters. loadFrRsc must run first because loadFrCfg's locale fallback tests
	 * Language.lanFlags, and file values such as lang and usr must override resource defaults.
	 * gIsReady is set only after both passes, which releases threads blocked in WaitForReady.
	 */
	public static void load() {
		loadFrRsc();
		loadFrCfg();
		gIsReady = true;
		PrincipalGroupAdapter.OnConfigsLoaded();
	}

	/**
	 * Returns true once the file has been parsed, false when it does not exist. With no file and
	 * autoSetLang "1", it picks the system language only if its bit in Language.lanFlags is set.
	 * Example: ISO3 "rus" with bit 16 set gives 4; without that bit it gives 0. "zho" and "chi"
	 * are the two ISO 639-2 codes for Chinese. When autoSetLang is not "1", lang keeps the
	 * resource value.
	 */
	private static boolean loadFrCfg() {
		try {
			InputStream is = StaticReg.appCtx.openFileInput(cfgFile);
			DataInputStream fis = new DataInputStream(is);
			loadConfig(fis);
			fis.close();
			is.close();
			return true;
		} catch (FileNotFoundException fne) {
			if (((StaticReg.appCtx.getString(R.string.autoSetLang)).equalsIgnoreCase("1"))) {
				// pick the system language when its support flag is set
				Locale locale = Locale.getDefault();
				String strSystemLang = locale.getISO3Language();
				if (strSystemLang.equalsIgnoreCase("ind") && 8 == (Language.lanFlags & 8)) {
					lang = 3;
				} else if (strSystemLang.equalsIgnoreCase("rus") && 16 == (Language.lanFlags & 16)) {
					lang = 4;
				} else if (strSystemLang.equalsIgnoreCase("ara") && 4 == (Language.lanFlags & 4)) {
					lang = 2;
				} else if (strSystemLang.equalsIgnoreCase("zho") && 2 == (Language.lanFlags & 2)) {
					lang = 1;
				} else if (strSystemLang.equalsIgnoreCase("chi") && 2 == (Language.lanFlags & 2)) {
					lang = 1;
				} else if (strSystemLang.equalsIgnoreCase("jpn") && 32 == (Language.lanFlags & 32)) {
					lang = 5;
				} else if (strSystemLang.equalsIgnoreCase("vie") && 64 == (Language.lanFlags & 64)) {
					lang = 6;
				} else {
					lang = 0;
				}
				return false;
			} else {
				return false;
			}
		} catch (IOException ex) {
			// Only the close calls can reach this handler, because loadConfig catches its own
			// errors. The data has already been read, which is why the method still reports
			// success.
			MoLog.e(LOG_TAG, "Error in closing input stream", ex);
			return true;
		}
	}

	/**
	 * Each line is split at its first '=' only, so "LLLOG=a=b" stores "a=b". Lines without '=' and
	 * unknown keys are skipped. Keys are matched case-insensitively except LRV, LTCU and LLLOG.
	 * Any other exception stops the parse, and fields read before that point keep their new
	 * values.
	 */
	private static void loadConfig(DataInputStream fis) {
		try {
			String line;
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			while (null != (line = br.readLine())) {

				String tags[] = line.split("=", 2);
				if (tags.length < 2) {
					continue;
				}

				if (tags[0].equalsIgnoreCase("push-enabled")) {
					// push-enabled defaults to on: any value except "0" enables it. The alert and
					// auto-login flags below are on only for exactly "1".
					if (tags[1].compareTo("0") == 0) {
						gIsPushEnabled = false;
					} else {
						gIsPushEnabled = true;
					}
				} else if (tags[0].equalsIgnoreCase("auto-login")) {
					if (tags[1].compareTo("1") == 0) {
						autoLogin = true;
					} else {
						autoLogin = false;
					}
				} else if (tags[0].equalsIgnoreCase("allow-vibrate")) {
					if (tags[1].compareTo("1") == 0) {
						allowVibrate = true;
					} else {
						allowVibrate = false;
					}
				} else if (tags[0].equalsIgnoreCase("allow-flash")) {
					if (tags[1].compareTo("1") == 0) {
						allowFlashAlert = true;
					} else {
						allowFlashAlert = false;
					}
				} else if (tags[0].equalsIgnoreCase("allow-popup")) {
					if (tags[1].compareTo("1") == 0) {
						allowPopupAlert = true;
					} else {
						allowPopupAlert = false;
					}
				} else if (tags[0].equalsIgnoreCase("allow-audio")) {
					if (tags[1].compareTo("1") == 0) {
						allowAudioAlert = true;
					} else {
						allowAudioAlert = false;
					}
				} else if (tags[0].equalsIgnoreCase("monet-usr")) {
					usr = tags[1];
				} else if (tags[0].equalsIgnoreCase("monet-pwd")) {
					// The file holds the digest text written by save through Util.bytesToString.
					// Loading it switches to digest-only mode, so the plain password is unknown
					// after a restart.
					pwdMD5 = true;
					md5Pwd = Util.stringToBytes(tags[1]);
				} else if (tags[0].equalsIgnoreCase("img-quality")) {
					if (tags[1].equalsIgnoreCase("low")) {
						imgFetchQuality = IMG_QUALITY_LOW;
					} else if (tags[1].equalsIgnoreCase("medium")) {
						imgFetchQuality = IMG_QUALITY_MEDIUM;
					} else {
						// Any unrecognised word, including "high", selects high quality.
						imgFetchQuality = IMG_QUALITY_HIGH;
					}
				} else if (tags[0].equalsIgnoreCase("lang")) {
					lang = Language.loadLanguage(tags[1]);
				} else if (tags[0].equalsIgnoreCase("fontSize")) {
					// A malformed size is ignored here and the current font size stays in effect.
					try {
						UIC.SetDefaultFontSize(Byte.parseByte(tags[1]));
					} catch (Exception e) {
					}
				} else if (tags[0].equalsIgnoreCase("imsi")) {
					imsi = tags[1];
				} else if (tags[0].equalsIgnoreCase("SIGTable")) {
					SIGAccounts = tags[1];
				} else if (tags[0].equalsIgnoreCase("SOCTable")) {
					SOCAccounts = tags[1];
				} else if (tags[0].equals("LRV")) {
					gNewlyInstalled = !MetaData.getVersionName().equals(tags[1]);
				} else if (tags[0].equals("LTCU")) {
					try {
						gLastCheckUpdate = Long.parseLong(tags[1]);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (tags[0].equals("LLLOG")) {
					gLastLineLog = tags[1];
				}
			}

			br.close();
		} catch (Exception e) {
			MoLog.e(LOG_TAG, "Error in parsing config file", e);
		}

		if (RTL()) {
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException for non-numeric port or timeout resources, and
	 * load() does not catch it. The ENABLE_ bits are only ORed in, so a repeated call never clears
	 * them. ENABLE_MOAGENT_HTTP is the one bit that is also cleared when its resource is "0".
	 */
	private static void loadFrRsc() {
		monetAddr = StaticReg.appCtx.getString(R.string.monet_addr);
		monetPort = Integer.parseInt(StaticReg.appCtx.getString(R.string.monet_port));
		monetConnTimeout = Integer.parseInt(StaticReg.appCtx.getString(R.string.monet_conn_timeout));
		updateAddr = StaticReg.appCtx.getString(R.string.update_addr);
		updatePort = Integer.parseInt(StaticReg.appCtx.getString(R.string.update_port));
		regAddr = StaticReg.appCtx.getString(R.string.register_addr);
		feelAddr = StaticReg.appCtx.getString(R.string.feel_addr);

		systemSvcId = Util.partInt(StaticReg.appCtx.getString(R.string.system_svc_id));
		webSvcId = Util.partInt(StaticReg.appCtx.getString(R.string.web_svc_id));
		chatRoomSvcId = Util.partInt(StaticReg.appCtx.getString(R.string.chatroom_svc_id));
		privateChatSvcId = Util.partInt(StaticReg.appCtx.getString(R.string.mochat_svc_id));

		imSvcId = Util.partInt(StaticReg.appCtx.getString(R.string.im_svc_id));
		groupChatSvcId = Util.partInt(StaticReg.appCtx.getString(R.string.groupchat_svc_id));
		mailSvcId = Util.partInt(StaticReg.appCtx.getString(R.string.mail_svc_id));
		noteSvcId = Util.partInt(StaticReg.appCtx.getString(R.string.note_svc_id));
		sysInforSvcId = Util.partInt(StaticReg.appCtx.getString(R.string.sysinfo_src_id));
		fileTransferSvcId = Util.partInt(StaticReg.appCtx.getString(R.string.file_transfer_id));
		carrier = Util.partInt(StaticReg.appCtx.getString(R.string.carrier));

		Language.lanFlags = Util.partInt(StaticReg.appCtx.getString(R.string.spl));
		// domain must be set before usrSuffix and MATRIX_PARAM_DOMAIN, which are both derived from
		// it.
		domain = StaticReg.appCtx.getString(R.string.usr_suffix);
		usrSuffix = "@" + domain;

		lang = Language.loadLanguage(StaticReg.appCtx.getString(R.string.lang));

		if (Util.stringEqual(StaticReg.appCtx.getString(R.string.fetch_flag), "0")) {
			fetchFlag = 0;
		} else {
			fetchFlag = 1;
		}

		if (!Util.stringEqual(StaticReg.appCtx.getString(R.string.httpReg), "0")) {
			ProfileFlags |= ENABLE_HTTP_REGISTER;
		}

		if (!Util.stringEqual(StaticReg.appCtx.getString(R.string.smsReg), "0")) {
			ProfileFlags |= ENABLE_SMS_REGISTER;
		}

		if (!Util.stringEqual(StaticReg.appCtx.getString(R.string.getPwd), "0")) {
			ProfileFlags |= ENABLE_RETRIEVE_PASSWORD;
		}

		if (!Util.stringEqual(StaticReg.appCtx.getString(R.string.feel), "0")) {
			ProfileFlags |= ENABLE_FEEL;
		}
		if (!Util.stringEqual(StaticReg.appCtx.getString(R.string.moAgentHttp), "0")) {
			ProfileFlags |= ENABLE_MOAGENT_HTTP;
		} else {
			ProfileFlags &= ~ENABLE_MOAGENT_HTTP;
		}

		String tmp = StaticReg.appCtx.getString(R.string.optional_servers);

		if (!StringUtils.isEmpty(tmp)) {
			NetworkProxy.addSvrAddress(tmp);
		}

		moAgentAddr_1 = StaticReg.appCtx.getString(R.string.moAgentHttpAddr_1);
		moAgentAddr_2 = StaticReg.appCtx.getString(R.string.moAgentHttpAddr_2);
		moAgentStartPage_1 = StaticReg.appCtx.getString(R.string.moAgentHttpStartPage_1);
		moAgentStartPage_2 = StaticReg.appCtx.getString(R.string.moAgentHttpStartPage_2);

		MATRIX_PARAM_DOMAIN = domain;
		gAdditionalUA = StaticReg.appCtx.getString(R.string.add_ua);
	}

	/**
	 * openFileOutput with mode 0 (MODE_PRIVATE) truncates the file, so every key is rewritten on
	 * each call. The lines use the key=value format loadConfig reads. When usr is null the file
	 * starts with a newline, which loadConfig skips. synchronized keeps concurrent saves from
	 * interleaving writes.
	 */
	public static synchronized void save() {
		FileOutputStream fos = null;
		try {
			fos = StaticReg.appCtx.openFileOutput(cfgFile, 0);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			if (usr != null) {
				osw.write("monet-usr=");
				osw.write(usr);
			}

			// The digest is written even when the plain text is known, so only the MD5 survives a
			// reload.
			if (plainPwd != null || md5Pwd != null) {
				osw.write("\nmonet-pwd=");
				osw.write(Util.bytesToString(getMD5Pwd()));
			}

			osw.write("\npush-enabled=");
			osw.write(gIsPushEnabled ? "1" : "0");
			osw.write("\nauto-login=");
			if (autoLogin) {
				osw.write("1");
			} else {
				osw.write("0");
			}

			osw.write("\nallow-flash=");
			if (allowFlashAlert) {
				osw.write("1");
			} else {
				osw.write("0");
			}

			osw.write("\nallow-vibrate=");
			if (allowVibrate) {
				osw.write("1");
			} else {
				osw.write("0");
			}

			osw.write("\nallow-popup=");
			if (allowPopupAlert) {
				osw.write("1");
			} else {
				osw.write("0");
			}

			osw.write("\nallow-audio=");
			if (allowAudioAlert) {
				osw.write("1");
			} else {
				osw.write("0");
			}

			osw.write("\nimg-quality=");
			switch (imgFetchQuality) {
				case ConfigProxy.IMG_QUALITY_MEDIUM :
					osw.write("medium");
					break;
				case ConfigProxy.IMG_QUALITY_HIGH :
					osw.write("high");
					break;
				// Any quality value other than medium or high is saved as "low".
				case ConfigProxy.IMG_QUALITY_LOW :
				default :
					osw.write("low");
					break;
			}

			osw.write("\nlang=");
			osw.write(Language.getISOLanStr(lang));

			osw.write("\nfontSize=");
			osw.write(Byte.toString(UIC.CURRENT_FONT_SIZE));

			if (imsi != null) {
				osw.write("\nimsi=");
				osw.write(imsi);
			}

			osw.write("\nSIGTable=" + SIGAccounts);
			osw.write("\nSOCTable=" + SOCAccounts);
			// Always records the running version, so IsNewlyInstalled turns false after the next
			// load.
			osw.write("\nLRV=" + MetaData.getVersionName());
			osw.write("\nLTCU=" + Long.toString(gLastCheckUpdate));
			osw.write("\nLLLOG=" + gLastLineLog);

			osw.flush();
			osw.close();
			fos.flush();
			fos.close();
		} catch (IOException ex) {
			MoLog.e(LOG_TAG, "Error in writing config file", ex);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns the text shown beside a settings row: U+2713 (check mark) for on, U+25FB (white
	 * medium square) for off. Keys whose branches are empty, and strings that match no key, are
	 * returned unchanged. The language row shows a name only when more than one language is
	 * supported.
	 */
	public static String GetSettingsString(String url) {
		if (S_VER.equals(url)) {
			url = MetaData.getVersionName();
		} else if (S_AUTO_LOGIN.equals(url)) {
			if (autoLogin) {
				url = "\u2713";
			} else {
				url = "\u25FB";
			}
		} else if (S_CONNECTION.equals(url)) {
		} else if (S_PHONE_MODEL.equals(url)) {
			url = "Unknown";
		} else if (S_CLOCK.equals(url)) {
		} else if (S_VOLUME.equals(url)) {
		} else if (S_VIBRATION.equals(url)) {
			if (allowVibrate) {
				url = "\u2713";
			} else {
				url = "\u25FB";
			}
		} else if (S_AUDIO_ALERT.equals(url)) {
			if (allowAudioAlert) {
				url = "\u2713";
			} else {
				url = "\u25FB";
			}
		} else if (S_FLASH_BACKLIGHT.equals(url)) {
		} else if (S_BRING_TO_FOREGROUND.equals(url)) {
		} else if (S_CAMERA_RESOLUTION.equals(url)) {
		} else if (S_FONT_SIZE.equals(url)) {
			url = Language.getFontString();
		} else if (S_IMAGE_QUALITY.equals(url)) {
			url = getImageQuality();
		} else if (S_AUTO_RUN.equals(url)) {
		} else if (S_LANG.equals(url)) {
			if (Language.getSupportedLangs().length > 1) {
				url = Language.getLanStr(lang);
			}
		} else if (S_APN.equals(url)) {
		} else if (S_ENABLED_PUSH.equals(url)) {
			if (gIsPushEnabled) {
				url = "\u2713";
			} else {
				url = "\u25FB";
			}
		} else {
		}

		return url;
	}

	/**
	 * Returns true for recognised "$:" keys. It returns false for other URLs and unknown "$:"
	 * keys, and changes nothing for them. Boolean toggles are saved immediately, and every
	 * recognised key triggers a redraw, including the keys that do nothing.
	 */
	public static boolean OpenURL(String url) {
		boolean rValue = false;
		boolean bSavingNeeded = false;

		if (url.startsWith(SETTINGS_URL_PREFIX)) {
			rValue = true;

			if (S_VER.equals(url)) {
			} else if (S_AUTO_LOGIN.equals(url)) {
				autoLogin = !autoLogin;
				bSavingNeeded = true;
			} else if (S_CONNECTION.equals(url)) {
				UIUtil.PopupNotSupportedDlg();
			} else if (S_PHONE_MODEL.equals(url)) {
			} else if (S_CLOCK.equals(url)) {
				UIUtil.PopupNotSupportedDlg();
			} else if (S_VOLUME.equals(url)) {
				UIUtil.PopupNotSupportedDlg();
			} else if (S_VIBRATION.equals(url)) {
				allowVibrate = !allowVibrate;
				bSavingNeeded = true;
			} else if (S_AUDIO_ALERT.equals(url)) {
				allowAudioAlert = !allowAudioAlert;
				bSavingNeeded = true;
			} else if (S_FLASH_BACKLIGHT.equals(url)) {
				UIUtil.PopupNotSupportedDlg();
			} else if (S_BRING_TO_FOREGROUND.equals(url)) {
				// The bring-to-foreground row controls allowPopupAlert.
				allowPopupAlert = !allowPopupAlert;
				bSavingNeeded = true;
			} else if (S_CAMERA_RESOLUTION.equals(url)) {
				UIUtil.PopupNotSupportedDlg();
			} else if (S_FONT_SIZE.equals(url)) {
				// font size dialog
				MainActivity.i().showDialog(-16777205);
			} else if (S_IMAGE_QUALITY.equals(url)) {
				// image quality dialog
				MainActivity.i().showDialog(-16777207);
			} else if (S_LANG.equals(url)) {
				// language dialog
				MainActivity.i().showDialog(-16777206);
			} else if (S_APN.equals(url)) {
			} else if (S_ENABLED_PUSH.equals(url)) {
				// SetPushEnabled updates gIsPushEnabled before save() runs, so the file records
				// the new value.
				SetPushEnabled(!gIsPushEnabled);
				bSavingNeeded = true;
			} else {
				rValue = false;
			}

			if (bSavingNeeded) {
				ConfigProxy.save();
			}
			if (rValue) {
				CMDWrapper.redraw();
			}
		}

		return rValue;
	}

	/**
	 * @return the allowVibrate
	 */
	public static boolean isAllowVibrate() {
		return allowVibrate;
	}

	/**
	 * @param allowVibrate the allowVibrate to set
	 */
	public static void setAllowVibrate(boolean allowVibrate) {
		// Unlike setAllowFlashLight this setter is not synchronized, and neither setter saves.
		// Callers must call save() to persist the change.
		ConfigProxy.allowVibrate = allowVibrate;
	}

	/**
	 * @return the allowAudioAlert
	 */
	public static boolean isAllowAudioAlert() {
		return allowAudioAlert;
	}

	/**
	 * @param allowAudioAlert the allowAudioAlert to set
	 */
	public static void setAllowAudioAlert(boolean allowAudioAlert) {
		ConfigProxy.allowAudioAlert = allowAudioAlert;
	}

	/**
	 * Polls every 100 ms until load() finishes, and blocks indefinitely if load() never runs. An
	 * interrupt does not end the wait. It is remembered and re-asserted afterwards so the caller
	 * still sees it.
	 */
	public static void WaitForReady() {
		boolean interrupted = false;
		while (!gIsReady) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	public static boolean IsNewlyInstalled() {
		return gNewlyInstalled;
	}

	/**
	 * Values other than the three constants display as "Medium".
	 */
	public static String getImageQuality() {
		String s;
		switch (imgFetchQuality) {
			case IMG_QUALITY_HIGH :
				s = TSLProxy.trans("High");
				break;
			case IMG_QUALITY_MEDIUM :
				s = TSLProxy.trans("Medium");
				break;
			case IMG_QUALITY_LOW :
				s = TSLProxy.trans("Low");
				break;
			default :
				s = TSLProxy.trans("Medium");
				break;
		}
		return s;
	}

	public static int GetFlagGroup1() {
		// Adds bit 0x0400 to the fixed group when OptionFlag.IsLocalSettingsEnabled() returns
		// true.
		return FLAG_GROUP1 | (OptionFlag.IsLocalSettingsEnabled() ? 0x0400 : 0);
	}

	/**
	 * Uses PushClient registration when OptionFlag.IsC2DMEnabled() returns true, and the PingProxy
	 * keep-alive otherwise. Ping is started only if it is not already running, so repeated enables
	 * do not start it twice. The flag is not persisted here.
	 */
	public static void SetPushEnabled(boolean b) {
		gIsPushEnabled = b;
		if (gIsPushEnabled) {
			/**
			 * register c2dm
			 */
			if (OptionFlag.IsC2DMEnabled()) {
				PushClient.RegisterC2dm();
			} else {
				/**
				 * start monet ping
				 */
				if (!PingProxy.I().IsStarted()) {
					PingProxy.I().StartPing(StaticReg.appCtx);
				}
			}

		} else {
			/**
			 * unregister c2dm
			 */
			if (OptionFlag.IsC2DMEnabled()) {
				PushClient.UnregisterC2dm();
			} else {
				/**
				 * stop monet ping
				 */
				PingProxy.I().StopPing();
			}
		}
	}

	/**
	 * Reads back the single string written by SaveUserData. An empty version marks a first login.
	 * With no stored record, gIsFirstLogin keeps its initial true value.
	 */
	public static void LoadUserData() {
		byte[] data = IMCache.gInstance.readCacheB(USER_DATA_STORAGE_KEY);
		if (data != null) {
			BytesReader brd = null;
			try {
				brd = new BytesReader(data);
				gURLastLoginAppVer = brd.readString();
				gIsFirstLogin = StringUtils.isEmpty(gURLastLoginAppVer);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (brd != null) {
					brd.finish();
				}
			}
		}
	}

	/**
	 * The record is written to IMCache only if serialising it succeeded, because data stays null
	 * on failure.
	 */
	public static void SaveUserData() {
		byte[] data = null;
		BytesWriter bwt = null;
		try {
			bwt = new BytesWriter();
			bwt.writeIntString(gURLastLoginAppVer);
			data = bwt.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bwt != null) {
				try {
					bwt.close();
				} catch (IOException e) {
				}
			}
			if (data != null) {
				IMCache.gInstance.writeCache(USER_DATA_STORAGE_KEY, data, 0, data.length);
			}
		}
	}

	public static boolean IsFirstLogin() {
		return gIsFirstLogin;
	}
}
