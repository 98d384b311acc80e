package server;

/**
 * Encodes a page in the client's page format (smartview/SVPage): a header TLV block (u8 count, then
 * u8 tag + bytes16 value), then the items, each a u8 type and a TLV block of its attributes.
 * The header always carries the page URL (tag 4), which the client needs to show the page.
 */
final class Page {
	/** Header type flag: the client does not cache the page. */
	static final int NO_CACHE = 8;

	private static final int TEXT = 1, BUTTON = 3, IMAGE = 5, TEXT_FIELD = 6, HIDDEN = 8, LIST_ITEM = 101, TAB_SET = 111;
	/** Common item attributes: new line style, URL (makes the item clickable), form name. */
	private static final int NEW_LINE = 81, URL = 86, FORM = 87;
	/** Button types: submit the form, or just open the URL. */
	private static final int SUBMIT = 0, GOTO_URL = 2;

	private final ByteWriter fHeader = new ByteWriter();
	private int fHeaderCount = 0;
	private final ByteWriter fItems = new ByteWriter();

	Page(final String url) {
		Field(fHeader, 4, ByteWriter.Utf8(url));
		fHeaderCount++;
	}

	Page Title(final String title) {
		Field(fHeader, 2, ByteWriter.Utf8(title));
		fHeaderCount++;
		return this;
	}

	Page Flags(final int flags) {
		Field(fHeader, 5, new ByteWriter().U32(flags).toByteArray());
		fHeaderCount++;
		return this;
	}

	/** Any other header field (SVPage.ParseTLVField), e.g. 21 the push port. */
	Page Header(final int tag, final byte[] value) {
		Field(fHeader, tag, value);
		fHeaderCount++;
		return this;
	}

	/** The page's menu: each entry is {label, url}; picking one opens its url. */
	Page Menu(final String[][] entries) {
		final ByteWriter v = new ByteWriter().U8(entries.length);
		for (final String[] e : entries) {
			final Item b = new Item(BUTTON).Str(2, e[0]).U8(3, GOTO_URL).Str(URL, e[1]);
			v.U8(1).U8(1).Bytes16(b.Bytes());
		}
		Field(fHeader, 12, v.toByteArray());
		fHeaderCount++;
		return this;
	}

	/** A line of text; clickable when url is not null. */
	Page Text(final String text, final String url) {
		final Item i = new Item(TEXT).Str(2, text).U8(NEW_LINE, 3);
		if (url != null) {
			i.Str(URL, url);
		}
		return Add(i);
	}

	/** A submit button: pressing it sends the form's fields to url with method. */
	Page Button(final String name, final String text, final String url, final String method, final String form) {
		return Add(new Item(BUTTON).Str(1, name).Str(2, text).U8(3, SUBMIT).Str(4, method).Str(URL, url).Str(FORM, form));
	}

	/** An image the client fetches by its URL. */
	Page Image(final String imageUrl, final String url) {
		final Item i = new Item(IMAGE).Str(11, imageUrl);
		if (url != null) {
			i.Str(URL, url);
		}
		return Add(i);
	}

	Page TextField(final String name, final String label, final String value, final boolean password, final String form) {
		final Item i = new Item(TEXT_FIELD).Str(1, name).Str(3, label).Str(2, value).Str(FORM, form);
		if (password) {
			i.U32(6, 0x10000);
		}
		return Add(i);
	}

	Page Hidden(final String name, final String value, final String form) {
		return Add(new Item(HIDDEN).Str(1, name).Str(2, value).Str(FORM, form));
	}

	/** A list row with a first and a second line; clickable when url is not null. */
	Page ListItem(final String first, final String second, final String url) {
		final Item i = new Item(LIST_ITEM).Str(4, first).Str(5, second);
		if (url != null) {
			i.Str(URL, url);
		}
		return Add(i);
	}

	/** A tab set: each tab is {label, url}, optionally followed by its icon URLs: unfocused, focused, alert. */
	Page TabSet(final String[][] tabs) {
		final ByteWriter v = new ByteWriter().U8(tabs.length);
		for (final String[] t : tabs) {
			v.U8(t.length);
			for (int i = 0; i < t.length; i++) {
				// field tags: 2 label, 3 url, 4-6 the icons
				v.U8(i + 2).Str16(t[i]);
			}
		}
		return Add(new Item(TAB_SET).Raw(1, v.toByteArray()));
	}

	byte[] Bytes() {
		return new ByteWriter().U8(fHeaderCount).Raw(fHeader.toByteArray()).Raw(fItems.toByteArray()).toByteArray();
	}

	Page Add(final Item i) {
		fItems.Raw(i.Bytes());
		return this;
	}

	private static void Field(final ByteWriter w, final int tag, final byte[] value) {
		w.U8(tag).Bytes16(value);
	}

	static final class Item {
		final int fType;
		int fCount = 0;
		final ByteWriter fAttrs = new ByteWriter();

		Item(final int type) {
			fType = type;
		}

		byte[] Bytes() {
			return new ByteWriter().U8(fType).U8(fCount).Raw(fAttrs.toByteArray()).toByteArray();
		}

		Item Raw(final int tag, final byte[] value) {
			Field(fAttrs, tag, value);
			fCount++;
			return this;
		}

		Item Str(final int tag, final String s) {
			return Raw(tag, ByteWriter.Utf8(s));
		}

		Item U8(final int tag, final int v) {
			return Raw(tag, new byte[] { (byte) v });
		}

		Item U32(final int tag, final int v) {
			return Raw(tag, new ByteWriter().U32(v).toByteArray());
		}
	}
}
