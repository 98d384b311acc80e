/*
 * Stores a time value read from tagged attribute data and formats it as date, time or both
 * according to its mode. It has no native view and does no layout, and it reports the raw tick
 * value, not the formatted text, as its output.
 */
package fentario.android.smartview.items;

import android.graphics.Color;
import android.view.View;

import java.text.DateFormat;
import java.util.Date;

import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.log.MoLog;
import fentario.android.smartview.MoLayoutAttrs;
import fentario.android.smartview.SVItem;

public class MoTime extends SVItem{
	public static final int MODE_DATE_ONLY = 1;
	public static final int MODE_TIME_ONLY = 2;
	public static final int MODE_DATE_TIME = 3;

	private String fLabel;
	private String fFullLabel;
	private int fMode = MODE_DATE_TIME;

	private String fTimeString;
	private long fTimeValue;

	/**
	 * Colours read from tags 6 to 8; they are only stored and copied by clone.
	 */
	private int fLabelColor, fBoxBgColor, fTextColor;

	{
		fBackgroundColor = Color.WHITE;
	}

	@Override
	protected void DoLayout(MoLayoutAttrs attrs) {}

	@Override
	protected void ParseSpecificAttribute(byte tag, byte[] data) {
		switch (tag) {
			case 1:
				// Each attribute is decoded with the helper that matches its type: UTF-8 text for
				// tags 1 to 3, an int for the mode, a long for the time, colours for tags 6 to 8.
				fName = StringUtils.FromUTF8(data);
				break;
			case 2:
				fLabel = StringUtils.FromUTF8(data);
				break;
			case 3:
				fFullLabel = StringUtils.FromUTF8(data);
				break;
			case 4:
				fMode = Util.toInt(data);
				break;
			case 5:
				// SetTime formats at once with the current fMode, so tag 4 must arrive before tag
				// 5 for the chosen mode to apply.
				long lTicks = Util.toLong(data);
				SetTime(lTicks);
				break;
			case 6://LabelColor
				fLabelColor = Util.toColor(data);
				break;
			case 7://background
				fBoxBgColor = Util.toColor(data);
				break;
			case 8:
				fTextColor = Util.toColor(data);
				break;
			default:
				MoLog.i("[SmartView MoTime]","unknown attribute, tag=" + (int)tag);
				break;
		}
	}

	@Override
	public View getView() {
		return null;
	}

	/**
	 * Zero gives an empty display string. Any other value is taken as milliseconds for
	 * java.util.Date, formatted with the default locale's date or date-time format, or passed to
	 * Util.toHMS in time-only mode.
	 */
	protected void SetTime(long lTicks){
		fTimeValue = lTicks;
		if (lTicks == 0) {
			fTimeString = "";
		}else if (fMode == MODE_DATE_ONLY) {
			DateFormat df = DateFormat.getDateInstance();
			fTimeString = df.format(new Date(lTicks));
		}else if (fMode == MODE_TIME_ONLY) {
			fTimeString = Util.toHMS(lTicks);
		}else{
			DateFormat df = DateFormat.getDateTimeInstance();
			fTimeString = df.format(new Date(lTicks));
		}
	}

	@Override
	public byte[] GetOutputValue() {
		// Output is the decimal tick count as bytes, so a time of zero still outputs "0".
		return StringUtils.toBytes(String.valueOf(fTimeValue));
	}

	@Override
	public String GetOutputValueString() {
		return String.valueOf(fTimeValue);
	}

	@Override
	public void SetNaitiveViewVisable(boolean v) {}

	@Override
	protected void Clear() {}

	@Override
	protected SVItem clone(String htmlId) {
		// The copy gets the label, mode, time and colour fields.
		MoTime rValue = new MoTime();

		rValue.fLabel = fLabel;
		rValue.fFullLabel = fFullLabel;
		rValue.fMode = fMode;
		rValue.fTimeString = fTimeString;
		rValue.fTimeValue = fTimeValue;
		rValue.fLabelColor = fLabelColor; rValue.fBoxBgColor = fBoxBgColor; rValue.fTextColor = fTextColor;
		return rValue;
	}
	protected int fIndexRank;
	@Override
	protected int GetIndexRank() {
		return fIndexRank;
	}
	@Override
	protected void SetIndexRank(int value) {
		fIndexRank = value;
	}
}
