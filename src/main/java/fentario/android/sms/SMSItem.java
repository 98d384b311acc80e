package fentario.android.sms;

import fentario.android.common.Util;

public class SMSItem {
	public static final String TO_NUMBERS="to";
	public static final String SUC_URL="urlOnSuccess";
	public static final String FAIL_URL="urlOnFailure";
	public static final String AFT_URL="urlAfter";//<after-url></after-url>
	public static final String PAGE_ID="pageID";
	
	public static final String VM_ID="vmID";
	public static final String VM_IP="vmIP";
	
	
	public static final String POST_FAIL="postFailNote";//<failed-note></failed-note>
	public static final String POST_SUC="postSucNote";//<success-note></success-note>
	public static final String FLAG="flag";
	
	public static final int URL_CALLBACK=0;
	public static final int VM_CALLBACK=1;
	public static final int VM_CALLBACK_ARRAY=2;
	
	public String to=null,text=null,sig=null;
	public boolean noEdit=false;
	public String sucUrl=null,failUrl=null,aftUrl=null,preNote=null;
	public String postFailNote=null;
	public String postSucNote=null;
	public int vmId=0;
	public int ip=0;
	public int fPageID=0;
	public int flags=0;
	
	public static SMSItem parseFromString(String params){
		if(params==null)
			return null;
		SMSItem that=new SMSItem();
		that.to=Util.getValueForParam(params,TO_NUMBERS);
		that.text=Util.getValueForParam(params,"sms");
		if(that.text==null)that.text="";
		that.sig=Util.getValueForParam(params,"signature");
		if(that.sig==null)that.sig="";
		
		that.sucUrl=Util.getValueForParam(params, SUC_URL);
		that.failUrl=Util.getValueForParam(params, FAIL_URL);
		that.aftUrl=Util.getValueForParam(params, AFT_URL);
		that.preNote=Util.getValueForParam(params, "preNote");
		that.postFailNote=Util.getValueForParam(params, POST_FAIL);
		that.postSucNote=Util.getValueForParam(params, POST_SUC);
		String tmp=Util.getValueForParam(params, "noEdit");
		if(!Util.isEmpty(tmp))
			if(Byte.parseByte(tmp)>0)
				that.noEdit=true;
		
		return that;
	}
	
}
