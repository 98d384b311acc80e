/*
 * Page attribute flags, each a distinct power of two so several fit in one int and are tested with
 * &. For example, NO_CACHE | NO_SCROLL is 8 | 256 = 264.
 */
package fentario.android.smartview;

public class SVConst{
	public static final int PAGE_ATTR_SUPPORT_SMILE = 64;

	public static final int PAGE_ATTR_NO_DEFAULT_FOCUS = 512;

	public static final int PAGE_ATTR_NO_SCROLL = 256;

	public static final int PAGE_ATTR_CLIENT_SIDE_URL = 4;

	public static final int PAGE_ATTR_LIST_NAVIGATION = 32;

	public static final int PAGE_ATTR_NO_UPDOWN = 16;

	public static final int PAGE_ATTR_CACHE_OFFLINE = 2;

	public static final int PAGE_ATTR_NO_CACHE = 8;

	public static final int PAGE_ATTR_CACHE_IMAGE_OFFLINE = 1024;
}
