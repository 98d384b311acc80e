package fentario.android.smartview;

import android.graphics.Paint;
import android.text.TextUtils;

import java.text.Bidi;
import java.util.ArrayList;

import fentario.android.constant.UIC;
import fentario.android.smartview.items.TextLine;
import fentario.android.sys.SystemProxy;

/**
 * Splits text into TextLine ranges that fit a pixel width. Lines break at spaces, hyphens,
 * newlines or CJK chars, and a word is cut mid-way only when no break point fits.
 */
public class StringBreaker {
	private static final String ADDITIONAL_STRING = "...";
	
	private static final String breakable = " -\n";
	
	private static final char NLC = '\n';			
	
	private static final char FIRST_RIGHT_TO_LEFT = '\u0590';
	
	/**
	 * Nothing is added for empty text or a clip width below the default text size. start is
	 * clamped to 0, and an end before start or past the text becomes the text length. The first
	 * width is used only if lines is empty on entry. A maxLineCount of 0 or less means no line
	 * limit.
	 */
	public static synchronized void contentToLines(String text, ArrayList<TextLine> lines, Paint paint, int firstLineWidth, int clipWidth, int maxLineCount, int start, int end)
	{
		if (text.length() == 0 || clipWidth < UIC.DEFAULT_TEXT_SIZE)
			return;
		
		if (start < 0)
			start = 0;
		
		if (end < start || end >= text.length())
			end = text.length();
		
		char[] chars = new char[end];
		TextUtils.getChars(text, start, end, chars, start);

		int lineCount = 0;
		float[] realMeasuredWidth = new float[1];
		realMeasuredWidth[0] = (float)0;
		// Text with no strong direction gets a right-to-left base direction.
		Bidi baseBidi = new Bidi(chars, 0, null, 0, chars.length, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
		byte baseDir = TextLine.GetDirection(baseBidi);
		// Per-line Bidi objects are built only on SDK versions before 7.
		boolean pre7 = SystemProxy.SDK_INT < 7;
		String buf = text.substring(start, end);
		do
		{
			if (start >= end)
				return;
			
			// buf holds the text from start up to end, so avail counts chars from start that fit
			// the width.
			int avail = paint.breakText(buf, true, 
			    lines.size() == 0? firstLineWidth : clipWidth, realMeasuredWidth);	
			// a char wider than the clip width still takes a line of its own
			if (avail == 0 && lines.size() > 0)
			{
				avail = 1;
				realMeasuredWidth[0] = paint.measureText(chars, start, 1);
			}
			if (avail > 0)
			{
				int i = start + avail;
				// a new line char ends the line early
				for (int j = start; j < i; j++)
				{
					if (j < chars.length && NLC == chars[j])
					{
						i = j;
						break;
					}
				}
				
				char c = '\0';
				if (i < end)
				{
					c = chars[i];
					// walk back to the last breakable char
					for (;;)
					{
						if (isBreakable(c))
						{
							// A space or hyphen stays at the end of this line. A CJK break char
							// (above 255) instead starts the next line. For example, "ab cd" with
							// room for 4 chars walks back from 'd' to the space and gives "ab ",
							// then "cd".
							if (c < 255 && NLC != c)
								i++;		// keep the breaking char on this line
							// Re-measure only when the line ended before breakText's fit, so the
							// stored width matches the shorter line.
							if (i != start + avail)
								realMeasuredWidth[0] = paint.measureText(chars, start, i - start);
							break;
						}
						i--;
						if (i == start)
						{
							// no breakable char, so the word is broken
							i = start + avail;
							break;
						}
						c = chars[i];
					}
				}
				
		        lines.add(new TextLine(baseDir, 
		        						pre7 ? baseBidi.createLineBidi(start, i) : null, 
		        						start, i, 0, (short)realMeasuredWidth[0]));
		        lineCount++;
		        // c is only set when the line stopped before end. A newline there is consumed so
		        // the next line does not begin with it.
		        if (NLC == c)
		        	// skip the NLC
		        	start = i + 1;
		        else
		        	start = i;
		        if(start < end)
		        	buf = text.substring(start, end);
			}
			else
			{
	            lines.add(TextLine.PLACE_HOLDER);
			}
		}
		while (maxLineCount <= 0 || lineCount < maxLineCount);
	}
	
	private static int getAdditionalStringWidth(Paint paint)
	{
		return (int)paint.measureText(ADDITIONAL_STRING);
	}
	
	/**
	 * Besides the three ASCII break chars, any char in these two ranges is a break point, so such
	 * text can wrap between any two chars.
	 */
	private static boolean isBreakable(char c)
	{
		return (breakable.indexOf(c) >= 0 || (c >= 0x2E80 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF));
	}
	
}
