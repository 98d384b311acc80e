/*
 * Message codes used as Message.what across handlers; IMHandler, for instance, switches on
 * RECV_IM_PACKET, FILET_TRANSFER, START_TRANSFER_TASK, RUN_TASK, the two beats, SAVE_CHAT_HIS,
 * LOAD_CHAT_CACHE, UPDATE_MONET_PEERS and DO_RELOGIN. Values run from 1 to 68 and are declared out
 * of numeric order. Only LOGOUT and NETWORK_ERR share a value, so a receiver cannot tell those two
 * apart. Any new code needs a value not yet taken, or a switch on it will clash.
 */
package fentario.android.framework;

public class MessageType {
	public final static short PAGE_REDRAW = 1;
	public final static short SHOW_WELCOME = 2;
	public final static short SHOW_LOGIN = 3;
	public final static short LOGOUT = 4; // 掉线
	/**
	 * Same value as LOGOUT, so a switch may hold only one of the two.
	 */
	public final static short NETWORK_ERR = 4;

	public final static short LOGIN_FAILED = 5;
	public final static short LOGIN_SUCCEED = 6;
	public final static short SWITCH_VIEW = 7;
	public final static short EXECUTE_CMD = 8;
	public final static short SHOW_INFOR = 9;
	public final static short SHOW_LONG_INFOR = 20;

	/**
	 * Asynchronously fetch images.
	 */
	public final static short FETCH_IMG_BATCH = 10; // 异步获取图像
	public final static short SHOW_PROGRESS = 11;
	public final static short SHOW_INNER_LOADING = 12;
	/**
	 * Stop the loading indicator inside a page.
	 */
	public final static short STOP_INNER_LOADING = 13; // 停止page 内 loading
	public final static short SHOW_CONFIRM_DIALOG = 14;
	public final static short STOP_PROGRESS = 15;
	public final static short STOP_CONFIRM = 16;
	public final static short SHOW_LIST_DIALOG = 17;
	public final static short UPDATE_IM_CONTACT = 18;
	public final static short UPDATE_IM_ACCOUNT = 19;
	
	/**
	 * Placed among other groups but valued 36, between UPDATE_IM_PRINCIPAL and UPDATE_TAB_VIEW.
	 */
	public final static short PREPARE_TITLE = 36;
	public final static short RECV_IM_PACKET = 21;
	public final static short UPDATE_CHAT = 22;
	public final static short FILET_TRANSFER = 23;
	public final static short START_TRANSFER_TASK = 24;
	public final static short ACT_RESULT = 25;
	public final static short EMAIL_EMAIL = 26;
	public final static short EMAIL_ACCOUNT = 27;
	/**
	 * Valued 45, after REFRESH_PAGES_IN_TAB's 44, despite its position here.
	 */
	public final static short DISMISS_ALERT= 45;
	
	public final static short PREPARE_MENU = 28;  
	public final static short REMOVE_DIALOG = 29;  
	public final static short RUN_TASK = 30;
	public final static short SHOW_CONTACT_PAGE = 31;
	public final static short UPDATE_IM_DATA = 32;
	public final static short SHOW_MANAGE_ACCOUNT = 33;
	public final static short UPDATE_IM_ACCOUNTS = 34;
	public final static short UPDATE_IM_PRINCIPAL = 35;
	public final static short UPDATE_TAB_VIEW = 37;
	public final static short ON_SVTAB_OPENURL = 38;
	public final static short SHOW_BROADCAST = 39;
	public final static short START_FEEDSADAPTER = 40;
	public final static short SHOW_CHOOSE_IMAGE_SRC_DIALOG = 41;
	public final static short PERFORM_TASK = 42;
	public final static short SHOW_ALERT = 43;
	
	public final static short REFRESH_PAGES_IN_TAB = 44;
	public final static short SEND_FROM_PLUGIN=46;
	public final static short DO_RELOGIN=47;
	public final static short NETWORK_ERR_RESUME=48;
	/**
	 * Beat that retries pending sends.
	 */
	public final static short MOCHAT_RETRY_BEAT = 49; // 发送消息请求
	/**
	 * Beat that uploads the address book.
	 */
	public final static short UPLOAD_CONTACT_BEAT = 50; //上传通讯录
	public final static short FETCH_IMG_SINGLE = 51; 
	public final static short SAVE_CHAT_HIS = 52;
	public final static short UPDATE_REQUEST = 53;
	public final static short UPDATE_ADDRESS_BOOK_FRIEND = 54;
	public final static short REMOVE_CHAT = 55;
	public final static short PASTE_COPIED_FILENAME = 56;
	public final static short SAVE_IM_DATA = 57;
	public final static short INIT_SV_TAB_PAGE = 58;
	public final static short LOAD_CHAT_CACHE = 59;
	public final static short UPDATE_MONET_PEERS = 60; 
	
	/**
	 * Highest code, 68, one above REPORT_READY.
	 */
	public final static short QUIT_APP = 68;
	/**
	 * Check prefetched pages.
	 */
	public final static short CHECK_PREFETCH_PAGES = 61; // 检查预加载PAGES
	public final static short SET_DECODED_MSG_IMG = 62;
	public final static short CLEAR_IT = 63;
	public final static short FORCE_DROP_LINE = 64;
	public final static short SHOW_CHOOSE_TYPE_DIALOG = 65;
	public final static short SET_OVERLAY = 66;
	
	public final static short REPORT_READY = 67;
}
