package fentario.android;

/** For job tests: the app ends its process with System.exit on quit; a test sees the call instead. */
public final class AppExit {

	private static volatile boolean gExited = false;

	/** From now on System.exit is refused (the app catches the refusal) and remembered. */
	public static void Catch() {
		gExited = false;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(final java.security.Permission p) {
			}

			@Override
			public void checkExit(final int status) {
				gExited = true;
				throw new SecurityException("exit in a test");
			}
		});
	}

	/** Whether the app asked to exit since Catch, and System.exit allowed again. */
	public static boolean Release() {
		System.setSecurityManager(null);
		return gExited;
	}

	private AppExit() {
	}
}
