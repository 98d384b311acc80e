/*
 * Maps between byte language codes, ISO tag strings and display names, and lists the languages
 * enabled in the lanFlags bit set. loadLanguage turns a tag into a code, getISOLanStr and
 * getLanStr go back from a code, and getSupportedLangs with getLabels produce the enabled codes
 * and their names. getFontString labels the current UIC font size.
 */
package fentario.android.constant;

import java.util.ArrayList;
import java.util.Locale;

import fentario.android.sys.TSLProxy;

public class Language {

	public static final byte en_US = 0;
	public static final byte zh_CN = 1;
	public static final byte ar = 2;
	public static final byte id = 3;
	public static final byte ru = 4;
	public static final byte ja = 5;
	public static final byte vi = 6;
	public static final byte th = 7;

	private static final Locale Locale_AR = new Locale("ar");
	private static final Locale Locale_ID = new Locale("id");
	private static final Locale Locale_RU = new Locale("ru");
	private static final Locale Locale_VN = new Locale("vi", "VN");
	private static final Locale Locale_TH = new Locale("th");

	public static final int SUPPORT_ENGLISH = 0x01, SUPPORT_CHINESE = 0x02,
			SUPPORT_ARABIC = 0x04, SUPPORT_INDONESIA = 0x08,
			SUPPORT_RUSSIAN = 0x10, SUPPORT_JAPANESE = 0x20,
			SUPPORT_VIETNAMESE = 0x40, SUPPORT_THAI = 0x80;

	/**
	 * Only English is enabled by default; SUPPORT_* bits are ORed in to enable more, e.g. 0x05
	 * enables English and Arabic.
	 */
	public static int lanFlags = SUPPORT_ENGLISH;

	public static final String getISOLanStr(byte lan) {
		// Any code outside 0 to 7, as well as en_US, falls through to "en".
		switch (lan) {
		case Language.zh_CN:
			return "zh-CN";
		case Language.vi:
			return "vi";
		case Language.th:
			return "th";
		case Language.ar:
			return "ar";
		case Language.id:
			return "id";
		case Language.ru:
			return "ru";
		case Language.ja:
			return "ja";
		case Language.en_US:
		default:
			return "en";
		}
	}

	public static byte loadLanguage(String org) {
		// Unrecognised tags leave 0, which is en_US. The first chain catches "ar" and "cn", and
		// the second chain matches neither, so their result stays; for "zh-CN" and the rest the
		// second chain sets the code. Matching ignores case, so "ZH-cn" gives zh_CN, and a null
		// org throws NullPointerException.
		byte lang = 0;
		if (org.equalsIgnoreCase("ar"))
			lang = ar;
		else if (org.equalsIgnoreCase("cn"))
			lang = zh_CN;

		if (org.equalsIgnoreCase("zh-CN"))
			lang = zh_CN;
		else if (org.equalsIgnoreCase("id"))
			lang = id;
		else if (org.equalsIgnoreCase("ru"))
			lang = ru;
		else if (org.equalsIgnoreCase("ja"))
			lang = ja;
		else if (org.equalsIgnoreCase("vi"))
			lang = vi;
		else if (org.equalsIgnoreCase("th"))
			lang = th;
		return lang;
	}

	public static final String getLanStr(byte lan) {
		switch (lan) {
		case Language.zh_CN:
			return Locale.CHINA.getDisplayLanguage(Locale.CHINESE);
		case Language.ar:
			return Locale_AR.getDisplayLanguage(Locale_AR);
		case Language.id:
			return Locale_ID.getDisplayLanguage(Locale_ID);
		case Language.ru:
			return Locale_RU.getDisplayLanguage(Locale_RU);
		case Language.ja:
			return Locale.JAPAN.getDisplayLanguage(Locale.JAPANESE);
		case Language.vi:
			// Vietnamese and Thai names are rendered in the JVM default locale, unlike the other
			// cases, which name each language in itself.
			return Locale_VN.getDisplayLanguage();
		case Language.th:
			return Locale_TH.getDisplayLanguage();

		case Language.en_US:
		default:
			return Locale.ENGLISH.getDisplayLanguage(Locale.ENGLISH);
		}
	}

	public static final Byte[] getSupportedLangs() {
		ArrayList<Byte> ls = new ArrayList<Byte>();
		// Codes are appended in the fixed order English, Chinese, Arabic, Indonesian, Russian,
		// Japanese, Vietnamese, Thai, whatever the bit values.
		if (SUPPORT_ENGLISH == (lanFlags & SUPPORT_ENGLISH))
			ls.add(en_US);
		if (SUPPORT_CHINESE == (lanFlags & SUPPORT_CHINESE))
			ls.add(zh_CN);
		if (SUPPORT_ARABIC == (lanFlags & SUPPORT_ARABIC))
			ls.add(ar);
		if (SUPPORT_INDONESIA == (lanFlags & SUPPORT_INDONESIA))
			ls.add(id);
		if (SUPPORT_RUSSIAN == (lanFlags & SUPPORT_RUSSIAN))
			ls.add(ru);
		if (SUPPORT_JAPANESE == (lanFlags & SUPPORT_JAPANESE))
			ls.add(ja);
		if (SUPPORT_VIETNAMESE == (lanFlags & SUPPORT_VIETNAMESE))
			ls.add(vi);
		if (SUPPORT_THAI == (lanFlags & SUPPORT_THAI))
			ls.add(th);

		Byte[] rValues = new Byte[ls.size()];
		return ls.toArray(rValues);
	}

	/**
	 * Takes primitive bytes, so a Byte[] from getSupportedLangs must be unboxed first; labels keep
	 * the input order.
	 */
	public static final String[] getLabels(byte[] langs) {
		ArrayList<String> ls = new ArrayList<String>();
		for (int i = 0; i < langs.length; i++)
			ls.add(getLanStr(langs[i]));

		String[] rValue = new String[ls.size()];
		return ls.toArray(rValue);
	}

	public final static String getFontString() {
		// Size 0 is Tiny, 1 Small, 2 Normal, 3 Large, 4 Huge, and any other value also gets
		// Normal, each label passed through TSLProxy.trans.
		return (UIC.CURRENT_FONT_SIZE == 4 ? TSLProxy.trans("Huge")
				: UIC.CURRENT_FONT_SIZE == 3 ? TSLProxy
						.trans("Large")
						: UIC.CURRENT_FONT_SIZE == 1 ? TSLProxy
								.trans("Small")
								: UIC.CURRENT_FONT_SIZE == 0 ? TSLProxy
										.trans("Tiny")
										: UIC.CURRENT_FONT_SIZE == 2 ? TSLProxy
												.trans("Normal") : TSLProxy
												.trans("Normal"));
	}

}
