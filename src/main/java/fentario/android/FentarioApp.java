/*
 * Sets up process-wide state when the application is created. It stores the application context in
 * StaticReg and derives the output folder under external storage from the app name. It then loads
 * options, registers one receiver for connectivity and screen on/off broadcasts, and starts the
 * background, IM and TCP loops. It also starts a low-priority CleanThread, ensures the output
 * folder exists, and finally posts message 52 to IMHandler. onTerminate disconnects the network,
 * clears history and unregisters the receiver. A static background flag is kept in step by
 * MainActivity's onStart and onStop.
 */
package fentario.android;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.framework.BGThread;
import fentario.android.framework.IMHandler;
import fentario.android.framework.IMThread;
import fentario.android.framework.MoViewRoot;
import fentario.android.framework.UIHandler;
import fentario.android.history.HistoryProxy;
import fentario.android.net.ConnectioinChangeReceiver;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPThread;
import fentario.android.sys.NoteProxy;
import fentario.android.thread.CleanThread;

public class FentarioApp extends Application{

	public static String appName = null;
	public static String outFolder = null;
	public static String gFlurryApiKey = "";
	
	public FentarioApp(){
		super();
	}
	
	@Override
	public void onConfigurationChanged( final Configuration newConfig ){
		super.onConfigurationChanged( newConfig );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// StaticReg.appCtx must be assigned first, because the lines that follow read resources
		// through it.
		StaticReg.appCtx = getApplicationContext();
        appName = StaticReg.appCtx.getString( R.string.app_name );
        // With an app name of "X", this gives the external storage root followed by "/X/".
        outFolder = Environment.getExternalStorageDirectory() + "/" + appName +
                "/";

		gFlurryApiKey = StaticReg.appCtx.getString( R.string.flurry_api_key );
		
		OptionFlag.Load();
		
		final DisplayMetrics dm = new DisplayMetrics();
        dm.setToDefaults();
        UIC.changeDensity( dm.scaledDensity );

		final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// The same receiver instance must be passed to unregisterReceiver in onTerminate.
		registerReceiver(ConnectioinChangeReceiver.I(), filter);

		UIHandler.i();

		BGThread.startLoop();
		IMThread.startLoop();
		TCPThread.startLoop();
		
		MoViewRoot.init();
		
		NoteProxy.quit();
		PrincipalGroupAdapter.I();
		IMAccountAdapter.i();
		
		final CleanThread cl = new CleanThread();
		cl.setPriority(Thread.MIN_PRIORITY);
		cl.start();
		
		// mkdir creates only the last path component, directly under the external storage root.
		final File folder = new File(outFolder);
		if (!folder.exists()){
			folder.mkdir();
		}
		
		IMHandler.i().sendEmptyMessage(52);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() {
		NetworkProxy.i().disConnect();
		HistoryProxy.i().clearAll();
		unregisterReceiver(ConnectioinChangeReceiver.I());
		super.onTerminate();
	}
	
	/**
	 * MainActivity sets this to true in onStop and to false in onStart.
	 */
	public synchronized static void setBackground(final boolean t){
		background = t;
	}
	
	public static boolean inBackground(){
		return background;
	}
	
	private static boolean background = false;
}
