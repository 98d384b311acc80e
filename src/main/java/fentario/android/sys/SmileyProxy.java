/*
 * Cuts one strip image of smileys into per-index bitmaps, pairs each with a text tag at the same
 * index, and replaces tags found in a TextView's text with image spans. init chooses 106 or 23
 * entries from OptionFlag.SupportNewSmileys, cuts the strip into square tiles as tall as the
 * strip, and keeps a smaller copy of each at a density-dependent height. Each getter calls init
 * lazily when its array is null, so imgs, smallImgs and tags share indices.
 */
package fentario.android.sys;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.common.Util;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;

public class SmileyProxy {
	/**
	 * Entry count, set by init to 106 or 23.
	 */
	public static int COUNTS = 106;
	private static Bitmap[] imgs =null;
	private static Bitmap[] smallImgs =null;
	private static String tags[]=null;
	
	public static int getCnt() {
		if (imgs==null) {
			init();
		}
		return imgs.length;
	}
	
	public static void init() {
		boolean _newEmo = OptionFlag.SupportNewSmileys();
		if (_newEmo) {
			COUNTS = 106;
		}
		else {
			COUNTS = 23;
		}
		
		imgs = new Bitmap[COUNTS];
		smallImgs = new Bitmap[COUNTS];
		Resources sr = StaticReg.appCtx.getResources();
		// Small icon height: 32 above density 1.0, 24 at exactly 1.0, 18 below it.
		int h = 32;
		if(UIC.DENSITY ==1.0f){
			h = 24;
		}else if(UIC.DENSITY < 1.0f){
			h =18;
		}
		Bitmap _src = BitmapFactory.decodeResource(sr, R.drawable.smiley);
		// Tiles are squares whose side is the strip height; tile i starts at x = i times that
		// height, e.g. height 40 puts tile 3 at x 120.
		int _iSize = _src.getHeight();
		int _cx = 0;
		for (int i = 0; i < COUNTS; i++) {
			imgs[i] = Bitmap.createBitmap(_src, _cx, 0, _iSize, _iSize);
			_cx+=_iSize;
			smallImgs[i] = Util.reseize(imgs[i], h);
		}
		
		if (_newEmo) {
			tags = new String[] { ":)", ":D", ":(", ":S", ":P", ";)",
					":-O", "(H)", ":'(", ":@", ":|", "(L)", "(U)", "(K)",
					"(F)", "+o(", "|-)", "(?)", "\\please", "\\emm",
					"\\frozen", "♀", "♂", "\\smile", "\\grin", "\\wink",
					"\\joyful", "\\sweat", "\\laugh", "\\frown",
					"\\chuckle", "\\tension", "\\hungry", "\\grimace",
					"\\sob", "\\shy", "\\drool", "\\chill", "\\surprised",
					"\\slight", "\\smug", "\\cry", "\\sleep", "\\drowsy",
					"\\cool", "\\strive", "\\shutup", "\\puke", "\\awkward",
					"\\pout", "\\panic", "\\scream", "\\scowl", "\\scold",
					"\\doubt", "\\shhh", "\\dizzy", "\\crazy", "\\badluck",
					"\\skull", "\\hammer", "\\wave", "\\relief",
					"\\dignose", "\\clap", "\\shame", "\\trick",
					"\\bahleft", "\\bahright", "\\yawn", "\\lookdown",
					"\\wronged", "\\sly", "\\kiss", "\\uh-oh", "\\whimper",
					"\\soccer", "\\basketball", "\\coffee", "\\rice",
					"\\rose", "\\wilt", "\\lips", "\\heart",
					"\\brokenheart", "\\cake", "\\lightning", "\\bomb",
					"\\dagger", "\\cleaver", "\\poop", "\\moon", "\\sun",
					"\\gift", "\\hug", "\\strong", "\\weak", "\\shake",
					"\\victory", "\\admire", "\\beckon", "\\fist",
					"\\pinky", "\\love", "\\no", "\\ok" };
		} else {
			// The short list is the first 23 tags of the long list, matching the first 23 tiles.
			tags =new String[] {":)",":D", ":(",":S",":P",";)",":-O","(H)",":'(",":@",":|","(L)","(U)",
				"(K)","(F)","+o(","|-)","(?)","\\please", "\\emm", "\\frozen", "♀", "♂"};
		}
	}
	/**
	 * The index is not checked; a value outside 0..COUNTS-1 throws ArrayIndexOutOfBoundsException.
	 */
	public static Bitmap getBitmapByIndex(int i) {
		if (imgs==null) {
			init();
		}
		return imgs[i];		
	}
	public static Bitmap getSmaillBitmapByIndex(int i) {
		if (smallImgs==null) {
			init();
		}
		return smallImgs[i];
	}
	
	public static String getStringByIndex(int i) {
		if(tags==null){
			init();
		}
		return tags[i];
	}
	
	/**
	 * An existing Spannable is reused so its spans survive; other text is copied into a new
	 * SpannableString.
	 */
	public static void replaceEmotion(TextView txtView){
		CharSequence cs = txtView.getText();
		String txt = cs.toString();
		Spannable sp;
		if(cs instanceof Spannable){
			sp = (Spannable)cs;
		}else{
			sp = SpannableString.valueOf(cs);
		}
		txtView.setText(replaceContent(txt, sp));
	}
	
	/**
	 * For each tag, every non-overlapping occurrence gets an ImageSpan with the small bitmap; e.g.
	 * "hi :) :)" spans ":)" at 3 and 6.
	 */
	private static Spannable replaceContent(String txt, Spannable sp) {
		int i,pos,j;
		Bitmap img;
		String tag;
		if(tags==null){
			init();
		}
		for(i =0,j =tags.length;i<j;i++){
			img = smallImgs[i];
			tag = tags[i];
			pos = 0;
			while(true){
				pos = txt.indexOf(tag, pos);
				if(-1 == pos) break;
				ImageSpan isp = new ImageSpan(StaticReg.appCtx, img);
				sp.setSpan(isp, pos, pos+tag.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				// Skipping past the match keeps the search moving and spans each occurrence once.
				pos+=tag.length();
			}
		}
		return sp;
	}
}
