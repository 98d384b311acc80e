/*
 * Gathers protocol, network and image constants in nested holder classes, so callers refer to them
 * by group, as in C.DATA_TYPE.DATA_STRING. Every value is a compile-time constant and no method is
 * defined.
 */
package fentario.android.constant;

public class C {

	public static final byte SOCKET_CONNECT_RETRY = 1;
	public static final int MAX_MESSAGE = 300;

	public static final int NODATA_SLEEP_TIME = 50;
	public static final int HASDATA_SLEEP_TIME = 20;
	public static final String Empty_String = "";
	public static final String WELCOME_PAGE = "WelcomePage";
	/**
	 * Concatenating the literal 0 is folded at compile time, so the value is a fixed string ending
	 * in embedImages=0.
	 */
	public static final String HOME_PAGE = "mohomepage:ShowHome?embedImages="
			+ 0;
	public static final String INPUT_HINT = "INPUT_HINT";
	public static final String TASKID_TAG = "TASKID";

	/**
	 * Quality values fit in a byte since the largest, 95, is below the byte maximum of 127;
	 * IMG_QUALITY and IMG_QUALITY_MEDIUM are both 85.
	 */
	public static final byte IMG_QUALITY = 85;
	public static final byte IMG_QUALITY_HIGH = 95;
	public static final byte IMG_QUALITY_MEDIUM = 85;
	public static final byte IMG_QUALITY_LOW = 50;

	public static final int IMG_WIDTH = 1280;

	public static final class USR_LEVEL {
		public static final int LEVEL_FREE = 0x00, LEVEL_VIP = 0x01,
				LEVEL_ADMIN = 0x02;
	}

	public static final class RETRY_TIMES {
		public static final int RETRY_SOCKET = 3, RETRY_HTTP = 3;
	}

	public static final class CONNECTION_TYPE {
		/**
		 * CONNECT_CLOSED is 0, so a byte field of this kind that was never assigned reads as
		 * closed.
		 */
		public static final byte CONNECT_CLOSED = 0, CONNECT_SOCKET = 1,
				CONNECT_HTTP = 2, CONNECT_WAP = 3, CONNECT_MOAGENT_HTTP = 4;
	}

	public static final class PACKET_LENGTH {
		/**
		 * MAX_LENGTH is 1024 * 1024 * 5 = 5,242,880 bytes.
		 */
		public static final int MIN_LENGTH = 13, MAX_LENGTH = 1024 * 1024 * 5;
	}

	public static final class DATA_TYPE {
		/**
		 * Several names share a code: DATA_INTEGER and DATA_INT32 are both 3, and DATA_INT_BYTES
		 * and DATA_BYTES are both 15, so a reader cannot tell them apart and a switch may list
		 * only one name per shared value.
		 */
		public static final byte DATA_BYTE = 1, DATA_SHORT = 2,
				DATA_TIME_STRING = 8, DATA_INTEGER = 3, DATA_INT32 = 3,
				DATA_INT_BYTES = 15, DATA_LONG = 4, DATA_GMT_LONG = 5,
				DATA_TIMESTAMP = 6, DATA_UNIXTIME = 7, DATA_STRING = 11,
				DATA_RAW_STRING = 12, DATA_SHORT_STRING = 10,
				DATA_VARCHAR = 9, DATA_SHORT_BYTES = 14, DATA_BYTES = 15,
				DATA_RAW_BYTES = 13;
	}

	public static final class DEVICE_TYPE {
		public static final int DEVICE_MOBILE = 0, DEVICE_DESKTOP = 1, DEVICE_WEB = 2;
	}

	public static final class TOP_HANDLE_MSGTYPE {
		public static final byte SYSTEM_RELATED = 1, PAGE_RELATED = 2,
				FEEL_RELATED = 3, UPDATE_RELATED = 4;
	}

	public static final class PAGE_HANDLE_MSGTYPE {
		public static final byte BEEN_KICKED = 1, SHOW_WAITING = 2,
				DOWNLOAD_SUCESS = 3, SHOW_WELCOME = 4, FEEL_RESPONSE = 5,
				SHOW_PAGE = 6, SHOW_INFORMATION = 7, UPDATE_NOTICE = 8,
				REGIST_RESPONSE = 9, UPDATE_IMAGE = 16, SYSTEM_NOTICE = 17,
				LOGIN_NOTICE = 18, NOUPDATE_NOTICE = 19;
	}

	public static final class SYS_MESSAGE_ID {
		/**
		 * Codes 9, 27 and 28 are not assigned, and each code in this class is unique.
		 */
		public static final int MESSAGE_PINGPONG = 1, DELIVERY_FAILURE = 2,
				MESSAGE_LOGIN = 3, MESSAGE_LOGINRESULT = 4,
				MESSAGE_CLOSE_CONNECTION = 5, MESSAGE_DOMAIN_LOGIN = 6,
				MESSAGE_PEER_LOGIN = 7, MESSAGE_PEER_LOGOUT = 8,
				MESSAGE_RECIPIENT_BUSY = 10, MESSAGE_PEER_LIST = 11,
				MESSAGE_TO_MYDESKTOP = 12, MESSAGE_TO_MYWEB = 13,
				MESSAGE_TO_MYMOBILE = 14, MESSAGE_CHECK_MYINSTANCE = 15,
				MESSAGE_GET_IP = 16, MESSAGE_HOC_INIT = 17,

				MESSAGE_REMOTE_SERVICE_LOGIN = 18,
				MESSAGE_REMOTE_SERVICE_LOGOUT = 19,
				MESSAGE_REMOTE_SERVICE_LOGIN_LIST = 20,
				MESSAGE_REMOTE_PEER_LOGIN = 21,
				MESSAGE_REMOTE_PEER_LOGOUT = 22,
				MESSAGE_REMOTE_PEER_LOGIN_LIST = 23,
				MESSAGE_REMOTE_SERVICE_LOGOUT_LIST = 24,
				MESSAGE_REMOTE_PEER_LOGOUT_LIST = 25,

				MESSAGE_REMOTE_KICK_PEER = 26,
				MESSAGE_GET_SERVERS = 29;
	}

	public static final class REQUEST_METHOD {
		public static final String GET = "GET";
		public static final String POST = "POST";
	}

	public static final class PROTOCOL_VERSION {
		public static final int NORMAL_LOGIN = 1, SPECIAL_LOGIN = 2;
	}

}
