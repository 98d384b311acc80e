/*
 * Part of the stand-in server: the settings page, mohomepage:ShowSettings. Its rows are the
 * client's own settings links ($:NAME, config/ConfigProxy.OpenURL): a row (a block item) names
 * the link as its right side, which the client fills with the setting's current value or mark,
 * and as its URL, so a tap toggles the setting or opens its dialog. Then links to the client's
 * native settings pages.
 */
package server;

final class Settings {
	static final String URL = "mohomepage:ShowSettings";
	/** The block item (smartview/items/MoBlock) and its attributes: first line, right side, URL. */
	private static final int BLOCK = 103, FIRST_LINE = 4, RIGHT_SIDE = 6, LINK = 86;
	/** {label, the client's settings link} */
	private static final String[][] ROWS = { { "Auto Login", "$:AUTO_LOGIN" }, { "Vibrate", "$:VIBRATION" },
			{ "Audio Alert", "$:AUDIO_ALERT" }, { "Font Size", "$:FONT_SIZE" }, { "Image Quality", "$:IMAGE_QUALITY" },
			{ "Language", "$:LANG" }, { "Version", "$:VER" } };

	static byte[] Page(final UserTable.User u) {
		final Page p = new Page(URL).Title("Settings").Flags(Page.NO_CACHE)
				.Text("Settings of " + u.nick + " on this phone", null);
		for (final String[] r : ROWS) {
			p.Add(new Page.Item(BLOCK).Str(FIRST_LINE, r[0]).Str(RIGHT_SIDE, r[1]).Str(LINK, r[1]));
		}
		return p.Text("General settings", "setting:GeneralSettings")
				.Text("About", "setting:AboutPage")
				.Bytes();
	}

	private Settings() {
	}
}
