/*
 * Collects the app's shared UI constants (item type codes, opaque ARGB colors, alignment, newline
 * and font-style codes, text-field constraint flags) and a small set of mutable statics for
 * density-dependent sizes. At class load the static block calls SetDefaultFontSize with NORMAL
 * while DENSITY is 1, which fills the five font sizes. Later, changeDensity rescales the fonts,
 * avatar widths and group paddings together whenever a new density arrives. SetDefaultFontSize
 * reads DENSITY, so assigning the public DENSITY field directly, without going through
 * changeDensity, leaves the font and padding values at the old scale.
 */
package fentario.android.constant;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextPaint;

public class UIC {

	/**
	 * Codes are bytes, so any new code must stay within 127; the 101-and-up range is kept apart
	 * from the basic item kinds 0 to 8.
	 */
	public final static class ITEM_TYPE {
		public final static byte ITEM_RESERVED = 0;
		public final static byte ITEM_TEXT = 1;
		public final static byte ITEM_BAR = 2;
		public final static byte ITEM_BUTTON = 3;
		public final static byte ITEM_CHECKBOX = 4;
		public final static byte ITEM_IMAGE = 5;
		public final static byte ITEM_TEXTFIELD = 6;
		public final static byte ITEM_SELECTION = 7;
		public final static byte ITEM_HIDDEN = 8;
		public final static byte ITEM_MOLISTITEM = 101;
		public final static byte ITEM_MOTIME = 102;
		public final static byte ITEM_MOBLOCK = 103;
		public final static byte ITEM_MOGROUP = 104;
		public final static byte ITEM_MOFRAMESET = 106;
		public final static byte ITEM_MOFRAME = 107;
		public final static byte ITEM_MOASM = 108;
		public final static byte ITEM_MOBYTECODE = 109;
		public final static byte ITEM_MOCOLUMN = 110;
		public final static byte ITEM_TABSET = 111;
		public final static byte ITEM_POPGROUP = 112;
	}
	
	public static final class MoColor
	{
		/**
		 * Every entry has alpha 0xFF, so these are fully opaque colors in Android's packed ARGB
		 * int form.
		 */
		public static final int TITLE_COLOR = 0xFF000000;
		public static final int FIRST_LINE_COLOR = 0xFF000000;
		public static final int SECOND_LINE_COLOR = 0xFF000000;
		public static final int RIGHT_SIDE_COLOR = 0xFF0000FF;
		public static final int ORANGE = 0xFFFFA500;
        public static final int DEFAULT_BACKGROUND_COLOR = 0xFFFFFFFF;
        public static final int DEFAULT_FOCUSED_COLOR = 0xFFFFA500;
        public static final int DEFAULT_TEXT_COLOR = 0xFF000000;
        public static final int DEFAULT_LINK_COLOR = 0xFF0000FF;
        public static final int DEFAULT_BORDER_COLOR = 0xFF444444;
        public static final int DEFAULT_TITLE_BGCOLOR = 0xFFCCCCCC;
        public static final int DEFAULT_TEXT_BGCOLOR = 0xFFFFFFFF;	
	}

	/**
	 * NEWLINE_BOTH equals NEWLINE_BEFORE | NEWLINE_AFTER (1 | 2 = 3), so a value can be tested bit
	 * by bit.
	 */
	public static final class NEWLINE {
		public final static byte NO_NEWLINE = 0;
		public final static byte NEWLINE_BEFORE = 1;
		public final static byte NEWLINE_AFTER = 2;
		public final static byte NEWLINE_BOTH = 3;
	}

	public final static class ALIGN {
		public final static int ALIGN_LEFT = 0;
		public final static int ALIGN_CENTER = 1;
		public final static int ALIGN_RIGHT = 2;
	}

	public final static class FontStyles {
		public final static byte TINY = 0;
		public final static byte SMALL = 1;
		public final static byte NORMAL = 2;
		public final static byte LARGE = 3;
		public final static byte EX_LARGE = 4;
		/**
		 * Style values reuse the size numbers (REGULAR is 0 like TINY, BOLD is 1 like SMALL), so a
		 * bare byte cannot tell a style from a size; the caller must know which one it holds.
		 */
		public final static byte REGULAR = 0;
		public final static byte BOLD = SMALL;
	}

	/**
	 * Constraints of TextField
	 */
	public static final class TextFieldConstrains {
		/**
		 * Any character is acceptable.
		 */
		public static final int ANY = 0;

		/**
		 * A single line of digits.
		 */
		public static final int NUMERIC = 2;

		/**
		 * The phone number character set.
		 */
		public static final int PHONE_NUMBER = 3;

		/**
		 * URL.
		 */
		public static final int URL = 4;

		/**
		 * Any character which can represent a decimal real number.
		 */
		public static final int DECIMAL = 5;

		/**
		 * The user is allowed to enter any character except CR, LF, or TAB
		 * characters. If this flagged used instead of <code>ANY</code>, auto
		 * complete word function will not be available, this suitable for input like
		 * search box that hardly predicted by the engine.
		 */
		public static final int NON_PREDICTIVE = 0x80000;
		/**
		 * An e-mail address.
		 */
		public static final int EMAIL_ADDRESS = 1;
		/**
		 * constraint IDENTIFIES the <code>TextField</code> as the one where a
		 * password or other sensitive information is entered.
		 */
		public static final int PASSWORD = 0x10000;
		/**
		 * This value indicates that the text in this <code>TextField</code> is not
		 * editable.
		 */
		public static final int READONLY = 0x20000;

	} // TextFieldConstrains

	public final static class MoGroupOpenStyles {
		public final static byte CLOSED = 0;
		public final static byte OPEN = 1;
		public final static byte ALWAYS_OPEN = 2;
	}

	public final static class NavigationModes {
		public final static byte NONE = 0;
		public final static byte OPEN = 1;
		public final static byte GOBACK = 2;
		public final static byte OPEN_VERTICAL = 3;
		public final static byte GOBACK_VERTICAL = 4;
	}

	/**
	 * Works only when the new value differs by exact float comparison. It recomputes the fonts for
	 * the size already chosen in CURRENT_FONT_SIZE and rounds each scaled dimension up. Example:
	 * density 1.5 gives avatars 72 and 48, child padding ceil(7.5)=8 and header padding 12. The
	 * argument is returned in every case.
	 */
	public static final float changeDensity(float density) {
		if (DENSITY != density) {
			// DENSITY must be set before SetDefaultFontSize runs, because that method multiplies
			// by it.
			DENSITY = density;
			SetDefaultFontSize(CURRENT_FONT_SIZE);
			bigAvatarWidth = (short) Math.ceil(48 * DENSITY);
			defAvatarWidth = (short) Math.ceil(32 * DENSITY);
			DEF_GPCHILD_PADDING = (int) Math.ceil(5 * DENSITY);
			DEF_GPHEADER_PADDING = (int) Math.ceil(8 * DENSITY);

		}
		return density;
	}

	/**
	 * Picks a base size and a step for the requested level, scales both by DENSITY, and sets the
	 * five fonts to base + k·step for k = 0..4. Example: NORMAL at density 1 gives 8, 11.5, 15,
	 * 18.5 and 22, with DEFAULT_TEXT_SIZE 15. At density 2 it gives 16, 23, 30, 37 and 44.
	 */
	public static final byte SetDefaultFontSize(byte new_font_size) {
		float font_size_delta;
		float font_size_basic;
		switch (new_font_size) {
		case FontStyles.LARGE:
			font_size_basic = 10;
			font_size_delta = 3.5f;
			break;
		case FontStyles.EX_LARGE:
			font_size_basic = 12;
			font_size_delta = 3.5f;
			break;
		case FontStyles.NORMAL:
		// Any value outside the known levels shares the NORMAL branch and is stored as NORMAL, so
		// CURRENT_FONT_SIZE only ever holds 0 to 4.
		default:
			font_size_basic = 8;
			font_size_delta = 3.5f;
			new_font_size = FontStyles.NORMAL;
			break;
		case FontStyles.TINY:
			font_size_basic = 6;
			font_size_delta = 3;
			break;
		case FontStyles.SMALL:
			font_size_basic = 7;
			font_size_delta = 3;
			break;
		}
		// Scaling happens after the switch, so each level's table stays in density-independent
		// units.
		font_size_basic *= DENSITY;
		font_size_delta *= DENSITY;
		TINY_FONT = font_size_basic;
		SMALL_FONT = font_size_basic + font_size_delta;
		NORMAL_FONT = font_size_basic + font_size_delta + font_size_delta;
		LARGE_FONT = font_size_basic + font_size_delta + font_size_delta
				+ font_size_delta;
		QUITE_LARGE_FONT = font_size_basic + font_size_delta + font_size_delta
		+ font_size_delta + font_size_delta;
		
		DEFAULT_TEXT_SIZE = NORMAL_FONT;
		CURRENT_FONT_SIZE = new_font_size;
		return CURRENT_FONT_SIZE;
	}

	public static final int RF_ALERT_ONCE = 0x01;
	public static final String DefaultSubmissionMethod = "GET";
	public static final int defPadding = 5;
	public static final int WC = -2;
	public static final int FP = -1;
	public static final int DEFAULT_PADDING = 5;
	/**
	 * The int constant 5 narrows to byte without a cast because it is a compile-time constant that
	 * fits the byte range.
	 */
	public static final byte DEFAULT_XMARGIN = DEFAULT_PADDING;
	/**
	 * LINE_HEIGHT is fixed and is not rescaled by changeDensity, unlike the avatar widths and the
	 * paddings.
	 */
	public static final short LINE_HEIGHT = 15;
	public static final short QVGA_IMAGE_WIDTH = 320;
	public static final short VGA_IMAGE_WIDTH = 480;
	/**
	 * Start at their density-1 values; changeDensity replaces them, so read them through the
	 * getters rather than caching them.
	 */
	private static short bigAvatarWidth = 48;
	private static short defAvatarWidth = 32;

	public static final short getBigAvatarWidth() {
		return bigAvatarWidth;
	}

	public static final short getDefAvatarWidth() {
		return defAvatarWidth;
	}

	/**
	 * Density-1 defaults (ceil(5·1) and ceil(8·1)); changeDensity recomputes both.
	 */
	private static int DEF_GPCHILD_PADDING = 5;
	private static int DEF_GPHEADER_PADDING = 8;

	public static final int GetDefGPChildPadding() {
		return DEF_GPCHILD_PADDING;
	}

	public static final int GetDefGPHeaderPadding() {
		return DEF_GPHEADER_PADDING;
	}

	/** 
	 * A class containing color scheme of default UIC 2.
	 */
	public static final class ColorScheme2 {

		public final static int SCREEN_BACKGROUND_LIGHT = 0xFFFFFFFF;
		public final static int SCREEN_TEXT = 0xFF000000;
		public final static int TEXT_FOCUSED = 0xFFFFFFFF;
		public final static int URL_TEXT = 0xFF0000FF;
		public final static int EMPTY = 0x00000000;

		public final static int BAR = 0xFFCCCCCC;

		public final static int FOCUSED_TOP_LINE = 0xFF9CB9CD;

		public final static int IMAGE_SHADOW[] = { 0xFF888888, 0xFFBBBBBB };

		public final static int FOCUSED_BG_START = 0xFF6C94B0;
		public final static int FOCUSED_BG_END = 0xFF537399;
		/**
		 * FOCUSED, URL_BG_FOCUSED, INPUTBOX_BG_FOCUSED and INPUTBOX_BORDER_FOCUSED all resolve to
		 * FOCUSED_BG_START. Because they are compile-time constants inlined into callers, changing
		 * it needs the users recompiled.
		 */
		public final static int FOCUSED = FOCUSED_BG_START;

		public final static int SCREEN_BACKGROUND = 0xFFE9E7E3;
		public final static int URL_BG_FOCUSED = FOCUSED;

		public final static int LISTVIEW_DEVDER = 0xFFE0E0E0;
		public final static int MOBLOCK_BORDER = 0xFFEEEEEE;
		public final static int MOBLOCK_TITLE_TEXT = 0xFF000000;
		public final static int MOBLOCK_TITLE_TEXT_FOCUSED = 0xFFFFFFFF;
		public final static int MOBLOCK_FIRST_LINE_TEXT = 0xFF000000;
		public final static int MOBLOCK_FIRST_LINE_TEXT_FOCUSED = 0xFFFFFFFF;
		public final static int MOBLOCK_SECOND_LINE_TEXT = 0xFF808080;
		public final static int MOBLOCK_SECOND_LINE_TEXT_FOCUSED = 0xFFFFFFFF;
		public final static int MOBLOCK_RIGHT_TEXT = 0xFF8FBAE4;
		public final static int MOBLOCK_RIGHT_TEXT_FOCUSED = 0xFFFFFFFF;
		public final static int MOBLOCK_GROUPSTART_BG = 0xFFDDDDFF;
		public final static int MOBLOCK_BIGBUTTON_BG_HIGHLIGHT = 0xFFCECECE;

		public final static int MOGROUP_BORDER = 0xFFEEEEEE;
		public final static int MOGROUP_TITLE_TEXT = 0xFF000000;
		public final static int MOGROUP_TITLE_TEXT_FOCUSED = 0xFFFFFFFF;
		public final static int MOGROUP_BG = 0xFFFFFFFF;

		public final static int INPUTBOX_BG = 0xFFFFFFFF;
		public final static int INPUTBOX_TEXT_ON_EMPTY = 0xFFCCCCCC;
		public final static int INPUTBOX_BG_FOCUSED = FOCUSED;
		public final static int INPUTBOX_BG_READONLY = 0xFFCECECE;

		public final static int INPUTBOX_BORDER = 0xFFCCCCCC;
		public final static int INPUTBOX_BORDER_FOCUSED = FOCUSED_BG_START;

		public final static int INPUTBOX_BORDER_INNER = 0xFF444444;
		public final static int INPUTBOX_BORDER_INNER_FOCUSED = 0xFF444444;
		
		public final static int ACTION_LIST_BG = 0xFFDCE9EB;

		public final static int ROUNDRECTVIEW_BORDER = 0xFFABABAB;
		public final static int DARK_GRAY_BG = 0xFF5A5D5A;

		public final static int ALPHA_START = 0x80;
		public final static int ALPHA_END = 0x3C;

		public final static int INPUT_LABEL = SCREEN_TEXT;
		public final static int INPUT_TEXT = SCREEN_TEXT;

	} // ColorScheme2
	
	/**
	 * Stay zero until the static block below runs SetDefaultFontSize; afterwards they hold pixel
	 * sizes already multiplied by DENSITY.
	 */
	public static float TINY_FONT;
	public static float SMALL_FONT;
	public static float NORMAL_FONT;
	public static float LARGE_FONT;
	public static float QUITE_LARGE_FONT;
	/**
	 * This initializer sits above the static block, so it runs first; otherwise DENSITY would
	 * still be 0 when the fonts are computed and every size would come out 0.
	 */
	public static float DENSITY = 1;
	/**
	 * Stores the normalized level so changeDensity can rebuild the fonts at the same level.
	 */
	public static byte CURRENT_FONT_SIZE;
	public static float DEFAULT_TEXT_SIZE;
	/**
	 * One shared TextPaint instance created at class load and left unconfigured here.
	 */
	public static TextPaint BASE_TEXT_PAINT = new TextPaint();
	static {
		// Font size setting
		CURRENT_FONT_SIZE = SetDefaultFontSize(FontStyles.NORMAL);
		DENSITY = 1;
		DEFAULT_TEXT_SIZE = NORMAL_FONT;
	}

	public enum Directions {
		Left, Right, Up, Down
	};
	
	/**
	 * Created once at class load, after the static block; it is a shared 1×1 RGB_565 bitmap.
	 */
	public static final Bitmap EmptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
}
