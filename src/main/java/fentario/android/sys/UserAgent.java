/*
 * Builds the user agent string that SystemProxy.reportUserAgent sends. It is a row of
 * space-separated Name/value tokens covering device, app version, capabilities, platform and
 * domain. The pattern is built once and cached, with the language slot left as %s. getUserAgent
 * fills that slot on every call, so a language switch shows up without a rebuild.
 */
package fentario.android.sys;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.common.StringUtils;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.constant.Language;
import fentario.android.log.MoLog;

public class UserAgent {
	// core capability
	public static final int NO_AUTOBACK_REFRESH = 0x01;
	public static final int EXECUTE_VM_SYNCHRONOUSLY = 0x02;
	public static final int SUPPORT_ONPUSHEX = 0x04;
	public static final int SUPPORT_ARE_ALLIMAGES_LOADED = 0x08;
	public static final int SUPPORT_TAB_SET = 0x10;
	public static final int SUPPORT_POP_GROUP = 0x20;
	public static final int SUPPORT_ON_ITEM_INPUT_FINISHED = 0x40;
	public static final int SUPPORT_ON_TOUCH = 0x80;
	public static final int SUPPORT_ON_KEY = 0x100;
	public static final int SUPPORT_ON_PHONE_VERIFICATION = 0x200;
	public static final int HAS_LOCAL_SETTINGS = 0x400;
	public static final int SUPPORT_FRIEND_PIC_URL = 0x800;
	public static final int SUPPORT_CLIPBOARD = 0x1000;
	public static final int SUPPORT_CHAT_SEND_IMAGE = 0x2000;
	
	private static String usrAgentPattern = null;
	
	private static final int CAPBILITY
		= NO_AUTOBACK_REFRESH 
		;
	
	public static final String getUserAgent() {
		if( usrAgentPattern == null )
			usrAgentPattern = init();
		// Only the language token changes between calls; the other values are fixed when the
		// pattern is first built.
		return String.format( usrAgentPattern, Language.getISOLanStr(ConfigProxy.lang) );
	}
	
	private static final String init() {
		StringBuffer rs = new StringBuffer();
		
		// Spaces become underscores so they stay token separators; "Big Maker" becomes
		// "Big_Maker".
		String tmp = MetaData.getManufacturer().replaceAll(" ", "_");
		rs.append(tmp).append("/");
		
		tmp = MetaData.getModel().replaceAll(" ", "_");
		rs.append(tmp);

		rs.append(' ').append("Encoding/").append("UTF-8");
		rs.append(' ').append("Lang/").append("%s");	// note: filled in by getUserAgent()
		rs.append(' ').append("Locale/").append( MetaData.getLocale() );
		rs.append(' ').append("Morange/").append( StaticReg.appCtx.getString(R.string.version) );
		rs.append(' ').append("Caps/").append(ConfigProxy.GetFlagGroup1());
		rs.append(' ').append("Android/").append( MetaData.getSDKInt() );
		rs.append(' ').append("CAndroid/").append( MetaData.getVersionName() );
		rs.append(' ').append("PI/").append( MetaData.getSaltedPhoneHash() );
		rs.append(' ').append("Domain/").append("@"+ StaticReg.appCtx.getString(R.string.usr_suffix));
		// Extra text is added only when it is non-empty.
		if( !StringUtils.isEmpty(ConfigProxy.gAdditionalUA) )
		rs.append(' ').append(ConfigProxy.gAdditionalUA);
		
		String log = rs.toString();
		// The full pattern is logged only when debug is enabled.
		if( OptionFlag.IsDebugEnabled() )
			MoLog.i("[User Agent Pattern]", log);
		
		return log;
	}
}
