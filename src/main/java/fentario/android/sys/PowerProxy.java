/*
 * Holds one partial wake lock and one screen-dim wake lock, each created on its first Acquire and
 * reused after that. Acquire takes a timed, reference-counted hold. Clear turns reference counting
 * off so that a single release frees every hold, then drops the lock so the next Acquire creates a
 * new one.
 */
package fentario.android.sys;

import android.os.PowerManager;

public class PowerProxy {
	private static PowerProxy gInstance = null;

	private PowerManager.WakeLock fLockIncScreen = null, fLockExcScreen = null;

	public static PowerProxy I()
	{
		if (gInstance == null) {
			gInstance = new PowerProxy();
		}
		return gInstance;
	}

	public synchronized void Clear()
	{
		if (fLockIncScreen != null) {
			fLockIncScreen.setReferenceCounted(false);
			if (fLockIncScreen.isHeld()) {
				try {
					fLockIncScreen.release();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			fLockIncScreen = null;
		}
		if (fLockExcScreen != null) {
			fLockExcScreen.setReferenceCounted(false);
			if (fLockExcScreen.isHeld()) {
				try {
					fLockExcScreen.release();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			fLockExcScreen = null;
		}
	}

	/**
	 * screenOn picks the dim-screen lock and otherwise the partial one; tag is applied only when
	 * the lock is first created.
	 */
	public synchronized final void Acquire(int milliseconds, String tag, boolean screenOn)
	{
		int flags;
		if (screenOn) {
			if (fLockIncScreen == null) {
				flags = PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK;
				fLockIncScreen = ServiceProxy.getPowerService().newWakeLock(flags, tag);
				fLockIncScreen.setReferenceCounted(true);
			}
			fLockIncScreen.acquire(milliseconds);
		} else {
			if (fLockExcScreen == null) {
				flags = PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK;
				fLockExcScreen = ServiceProxy.getPowerService().newWakeLock(flags, tag);
				fLockExcScreen.setReferenceCounted(true);
			}
			fLockExcScreen.acquire(milliseconds);
		}
	}
}
