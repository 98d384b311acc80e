/*
 * Holds string constants that name commands in a "prefix:Action" form, the same shape as the
 * command text CMDWrapper passes to BGHandler.sendCmds. They are grouped by prefix: moemail for
 * mail, moim and im for instant messaging, mochat and mochatroom for chat sessions, and moapp:moim
 * for a few app-level entries. The class has no state or methods, so changing a value changes the
 * command text every user of that constant sends.
 */
package fentario.android.command;

public class MoIMCMD {
	/**
	 * Several moemail actions (ShowAccountList, RefreshAccountList, AddAccount) share their action
	 * text with moim constants below, so only the prefix tells them apart.
	 */
	public static final String EMAIL_SHOW_EMAIL_LIST = "moemail:ShowEmailList";
	public static final String EMAIL_VIEW_EMAIL_LIST = "moemail:ViewEmailList";
	public static final String EMAIL_VIEW_EMAIL = "moemail:ViewEmail";
	public static final String EMAIL_REPLY = "moemail:Replay";
	public static final String EMAIL_REPLY_ALL = "moemail:ReplayAll";
	public static final String EMAIL_FORWARD = "moemail:Forward";
	public static final String EMAIL_DEL_EMAIL = "moemail:DelEmail";
	public static final String EMAIL_COMPOSE_EMAIL = "moemail:ComposeEmail";
	public static final String EMAIL_REFRESH_ACCOUNT = "moemail:RefreshAccountList";
	public static final String EMAIL_SHOW_ACCOUNT_LIT = "moemail:ShowAccountList";
	public static final String EMAIL_ADD_ACCOUNT = "moemail:AddAccount";
	public static final String EMAIL_MAILTO = "moemail:MailTo";
	
	public static final String SIGN_ON_ALL = "moim:SignOn";
	public static final String SIGN_OFF_ALL = "moim:SignOff";
	public static final String IM_SHOW_ALL = "moim:ShowAll";
	public static final String IM_MGR_ACCOUNT = "moim:ShowAccountList"; 
	public static final String IM_SET_SINGLE_ACCOUNT = "moim:SetAccount";
	public static final String BROAD_CAST = "moim:Broadcast";
	public static final String INVITE_INTO_GROUP = "moim:InviteIntoGroup";
	public static final String HIDE_OFFLINE = "moim:HideOffline";
	public static final String SHOW_OFFLINE = "moim:ShowOffline";
	public static final String SHOW_MAIN = "moim:ShowMain";
	/**
	 * moim:Logout is a different command string from the local:Logout text that CMDWrapper.logout
	 * sends.
	 */
	public static final String LOGOUT = "moim:Logout";
	/**
	 * This and SHOW_SMILE through VOIP_CALL use the shorter im: prefix, not moim:, so their text
	 * stays distinct from the moim: group.
	 */
	public static final String END_CHAT = "im:Exit";
	public static final String SHOW_HISTORY = "moim:ShowHistory";	
	public static final String SHOW_SMILE = "im:Smile";
	public static final String SHOW_SHORTCUT = "im:Shortcut";
	public static final String TO_BOTTOM = "im:ToBottom";
	public static final String SEND_FILE = "im:SendFile";
	public static final String VOIP_CALL = "im:voip";
	public static final String ADD_ACCOUNT = "moim:AddAccount";
	public static final String DEL_ACCOUNT = "moim:DeleteAccount";
	public static final String EDIT_ACCOUNT = "moim:EditAccount";
	public static final String MGR_ACCOUNT = "moim:MgrAccount";
	public static final String ADD_CONTACT = "moim:AddContact";
	public static final String DEL_CONTACT = "moim:DelContact";
	public static final String CHANGE_STATUS = "moim:ChangeStatus";
	public static final String REFRESH_ACCOUNT = "moim:RefreshAccountList";
	public static final String VIEW_PROFILE = "moim:ViewProfile";
	public static final String SWITCH_CHATS = "moim:SwitchChat";	
	public static final String CLOSE_CHATS = "moim:CloseChats";
	
	public static final String GET_STICKER_LIST = "mochat:GetLocalStickerList";
	/**
	 * Unlike most constants, this and MOCHAT_COMMON_ENTER end in a parameter with no value
	 * ("sessionId=" here, "friendId=" there). On their own they name no session, so they read as
	 * prefixes that need the id appended.
	 */
	public static final String COMMON_ENTER = "mochatroom:EnterSession?sessionId=";
	public static final String SHOW_PEER = "mochatroom:ShowPeerList";
	public static final String SEND_PING = "mochatroom:SendPing";
	public static final String SEND_PICTURE = "mochatroom:SendPicture";
	public static final String MOCHAT_COMMON_ENTER = "mochat:EnterSession?friendId=";
	public static final String START_MOCHAT = "mochat:StartChat";
	public static final String MOCHAT_ADD_FRIENDS = "mochat:ShowAddFriend";
	public static final String MOCHAT_SEARCH_FRIEND = "mochat:SearchForFriends";
	public static final String MOCHAT_DEL_FRIEND = "mochat:DeleteFriend";
	public static final String MOCHAT_SEND_STICKERS = "mochat:SendSticker";
	public static final String MOCHAT_ADD_BY_NUMBER = "mochat:AddByNumber";
	
	//Group
	public static final String CREATE_GROUP = "moim:CreateGroup";
	public static final String SEARCH_CONTACT = "moim:SearchContact";
	public static final String VIEW_GROUP_FRIENDS = "moim:ViewGroupFriends";
	public static final String CLEAR_SESSION = "moim:ClearSession";
	/**
	 * These three carry a two-level moapp:moim: prefix. ADD_APP_ACCOUNT shares its tail with
	 * ADD_ACCOUNT (moim:AddAccount) and differs only by the leading moapp:.
	 */
	public static final String MY_PROFILE = "moapp:moim:MyProfile";
	public static final String VIEW_REQUESTS = "moapp:moim:ViewRequests";
	public static final String ADD_APP_ACCOUNT = "moapp:moim:AddAccount";
	
}
