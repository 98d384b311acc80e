/*
 * Holds one feed entry, reads it from a tag-length-value byte stream and writes it back in the
 * same layout. ReadFeedList reads an optional gzip flag and an item count, sets the shared
 * gReadingTime, then builds each item; the constructor passes the item to Util.ParseTLVShort, and
 * ParseTLVField stores each tagged field. ToStream writes the same tags back, with an absolute
 * time stamp instead of a relative age, and WriteFeedList prefixes the items with an uncompressed
 * flag and a count. Items sort by level, then newest first. FetchImages resolves every image URL
 * against the memory cache, then the stored cache, and queues any URL that is still missing.
 */
package fentario.android.feeds2;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import fentario.android.R;
import fentario.android.cache.CacheProxy;
import fentario.android.cache.ImageCacheItem;
import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.ITLVParser;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.log.MoLog;
import fentario.android.sys.TSLProxy;

public class FeedItem implements Comparable, ITLVParser {
	public static final String LOG_TAG = "[FeedItem]";

	public static Bitmap gDefaultAvatar = null;
	public static Bitmap gLikeIcon = null;
	public static Bitmap gCommentIcon = null;
	public static int SCREEN_WIDTH = 320;
	public static int MIN_SCR_WIDTH = 320;

	/**
	 * The bit masks here, with FLAG_IS_FAILED and FLAG_CLIENT below, all share the single byte
	 * flags, and tag 12 overwrites that byte as a whole.
	 */
	private static final byte FLAG_IS_TIMEOUT = 1 << 0;
	private static final byte FLAG_LIKED_BY_ME = 1 << 1;
	private static final byte FLAG_HIDE_APPICON = 1 << 2;
	private static final byte FLAG_HIDE_TIMETEXT = 1 << 3;

	private String fProfileImageUrl = "";
	/**
	 * Static reading moment in epoch milliseconds; ReadFeedList sets it just before parsing so
	 * that tag 9 (an age in seconds) can become an absolute time.
	 */
	private static long gReadingTime = 0;
	protected Bitmap fProfileImage = UIC.EmptyBitmap;

	private String fAppIconUrl = "";
	protected Bitmap fAppIcon = UIC.EmptyBitmap;

	private byte[] fUniqueId;
	private FeedID fID;

	/**
	 * Stays -1 unless tag 6 is present.
	 */
	protected int fSvrTimeStamp = -1;
	/**
	 * Epoch milliseconds, either read directly from tag 99 or derived from tag 9; whichever of the
	 * two tags comes later wins.
	 */
	private long fTimeStamp = 0;

	private ArrayList<ItemTitle> fTitles;
	private ArrayList<ItemImage> fImages;
	private ArrayList<FeedActionEx> fActions;
	private int fCommentCount = 0;
	private int fLikeCount = 0;
	private FeedActionEx[] failedActs;
	private static final byte FLAG_IS_FAILED = 1 << 5;
	private static final byte FLAG_CLIENT = 1 << 6;
	private byte flags = 0;
	/**
	 * Items built by the list-taking constructor get this level, so they sort ahead of any item
	 * with a lower level.
	 */
	public static final byte LEVEL_CLIENT = 64;
	private byte fLevel = 0;

	public static final int EMPTY_COLOR = 0xFF000000;
	private int fBGColor = EMPTY_COLOR;
	private String fBannerImageUrl = "";
	private ArrayList<ItemTitle> fContentTextExs;

	private String forceStatusStr = "";
	private boolean fClickAndGo = false;

	/**
	 * Same order as compareTo: levels 2 vs 1 gives -1, and at equal levels time stamps 500 vs 300
	 * give -1, so the newer item comes first.
	 */
	static class FeedItemComparator implements Comparator<FeedItem> {
		@Override
		public int compare(FeedItem item1, FeedItem item2) {
			int rValue = -1;	// higher level (fLevel) first, then newer (larger fTimeStamp) first
			boolean gotPower = item1.fLevel > item2.fLevel;
			rValue = gotPower ? -1 : rValue;
			if (!gotPower) {
				gotPower = item1.fLevel < item2.fLevel;
				if (gotPower) rValue = 1;
			}
			if (!gotPower) {
				// same level: order by freshness
				boolean isFresher = item1.fTimeStamp > item2.fTimeStamp;
				rValue = isFresher ? -1 : rValue;
				if (!isFresher) {
					isFresher = item1.fTimeStamp < item2.fTimeStamp;
					if (isFresher) rValue = 1;
				}
				if (!isFresher) {
					// same level and same time stamp
					rValue = 0;
				}
			}


			return rValue;
		}
	}

	/**
	 * Creates empty lists so that ParseTLVField can append to them.
	 */
	private FeedItem() {
		fTitles = new ArrayList<>();
		fImages = new ArrayList<>();
		fActions = new ArrayList<>();
		fContentTextExs = new ArrayList<>();
		fTimeStamp = 0L;
	}

	/**
	 * The lists and arrays are stored by reference, so later changes by the caller show up in this
	 * item; the URLs, flags and like count keep their defaults.
	 */
	public FeedItem( byte[] id, ArrayList<ItemTitle> titles, ArrayList<ItemImage> imgs, ArrayList<FeedActionEx> acts,
	                 FeedActionEx[] failedActions, long timeStamp, int commentCount, String forceStatus) {
		fUniqueId = id;
		fID = new FeedID(id);
		fTitles = titles;
		fImages = imgs;
		fActions = acts;
		failedActs = failedActions;
		fTimeStamp = timeStamp;
		fCommentCount = commentCount;
		forceStatusStr = forceStatus;
		fContentTextExs = new ArrayList<>();
		fLevel = LEVEL_CLIENT;
	}

	/**
	 * A parse failure is only logged, so the item stays partly filled; the like action names are
	 * set only when parsing completes.
	 */
	public FeedItem(BytesReader brd){
		this();
		try {
			Util.ParseTLVShort(brd, this);
			updateLikeActionName();
		}
		catch (Exception e) {
			MoLog.e(LOG_TAG, "Parsing error", e);
		}
	}

	/**
	 * Locks on fTitles, the same monitor that ToStream uses, so the lists are not emptied in the
	 * middle of a write.
	 */
	protected void Clear() {
		fProfileImage = UIC.EmptyBitmap;
		fAppIcon = UIC.EmptyBitmap;

		synchronized(fTitles) {
			if( fTitles != null ) {
				fTitles.clear();
			}
			if( fImages != null ) {
				// Each image is cleared before the list itself is emptied.
				for (int i = 0; fImages.size() > 0 &&  i < fImages.size(); i++) {
					fImages.get(i).Clear();
				}
				fImages.clear();
			}
			if( fContentTextExs != null ) {
				fContentTextExs.clear();
			}
			fActions.clear();
		}
	}

	protected void ForceStatusStr(String status) {
		forceStatusStr = status;
	}

	protected void IncreaseComments()
	{
		fCommentCount++;
	}

	/**
	 * Layout is a short count followed by that many titles; on a ParseException the titles read so
	 * far stay in the list.
	 */
	private void readItemTitles(ArrayList<ItemTitle> ls, byte[] data) {
		BytesReader brd = null;
		try {
			brd = new BytesReader(data);
			int count = brd.readShort();
			for (int i = 0; i < count; i++) {
				ItemTitle title = new ItemTitle(brd);
				ls.add(title);
			}
		} catch(ParseException e) {
			MoLog.e(LOG_TAG, "Parsing feedtitle error", e);
		} finally {
			if (brd != null)
				brd.finish();
		}
	}

	/**
	 * Unknown tags are ignored. A repeated list tag (3, 4, 13 or 16) appends to the list, while a
	 * repeated scalar tag overwrites the earlier value.
	 */
	@Override
	public void ParseTLVField(byte id, byte[] data) {
		BytesReader brd = null;
		switch(id) {
			case 2:
				fProfileImageUrl = StringUtils.FromUTF8(data);
				break;

			case 3:
				readItemTitles(fTitles, data);
				break;

			case 4:
				try {
					brd = new BytesReader(data);
					int count = brd.readShort();
					for(int i = 0; i < count; i++) {
						ItemImage image = new ItemImage(brd);
						fImages.add(image);
					}
				}
				catch(ParseException e) {
					MoLog.e(LOG_TAG, "Parsing feedimage error", e);
				}
				finally {
					if(brd!=null) {
						brd.finish();
					}
				}
				break;

			case 5:
				fAppIconUrl = StringUtils.FromUTF8(data);
				break;

			case 6:
				fSvrTimeStamp = Util.toInt(data);
				break;

			case 99:
				fTimeStamp = Util.toLong(data);
				break;

			case 10:
				fUniqueId = data;
				fID = new FeedID(fUniqueId);
				break;

			case 9:
				// The age is given in seconds before gReadingTime; for example, a reading time of
				// 1,000,000 ms and a value of 30 give 970,000. When the item is built outside
				// ReadFeedList, the last reading time set, or 0, is used.
				fTimeStamp = gReadingTime - 1000L * Util.toInt(data);
				break;

			case 7:
				fCommentCount = Util.toInt(data);
				break;

			case 11:
				fLikeCount = Util.toInt(data);
				break;

			case 12:
				flags = data[0];
				break;

			case 13:
				try {
					brd = new BytesReader(data);
					// With exactly one action, the item is click-and-go when that action is not a
					// comment, like or text input action and it opens its URL in the foreground;
					// any other count, zero included, clears click-and-go.
					int count = brd.readByte();
					if( count == 1 ) {
						FeedActionEx act = new FeedActionEx(brd);
						fActions.add(act);
						fClickAndGo = !act.IsCommentAction() && !act.IsLikeAction() && !act.NeedTextInput() && act.IsOpenUrInForeground();
					}
					else {
						for (int i = 0; i < count; i++) {
							FeedActionEx action = new FeedActionEx(brd);
							fActions.add(action);
						}
						fClickAndGo = false;
					}
				} catch(Throwable e) {
					MoLog.e(LOG_TAG, "parse actionexs", e);
				} finally {
					if(brd!=null) {
						brd.finish();
					}
				}

				break;

			case 93: {
				try {
					brd = new BytesReader(data);
					int count = brd.readByte();
					// Each failed action that is resent as an image adds a thumbnail to fImages,
					// 15% of SCREEN_WIDTH wide (48 px at 320), with an empty source and title.
					failedActs = new FeedActionEx[count];
					for( int i=0;i<failedActs.length;i++ ) {
						FeedActionEx act = new FeedActionEx(brd);
						failedActs[i] = act;
						if(act.IsResendAsImage()) {
							Bitmap bmp = Util.GetThumbnail(act.GetURL(), (int)(SCREEN_WIDTH*0.15));
							if(bmp!=null) {
								ItemImage img = new ItemImage("", "");
								img.fBitmap = bmp;
								fImages.add(img);
							}
						}
					}
				} catch(Throwable e) {
					MoLog.e(LOG_TAG, "parse failactions", e);
				} finally {
					if(brd!=null)
						brd.finish();
				}
				break;
			}

			case 16:

				readItemTitles(fContentTextExs, data);
				break;

			case 14:

				fBGColor = Util.toColor(data);
				break;

			case 15:
				fBannerImageUrl = StringUtils.FromUTF8(data);
				break;

			case 17:
				fLevel = data[0];
				break;

		}
	}

	public String GetProfileImageUrl()
	{
		return fProfileImageUrl;
	}

	public String GetAppIconUrl()
	{
		return fAppIconUrl;
	}

	public ArrayList<ItemTitle> GetTitles()
	{
		return fTitles;
	}

	public ArrayList<ItemImage> GetImages()
	{
		return fImages;
	}

	public ArrayList<ItemTitle> GetContentTextExs(){
		return fContentTextExs;
	}

	public ArrayList<FeedActionEx> GetActions()
	{
		return fActions;
	}

	/**
	 * Returns null when there are no actions.
	 */
	public String Get1stActUrl()
	{
		if( fActions.size() > 0 )
			return fActions.get(0).GetURL();
		return null;
	}

	/**
	 * The timeout bit is only set together with the failed bit, and clearing a failure clears both
	 * bits.
	 */
	public void SetIsFailedOrTimeout(boolean failed, boolean timeout) {
		if( failed ) {
			if( timeout == true )
				flags |= FLAG_IS_TIMEOUT;
			else
				flags &= ~FLAG_IS_TIMEOUT;
			flags |= FLAG_IS_FAILED;
		}
		else {	// clear error
			flags &= ~FLAG_IS_FAILED;
			flags &= ~FLAG_IS_TIMEOUT;
		}
	}

	public boolean IsFailed() {
		return FLAG_IS_FAILED == (flags & FLAG_IS_FAILED);
	}

	public boolean IsTimeout() {
		return FLAG_IS_TIMEOUT == (flags & FLAG_IS_TIMEOUT);
	}

	public FeedActionEx[] GetFailedActions() {
		return failedActs;
	}

	public boolean IsClickAndGo() {
		return fClickAndGo;
	}

	public byte[] GetUniqueId()
	{
		return fUniqueId;
	}

	protected void SetUniqueId(byte[] data) {
		fUniqueId = data;
		fID = new FeedID(fUniqueId);
	}

	public FeedID GetFeedID()
	{
		return fID;
	}

	/**
	 * Buckets by age: under 2 minutes; under an hour as whole minutes (45.9 minutes gives 45);
	 * under 90 minutes as one hour; under a day as whole hours (5.5 hours gives 5); otherwise as a
	 * date. A future time stamp gives a negative delta and falls into the first bucket.
	 */
	public String GetTimeStr()
	{
		String rValue;
		long now = System.currentTimeMillis();
		long delta = now - fTimeStamp;
		if( delta < 2*60*1000 )
			rValue = TSLProxy.trans("a moment ago");
		else if( delta < 60*60*1000 )
			rValue = String.format(TSLProxy.trans("%d minutes ago"), delta/(60*1000));
		else if( delta < 90*60*1000 )
			rValue = TSLProxy.trans("an hour ago");
		else if( delta < 24*60*60*1000 )
			rValue = String.format(TSLProxy.trans("%d hours ago"), delta/(60*60*1000));
		else
			rValue = Util.GetChatPageDateTime(fTimeStamp);
		return rValue;
	}

	public String GetCommentStr()
	{
		return String.valueOf(fCommentCount);
	}

	/**
	 * Examples: 3 likes including mine give "3" plus the translated "+Me", no likes but mine give
	 * "Me", and no likes at all give "0".
	 */
	public String GetLikeStr()
	{
		String rValue;
		if( fLikeCount > 0 ) {
			rValue = String.valueOf(fLikeCount);
			if( IsLikedByMe() )
				rValue += TSLProxy.trans("+Me");
		}
		else if( IsLikedByMe() )
			rValue = TSLProxy.trans("Me");
		else
			rValue = "0";
		return rValue;
	}

	public boolean ShowLike()
	{
		return fLikeCount > 0 || IsLikedByMe();
	}

	public boolean ShowComments() {
		return fCommentCount > 0;
	}

	/**
	 * Flips the liked bit and renames every like action to the opposite choice; fLikeCount is left
	 * unchanged.
	 */
	public void ToggleLike() {
		String fLikeActionName;
		if( IsLikedByMe() ) {
			flags &= ~FLAG_LIKED_BY_ME;
			fLikeActionName = TSLProxy.trans("Like");
		}
		else {
			flags |= FLAG_LIKED_BY_ME;
			fLikeActionName = TSLProxy.trans("Unlike");
		}
		// update for action
		for(int i=0;i<fActions.size();i++) {
			FeedActionEx act = fActions.get(i);
			if(act.IsLikeAction()) {
				act.fName = fLikeActionName;
			}
		}
	}
	/**
	 * Names the like action from the current bit, so an item already liked offers "Unlike"; runs
	 * after parsing, once the actions and flags are known.
	 */
	private void updateLikeActionName() {
		String fLikeActionName;
		if( IsLikedByMe() ) {
			fLikeActionName = TSLProxy.trans("Unlike");
		}
		else {
			fLikeActionName = TSLProxy.trans("Like");
		}
		// update action name
		for(int i=0;i<fActions.size();i++) {
			FeedActionEx act = fActions.get(i);
			if(act.IsLikeAction()) {
				act.fName = fLikeActionName;
			}
		}
	}

	/**
	 * Has the same effect as IncreaseComments.
	 */
	public void UpCommandCount()
	{
		fCommentCount++;
	}

	public int GetLikeCount()
	{
		return fLikeCount;
	}

	public boolean IsForceStatus() {
		return forceStatusStr.length() > 0;
	}

	public String GetForceStr() {
		return forceStatusStr;
	}

	public boolean IsLikedByMe() {
		return (flags&FLAG_LIKED_BY_ME) == FLAG_LIKED_BY_ME;
	}

	/**
	 * Visible by default, since flags starts at 0; only a set hide bit hides it.
	 */
	public boolean IsAppIconVisible() {
		return (flags & FLAG_HIDE_APPICON) != FLAG_HIDE_APPICON;
	}

	public boolean IsTimeTextVisible() {
		return (flags & FLAG_HIDE_TIMETEXT) != FLAG_HIDE_TIMETEXT;
	}

	public boolean GetIsGenByClient() {
		return (flags & FLAG_CLIENT) == FLAG_CLIENT;
	}
	public void SetIsGenByClient(boolean v) {
		if( v ) {
			flags |= FLAG_CLIENT;
		}
		else {
			flags &= ~FLAG_CLIENT;
		}
	}

	public int GetBGColor() { return fBGColor; }

	public String GetBannerImageUrl() { return fBannerImageUrl; }
	public boolean IsBanner(){ return !StringUtils.isEmpty(fBannerImageUrl); }

	/**
	 * Higher level first, then newer first. An argument that is not a FeedItem gives -1, and so
	 * does a newer this at an equal level.
	 */
	public int compareTo(Object arg0) {
		int rValue = -1;
		if( arg0 instanceof FeedItem ) {
			FeedItem item2 = (FeedItem) arg0;

			if( this.fLevel > item2.fLevel ) {
				rValue = -1;
			}
			else if( this.fLevel < item2.fLevel ) {
				rValue = 1;
			}
			else if( this.fTimeStamp < item2.fTimeStamp ) {
				rValue = 1;
			}
			else if( this.fTimeStamp == item2.fTimeStamp )
				rValue = 0;
		}
		return rValue;
	}

	public static final int GetProfileImgWidth() { return UIC.getBigAvatarWidth(); }
	/**
	 * Both sizes scale with MIN_SCR_WIDTH; at 320 the content image height is 64 and the app icon
	 * width is 16.
	 */
	public static final int GetContentImgHeight() { return (int)(MIN_SCR_WIDTH * 0.2f); }
	public static final int GetAppIconWidth() { return (int)(MIN_SCR_WIDTH * 0.05f); }

	/**
	 * Decoded once on first use, then shared by all items.
	 */
	public static final Bitmap GetDefaultAvatar() {
		if( gDefaultAvatar == null) {
			gDefaultAvatar = UIUtil.decode(R.drawable.avatar);
		}
		return gDefaultAvatar;
	}

	public static final Bitmap GetLikeIcon() {
		if( gLikeIcon == null) {
			gLikeIcon = UIUtil.decode(R.drawable.facebook_like16);
		}
		return gLikeIcon;
	}

	public static final Bitmap GetCommentIcon() {
		if( gCommentIcon == null) {
			gCommentIcon = UIUtil.decode(R.drawable.facebook_comment16);
		}
		return gCommentIcon;
	}

	/**
	 * Builds the short count and the titles in a temporary writer, then writes the tag and those
	 * bytes as a short-prefixed block, matching what readItemTitles reads.
	 */
	private void writeTitles(BytesWriter writer, int tag, ArrayList<ItemTitle> ls) throws IOException {
		BytesWriter wt = new BytesWriter();
		int count = ls.size();
		wt.writeShort(count);
		for (int i = 0; i < count; i++) {
			wt.write(ls.get(i).ToBytes());
		}
		writer.writeByte(tag);
		writer.writeShortBytes(wt.toByteArray());
		wt.close();
	}

	/**
	 * The leading byte counts the fields: 15 fixed tags, plus tag 93 when failed actions exist.
	 * Tag 9 is never written, because tag 99 stores the absolute time, so re-reading does not
	 * depend on gReadingTime.
	 */
	protected void ToStream(BytesWriter writer) throws IOException {

		int dataCount = (failedActs == null ? 0 : 1) + 15;

		writer.writeByte(dataCount);

		writer.writeByte(2);
		writer.writeShortString(fProfileImageUrl);

		synchronized(fTitles) {
			writeTitles(writer, 3, fTitles);

			BytesWriter wt = new BytesWriter();
			int count = fImages.size();
			wt.writeShort(count);
			for(int i=0;i<count;i++) {
				wt.write(fImages.get(i).ToBytes());
			}
			writer.writeByte(4);
			writer.writeShortBytes(wt.toByteArray());
			wt.close();

			writeTitles(writer, 16, fContentTextExs);

			writer.write(13);
			writer.writeShortBytes(FeedActionEx.ToBytes(fActions));

			if( failedActs != null) {
				writer.write(93);
				ArrayList<FeedActionEx> failedList = new ArrayList<>(failedActs.length);
				for (int i = 0; i < failedActs.length; i++) {
					failedList.add(failedActs[i]);
				}
				writer.writeShortBytes(FeedActionEx.ToBytes(failedList));
			}
		}

		writer.writeByte(5);
		writer.writeShortString(fAppIconUrl);

		writer.writeByte(6);
		// The explicit length 4 precedes each int value, and 8 precedes the long in tag 99, so the
		// reader sees normal tag-length-value fields.
		writer.writeShort(4);
		writer.writeInt(fSvrTimeStamp);

		writer.writeByte(7);
		writer.writeShort(4);
		writer.writeInt(fCommentCount);

		writer.writeByte(99);
		writer.writeShort(8);
		writer.writeLong(fTimeStamp);

		writer.writeByte(10);
		writer.writeShortBytes(fUniqueId);

		writer.writeByte(11);
		writer.writeShort(4);
		writer.writeInt(fLikeCount);

		writer.writeByte(12);
		writer.writeShort(1);
		writer.write(new byte[]{flags});

		writer.write(14);
		writer.writeShort(4);
		writer.writeInt(fBGColor);

		writer.write(15);
		writer.writeShortString(fBannerImageUrl);

		writer.write(17);
		writer.writeShort(1);
		writer.write(new byte[]{fLevel});
	}

	/**
	 * A leading byte greater than 0 means the rest of the stream is gzipped. It is inflated into a
	 * local reader, and only that local reader is finished here.
	 */
	public static ArrayList<FeedItem>ReadFeedList(BytesReader reader)throws ParseException {
		int zipped = reader.readByte();
		if (zipped > 0) {
			byte[] buf = reader.readBytes(reader.available());
			buf = Util.ungzip(buf, 0, buf.length);
			reader = new BytesReader(buf);
		}
		int count = reader.readInt();
		// The capacity is clamped to the remaining bytes, so a corrupt, huge count does not
		// allocate a huge list up front.
		ArrayList<FeedItem> rValue = new ArrayList<>(Math.max(0, Math.min(count, reader.available())));
		gReadingTime = System.currentTimeMillis();
		// Because the constructor catches parse errors, the list gets count entries even when some
		// items are only partly parsed.
		for (int i = 0; i < count; i++) {
			FeedItem item = new FeedItem(reader);
			rValue.add(item);
		}
		if (zipped > 0) {
			reader.finish();
		}
		return rValue;
	}

	/**
	 * Writes a zero zip flag, so ReadFeedList reads the result uncompressed; at most max items are
	 * written.
	 */
	public static void WriteFeedList(BytesWriter writer, ArrayList<FeedItem> items, int max) throws IOException {
		int count = Math.min(max, items.size());

		writer.writeByte(0);

		writer.writeInt(count);
		for(int i=0;i<count;i++) {
			FeedItem item = items.get(i);
			item.ToStream(writer);
		}
	}


	/**
	 * The banner is requested at full screen width with height 0, and the profile image and app
	 * icon as squares.
	 */
	public void FetchImages(HashMap<String, ImageCacheItem> imageObjectCache, HashMap<String, short[]> tobeFetcheds) {
		int appimgW = GetProfileImgWidth();

		GetContentImgHeight();
		int appiconW = GetAppIconWidth();

		// for banner
		if (!StringUtils.isEmpty(fBannerImageUrl)) {
			fetchImage(imageObjectCache, tobeFetcheds, fBannerImageUrl, new short[]{(short) FeedItem.SCREEN_WIDTH, (short) 0});
		}

		fetchImage(imageObjectCache, tobeFetcheds, fProfileImageUrl, new short[]{(short) appimgW, (short) appimgW});
		fetchImage(imageObjectCache, tobeFetcheds, fAppIconUrl, new short[]{(short) appiconW, (short) appiconW});

		//calculate the leftspace of content for text width
		int rightImageWidth = 0;
		if (fClickAndGo) {
			rightImageWidth = FListItemView.GetDefaultRightImage().getWidth();
		} else if (fActions.size() > 0) {
			rightImageWidth = FListItemView.GetTextInputImage().getWidth();
		}
		// At 320, gap is ceil(6.4) = 7, so contentW = 320 - 21 - profile width - right image
		// width. Here the right image is the click-and-go arrow, or the text input image when
		// there are any actions.
		int gap = (int) Math.ceil(MIN_SCR_WIDTH * 0.02);
		int imageMinWidth = gap + gap + FeedItem.GetProfileImgWidth() + rightImageWidth + gap;
		float contentW = MIN_SCR_WIDTH - imageMinWidth;

		for (int i = 0; i < fImages.size(); i++) {
			ItemImage image = fImages.get(i);
			// The width ratio is in ten-thousandths of contentW: a ratio of 5000 with contentW 200
			// asks for a width of 100, and height 0 is passed.
			short width = (short) ((image.GetWidthRatio()
			                        * contentW
			                        / 10000));
			short height = (short) 0;
			fetchImage(imageObjectCache, tobeFetcheds, image.GetSrc(), new short[]{width, height});
		}
	}

	/**
	 * Empty URLs are skipped. A memory cache hit for this size ends the lookup; otherwise the
	 * stored cache is tried, a hit is put into the memory map, and a miss records the URL with its
	 * size, where a later request for the same URL replaces the size.
	 */
	private void fetchImage(HashMap<String, ImageCacheItem> imageObjectCache, HashMap<String, short[]> tobeFetcheds,
	                        String url, short[] size){
		if(!StringUtils.isEmpty(url)){
			Bitmap bmp = null;
			ImageCacheItem cache = imageObjectCache.get(url);
			if(cache != null){
				bmp = cache.GetImage(size);
			}
			if(bmp == null){
				// read from store
				cache = CacheProxy.readImageCache(url);
				if(cache != null){
					bmp = cache.GetImage(size);
				}
				if(bmp == null){
					tobeFetcheds.put(url, size);
				}else{
					imageObjectCache.put(url, cache);
				}
			}
		}
	}
}
