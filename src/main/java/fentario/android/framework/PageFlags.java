/*
 * Packs a page's identity into one int: the low byte holds the page type and bits 8–9 hold the
 * view type. Every predicate masks its field and compares it with a constant, so other bits never
 * affect the result. Example: flag 0x109 has page type 0x109 & 0x00FF = 9, a private chat page.
 * Its view type is 0x109 & 0x0300 = 0x100, a SmartView page.
 */
package fentario.android.framework;

public class PageFlags {
	
	/**
	 * Page-type values go in the low byte, so up to 255 non-zero types fit under PAGE_TYPE_MASK.
	 */
	public final static int SPLASH_PAGE = 1;
	public final static int WELCOME_PAGE = 2;
	public final static int LOGIN_PAGE = 3;
	public final static int LOADING_PAGE = 4;
	public final static int HOME_PAGE = 5;
	public final static int EMAIL_PAGE = 6;
	public final static int IM_ACCOUNT_PAGE = 7;
	public final static int IM_CONTACT_PAGE = 8;
	public final static int PRIVATE_CHAT_PAGE = 9;
	public final static int CHAT_ROOM_PAGE = 10;
	public final static int PUBILC_IM_PAGE = 11;
	public final static int CHAT_ROOM_PEER_PAGE = 12;
	public final static int SETTING_PAGE = 13;
	public final static int EMAIL_MAIN_PAGE = 14;
	public final static int EMAIL_COMPOSE_PAGE = 15;
	public final static int EMAIL_LIST_PAGE = 16;
	public final static int EMAIL_ACCOUNT_PAGE = 17;
	public final static int EMAIL_VIEW_PAGE = 18;
	public final static int GROUP_CHAT_PAGE = 19;
	
	public final static int BUILD_IN_PROMPT = 6;
	
	public final static int PAGE_TYPE_MASK		= 0x00FF; 			//0000000011111111
	
	/**
	 * View-type values are 0–3 shifted left by 8, so they never overlap the page-type byte.
	 */
	public final static int VIEW_TYPE_MASK		= 0x03 << 8; 	 	//0000001100000000
	public final static int SMART_VIEW_PAGE		= 0x01 << 8;		
	public final static int NATIVE_PAGE			= 0x00 << 8;		
	public final static int FOUR_TAB_PAGE       = 0x02 << 8;
	
	
	public final static int KEEP_ALIVE			= 0x02 << 8;
	
	
	
	
	/**
	 * True for private chat, chat room, public IM and group chat types. Chat room peer (12) is not
	 * included.
	 */
	public final static boolean isChatPage( final int f ){
		int act = f & PAGE_TYPE_MASK;
		
		return act == PRIVATE_CHAT_PAGE
			|| act == CHAT_ROOM_PAGE
			|| act == PUBILC_IM_PAGE
			|| act == GROUP_CHAT_PAGE
			;
	}
	
	public static boolean isWelcomePage( final int f ){
		return WELCOME_PAGE == ( f & PAGE_TYPE_MASK );
	}
	
	public static boolean isSplashPage( final int f ){
		return SPLASH_PAGE == ( f & PAGE_TYPE_MASK );
	}
	
	public static boolean isLoginPage( final int f ){
		return LOGIN_PAGE == ( f & PAGE_TYPE_MASK );
	}
	
	public static boolean isLoadingPage( final int f ){
		return LOADING_PAGE == ( f & PAGE_TYPE_MASK );
	}
	
	public static boolean isHomePage( final int f ){
		return HOME_PAGE == ( f & PAGE_TYPE_MASK );
	}
	
	public static boolean isEmailMainPage( final int f ){
		return EMAIL_MAIN_PAGE == ( f & PAGE_TYPE_MASK );
	}
	
	public static boolean isEmailListPage( final int f ){
		return EMAIL_LIST_PAGE == ( f & PAGE_TYPE_MASK );
	}
	
	public static boolean isPrivateChatPage( final int f ){
		return PRIVATE_CHAT_PAGE == ( f & PAGE_TYPE_MASK );
	}
	
	public static boolean isChatRoomPage( final int f ){
		return CHAT_ROOM_PAGE == ( f & PAGE_TYPE_MASK );
	}
	
	public static boolean isIMChatPage( final int f ){
		return PUBILC_IM_PAGE == ( f & PAGE_TYPE_MASK );
	}
	
	public static boolean isGroupChatPage( final int f ) {
		return GROUP_CHAT_PAGE == ( f & PAGE_TYPE_MASK );
	}
	
	public static boolean isIMAccPage( final int f ){
		return IM_ACCOUNT_PAGE == ( f & PAGE_TYPE_MASK );
	}

	public static boolean isIMContactPage( final int f ){
		return IM_CONTACT_PAGE == ( f & PAGE_TYPE_MASK );
	}
	
	/**
	 * A view-type field of zero counts as native, so a flag of 0 is native.
	 */
	public static boolean isNativePage( final int f ){
		return ( f & VIEW_TYPE_MASK ) == NATIVE_PAGE;
	}
	
	public static boolean isSmarViewPage( final int f ){
		return SMART_VIEW_PAGE == ( f & VIEW_TYPE_MASK );
	}
}
