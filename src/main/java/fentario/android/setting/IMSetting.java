/*
 * Holds one public int constant, SHOW_OFFLINE, equal to 1.
 */
package fentario.android.setting;

public class IMSetting {
	public static final int SHOW_OFFLINE = 1;
}
