package fentario.android.sms;

import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.ArrayList;

import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.activity.InputActivity;
import fentario.android.asyntask.SMSFetchNumberTask;
import fentario.android.asyntask.SMSFetchTextTask;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.framework.MoReceiver;
import fentario.android.media.MediaProxy;

public class SMSProxy {
	private static SmsManager smsMgr=SmsManager.getDefault();
	public static final int SMS_INTENT_ID=-1166289;
	private SMSProxy(){
	}
	public static final void sendSMS(String number, String txt){
		try{
			ArrayList<String> content=smsMgr.divideMessage(txt);
			smsMgr.sendMultipartTextMessage(number, null, content, null, null);
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}
	
	public static final void performTask(SMSItem item){
		if(Util.isEmpty(item.to)){
			new SMSFetchNumberTask(item);
			MediaProxy.setlectMobile();
		}else{
			if(!item.noEdit){
				SMSFetchTextTask tk=new SMSFetchTextTask(item);
				Intent inet=new Intent(MainActivity.i(), InputActivity.class);
				inet.putExtra("TASKID", tk.getId());
				inet.putExtra("ini-txt", item.text);
				MainActivity.i().startActivity(inet);
				return;
			}else{
				if(!Util.isEmpty(item.preNote))
					CMDWrapper.showNote(item.preNote);
				Intent ent = new Intent(StaticReg.appCtx, MoReceiver.class);
			    ent.setAction("fentario.android.broadcast");
			    ent.setType("fentario.android.broadcast.sms");
			    
			    ent.putExtra(SMSItem.FLAG, item.flags);
			    ent.putExtra(SMSItem.PAGE_ID, item.fPageID);
			    ent.putExtra(SMSItem.TO_NUMBERS, item.to);
			    if((SMSItem.VM_CALLBACK==(item.flags&SMSItem.VM_CALLBACK))
			    		||(SMSItem.VM_CALLBACK_ARRAY==(item.flags&SMSItem.VM_CALLBACK_ARRAY))){
			    	ent.putExtra(SMSItem.VM_ID, item.vmId);
			    	ent.putExtra(SMSItem.VM_IP, item.ip);
			    }else
				    if(!Util.isEmpty(item.aftUrl))
				    	ent.putExtra(SMSItem.AFT_URL, item.aftUrl);
					else{
						if(!Util.isEmpty(item.failUrl))
					    	ent.putExtra(SMSItem.FAIL_URL, item.failUrl);
						if(!Util.isEmpty(item.sucUrl))
					    	ent.putExtra(SMSItem.SUC_URL, item.sucUrl);
					}
			    if(!Util.isEmpty(item.postFailNote))
			    	ent.putExtra(SMSItem.POST_FAIL, item.postFailNote);
			    if(!Util.isEmpty(item.postSucNote))
			    	ent.putExtra(SMSItem.POST_SUC, item.postSucNote);
			    PendingIntent sInt=PendingIntent.getBroadcast(StaticReg.appCtx, SMS_INTENT_ID, ent, PendingIntent.FLAG_ONE_SHOT);
				try{
					ArrayList<String> content=smsMgr.divideMessage(item.text+item.sig);
					ArrayList<PendingIntent> listIntent=new ArrayList<PendingIntent>();
					listIntent.add(sInt);
					smsMgr.sendMultipartTextMessage(item.to, null, content, listIntent, null);
				}catch(Throwable ex){
					ex.printStackTrace();
					if(sInt!=null)
						try {
							sInt.send(1);
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
				}
			}
		}
	}
}
