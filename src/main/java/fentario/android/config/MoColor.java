/*
 * Holds ARGB color ints for backgrounds, text, and chat nicknames and messages.
 */
package fentario.android.config;

import android.graphics.Color;

public class MoColor {
	public static final int ORANGE = 0xFFFFA500;
	/**
	 * Unlike ORANGE these fields are not final, so code can reassign them at runtime and every
	 * later reader sees the new color.
	 */
	public static int DEFAULT_BG_COLOR = Color.LTGRAY,
			DEFAULT_FOCUS_BG_COLOR = 0xff6c94b0,
			DEFAULT_TEXT_FG_COLOR = Color.BLACK,
			DEFAULT_TEXT_FOCUS_FG_COLOR = Color.WHITE,
			DEFAULT_IM_MSG_TIME_COLOR = 0xff6c94b0;
	@Deprecated
	public static int DEFAULT_IM_MSG_NICK_COLOR = 0xff0000ff;
	public static int DEFAULT_IM_SELF_NICK_COLOR = 0xff00af1d,
			DEFAULT_IM_INCOMING_NICK_COLOR = 0xff009cff,
			DEFAULT_IM_MSG_SYS_COLOR = Color.GRAY,
			DEFAULT_IM_INCOMING_MSG_COLOR = Color.BLACK,
			DEFAULT_IM_OUTGOING_MSG_COLOR = Color.BLACK;

	public static int CONTACT_NAME_COLOR = 0xff003073,
			IM_MESSAGE_NAME_COLOR = 0xFF000000;
}
