/*
 * Holds one styled text run of a feed item: a type code, content, ARGB colour hint, style hint and
 * link. It is created from local content and type, or parsed from a tag-length-value stream in
 * which tags 1 to 5 fill the fields and unknown tags are ignored. ToBytes writes the same five
 * tags back. GetStyle turns the style hint, or failing that the type, into five boolean flags.
 */
package fentario.android.feeds2;

import java.io.IOException;

import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.ITLVParser;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;

public class ItemTitle implements ITLVParser {
	public final static byte STYLES_NOT_SET = 0;
	public final static byte STYLES_BOLD = 1;
	public final static byte STYLES_ITALIC = 1 << 1;
	public final static byte STYLES_PARAGRAPH = 1 << 2;
	public final static byte STYLES_BLOCK = 1 << 3;
	public final static byte STYLES_BLOCK_NO_QUOTE = 1 << 4;

	public final static byte TYPES_PLAIN_TEXT = 0;
	public final static byte TYPES_USER = 1;
	public final static byte TYPES_SAYING = 2;
	public final static byte TYPES_APP = 3;
	public final static byte TYPES_POLL = 4;
	public final static byte TYPES_COMMENT = 5;
	public final static byte TYPES_CHATROOM = 6;
	public final static byte TYPES_NEWS = 7;
	public final static byte TYPES_CHANNEL = 8;
	public final static byte TYPES_TOPIC = 9;
	public final static byte TYPES_POST = 10;
	public final static byte TYPES_CIRCLE = 11;
	public final static byte TYPES_EXT_CONTEXT = 12;

	private byte fType = TYPES_PLAIN_TEXT;
	private String fContent = "";
	/**
	 * The default colour is opaque black in ARGB.
	 */
	private int fColorHint = 0xff000000;
	private byte fStyleHint = STYLES_NOT_SET;
	private String fLink = "";

	// for local
	public ItemTitle(String content, byte type) {
		fContent = content;
		fType = type;
	}

	public ItemTitle(BytesReader br) throws ParseException {
		Util.ParseTLVShort(br, this);
	}

	@Override
	public void ParseTLVField(byte t, byte[] v) {
		switch (t) {
		case 1:
			// Only the first byte of the value is used, so the value must hold at least one byte.
			fType = v[0];
			break;
		case 2:
			fContent = StringUtils.FromUTF8(v);
			break;
		case 3:
			fColorHint = Util.toColor(v);
			break;
		case 4:
			fStyleHint = v[0];
			break;
		case 5:
			fLink = StringUtils.FromUTF8(v);
			break;
		}
	}

	public byte GetType() {
		return fType;
	}

	public String GetContent() {
		return fContent;
	}

	public String GetLink() {
		return fLink;
	}

	public int GetColor() {
		return fColorHint;
	}

	/**
	 * Fills output[0..4] as the bold, italic, paragraph, block and block-without-quote flags, so
	 * the array needs at least five slots. A set style hint wins over the type and sets exactly
	 * one flag. A hint that matches no single style, such as 3 for bold plus italic, leaves output
	 * unchanged.
	 */
	public void GetStyle(boolean[] output) {
		if (fStyleHint != STYLES_NOT_SET) {
			switch (fStyleHint) {
			case STYLES_BOLD:
				output[0] = true;
				output[1] = output[2] = output[3] = output[4] = false;
				break;
			case STYLES_ITALIC:
				output[1] = true;
				output[0] = output[2] = output[3] = output[4] = false;
				break;
			case STYLES_PARAGRAPH:
				output[2] = true;
				output[0] = output[1] = output[3] = output[4] = false;
				break;
			case STYLES_BLOCK:
				output[3] = true;
				output[0] = output[1] = output[2] = output[4] = false;
				break;
			case STYLES_BLOCK_NO_QUOTE:
				output[4] = true;
				output[0] = output[1] = output[2] = output[3] = false;
			default:
				break;
			}
		} else {
			// With no hint, the type decides. TYPES_POLL or TYPES_COMMENT gives italic plus
			// paragraph, TYPES_SAYING gives block, and plain text or an unknown type clears all
			// five.
			switch (fType) {
			case TYPES_USER:
			case TYPES_APP:
			case TYPES_CHATROOM:
			case TYPES_NEWS:
			case TYPES_CHANNEL:
			case TYPES_TOPIC:
			case TYPES_POST:
			case TYPES_CIRCLE:
			case TYPES_EXT_CONTEXT:
				output[0] = true;
				output[1] = output[2] = output[3] = output[4] = false;
				break;
			case TYPES_SAYING:
				output[0] = output[1] = output[2] = output[4] = false;
				output[3] = true;
				break;
			case TYPES_POLL:
			case TYPES_COMMENT:
				output[1] = output[2] = true;
				output[0] = output[3] = output[4] = false;
				break;
			default:
				output[0] = output[1] = output[2] = output[3] = output[4] = false;
				break;
			}
		}
	}

	public byte GetStyleHint() {
		return fStyleHint;
	}

	/**
	 * Writes the field count 5, then each tag with its value. The type goes through
	 * writeShortBytes as a one-byte array, while colour and style get explicit lengths of 4 and 1
	 * before their raw value.
	 */
	protected byte[] ToBytes() throws IOException {
		BytesWriter wt = new BytesWriter();
		wt.writeByte(5);

		wt.writeByte(1);
		wt.writeShortBytes(new byte[] { fType });
		wt.writeByte(2);
		wt.writeShortString(fContent);
		wt.writeByte(3);
		wt.writeShort(4);
		wt.writeInt(fColorHint);
		wt.writeByte(4);
		wt.writeShort(1);
		wt.writeByte(fStyleHint);
		wt.writeByte(5);
		wt.writeShortString(fLink);

		return wt.toByteArray();
	}
}
