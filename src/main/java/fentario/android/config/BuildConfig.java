package fentario.android.config;

public class BuildConfig {
	public static final int buildFlag = 15;

	public static final int releaseFlags = 15;

	public static final int profileFlags = 3983;

	public static final int debugFlags = 2047;

	public static final int MAX_IMAGE_SIZE = 64 * 1024;// 64k

	public static final int MAX_IMAGE_SIZE_FOR_CHAT = 20 * 1024;// 20k
	public static final int MAX_QUALITY_FOR_CHAT = 60;

	public final static int COMPRESS_IN_UPLOADING_PHOTO = 0x01;
	public final static int COMPRESS_BY_SIZE_IN_UPLOADING_PHOTO = 0x02;
	public final static int IM_SEPERATE_CHANGE_STATUS = 0x04;
	public final static int EXECMD_WITH_PAGE_ID = 0x08;

	public final static int EMULATOR_ARABIC_FONT = 0x10;
	public final static int SCRIPT_DEBUG_OUTPUT = 0x20;
	public final static int LOG_DEBUG = 0x40;
	public final static int ALLOW_CLEAR_CACHE = 0x80;

	public final static int NETWORK_MONITOR = 0x100;
	public final static int PULL_LOG = 0x400;
	public final static int PROMPT_URL = 0x800;
	public final static int BUILD_IN_LOGOUT = 0x200;
}
