package fentario.android.sys;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import fentario.android.asyntask.vm.PhoneGetInfoTask;
import fentario.android.log.MoLog;
import fentario.android.script.ArrayDTMismatch;
import fentario.android.script.MoArray;

public class CellProxy{
	private static CellProxy ins=null;
	public static synchronized CellProxy i(){
		if(ins==null) ins=new CellProxy();
		return ins;
	}
	private TelephonyManager tel=null;
	private CellProxy(){
		tel=ServiceProxy.getTelephonyService();
		if(tel.getDataState()==TelephonyManager.DATA_CONNECTED)
			signalStrength=50;
		// A PhoneStateListener needs a Looper thread; callers (startup, script) have none.
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			public void run(){
				tel.listen(new MyListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
			}
		});
	}
	protected volatile int signalStrength=0;
	
    class MyListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthChanged(int asu) {
                    signalStrength=asu;
        }
    }
	public final String getCellId(){
		String rs="";
		if(tel!=null)
			switch(tel.getPhoneType()){
			case TelephonyManager.PHONE_TYPE_CDMA:
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				GsmCellLocation gsm=(GsmCellLocation) tel.getCellLocation();
				if(gsm!=null)
					rs=Integer.toString(gsm.getCid());
				break;
			}
		return rs;
	}
	public final String getLAC(){
		String rs="";
		if(tel!=null)
			switch(tel.getPhoneType()){
			case TelephonyManager.PHONE_TYPE_CDMA:
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				GsmCellLocation gsm=(GsmCellLocation) tel.getCellLocation();
				if(gsm!=null)
					rs=Integer.toString(gsm.getLac());
				break;
			}
		return rs;
	}
	public final String getCMNC(){
		String rs=null;
		if(tel!=null)
			switch(tel.getPhoneType()){
			case TelephonyManager.PHONE_TYPE_CDMA:
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				rs=tel.getNetworkOperator();
				break;
			}
		// network operator is MCC (3 digits) followed by MNC
		return ((rs!=null)&&(rs.length()>=5))?rs.substring(3):"";
	}
	public final String getCMCC(){
		String rs=null;
		if(tel!=null)
			switch(tel.getPhoneType()){
			case TelephonyManager.PHONE_TYPE_CDMA:
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				rs=tel.getNetworkOperator();
				break;
			}
		return ((rs!=null)&&(rs.length()>=5))?rs.substring(0,3):"";
	}
	public final String getIMSI(){
		String rs="";
		if(tel!=null)
			rs=tel.getSubscriberId();
		return rs;
	}
	public final String getSignal(){
		return Integer.toString(signalStrength);
	}
	public final void prcTask(PhoneGetInfoTask tk){
		MoArray array=new MoArray();
		array.setKeyValue("type", "cell");
		array.setKeyValue("cellid", getCellId());
		array.setKeyValue("lac", getLAC());
		array.setKeyValue("cmnc",getCMNC());
		array.setKeyValue("cmcc",getCMCC());
		array.setKeyValue("imsi",getIMSI());
		array.setKeyValue("signal",getSignal());
		if(tk.isArrayMode()){
			tk.setObject(array);
		}else{
			
			try{
				tk.setString(array.toStr());
			}catch(ArrayDTMismatch e){
				MoLog.e("[CellProxy]", e.toString());
			}finally{
				array.clear();
			}
		}
		tk.perform();
		tk.clear();
	}
}
