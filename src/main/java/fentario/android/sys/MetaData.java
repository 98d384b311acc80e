package fentario.android.sys;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

import fentario.android.StaticReg;
import fentario.android.common.Util;

public class MetaData {

	public static final String getModel() {
		return android.os.Build.MODEL;
	}

	public static final String getManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	public static final int getSDKInt() {
		return android.os.Build.VERSION.SDK_INT;
	}

	final static String getSDK() {
		return Integer.toString(android.os.Build.VERSION.SDK_INT);
	}

	public static final int getVersionCode() {
		int rs = 1;
		try {
			PackageInfo pInfo = StaticReg.appCtx.getPackageManager()
					.getPackageInfo(StaticReg.appCtx.getPackageName(),
							PackageManager.GET_META_DATA);
			if (pInfo != null)
				rs = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return rs;
	}

	public static final String getVersionName() {
		String rs = "1.0.1";
		try {
			PackageInfo pInfo = StaticReg.appCtx.getPackageManager()
					.getPackageInfo(StaticReg.appCtx.getPackageName(),
							PackageManager.GET_META_DATA);
			if (pInfo != null)
				rs = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return rs;
	}

	public static final String getLocale() {
		return Locale.getDefault().toString();
	}

	public static final String getSaltedPhoneHash() {
		String imei = "Fentario_" + ServiceProxy.getTelephonyService().getDeviceId();
		String idHash = Util.toPlainMD5(imei);
		return idHash;
	}
}
