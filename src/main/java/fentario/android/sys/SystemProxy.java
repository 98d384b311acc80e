/*
 * Static helpers shared across the app for screen size, view measuring and layout, layout
 * inflation, the soft keyboard, camera detection and a few server reports. The display and the
 * inflater are fetched once and then reused. setLayoutParam and setMeasureSpec store the bounds
 * and the exact measure specs that prepare later applies to a view. Until setMeasureSpec runs, the
 * screen size comes from the device display. Each network helper builds a MonetPacket with one of
 * the payload classes and hands it to the NetworkProxy singleton.
 */
package fentario.android.sys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileInputStream;

import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.framework.MoViewRoot;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.IMPayload;
import fentario.android.payload.PrivateChatPayload;
import fentario.android.payload.SysInforPayload;
import fentario.android.slide.SlideProxy;

public class SystemProxy {
	
	/*******************************************
	 * UI wrapper
	 *******************************************/
	private static LayoutInflater inflater = null;
	/**
	 * Layout bounds set by setLayoutParam and passed to View.layout in prepare; they stay 0 until
	 * set.
	 */
	private static int left = 0;
	private static int top = 0;
	private static int right = 0;
	private static int bottom = 0;
	/**
	 * Zero means setMeasureSpec has not run yet; getScreenW and getScreenH then fall back to the
	 * display size.
	 */
	private static int measureHeightSpec = 0;
	private static int measureWidthSpec = 0;
	private static Display dis = null;
	
	public static final boolean useNewContact() {
		// True only from API level 5 on.
		return SDK_INT > 4;
	}
	
	/**
	 * Synchronized so concurrent first callers cache one Display and never read it while it is
	 * still null.
	 */
	private static final synchronized void getDevice() {
		if( dis == null )
			dis = ServiceProxy.getWindowService().getDefaultDisplay();
	}
	
	public static final int getDeviceW() {
		getDevice();
		return dis.getWidth();
	}
	
	public static final int getDeviceH() {
		getDevice();
		return dis.getHeight();
	}
	
	public static final int getScreenW() {
		// Before setMeasureSpec this is the display width; after it, a width spec of size 480
		// gives 480 whatever its original mode.
		return measureWidthSpec == 0? getDeviceW(): View.MeasureSpec.getSize(measureWidthSpec);
	}
	
	public static final int getScreenH() {
		return measureHeightSpec == 0? getDeviceH(): View.MeasureSpec.getSize(measureHeightSpec);
	}
	
	public static void setLayoutParam(int l, int t, int r, int b) {
		left = l; top = t; right = r; bottom = b;
		// Only the right edge reaches SlideProxy, so slide setup follows the layout width measured
		// from the left origin.
		SlideProxy.init(right);
	}

	public static void setMeasureSpec( int width, int height )
	{
		int sw = View.MeasureSpec.getSize(width);
		int sh = View.MeasureSpec.getSize(height);
		
		// The incoming mode is dropped and each size is rewrapped as EXACTLY, so an AT_MOST 720
		// spec becomes EXACTLY 720 and prepare forces views to that size.
		measureHeightSpec = View.MeasureSpec.makeMeasureSpec(sh, View.MeasureSpec.EXACTLY);
		measureWidthSpec = View.MeasureSpec.makeMeasureSpec(sw, View.MeasureSpec.EXACTLY);
	}
	
	public static void prepare(View view) {
		// Measure must come before layout. While the specs are still 0 they mean UNSPECIFIED with
		// size 0.
		view.measure(measureWidthSpec, measureHeightSpec);		
		view.layout(left, top, right, bottom);
	}
	
	public static View inflat(int rscId)	{
		if( inflater == null )
			inflater = (LayoutInflater) StaticReg.appCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A null root gives a view with no parent and no layout params from a container.
		return inflater.inflate(rscId, null);
	}
	
	public static View inflat(int rscId, ViewGroup grp)	{
		if( inflater == null )
			inflater = (LayoutInflater) StaticReg.appCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// With attachToRoot false, grp only supplies the layout params and the caller must add the
		// view itself.
		return inflater.inflate(rscId, grp, false);
	}
	
	/*******************************************
	 * Network
	 *******************************************/
	public static void uploadFile(String msgId, String fileName) {
		try 
		{
			FileInputStream is = new FileInputStream(fileName); //Attaches a file to the stream
			// The buffer is sized from available() and filled by one read; those bytes become the
			// packet payload.
			int len = is.available();

			byte[] buf = new byte[len];
			is.read(buf, 0, len);
			is.close();
			
			// The file suffix travels with the bytes so the payload carries the file type.
			String postfix = Util.getFileSuffix(fileName);
			MonetPacket pkt = SysInforPayload.genUploadPacket(msgId, postfix, buf);
			NetworkProxy.i().sendPacket(pkt);
		}
		catch (Exception e)
		{
			// Any failure, including a missing file, is only logged and no packet is sent.
			MoLog.e("[System Proxy]", "Upload file error", e);
		}
	}

	public static void uploadFile(String msgId, String fileName, byte[] data) {
		// Same upload as above but with bytes the caller already holds, so no file is read.
		String postfix = Util.getFileSuffix(fileName);
		MonetPacket pkt = SysInforPayload.genUploadPacket(msgId, postfix, data);
		NetworkProxy.i().sendPacket(pkt);
	}

	public static final void showVirtualKeyboard(View v, int flags) {
		ServiceProxy.getInputMgr().showSoftInput(v, flags);
	}
	
	public static final void dismissVirtualKeyboard(int flags) {
		// Hides the keyboard using the window token of the MoViewRoot singleton.
		ServiceProxy.getInputMgr().hideSoftInputFromWindow(MoViewRoot.i().getWindowToken(), flags);
	}
	
	public static final void dismissVirtualKeyboard(IBinder token, int flags) {
		ServiceProxy.getInputMgr().hideSoftInputFromWindow(token, flags);
	}
	
	public static final void reportUserAgent() {
		MonetPacket pkt = SysInforPayload.genReportUserAgent(UserAgent.getUserAgent());
		NetworkProxy.i().sendPacket(pkt);
	}
	
	public static final void fetchIMProtocol() {
		MonetPacket pkt = IMPayload.genFetchProtocolType();
		NetworkProxy.i().sendPacket(pkt);
	}

	public static final void logoutClient() {
		MonetPacket pkt = PrivateChatPayload.genLogoutClient();
		NetworkProxy.i().sendPacket(pkt);
	}
	
	public static final NetworkInfo getActiveNetwork() {
		return ServiceProxy.getConnectManager().getActiveNetworkInfo();
	}
	
	/**
	 * Update the output media
	 */
	public static final void updateOutputMedia() {
		// Broadcasting ACTION_MEDIA_MOUNTED for the external storage root prompts the media
		// scanner to rescan it, so newly written files become visible.
		StaticReg.appCtx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	}
	
	/**
	 * Encapsulate logs to send
	 */
	public static void CheckUploadSysLogEx() 
	{	
		// Does nothing while no log text is pending; the packet is sent only if the generator
		// returns non-null.
		if(gLogTobeUploaded != null)
			{									
				MonetPacket pkt = SysInforPayload.genUploadSysLogEx("ANDROID", "LOGCAT", "ERROR", 
						"The last line of the log we have successfully uploaded before is: " + ConfigProxy.gLastLineLog, gLogTobeUploaded);
				if (pkt != null) NetworkProxy.i().sendPacket(pkt);
			}
	}
	
	/**
	 *  Whether this device supports camera
	 */
	private static boolean[] fAvailableCameras = null;
	/**
	 * Detection runs once; a null array means not yet checked, and the one-element array then
	 * caches the answer.
	 */
	public static boolean HasCamera() {
		if (fAvailableCameras == null) {
			// Below API 8 any activity that handles ACTION_IMAGE_CAPTURE counts as a camera; from
			// API 8 on the package manager's camera feature flag decides.
			if (SDK_INT < 8) {
				// Before SDK 8: look for an activity that can capture images
				final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				fAvailableCameras = new boolean[] { Util.QueryActivities(MainActivity.i(), intent).size() > 0 };
			} else {
				// SDK 8 and newer: ask the package manager
				fAvailableCameras = new boolean[] { StaticReg.appCtx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) };
			}
		}
		return fAvailableCameras[0];
	}
	
	/*******************************************
	 * Other
	 *******************************************/
	public final static int SDK_INT = MetaData.getSDKInt();
	private static byte fIsNewlyInstall = -1;
	
	private static int wt = 0;
	
	public static String gLastLineLog = null;
	/**
	 * Log text sent by CheckUploadSysLogEx; null means nothing is pending.
	 */
	public static String gLogTobeUploaded = null;
	
}
