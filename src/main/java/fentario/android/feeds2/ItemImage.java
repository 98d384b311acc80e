/*
 * Holds one feed image: its source, link URL, width and padding ratios, and a bitmap that starts
 * as the shared empty bitmap. It is built either from two local strings or from a tag-length-value
 * stream. When parsing, ParseTLVField stores the four known tags and ignores the rest, so fields
 * whose tag never arrives keep their initial values. ToBytes writes the same four tags back.
 */
package fentario.android.feeds2;

import android.graphics.Bitmap;

import java.io.IOException;

import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.ITLVParser;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.constant.UIC;

public class ItemImage implements ITLVParser {
	/**
	 * Ratios are out of this base, so the default width 2300 means 2300 / 10000 = 23%, and padding
	 * 100 means 1%.
	 */
	public static final float RATIO_BASE = 10000;

	private String fSrc = "";
	private String fUrl = "";

	private short fWidthRatio = 2300; // default 23%
	private short fPaddingRatio = 100; // default 1%

	protected Bitmap fBitmap = UIC.EmptyBitmap;

	// for local
	public ItemImage(String src, String url) {
		fSrc = src;
		fUrl = url;
	}

	public ItemImage(BytesReader br) throws ParseException {
		Util.ParseTLVShort(br, this);
	}

	protected void Clear() {
		fBitmap = UIC.EmptyBitmap;
	}

	@Override
	public void ParseTLVField(byte t, byte[] v) {
		switch (t) {
		case 1:
			fSrc = StringUtils.FromUTF8(v);
			break;
		case 2:
			fUrl = StringUtils.FromUTF8(v);
			break;
		case 3:
			fWidthRatio = Util.toShort(v);
			break;
		case 4:
			fPaddingRatio = Util.toShort(v);
			break;
		}
	}

	public String GetSrc() {
		return fSrc;
	}

	public String GetUrl() {
		return fUrl;
	}

	public short GetWidthRatio() {
		return fWidthRatio;
	}

	public short GetPaddingRatio() {
		return fPaddingRatio;
	}

	protected byte[] ToBytes() throws IOException {
		BytesWriter wt = new BytesWriter();
		// The field count comes first. Tags 3 and 4 carry an explicit length of 2 before the short
		// value, while the strings go through writeShortString.
		wt.writeByte(4);

		wt.writeByte(1);
		wt.writeShortString(fSrc);
		wt.writeByte(2);
		wt.writeShortString(fUrl);
		wt.writeByte(3);
		wt.writeShort(2);
		wt.writeShort(fWidthRatio);
		wt.writeByte(4);
		wt.writeShort(2);
		wt.writeShort(fPaddingRatio);

		return wt.toByteArray();
	}
}
