package fentario.android.sys;

import java.util.Timer;
import java.util.TimerTask;

import fentario.android.FentarioApp;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.SysInforPayload;

public class ForeGroundProxy {
	public static final byte TYPE_AFTER_LOGIN=1;
	public static final byte TYPE_ACTIVE_REPORT=2;
	public static final byte TYPE_TIMED_REPORT=3;
	
	public static final byte ACTIVE_REPORT=0x01;
	public static final byte TIMED_REPORT=0x02;
	private static  ForeGroundProxy ins=null;

	private boolean toActiveReport=false;
	private Timer tm=null;
	private ForeGroundProxy(){
	}
	public static final synchronized ForeGroundProxy i(){
		if(ins==null) 
			ins=new ForeGroundProxy();
		return ins;
	}
	public final void updateData(byte flag,int interval){
		toActiveReport=(ACTIVE_REPORT==(flag&ACTIVE_REPORT));
		cancel();
		if(TIMED_REPORT==(flag&TIMED_REPORT))
			if(interval>0){
				tm=new Timer();
				tm.schedule(new ReportTask(), interval*1000,interval*1000);
			}
	}

	public final synchronized void cancel(){
		if(tm!=null)
			tm.cancel();
		tm=null;
	}

	protected class ReportTask extends TimerTask{
		@Override
		public void run() {
			reportForegroundStatus(TYPE_TIMED_REPORT, FentarioApp.inBackground());
		}
	}
	public final boolean isActiveReport(){
		return toActiveReport;
	}
	public final static void reportForegroundStatus(byte tp,boolean background){
		MonetPacket pkt=SysInforPayload.genReportForegroundStatusPacket(tp, background);
		NetworkProxy.i().sendPacket(pkt);
	}
}
