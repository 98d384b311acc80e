/*
 * Describes one action attached to a feed item: a name, a URL, a bit set of flags and optional
 * settings for a text input box. An instance is built in one of three ways: directly from values,
 * from tagged fields handed one at a time to ParseTLVField, or from a fixed sequence of name, URL
 * and flags. The static ToBytes packs a list of actions into the same tags 1 to 7 that
 * ParseTLVField accepts.
 */
package fentario.android.feeds2;

import java.io.IOException;
import java.util.ArrayList;

import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.ITLVParser;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.log.MoLog;

public class FeedActionEx implements ITLVParser{ 
	private final static String LOG_TAG = "FeedActionEx";
	private String fUrl = "";
	protected String fName = "";
	/**
	 * Bit set tested by the Is/Has/Need methods below; for example 0x0A sets both FLAGS_TEXTINPUT
	 * and FLAGS_LIKE_ACTION.
	 */
	private int flags = 0;
	
	// Text input data fields
	protected String fInitialText = ""; // The initial text we want to put in the edit text box
	private String fTextOnEmpty = ""; // Hint text for an empty edit text box
	/**
	 * Stays 0 unless tag 6 is received.
	 */
	private  short fInputMaxLength = 0; 
	private  int fInputConstraints= 0;
	
	public final static int FLAGS_OPENURL_FORE = 0x01;
	public final static int FLAGS_TEXTINPUT = 0x02;
	public final static int FLAGS_COMMENT_ACTION = 0x04;
	public final static int FLAGS_LIKE_ACTION = 0x08;
	public final static int FLAGS_REMOVE_AFTER_ACTION = 0x10;
	public final static int FLAGS_RESEND_AS_SAYING = 0x10000;
	public final static int FLAGS_RESEND_AS_IMAGE = 0x20000;
	public final static int FLAGS_REMOVE_IN_CLIENT = 0x40000;
	public final static int FLAGS_COPY_CONTENT = 0x80000;	
	public final static int FLAGS_SHOW_URL = 0x100000;
	public final static int FLAGS_HAS_HEADER = 0x200000;
	
	public String GetURL(){
		return fUrl;
	}
	
	public String GetName(){
		return fName;
	}
	
	public String GetInitialText(){
		return fInitialText;
	}
	
	public String GetTextOnEmpty(){
		return fTextOnEmpty;
	}
	
	public short GetInputMaxLength(){
		return fInputMaxLength;
	}
	
	public int GetInputConstrains(){
		return fInputConstraints;
	}
	
	public FeedActionEx(String name, String url, int flag){
		fName = name;
		fUrl = url;
		flags = flag; 
	}
	
	public boolean NeedTextInput(){
		return ((flags & FLAGS_TEXTINPUT) == FLAGS_TEXTINPUT);
	}
	
	/**
	 * Reads the same bit as IsSendRequestInBackground, so exactly one of the two returns true for
	 * any flags value.
	 */
	public boolean IsOpenUrInForeground(){
		return ((flags & FLAGS_OPENURL_FORE) !=0 );
	}
	public boolean IsSendRequestInBackground(){
		return ((flags & FLAGS_OPENURL_FORE) ==0 );
	}
	
	public boolean IsCommentAction(){
		return ((flags & FLAGS_COMMENT_ACTION)  == FLAGS_COMMENT_ACTION);
	}
	
	public boolean IsLikeAction(){
		return ((flags & FLAGS_LIKE_ACTION)  == FLAGS_LIKE_ACTION);
	}
	
	public boolean IsRemoveAfterAction(){
		return ((flags & FLAGS_REMOVE_AFTER_ACTION)  == FLAGS_REMOVE_AFTER_ACTION);
	}

	public boolean IsResendAsSaying(){
		return ((flags & FLAGS_RESEND_AS_SAYING)  == FLAGS_RESEND_AS_SAYING);
	}
	
	public boolean IsResendAsImage(){		
		return ((flags & FLAGS_RESEND_AS_IMAGE)  == FLAGS_RESEND_AS_IMAGE);
	}
	
	public boolean HasHeader(){
		return ((flags & FLAGS_HAS_HEADER)  == FLAGS_HAS_HEADER);
	}
	
	public boolean IsCopyContent(){
		return ((flags & FLAGS_COPY_CONTENT)  == FLAGS_COPY_CONTENT);
	}
	
	public boolean IsShowUrl(){
		return ((flags & FLAGS_SHOW_URL)  == FLAGS_SHOW_URL);
	}
	
	public boolean IsRemoveInClient(){
		return ((flags & FLAGS_REMOVE_IN_CLIENT)  == FLAGS_REMOVE_IN_CLIENT);
	}
	
	public FeedActionEx(BytesReader br) throws ParseException{
		// Util.ParseTLVShort passes each tag and its value bytes back to ParseTLVField on this
		// object; fields whose tags do not appear keep their declared defaults.
		Util.ParseTLVShort(br, this);
	}
	
	/**
	 * The second argument only tells this overload apart; the three values are read in a fixed
	 * order with no tags, and the text input fields keep their defaults.
	 */
	protected FeedActionEx(BytesReader br, Object ONLY_FOR_OLD) throws ParseException{
		fName = br.readVarchar();
		fUrl = br.readShortString();
		flags = br.readInt();
	}
	
	@Override
	public void ParseTLVField(byte tag, byte[] v){	
		// Tags outside 1 to 7 fall through without effect, so unknown fields are skipped and a
		// repeated tag overwrites the earlier value.
		switch(tag){
			case 1:
				fName = StringUtils.FromUTF8(v);
				break;
			case 2:
				fUrl = StringUtils.FromUTF8(v);
				break;
			case 3:
				flags = Util.toInt(v);
				break;
			case 4:
				fInitialText = StringUtils.FromUTF8(v);
				break;
			case 5:
				fTextOnEmpty = StringUtils.FromUTF8(v);
				break;
			case 6:
				fInputMaxLength = Util.toShort(v);
				break;
			case 7:
				fInputConstraints = Util.toInt(v);
				break;
		}
	}	

	protected static byte[] ToBytes(ArrayList<FeedActionEx> fActions) {
		byte rValue[];

		BytesWriter out = null;
		try {
			out = new BytesWriter();
			// The action count comes first, followed by one group per action that begins with 7,
			// the number of tagged fields that follow.
			out.write((int) fActions.size());
			for(int i = 0; i < fActions.size(); i++) {
				FeedActionEx act = fActions.get(i);
				out.write(7);
					out.write(1); out.writeShortString(act.fName);
					out.write(2); out.writeShortString(act.fUrl);
					// Fixed-size fields write an explicit length (4 for an int, 2 for a short)
					// before the value, while string fields rely on writeShortString.
					out.write(3); out.writeShort((short) 4); out.writeInt(act.flags);
					// extra fields
					out.write(4); out.writeShortString(act.fInitialText);
					out.write(5); out.writeShortString(act.fTextOnEmpty);
					out.write(6); out.writeShort((short) 2); out.writeShort(act.fInputMaxLength);
					out.write(7); out.writeShort((short) 4); out.writeInt(act.fInputConstraints);
			}				
			
			rValue = out.toByteArray();
		} catch (Throwable t) {
			MoLog.e(LOG_TAG, "ToBytes", t);
			rValue = new byte[0];
		} finally {
			// The writer is closed whether or not writing succeeded, and a failure while closing
			// is swallowed so the computed result is still returned.
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
		return rValue;
	}
}
