package fentario.android.smartview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.activity.MessageBoxActivity;
import fentario.android.agent.BrowserAgent;
import fentario.android.agent.IOnGetRawResponseHandler;
import fentario.android.asyntask.CancelRequestTask;
import fentario.android.asyntask.DirectCMDTask;
import fentario.android.asyntask.vm.SendRawRequestTask;
import fentario.android.asyntask.vm.ShowMsgBoxTask;
import fentario.android.asyntask.vm.VMCallbackTask;
import fentario.android.asyntask.vm.WaitRawRequestTask;
import fentario.android.cache.CacheProxy;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.ITLVParser;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.debug.NetworkMonitor;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.framework.PageFlags;
import fentario.android.framework.UITask;
import fentario.android.history.HistoryProxy;
import fentario.android.local.dialog.ConfirmWrapper;
import fentario.android.local.dialog.MoProgress;
import fentario.android.local.dialog.ProgressWrapper;
import fentario.android.log.MoLog;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.HTTPProxy;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;
import fentario.android.payload.MoPairValues;
import fentario.android.push.PushProxy;
import fentario.android.script.DuplicateIdException;
import fentario.android.script.MoArgument;
import fentario.android.script.MoArray;
import fentario.android.script.MoProcess;
import fentario.android.script.ProcessMgr;
import fentario.android.smartview.items.Bar;
import fentario.android.smartview.items.CheckBox;
import fentario.android.smartview.items.Hidden;
import fentario.android.smartview.items.MoBlock;
import fentario.android.smartview.items.MoButton;
import fentario.android.smartview.items.MoByteCode;
import fentario.android.smartview.items.MoColumn;
import fentario.android.smartview.items.MoFrame;
import fentario.android.smartview.items.MoFrameSet;
import fentario.android.smartview.items.MoGroup;
import fentario.android.smartview.items.MoImage;
import fentario.android.smartview.items.MoImageView3;
import fentario.android.smartview.items.MoListItem;
import fentario.android.smartview.items.MoText;
import fentario.android.smartview.items.MoTime;
import fentario.android.smartview.items.Selection;
import fentario.android.smartview.items.TextField;
import fentario.android.smartview.tab.MoTabSet;
import fentario.android.sys.MessageId;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class SVPage extends ViewGroup implements ITLVParser, ICommandHandler,
		ISVPage, ISubItemsContainer, IUiTaskHandler, ImageRequest.IImageRequestHandler, IOnGetRawResponseHandler {
	
	/**
	 * Payload for MSG_APPEND_SUB_ITEM: carries an item and the group or block that should receive
	 * it, so the insertion can be done later inside handleUITask instead of on the script's
	 * thread.
	 */
	class AppendSubItemParam
	{
		public ISubItemsContainer toContainer = null;
		public SVItem item = null;
		
		public AppendSubItemParam(SVItem subItem, ISubItemsContainer to)
		{
			toContainer = to;
			item = subItem;
		}
	}
	
	/**
	 * Payload for MSG_INSERT_VIEW: ViewToAdd is the native view to attach, and ToView, when not
	 * null, is the child it must be inserted before; a null ToView means append at the end.
	 */
	class AppendItemParam
	{
		public View ViewToAdd = null;
		public View ToView = null;
		
		public AppendItemParam(View toAdd, View toPos)
		{
			ViewToAdd = toAdd;
			ToView = toPos;
		}
	}

	/**
	 * Default indent inside the document.
	 */
	public static final int DOCUMENT_INDENT = 0;

	/**
	 * Bit masks tested against fTypeFlags by the Is* accessors. For example, with fTypeFlags =
	 * 0x30, IsNoPageUpDown computes 0x30 & 0x10 = 0x10 and returns true, and IsListNavigation
	 * computes 0x30 & 0x20 = 0x20 and also returns true.
	 */
	public static final int DISABLE_SCROLL = 0x1000;
	public static final int ENABLE_SCRIPT_ERROR_POPUP = 0x800;
	private static final int NO_SCROLLBAR = 0x100;
	private static final int NO_DEFAULT_FOCUS = 0x200;
	private static final int CACHE_OFFLINE = 2;
	private static final int CACHE_IMAGES_OFFLINE = 1024;
	private static final int NO_CACHE = 0x8;
	private static final int NO_PAGE_UPDOWN = 0x10;
	private static final int LIST_NAVIGATION = 0x20;
	private static final int SUPPORT_SMILEYS = 0x40;
	private static final int CLIENT_SIDE_URL = 0x4;

	private static final int SUSPECTED_MAX_ITEMS_IN_FRAME = 1000;

	/* Touch event types passed to the VM */
	private static final int ON_TOUCH_CANCELED = 0;
	/**
	 * OnTouch sends only the pressed, released and dragged codes as the first VM argument; an
	 * event type of zero means the touch is not forwarded at all.
	 */
	public static final int ON_TOUCH_PRESSED = 1;
	public static final int ON_TOUCH_RELEASED = 2;
	public static final int ON_TOUCH_DRAGGED = 3;

	/* Static tag constants */
	public static final String LOG_TAG = "[SmartView Page]";

	/** Properties values */
	private String fCharset;
	/**
	 * Referer URL taken from header tag 10; only exposed through GetReferURL.
	 */
	private String fRefererURL;
	/**
	 * Page type bits read from header tag 5 or set by script through setPageInt; SetTypeFlags is
	 * the only writer and also refreshes the scrollbar state.
	 */
	private int fTypeFlags;
	private String fViewName;
	public int RememberedViewportY = 0;
	public boolean fIsFrameMode = false;

	private int fTitleBackColor;
	private int fTitleForeColor;
	private int fMenuBarBackColor;
	private int fMenuBarForeColor;
	private int fMenuBackColor;
	private int fMenuForeColor;

	/**
	 * Starts as the shared empty bitmap so callers never get null; header tag 3 replaces it with a
	 * decoded image, or restores the empty bitmap when the tag carries no bytes.
	 */
	private Bitmap fTitleImage = UIC.EmptyBitmap;

	/** The menu of this view */
	private ArrayList<MoMenuItem> fPageMenus = null;

	/** The soft-key of right. Can be null */
	private MoButton fRightSoftKey;

	/**
	 * Outer handler asked by OnItem after the item's own VM listener declines a click and before
	 * the page falls back to opening the item's URL.
	 */
	private ICommandHandler fCommandHandler;

	/**
	 * Block that is currently open while items are appended; AppendItem routes following items
	 * into it until a closing MoBlock arrives. Reset at the start of loadItems and when a group
	 * boundary is seen.
	 */
	private MoBlock currentMoBlock = null;
	/**
	 * Group that is currently open while items are appended; a MoGroup with the group-end mark
	 * sets it back to null.
	 */
	private MoGroup currentMoGroup = null;
	/**
	 * Smiley support inherited from the open block; MoText items appended while a block is open
	 * use it when deciding whether to enable smileys.
	 */
	private boolean moblockSupportSmileys = false;
	

	private String fViewTitle;
	/**
	 * Cache lifetime from header tag 11, returned unchanged by GetCacheValidSeconds.
	 */
	private int fCacheValidSecond; // CacheValidSeconds
	protected int fDocWidth;
	protected int fDocHeight;

	/**
	 * Text size used by the last measurement; onMeasure flags a text size change when it differs
	 * from the default, and moLayout resets it to the default after a full pass so the flag only
	 * holds for one layout.
	 */
	protected float fDefultTextSize;

	private int fLinkColor;
	/* Complex information relative */
	private MoFrameSet fFrameSet;

	/* Short data information relative */
	private int fBGColor;
	
	/**
	 * Push port name from header tag 21 or from script; IsListening compares it exactly and
	 * regPushPort registers it under this view's id.
	 */
	private String fPushPort;

	private String fPushPortIconUrl;
	/**
	 * Raw bytes of header tag 20, kept as given without copying.
	 */
	private byte[] fPageHash;
	private String fURL; // Document URL and Original URL

	/* Sub-items relative */
	private boolean fIsLoading;
	/**
	 * Number of layout passes in progress; guarded by the fLinealSubItems monitor, which
	 * WaitForWritingEnabled waits on until the count is back at zero.
	 */
	private int fWritingLockCount = 0;

	/**
	 * Single-slot VM callbacks for page events. An entry is active only while both VMId and
	 * VMFuncIP are above -1, and clear resets every one of them.
	 */
	private VMRegistryEntry fOnImageLoadedVM = new VMRegistryEntry();
	private VMRegistryEntry fOnKeyVM = new VMRegistryEntry();
	private VMRegistryEntry fOnShowMenuVM = new VMRegistryEntry();
	private VMRegistryEntry fOnShownVM = new VMRegistryEntry();
	private VMRegistryEntry fOnLeaveVM = new VMRegistryEntry();
	private VMRegistryEntry fOnPaintVM = new VMRegistryEntry();
	private VMRegistryEntry fOnPushexVM = new VMRegistryEntry();
	private VMRegistryEntry fOnTouchVM = new VMRegistryEntry();
	private VMRegistryEntry fOnPhotoUploaded = new VMRegistryEntry();

	/**
	 * Per-item VM callback lists, keyed by HTML id; an entry whose id is the empty string acts as
	 * a fallback for items that have no entry of their own (see getRegisteredVM).
	 */
	private LinkedList<VMRegistryEntry> fOnItemVMRegistry = new LinkedList<VMRegistryEntry>();
	private LinkedList<VMRegistryEntry> fOnItemFocusedVMRegistry = new LinkedList<VMRegistryEntry>();
	private LinkedList<VMRegistryEntry> fOnItemUnFocusedVMRegistry = new LinkedList<VMRegistryEntry>();
	private LinkedList<VMRegistryEntry> fOnItemStateChagedVMRegistry = new LinkedList<VMRegistryEntry>();
	private LinkedList<VMRegistryEntry> fOnItemInputFinishedVMRegistry = new LinkedList<VMRegistryEntry>();

	/**
	 * Ids of the processes started from this page's bytecode, including those of frame pages
	 * loaded with this page as parent; clear stops each of them.
	 */
	private LinkedList<Integer> fAssociatedVMs = new LinkedList<Integer>();

	/**
	 * Canvas of the draw pass in progress. It is set only while the onPaint VM callback runs, so
	 * the draw* methods do nothing when called at any other time.
	 */
	private Canvas fCanvas = null;
	private Paint fDefPaint = null;

	/**
	 * Set when a press has been reported to the touch VM, so a release is reported only after a
	 * matching press.
	 */
	private boolean fIsTouchedDown = false;
	/**
	 * In-memory map from absolute image URL to decoded cache entry, shared by all items of this
	 * page; fixImageObjectCache empties it once it grows past 20 entries.
	 */
	private HashMap<String, ImageCacheItem> fImageObjectCache = new HashMap<String, ImageCacheItem>();
	
	/**
	 * When true, moLayout skips the whole layout pass and prepare skips the redraw request;
	 * changed by disableAutoRepaint and by MSG_SET_AUTOREPAINT.
	 */
	private boolean fIsPreparingDisabled = false;

	/**
	 * Remembers that onImagesLoaded has already fired, so a listener registered afterwards through
	 * regOnImageLoaded is called straight away.
	 */
	private boolean fIsImageLoaded = false;

	/**
	 * Next index rank handed out by parseSVItem. Frames advance it by an extra 1000 so that the
	 * items later inserted from the frame can take the ranks right after the frame's own rank.
	 */
	private int fCurrIndexRank = 0;

	private int fRunTimeFlags = 0;
	/**
	 * Set when the page lives inside a tab; when present, reload, ReloadInTab, runtime flag
	 * changes and asynchronous raw requests are routed through it.
	 */
	private IRuntimeFlagsAndRefreshHandler fTabItemHandler = null;

	/**
	 * HTML id of the focused item, set by ItemFocused and read by getFocusItem; the empty string
	 * means no focused item is known.
	 */
	private String fFocusedItemId = "";

	/**
	 * Pending raw requests, created on the first sendRequest that waits for a reply;
	 * setRawRequestResponse takes entries out by message id and clear wakes any waiters.
	 */
	private LinkedList<SendRawRequestTask> waitReqeust = null;

	/**
	 * Last MoTabSet parsed for this page, returned by getTabSet.
	 */
	private MoTabSet tabs = null;

	/* All the sub items in the SmartView */
	private ArrayList<SVItem> fLinealSubItems = new ArrayList<SVItem>();

	/**
	 * Every item appended to the page, including items nested in blocks, groups and image parts;
	 * this is the list searched for form submission, image loading and readiness checks.
	 */
	private ArrayList<SVItem> fAllItems = new ArrayList<SVItem>();
	
	/**
	 * Items in absolute XY mode whose views follow the parent's scroll position; filled and
	 * emptied only in handleUITask.
	 */
	private ArrayList<SVItem> fFloatingViews = new ArrayList<SVItem>();
	
	/**
	 * Frames found while loading items; they are loaded in a second pass after all items are read,
	 * and searched by setFrameResponse.
	 */
	private LinkedList<MoFrame> fInnerFrames = new LinkedList<MoFrame>();
	
	/**
	 * HTML id lookup table; a later registration with the same id replaces the earlier item.
	 */
	private Hashtable<String, SVItem> fHtmlIdsToItem = new Hashtable<String, SVItem>();
	
	/**
	 * Creates an empty page bound to the application context; it stays in the loading state until
	 * loadItems finishes.
	 */
	public SVPage() {
		super(StaticReg.appCtx);

		fPageMenus = new java.util.ArrayList<MoMenuItem>();
		fIsLoading = true;
		fViewTitle = "";
		fURL = "";
		fPushPort = "";
		fFrameSet = null;
		fPushPortIconUrl = "";

		fDefPaint = new Paint();
		fDefPaint.setColor(Color.BLACK);
		fDefultTextSize = UIC.DEFAULT_TEXT_SIZE;
	}

	/**
	 * Creates a page with a title, background color and URL already set, without reading any
	 * stream.
	 */
	public SVPage(String title, int bgColor, String url) {
		this();
		fViewTitle = title;
		fBGColor = bgColor;
		fURL = url;
		
	}

	/**
	 * Does nothing: child views are not positioned by this method, so their placement is left to
	 * code outside it, such as the floating-item handling in handleUITask.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		return;
	}

	/**
	 * Runs a full moLayout at the measured width, then reports the document size, raising the
	 * height to at least the offered height. For example, content 300 pixels tall in an 800-pixel
	 * spec measures as 800.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		MoLayoutAttrs attrs = new MoLayoutAttrs();
		attrs.Width = MeasureSpec.getSize(widthMeasureSpec);
		attrs.TextSizeChanged = fDefultTextSize != UIC.DEFAULT_TEXT_SIZE;
		moLayout(attrs);
		int _minHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (fDocHeight < _minHeight) {
			fDocHeight = _minHeight;
		}
		setMeasuredDimension(fDocWidth, fDocHeight);
	}
	
	/**
	 * Draws the children normally, then draws a focused MoImageView3 a second time so it ends on
	 * top of its siblings, and finally lets the onPaint VM draw over everything through fCanvas.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		View _fv = getFocusedChild();
		if(_fv!=null && _fv instanceof MoImageView3)
		{
			drawChild(canvas, _fv, getDrawingTime());
		}
		
		if (fOnPaintVM.VMId > -1 && fOnPaintVM.VMFuncIP > -1) {
			// fCanvas is exposed only for the duration of the synchronous call and cleared right
			// after, which is what keeps drawLine and the other draw calls from using a stale
			// canvas.
			fCanvas = canvas;
			LinkedList<MoArgument> params = new LinkedList<MoArgument>();
			ProcessMgr.syncCall(fOnPaintVM.VMId, fOnPaintVM.VMFuncIP, params);
			fCanvas = null;
		}
	}

	/**
	 * returns view name, a verbose, plain text description of the page. It
	 * might be empty if it's not disclosed by the publisher.
	 */
	public String GetViewName() {
		return fViewName;
	}

	/* Helper properties to access page fields */

	public String GetViewTitle() {
		return fViewTitle;
	}

	public Bitmap GetTitleImage() {
		return fTitleImage;
	}

	public String GetURL() {
		return fURL;
	}
	
	public void SetURL(String url) {
		fURL = url;
	}

	public int GetBackgroundColor() {
		return fBGColor;
	}

	public int GetTextColor() {
		return fTextColor;
	}

	public int GetLinkColor() {
		return fLinkColor;
	}

	public String GetCharset() {
		return fCharset;
	}

	public String GetReferURL() {
		return fRefererURL;
	}

	public int GetCacheValidSeconds() {
		return fCacheValidSecond;
	}

	public boolean IsCacheOffline() {
		return (fTypeFlags & CACHE_OFFLINE) == CACHE_OFFLINE;
	}

	public boolean IsClientSideURL() {
		return (fTypeFlags & CLIENT_SIDE_URL) == CLIENT_SIDE_URL;
	}

	public boolean IsNoCache() {
		return (fTypeFlags & NO_CACHE) == NO_CACHE;
	}

	public boolean IsNoPageUpDown() {
		return (fTypeFlags & NO_PAGE_UPDOWN) == NO_PAGE_UPDOWN;
	}

	public boolean IsListNavigation() {
		return (fTypeFlags & LIST_NAVIGATION) == LIST_NAVIGATION;
	}

	public boolean IsSupportSmileys() {
		return (fTypeFlags & SUPPORT_SMILEYS) == SUPPORT_SMILEYS;
	}

	public boolean IsNoScrollBar() {
		return (fTypeFlags & NO_SCROLLBAR) == NO_SCROLLBAR;
	}

	public boolean IsNoDefaultFocus() {
		return (fTypeFlags & NO_DEFAULT_FOCUS) == NO_DEFAULT_FOCUS;
	}

	public boolean IsCacheImageOffline() {
		return (fTypeFlags & CACHE_IMAGES_OFFLINE) == CACHE_IMAGES_OFFLINE;
	}

	public boolean IsDiabledScroll() {
		return (fTypeFlags & DISABLE_SCROLL) == DISABLE_SCROLL;
	}

	public int GetTypeFlags() {
		return fTypeFlags;
	}

	/**
	 * Stores the flags and immediately posts a scrollbar update to the UI thread, so the
	 * NO_SCROLLBAR bit takes effect without a separate call.
	 */
	public void SetTypeFlags(int f) {
		fTypeFlags = f;
		SetScrollbility(!IsNoScrollBar());
	}
	
	public void setHomePage() {
	    // ORs extra bits into the page flag returned by getPageFlag, keeping the bits already set.
	    flag |= 0x05;
	}

	public int GetDocWidth() {
		return fDocWidth;
	}

	public int GetDocHeight() {
		return fDocHeight;
	}

	public boolean IsLoading() {
		return fIsLoading;
	}

	public ICommandHandler GetCommandhandler() {
		return this.fCommandHandler;
	}

	public void SetCommandhandler(ICommandHandler value) {
		fCommandHandler = value;
	}

	public MoButton GetRightSoftKey() {
		return fRightSoftKey;
	}

	public void SetRightSoftKey(MoButton value) {
		fRightSoftKey = value;
	}

	public byte[] GetPageHash() {
		return this.fPageHash;
	}

	public MoFrameSet GetMoFrameSet() {
		return fFrameSet;
	}
	
	public void SetPushPort(String value) {
        // Only assigns when the value differs; the new port is not registered here, regPushPort
        // must be called for that.
        if (!fPushPort.equals(value)) {
        	fPushPort = value;
        }
    }
	
	/**
	 * Registers the current push port with this view's id as the key; clear unregisters the same
	 * key.
	 */
	public final void regPushPort() {
		PushProxy.i().regPushPort(Integer.toString(getId()), fPushPort, null);
	}

	public String GetPushPortIconURL() {
		return this.fPushPortIconUrl;
	}

	public void SetPushPortIconURL(String value) {
		this.fPushPortIconUrl = value;
	}

	/* MoObject general implementation */

	public void load(BytesReader reader) {
		try {
			Util.ParseTLVShort(reader, this);

		} catch (Exception ex)
		{
			MoLog.e(LOG_TAG, "SVPage load parsing error", ex);
		}
		

	}

	/** parse LocalPage, set linealSubItems and allItems */
	public int loadItems(SVPage parentPage, BytesReader reader) {
		// All item structures are emptied first, so a reload through this method replaces the
		// previous item set instead of adding to it.
		fLinealSubItems.clear();
		fAllItems.clear();
		fFloatingViews.clear();
		fInnerFrames.clear();
		
		currentMoBlock = null;
		currentMoGroup = null;
		moblockSupportSmileys = false;
		MoProcess prc ;
		int _pid = -1;
		// Group-start blocks that arrive closed are collected here and collapsed only after the
		// whole stream is read, because collapsing walks the complete lineal item list.
		ArrayList<MoBlock> blocksTobeClosed = new ArrayList<MoBlock>();
		try {
			while (reader.available() > 0) {
				SVItem _item = parseSVItem(reader);
				if (_item != null) {
					AppendItem(_item, false);
					if (_item instanceof MoFrame) {
						fInnerFrames.add((MoFrame) _item);
						// A frame reserves 1000 ranks. parseSVItem gave the frame rank R and moved
						// the counter to R+1, so after this the next item gets R+1001, leaving R+1
						// to R+1000 free for the frame's own items inserted by LoadFrameItems.
						fCurrIndexRank+=1000;
					} else if (_item instanceof MoImage) {
						ArrayList<MoImage> _subImages = ((MoImage) _item)
								.GetSubImages();
						int _siCount = _subImages.size();
						// The parts of an image are added to fAllItems and registered by id, then
						// placed in the open group, else the open block, else at page level,
						// matching where AppendItem put the image itself.
						if(currentMoGroup!=null)
						{
							SVItem _si = null;
							for (int i = 0; i < _siCount; i++) {
								_si = _subImages.get(i);
								fAllItems.add(_si);
								RegisterItemWidthHtmlID(_si, _si.GetHTML_ID());
								currentMoGroup.AppendSubItem(_si);
							}
						}
						else if(currentMoBlock!=null)
						{
							SVItem _si = null;
							for (int i = 0; i < _siCount; i++) {
								_si = _subImages.get(i);
								fAllItems.add(_si);
								RegisterItemWidthHtmlID(_si, _si.GetHTML_ID());
								currentMoBlock.AppendSubItem(_si);
							}
						}
						else
						{
							for (int i = 0; i < _siCount; i++) {
								appendItem(_subImages.get(i), true, true, false);
							}
							// Page-level image parts take up ranks too, so the counter skips past
							// them; for example three parts after an image with rank 10 move the
							// next item's rank on by 3.
							fCurrIndexRank += _siCount;
						}
					} else if (_item instanceof MoByteCode) {
						MoByteCode code = (MoByteCode) _item;
						if (code.GetBytes() != null) {
						    // Bytecode is parsed into a new process owned by the parent page when
						    // one is given, so that the parent's clear stops it; the returned pid
						    // is what loadItems reports to the caller.
						    prc = new MoProcess(parentPage==null?this:parentPage);
							prc.parse(code.GetBytes());
							_pid = prc.getPid();
							if(parentPage==null)
							    addVM(_pid);
							else
								parentPage.addVM(_pid);
						}
						// The bytecode item is cleared once its process exists; only the process
						// keeps the code.
						_item.Clear();
					}
					else if(_item instanceof MoTabSet)
					{
						MoTabSet tab = (MoTabSet)_item;
						// Tab URLs are resolved against fURL, which the header read by load has
						// already set.
						tab.normalize(fURL);
					}
					else if (_item instanceof MoBlock)
					{
						MoBlock _blk = (MoBlock)_item;
						if(_blk.IsGroupStart() && !_blk.IsOpened())
						{
							blocksTobeClosed.add(_blk);
						}
					}
					
					if(_item.IsAbsoluteXYMode())
					{
						// Absolute-position items are registered as floating views on the UI
						// thread, after they are appended.
						new UITask(this, MSG_SET_ABSOLUTEXYMODE).Post(_item);
					}
					
				} else {
					MoLog.i(LOG_TAG, "SVPage.FromStream, can not parse item");
				}
			}
			
			// two-times parsing for frame items
			for (MoFrame frm : fInnerFrames) {

				// Frames are loaded only after every top-level item is in place, because loading
				// inserts the frame's items right after the frame in the lineal list.
				frm.LoadFrame(false);

			}
			
			int count = blocksTobeClosed.size();
			for(int i=0;i<count;i++)
			{
				MoBlock.SetBlockIsOpen(fLinealSubItems, blocksTobeClosed.get(i),false, false);
			}
		} catch (Throwable ex)
		{
			MoLog.e(LOG_TAG, "SVPage FromStream parsing error", ex);
			// On a parse failure, the open block and group are dropped so a later append does not
			// land in a half-built container; items already appended stay in the page.
			currentMoBlock = null;
			currentMoGroup = null;

		}

		// The page leaves the loading state even after a parse failure; the return value is the
		// pid of the last bytecode process, or -1 when the stream had none.
		fIsLoading = false;
		return _pid;
	}

	public int FromStream(BytesReader reader, boolean loadItems) {
		return FromStream(null, reader, loadItems);
	}

	/**
	 * Reads the header first and then, only when loadItems is true, the items; the header must
	 * come first because item parsing uses fURL and the type flags. Returns -1 when items are not
	 * loaded.
	 */
	public int FromStream(SVPage parentPage, BytesReader reader,
			boolean loadItems) {
		fIsLoading = true;
		load(reader);
		return !loadItems ? -1 : loadItems(parentPage, reader);
	}

	@Override
	public void ParseTLVField(byte tag, byte[] data) {
		try {
			switch (tag) {
			case 0:
				break;
			case 1:
				fViewName = StringUtils.FromUTF8(data);
				break;
			case 2:
				fViewTitle = StringUtils.FromUTF8(data);
				break;
			case 3:
				if (data.length > 0) {
					fTitleImage = BitmapFactory.decodeByteArray(data, 0,
							data.length);
				} else {
					fTitleImage = UIC.EmptyBitmap;
				}
				break;
			case 4:
				fURL = StringUtils.FromUTF8(data);
				break;
			case 5:
				SetTypeFlags(Util.toInt(data));
				break;
			case 6:
				fBGColor = Util.toColor(data);
				// The background color change touches the view, so it is posted to the UI thread
				// instead of being applied during parsing.
				new UITask(this, MSG_SET_BG_COLOR).Post(fBGColor);
				break;
			case 7:
				fTextColor = Util.toColor(data);
				break;
			case 8:
				fLinkColor = Util.toColor(data);
				break;
			case 9:
				fCharset = StringUtils.FromUTF8(data);
				break;
			case 10:
				fRefererURL = StringUtils.FromUTF8(data);
				break;
			case 11:
				fCacheValidSecond = Util.toInt(data);
				break;
			case 12: {
				// Replaces the menu list built in the constructor; empty data makes it null.
				fPageMenus = parsePageMenus(data);				
			}
				break;
			case 13: {
				fTitleBackColor = Util.toColor(data);
			}
				break;
			case 14: {
				fTitleForeColor = Util.toColor(data);
			}
				break;
			case 15: {
				fMenuBarBackColor = Util.toColor(data);
			}
				break;
			case 16: {
				fMenuBarForeColor = Util.toColor(data);
			}
				break;
			case 17: {
				fMenuBackColor = Util.toColor(data);
			}
				break;
			case 18: {
				fMenuForeColor = Util.toColor(data);
			}
				break;
			case 19:
				fRightSoftKey = parseRightSoftkey(data);
				break;
			case 20:
				fPageHash = data;
				break;
			case 21:
				fPushPort = StringUtils.FromUTF8(data);
				break;
			case 22:
				fPushPortIconUrl = StringUtils.FromUTF8(data);
				break;
			default:
				MoLog.e(LOG_TAG, "CAN NOT parse this Attribute"
						+ String.valueOf(tag));
				break;
			}
		} catch (Exception ex) {
			MoLog.e(LOG_TAG, "exception while reading and parsing attributes ",
					ex);
		}
	}

	/**
	 * Message codes handled by handleUITask.
	 */
	protected static final int MSG_APPEND_SUB_ITEM = 108;
	protected static final int MSG_INIT_FOCUS = 109;
	protected static final int MSG_SET_ABSOLUTEXYMODE = 110;
	/**
	 * Reads one type byte and creates the matching item, then gives it the next index rank and
	 * lets it load its own attributes. Reserved and pop-group markers return null without reading
	 * anything more, while unknown types have their attributes skipped so the reader stays aligned
	 * with the next item.
	 */
	public SVItem parseSVItem(BytesReader reader) throws ParseException {
		SVItem rValue = null;// Factory to creates other types
		
		int itemType = reader.readByte();
		switch (itemType) {
		case UIC.ITEM_TYPE.ITEM_RESERVED:
		case UIC.ITEM_TYPE.ITEM_POPGROUP:
			break;
		case UIC.ITEM_TYPE.ITEM_TEXT:
			rValue = new MoText();
			break;
		case UIC.ITEM_TYPE.ITEM_BAR:
			rValue = new Bar();
			break;
		case UIC.ITEM_TYPE.ITEM_BUTTON:
			rValue = new MoButton();
			// Interactive items get the page as parent at creation, so they can reach it while
			// loading their attributes.
			rValue.SetParent(this);
			break;
		case UIC.ITEM_TYPE.ITEM_CHECKBOX:
			rValue = new CheckBox();
			rValue.SetParent(this);
			break;
		case UIC.ITEM_TYPE.ITEM_IMAGE:
			rValue = new MoImage();
			rValue.SetParent(this);
			break;
		case UIC.ITEM_TYPE.ITEM_TEXTFIELD:
			rValue = new TextField();
			break;
		case UIC.ITEM_TYPE.ITEM_SELECTION:
			rValue = new Selection();
			break;
		case UIC.ITEM_TYPE.ITEM_HIDDEN:
			rValue = new Hidden();
			break;
		case UIC.ITEM_TYPE.ITEM_MOLISTITEM:
			rValue = new MoListItem();
			break;
		case UIC.ITEM_TYPE.ITEM_MOTIME:
			rValue = new MoTime();
			break;
		case UIC.ITEM_TYPE.ITEM_MOBLOCK:
			rValue = new MoBlock();
			break;
		case UIC.ITEM_TYPE.ITEM_MOGROUP:
			rValue = new MoGroup();
			break;
		case UIC.ITEM_TYPE.ITEM_MOFRAMESET:
			// Frame sets and tab sets are also remembered in fields; a second one in the same
			// stream replaces the first.
			fFrameSet = new MoFrameSet();
			rValue = fFrameSet;
			rValue.SetParent(this);
			break;
		case UIC.ITEM_TYPE.ITEM_MOFRAME:
			rValue = new MoFrame();
			break;
		case UIC.ITEM_TYPE.ITEM_MOBYTECODE:
			rValue = new MoByteCode();
			break;
		case UIC.ITEM_TYPE.ITEM_MOCOLUMN:
			rValue = new MoColumn();
			break;
			
		case UIC.ITEM_TYPE.ITEM_TABSET:
			tabs = new MoTabSet();
			rValue = tabs;
			break;
		default: {
			SVItem.SkipAttributes(reader);
			MoLog.i(LOG_TAG, "parseSVItem: unknown item, type=" + itemType);
			break;
		}
		}

		if (rValue != null) {
			rValue.SetIndexRank(fCurrIndexRank++);
			rValue.load(reader);
		}

		return rValue;
	}

	/**
	 * Decides where a new item belongs, tracking open blocks and groups: items go into the open
	 * block first, then the open group, else to page level. MoGroup and MoBlock items open or
	 * close those containers and add separator bars, and fromVM makes any view changes go through
	 * the UI thread.
	 */
	public void AppendItem(SVItem item,boolean fromVM) {
		if (item instanceof MoText) {
			MoText thisText = (MoText) item;
			// Smileys are enabled when the page, the text's own styles or the open block allows
			// them, and only when the text value is empty.
			if ((IsSupportSmileys() || thisText.GetExtraStyles()
					.SupportSmileys() || (currentMoBlock != null && moblockSupportSmileys))
					&& Util.isEmpty(thisText.GetValue())) {
				thisText.SetIsSupportSmileys(true);
			}

			if (currentMoBlock != null) {
				currentMoBlock.AppendSubItem(item);
				appendItem(item, false, true,fromVM);
			} else if (currentMoGroup != null) {
				currentMoGroup.AppendSubItem(item);
				appendItem(item, false, true,fromVM);
			} else {
				appendItem(item, true, true,fromVM);
			}
		} else if (item instanceof MoGroup) {
			MoGroup thisGroup = (MoGroup) item;

			// A group-end marker closes the group; a group start opens it and is preceded by a bar
			// unless the previous top-level item is already a bar. Either way the group item
			// itself is added at page level, and any open block is closed.
			if (thisGroup.IsGroupEnd()) {
				this.currentMoGroup = null;
			} else {
				this.currentMoGroup = thisGroup;

				// add bar if the last view isn't an bar
				SVItem lastLinealItem = null;
				if (fLinealSubItems.size() > 0) {
					lastLinealItem = fLinealSubItems
							.get(fLinealSubItems.size() - 1);
				}
				if (lastLinealItem != null && !(lastLinealItem instanceof Bar)) {
					appendItem(new Bar(this, 4), true, true,fromVM);
				}
			}
			appendItem(item, true, true,fromVM);

			this.currentMoBlock = null;
			moblockSupportSmileys = false;
		} else if (item instanceof MoBlock) {
			MoBlock thisBlock = (MoBlock) item;
			SVItem lastLinealItem = null;
			if (fLinealSubItems.size() > 0) {
				lastLinealItem = fLinealSubItems.get(fLinealSubItems.size() - 1);
			}
			boolean _isLastItemIsBlock = lastLinealItem != null
					&& lastLinealItem instanceof MoBlock;
			// Adjacent blocks share edges: the earlier one loses its rounded bottom and the new
			// one keeps one. For three blocks in a row, only the first has a rounded top and only
			// the last a rounded bottom.
			if(_isLastItemIsBlock) {
				((MoBlock) lastLinealItem).SetIsRoundBottom(false);
				thisBlock.SetIsRoundBottom(true);
			} else {
				thisBlock.SetIsRoundTop(true);
				thisBlock.SetIsRoundBottom(true);
			}
			
			// A block that starts sub-items becomes the open block; a bar is inserted before it
			// unless it directly follows another block, and it goes into the open group when there
			// is one.
			if (thisBlock.IsSubItemStart()) {
				moblockSupportSmileys = thisBlock.IsEnableSmileys();
				currentMoBlock = thisBlock;

				// add bar if the last view isn't a block
				if(currentMoGroup != null) {
					Bar _bar = new Bar(this, 4);
					if(!_isLastItemIsBlock) {
						currentMoGroup.AppendSubItem(_bar);
						appendItem(_bar, false, true,fromVM);
					}

					currentMoGroup.AppendSubItem(item);
					appendItem(item, false, true,fromVM);
				} else {
					if(!_isLastItemIsBlock) {
						appendItem(new Bar(this, 4), true, true,fromVM);
					}
					appendItem(item, true, true,fromVM);
				}
			} else {
				// A block without the start mark closes the open block and rounds its bottom; with
				// no block open it is placed like a starting block, in the group or at page level.
				if (currentMoBlock != null) {
					moblockSupportSmileys = false;
					currentMoBlock.SetIsRoundBottom(true);
					currentMoBlock = null;
				} else if(currentMoGroup != null) {
					Bar _bar = new Bar(this, 4);
					if(!_isLastItemIsBlock) {
						currentMoGroup.AppendSubItem(_bar);
						appendItem(_bar, false, true,fromVM);
					}

					currentMoGroup.AppendSubItem(item);
					appendItem(item, false, true,fromVM);
				} else {
					if(!_isLastItemIsBlock) {
						appendItem(new Bar(this, 4), true, true,fromVM);
					}
					appendItem(item, true, true,fromVM);
				}
			}
		} else if (currentMoBlock != null) {
			currentMoBlock.AppendSubItem(item);
			appendItem(item, false, true,fromVM);
		} else if (currentMoGroup != null) {
			currentMoGroup.AppendSubItem(item);
			appendItem(item, false, true,fromVM);
		} else {
			appendItem(item, true, true,fromVM);
		}
	}
	
	/**
	 * Every item goes to fAllItems and the id table. Only lineal items are also placed: at page
	 * level their view is attached (directly, or through MSG_INSERT_VIEW when fromVM is set),
	 * while inside a group they are inserted at the group's end.
	 */
	protected void appendItem(SVItem item, boolean isLinealItem,
			boolean ignoreLastGroup,boolean fromVM) {
		if(item.fParent == null || item.fParent == DummySubItemsContainer.i ) {
			item.SetParent(this);
		}
		fAllItems.add(item);
		if (isLinealItem) {

			ISubItemsContainer _ctn = this;
			// When ignoreLastGroup is false, the nearest group marker searched backwards from the
			// end decides the target: an open group start receives the item, a group end leaves it
			// at page level.
			if (!ignoreLastGroup && !(item instanceof MoGroup)) {
				synchronized (fLinealSubItems) {
					for (int i = fLinealSubItems.size() - 1; i > -1; --i) {
						SVItem _item = fLinealSubItems.get(i);
						if (_item instanceof MoGroup) {
							MoGroup _gp = (MoGroup) _item;
							if (_gp.IsGroupStart()) {
								_ctn = (ISubItemsContainer) _item;
							}
							break;
						}
					}
				}
			}

			if (_ctn == this) {
				fLinealSubItems.add(item);
				View _v = item.getView();
				if(_v!=null) {
					if (fromVM) {
						new UITask(this, MSG_INSERT_VIEW)
								.Post(new AppendItemParam(_v, null));
					} else {
						addView(_v);
					}
				}
			} else {
				if(fromVM) {
					new UITask(this, MSG_APPEND_SUB_ITEM).Post(new AppendSubItemParam(item, _ctn));
				} else {
					_ctn.InsertSubItem(item, Integer.MAX_VALUE);
				}
			}
		}

		// Registration comes last, so an item is findable by id only after it has been placed.
		RegisterItemWidthHtmlID(item, item.GetHTML_ID());
	}
	
	@Override
	public boolean OnItem(SVItem item, String confirmMsg) {
		SystemProxy.dismissVirtualKeyboard(0);
		VMRegistryEntry entry = getRegisteredVM(fOnItemVMRegistry, item
				.GetHTML_ID());
		// first in this chance
		if (onVM(entry, item)) {
			return true;
		} else if (fCommandHandler != null
				&& fCommandHandler.OnItem(item, confirmMsg)) {
			return true;
		} else {
			if (!StringUtils.isEmpty(item.GetURL())) {
				if (item instanceof ISubmissionToggler) {
					ISubmissionToggler toggler = (ISubmissionToggler) item;

					if (toggler.IsSubmittable()) {
						// The submission method falls back to GET when the item does not give one.
						String submitMethod = StringUtils.DefaultIfEmpty(
								toggler.GetSubmissionMethod(),
								"GET");
						int mode = 0;
						// Mode 4 is used when the item has a URL mode and targets a view other
						// than this page's own name; every other case uses 0x2020.
						if (item.GetURLMode() != 0
								&& (fViewName == null || !fViewName.equals(item
										.GetMoURLName()))) {
							mode |= 4;
						} else {
							mode |= 0x2020;
						}
						getOutputForSubmission(item, submitMethod, mode);
						return true;
					}

				}
				// simple http get
				int mode = 0;
				if (item.GetURLMode() != 0
						&& (fViewName == null || !fViewName.equals(item
								.GetMoURLName()))) {
					mode |= 4;
				} else {
					mode |= 0x2020;
				}
				openUrl(item.GetURL(), mode, confirmMsg);
				return true;
			}
		}
		return false;
	}

	/**
	 * Without a confirmation text the URL is executed at once, except in-page anchors starting
	 * with '#', which are ignored. With a text, a confirm dialog is shown whose OK action runs a
	 * command task with the same URL and mode.
	 */
	private void openUrl(String url, int mode, String confirmMsg)
	{
		if (StringUtils.isEmpty(confirmMsg)) {
			// in-page anchors are not opened
			if (url == null || !url.startsWith("#")) {
				CMDWrapper.executeCmds(
						getId()
						, url, GetURL(), mode);
			}
		} else {
			ConfirmWrapper toConfirm = new ConfirmWrapper();
			toConfirm.title = TSLProxy.trans("Confirm?");
			toConfirm.message = confirmMsg;
			DirectCMDTask task = new DirectCMDTask(getId()
					, url, GetURL(), mode);
			toConfirm.okTaskId = task.getId();
			CMDWrapper.showConfirmDialog(toConfirm, 0);
		}
	}
	
	/**
	 * Reads menu data as a count byte, then for each entry a tag count byte followed by tag bytes
	 * with short-length values: tag 1 holds a button, tag 2 a nested menu parsed recursively. An
	 * entry is kept only if its button parsed, and an error returns the entries read so far.
	 */
	private ArrayList<MoMenuItem> parsePageMenus(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}

		BytesReader reader = null;
		ArrayList<MoMenuItem> _menuItems = null;
		int pageId = getId();
		try {
			reader = new BytesReader(data);
			
			// The count is read as a single byte, so a menu level holds at most the byte's range
			// of entries.
			final int iCount = reader.readByte();
			
			_menuItems = new ArrayList<MoMenuItem>(iCount);
			for (int i = 0; i < iCount; i++) {
				MoMenuItem _currMenuItem = null;
				ArrayList<MoMenuItem> _currSubItems = null;

				int _btTagsCount = reader.readByte();
				for (int j = 0; j < _btTagsCount; j++) {
					final int tag = reader.readByte();
					final byte[] value = reader.readShortByte();
					if (tag == 0x1) {// BT
						BytesReader _btReader = null;						
						try {
							_btReader = new BytesReader(value);
							SVItem _svitem = parseSVItem(_btReader);
							if (_svitem != null && _svitem instanceof MoButton) {
								_svitem.SetParent(this);
								// Menu buttons are registered by id but not added to fAllItems, so
								// they can be found by script yet take no part in layout or
								// submission.
								RegisterItemWidthHtmlID(_svitem, _svitem.fHtml_id);
								_currMenuItem=new MoMenuItem(pageId, (MoButton)_svitem);
							}
						} catch (Exception e) {
							MoLog.e(LOG_TAG,
									"error when parsing menu item as a button", e);
						} finally {
							if (_btReader != null) {
								_btReader.close();
							}
						}
					} else if (tag == 0x2) {// Sub Menu
						_currSubItems = parsePageMenus(value);
					}
				}
				if(_currMenuItem!=null)
				{
					if(_currSubItems!=null)
					{
						_currMenuItem.SubMenus = _currSubItems;
					}
					_menuItems.add(_currMenuItem);
				}
			}
		} catch (Throwable e) {
			MoLog.e(LOG_TAG, "error when parsePageMenus", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return _menuItems;
	}
	
	/**
	 * Parses the right soft key as a single item; anything other than a MoButton, an empty buffer
	 * or a parse error gives null.
	 */
	private MoButton parseRightSoftkey(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}

		MoButton _bt = null;
		BytesReader reader = null;
		try {
			reader = new BytesReader(data);
			SVItem _item = parseSVItem(reader);
			if (_item != null && _item instanceof MoButton) {
				_bt = (MoButton) _item;
				_bt.SetParent(this);
				RegisterItemWidthHtmlID(_bt, _bt.fHtml_id);
			}
		} catch (Exception e) {
			MoLog.e(LOG_TAG, "error when parsing right soft key as MoButton", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return _bt;
	}

	@Override
	public void ItemStateChanged(SVItem item) {

		VMRegistryEntry entry = getRegisteredVM(fOnItemStateChagedVMRegistry,
				item.GetHTML_ID());
		onVM(entry, item);
	}

	@Override
	public void ItemFocused(SVItem item) {
		
		// The focused id is recorded before the VM callback runs, so getFocusItem already returns
		// this item inside the callback.
		fFocusedItemId = item.fHtml_id;

		VMRegistryEntry entry = getRegisteredVM(fOnItemFocusedVMRegistry, item
				.GetHTML_ID());
		onVM(entry, item);
		
	}

	@Override
	public void ItemUnfocused(SVItem item) {

		if(fFocusedItemId==item.fHtml_id)
		{
			fFocusedItemId = "";
		}

		VMRegistryEntry entry = getRegisteredVM(fOnItemUnFocusedVMRegistry,
				item.GetHTML_ID());
		onVM(entry, item);
	}

	@Override
	public void ItemInputFinished(SVItem item) {

		VMRegistryEntry entry = getRegisteredVM(fOnItemInputFinishedVMRegistry,
				item.GetHTML_ID());
		onVM(entry, item);
	}

	/**
	 * Shows a cancellable progress dialog, collects the form's name-value pairs, records the mode
	 * and message id in history, then sends the form either as an HTTP body or as a packet built
	 * by BrowserPacket. An empty form name sends no fields.
	 */
	private void getOutputForSubmission(SVItem sender, String method,
			int chargeMode) {
		String _formName = sender.fFormName;
		MoPairValues output = new MoPairValues();
		
		ProgressWrapper infor = new ProgressWrapper();
		infor.cancelTaskId = new CancelRequestTask().getId();
		infor.cancel = true;
		infor.title = TSLProxy.trans("Processing...");
		infor.intermediate = true;
		infor.initProgress = 80;
		CMDWrapper.showProgress(infor, 1);

		if (!StringUtils.isEmpty(_formName)) {
			for (int i=0;i<fAllItems.size();i++) {
				SVItem item = fAllItems.get(i);
				if(isItemSubmittable(item, sender, _formName)) {
					output.push(item.GetName(), item.GetOutputValueString());
				}
			}
		}

		// The same message id goes to history and to the packet, so the response can be matched to
		// this submission.
		long msgId = MessageId.getNextLId();
		String url = GetAbsoluteUrl(sender.GetURL());
		
		HistoryProxy.i().setMode(chargeMode);
		HistoryProxy.i().setMsgId(msgId);
		
		if (NetworkProxy.i().isHttpMode()) {
			// In HTTP mode the pairs become name=value joined by '&', with only values URL-encoded
			// in UTF-8; for example a=1 and b="x y" give "a=1&b=x+y".
			StringBuffer buf = new StringBuffer();
			int cnt = output.size();
			for (int i = 0; i < cnt; i++) {
				buf.append(output.get(i).name);
				buf.append("=");
				try {
					buf.append(URLEncoder.encode(output.get(i).value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
				if (i != cnt - 1)
					buf.append("&");
			}
			
			HistoryProxy.i().setCurUrl(url, 15L, 0x4);
			HTTPProxy.i().sendPacket(url, buf.toString(), method, 6);
		} else {
			MonetPacket pkt = BrowserPacket.genSubmitPacket(Long
					.toString(msgId), url, method, output);
			NetworkMonitor.reg(msgId, url);
			NetworkProxy.i().sendPacket(pkt);
		}

	}

	/**
	 * An item takes part when its form name contains the sender's form name as a substring, and it
	 * is either the sender itself or not a submit toggler, so other submit buttons of the same
	 * form are left out.
	 */
	private boolean isItemSubmittable(SVItem item, SVItem submitItem, String formName)
	{
		return (item.fFormName != null && item.fFormName.indexOf(formName) >= 0
				&& (item == submitItem || !(item instanceof ISubmissionToggler)));
	}
	
	/**
	 * Posted to the UI thread because it changes the parent SmartView's scrollbar.
	 */
	public void SetScrollbility(boolean enabled) {
		new UITask(this, MSG_SCROLLBILITY).Post(enabled);
	}

	/**
	 * Resolves a possibly relative URL against this page's URL.
	 */
	public String GetAbsoluteUrl(String url) {
		return Util.normalizeURL(url, GetURL());
	}

	/** Sets images from the memory or disk cache and collects the urls still to be fetched **/
	public void SetImagesFromCacheAndFetchFromServerIfNeeded(
			boolean fetchFromServerNeeded,
			HashMap<String, short[]> tobeFetcheds, boolean triggerOnImageLoaded) {
		// Each image-bearing item has up to three slots: main image at its requested size,
		// secondary image at size {0,0} and, for MoBlock, a right image. Each missing slot is
		// looked up in the page memory cache, then the disk cache (copying hits into memory), and
		// if still missing its URL is added to tobeFetcheds when fetching is allowed. Frames
		// collect their own URLs.
		try {
			short[] _oriSize = {0,0};
			for (int i=0;i<fAllItems.size();i++) {
				IImageUrlable item = null;
				SVItem _svitem = fAllItems.get(i);

				//if required,get the url or cached picture of the SVItem
				if (_svitem instanceof IImageUrlable) {
					item = (IImageUrlable) _svitem;
				} else {
					continue;
				}
				if (item != null) {
					if (item instanceof MoFrame) {

						item.GetImageURLs(fetchFromServerNeeded,
								fImageObjectCache, tobeFetcheds);
					} else {
						String url;
						Bitmap bmp;
						short[] _size;
						ImageCacheItem loadedCache;

						if (!item.IsMainImageReady()) {
							url = GetAbsoluteUrl(item.GetMainImageURL());
							if (!StringUtils.isEmpty(url)) {
								ImageCacheItem cached = fImageObjectCache
										.get(url);
								bmp = null;
								_size = item.GetImageSize();
								if (cached != null) {
									bmp = cached.GetImage(_size);
								}
								if (bmp != null) {
									item
											.SetMainImageObject(bmp);
								} else {
									// Load from CacheProxy
									loadedCache = CacheProxy
											.readImageCache(url);
									if (loadedCache!=null) {
										bmp = loadedCache.GetImage(_size);
									}
									if (bmp != null) {
										item
												.SetMainImageObject(bmp);
										// cache loaded image into memory
										fImageObjectCache.put(url,
												loadedCache);
									} else {
										if (fetchFromServerNeeded) {
											tobeFetcheds.put(url, _size);
										}
									}
								}
							}
						}
						if (!item.IsSecondaryImageReady()) {
							url = GetAbsoluteUrl(item.GetSecondaryImageURL());
							if (!StringUtils.isEmpty(url)) {
								ImageCacheItem cached = fImageObjectCache
										.get(url);
								bmp = null;
								_size = _oriSize;
								if (cached != null) {
									bmp = cached.GetImage(_size);
								}
								if (bmp != null) {
									item
											.SetSecondaryImageObject(bmp);
								} else {
									// Load from CacheProxy
									loadedCache = CacheProxy
											.readImageCache(url);
									if (loadedCache!=null) {
										bmp = loadedCache.GetImage(_size);
									}
									if (bmp != null) {
										item
												.SetSecondaryImageObject(bmp);
										// cache loaded image into memory
										fImageObjectCache.put(url,
												loadedCache);
									} else {
										if (fetchFromServerNeeded) {
											tobeFetcheds.put(url, _size);
										}
									}
								}
							}
						}
						if (item instanceof MoBlock
								&& !((MoBlock) item).IsRightImageReady()) {
							MoBlock _blk = (MoBlock) item;
							url = GetAbsoluteUrl(_blk
									.GetRightImageUrl());
							if (!StringUtils.isEmpty(url)) {
								loadedCache = fImageObjectCache
										.get(url);
								bmp = null;
								_size = _blk
										.GetRightImageSize();
								if (loadedCache != null) {
									bmp = loadedCache.GetImage(_size);
								}
								if (bmp != null) {
									_blk
											.SetRightImageObject(bmp);
								} else {
									// Load from CacheProxy
									loadedCache = CacheProxy
											.readImageCache(url);
									if (loadedCache!=null) {
										bmp = loadedCache.GetImage(_size);
									}
									if (bmp != null) {
										_blk
												.SetRightImageObject(bmp);
										// cache loaded image into memory
										fImageObjectCache.put(url,
												loadedCache);
									} else {
										if (fetchFromServerNeeded) {
											tobeFetcheds.put(url, _size);
										}
									}
								}
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			MoLog.e(LOG_TAG, "error when get images or urls", ex);
		}
		// The memory cache is trimmed once per pass rather than per insertion, so it can hold more
		// than 20 entries during the loop.
		fixImageObjectCache();
		// nothing left to load from the server
		if (!fetchFromServerNeeded || tobeFetcheds.size() == 0) {
			// The image-loaded event fires here only when nothing is left to fetch; otherwise it
			// waits for SetImages after the server answers.
			if (triggerOnImageLoaded) {
				onImagesLoaded();
			}
		} 
	}

	// Sets the images onto UI from CacheData Structure.

	@Override
	public void SetImages(HashMap<String, ImageCacheItem> htUrlImages) {
		// Go through all items on this view and set the picture bytes from the
		// cache passed
		
		short[] _oriSize = {0,0};
		for (int i=0;i<fAllItems.size();i++) {
			IImageUrlable item = null;
			SVItem _svItem = fAllItems.get(i);
			
			if (_svItem instanceof IImageUrlable) {
				item = (IImageUrlable) _svItem;
			} else {
				continue;
			}
			if (item != null) {
                if (item instanceof MoFrame) {
                    item.SetImagesWith_URL_Imagebytes_HashTable(htUrlImages, fImageObjectCache);
                } else {
                    String url = GetAbsoluteUrl(item.GetMainImageURL());
                    Bitmap bmp;

                    if (!item.IsMainImageReady() && url != null) {

                    	ImageCacheItem cached = fImageObjectCache
								.get(url);
						Bitmap cachedBmp = null;
						if (cached != null) {
							cachedBmp = cached
									.GetImage(item
											.GetImageSize());
						}
						if (cachedBmp != null) {
							item
									.SetMainImageObject(cachedBmp);
						} else {
                            ImageCacheItem fetched = htUrlImages.get(url);
                            if (fetched != null) {
                                bmp = fetched
	                                    .GetImage(item
	                                            .GetImageSize());
	                            if (bmp != null) {
	                                item
	                                        .SetMainImageObject(bmp);
                                    // cache loaded image into memory
                                    fImageObjectCache.put(url, fetched);
	                            }
	                        }
						}
                    }

                    url = GetAbsoluteUrl(item.GetSecondaryImageURL());
                    if (!item.IsSecondaryImageReady() && url != null) {
                    	ImageCacheItem cached = fImageObjectCache
								.get(url);
						Bitmap cachedBmp = null;
						if (cached != null) {
							cachedBmp = cached
									.GetImage(_oriSize);
						}
						if (cachedBmp != null) {
							item
									.SetSecondaryImageObject(cachedBmp);
						} else {
                            ImageCacheItem fetched = htUrlImages.get(url);
                            if (fetched != null) {
                                bmp = fetched
	                                    .GetImage(_oriSize);
	                            if (bmp != null) {
	                                item
	                                        .SetSecondaryImageObject(bmp);
                                    // cache loaded image into memory
                                    fImageObjectCache.put(url, fetched);
	                            }
	                        }
						}
                    }
                    if (item instanceof MoBlock && !((MoBlock) item).IsRightImageReady()) {
                        MoBlock _blk = (MoBlock) item;
                        url = GetAbsoluteUrl(_blk.GetRightImageUrl());
                        ImageCacheItem cached = fImageObjectCache.get(url);
						bmp = null;
						if (cached != null) {
							bmp = cached.GetImage(_blk
									.GetRightImageSize());
						}
                        if (bmp != null) {
                            _blk.SetRightImageObject(bmp);
                        } else {
                            ImageCacheItem fetched = htUrlImages.get(url);
                            if (fetched != null) {
                                bmp = fetched
	                                    .GetImage(_blk
	                                            .GetRightImageSize());
	                            if (bmp != null) {
	                                _blk.SetRightImageObject(bmp);
                                    // cache loaded image into memory
                                    fImageObjectCache.put(url, fetched);
	                            }
	                        }
                        }
                    }
                }
            }
		}
		
		fixImageObjectCache();
		onImagesLoaded();
	}
	
	/**
	 * Places the visible top-level items line by line. Left-aligned and right-aligned items use
	 * separate x cursors, a newline value of 1 or 3 moves both cursors to the line start, and
	 * MoColumn items split the width into side-by-side columns until an end-of-group column
	 * returns to the full width below the tallest column. The document height is the lowest bottom
	 * edge among non-column items.
	 */
	public void moLayout(MoLayoutAttrs attrs) {
		if(!fIsPreparingDisabled) {
			int startXLeft = 0, startXRight, newLineX = 0, startYLeft, newLineY = 0, docWidth = attrs.Width, _currDocWidth = attrs.Width, rightSizeLeft;
			startYLeft=0;
			startXRight = newLineX;
			int docHeight = 0;
			MoColumn _currColumn = null;
			
			// Marks a layout as in progress so delItem, moveItem and LoadFrameItems wait before
			// changing fLinealSubItems.
			lockForWriting();
			
			// Reads the scroll offset of the parent view, so the page has to be attached to a
			// parent when this runs.
			attrs.SVScrollY = ((View)getParent()).getScrollY();
			
			try {
				for (int i=0;i<fLinealSubItems.size();i++) {
					boolean bRightAligned;
					SVItem item = fLinealSubItems.get(i);
					if (item.IsVisable()) {
						
						bRightAligned = item.GetAlignment() == 2;

						if (item.GetNewLine() == 1
								|| item.GetNewLine() == 3) {
							// newline
							startXLeft = newLineX;
							startXRight = newLineX;
							startYLeft = newLineY;
							if (_currColumn != null) {
								rightSizeLeft = _currColumn
										.GetWidth();
							}
						}
						if (item instanceof MoColumn) {
							// The first column starts at the current line start; a later column
							// starts right of the previous one, at its top, and inherits how far
							// down that column's content already reaches.
							if (_currColumn == null) {
								startXLeft = newLineX;
								startXRight = newLineX;
								startYLeft = newLineY;
							} else {
								startXLeft = newLineX = _currColumn.GetX()
										+ _currColumn.GetWidth();
								startXRight = newLineX;
								startYLeft = newLineY = _currColumn.GetY();
								((MoColumn) item)
										.SetNextNewLineY(_currColumn.GetNextNewLineY());
							}
							// An end-of-group column closes the column run: the cursors go back to
							// x 0 at the deepest line any column reached, and items get the full
							// width again.
							if (((MoColumn) item).IsEndOfGroup()) {
								startXLeft = newLineX = 0;
								startXRight = newLineX;
								startYLeft = newLineY = _currColumn
										.GetNextNewLineY();
								_currDocWidth = docWidth;
								_currColumn = null;
							} else {
								attrs.StartX = bRightAligned ? startXRight
										: startXLeft;
								attrs.StartY = startYLeft;
								attrs.NewLineX = newLineX;
								attrs.NewLineY = newLineY;
								attrs.Width = docWidth;
								item.moLayout(attrs);
								_currColumn = (MoColumn) item;
								_currDocWidth = item.GetWidth();

							}
						} else {

							attrs.StartX = bRightAligned ? startXRight
									: startXLeft;
							attrs.StartY = startYLeft;
							attrs.NewLineX = newLineX;
							attrs.NewLineY = newLineY;
							// Items inside a column are laid out within the column's width instead
							// of the document width.
							attrs.Width = _currDocWidth;

							item.moLayout(attrs);

							if (bRightAligned) {
								startXRight = attrs.NextItemX;
							} else {
								startXLeft = attrs.NextItemX;
							}
							rightSizeLeft = newLineX + _currDocWidth
									- attrs.NextItemX;
							startYLeft = attrs.NextItemY;

							newLineY = attrs.NextNewLineY;

							// The column keeps the deepest next-line y of its items; that value
							// sets where content continues after the column group ends.
							if (_currColumn != null) {
								if (newLineY > _currColumn.GetNextNewLineY()) {
									_currColumn.SetNextNewLineY(newLineY);
								}
							}
							docHeight = Math.max(docHeight, item.GetY()
									+ item.GetHeight());
						}
					}
				}
				
				fDefultTextSize = UIC.DEFAULT_TEXT_SIZE;
			} catch (Throwable t) {
				MoLog.e(LOG_TAG, "layout error", t);
			} finally {
				// Released in finally so a failing item cannot leave writers waiting forever.
				unlockForWriting();
			}

			// The document width is the width the layout was asked for, not the widest item.
			fDocWidth = docWidth;
			fDocHeight = docHeight;
			
		}
	}
	
	@Override
	public void SetBlockIsOpen(MoBlock block, boolean v, boolean runInVM) {
		MoBlock.SetBlockIsOpen(fLinealSubItems, block, v, runInVM);
	}
	
	/**
	 * Blocks the caller while any layout pass holds the write lock; woken by unlockForWriting when
	 * the count drops to zero. A count made negative by clear never blocks.
	 */
	public void WaitForWritingEnabled() {
		synchronized (fLinealSubItems) {
			while (fWritingLockCount > 0) {
				try {
					fLinealSubItems.wait();
				} catch (Exception e) {
				}
			}
		}
	}
	
	private void lockForWriting() {
		synchronized (fLinealSubItems) {
			++fWritingLockCount;
		}
	}

	private void unlockForWriting() {
		synchronized (fLinealSubItems) {
			// The count never goes below zero here, so an unlock after clear set it to
			// Integer.MIN_VALUE also lands on zero.
			fWritingLockCount = fWritingLockCount <= 0 ? 0 : fWritingLockCount - 1;
			if (fWritingLockCount < 0) {
				fWritingLockCount = 0;
			}
			if (fWritingLockCount == 0) {
				fLinealSubItems.notifyAll();
			}

		}
	}
	
	
	/**
	 * Null ids return null before the lookup, since Hashtable does not accept null keys.
	 */
	public SVItem GetItemByHtmlID(String htmlId) {
		if (htmlId == null) {
			return null;
		}
		synchronized (fHtmlIdsToItem) {
			return fHtmlIdsToItem.get(htmlId);
		}
	}

	
	/**
	 * Items without an id are not registered; a second item with the same id replaces the first.
	 */
	public void RegisterItemWidthHtmlID(SVItem item, String htmlid) {
		if (!StringUtils.isEmpty(htmlid)) {
			synchronized (fHtmlIdsToItem) {
				fHtmlIdsToItem.put(htmlid, item);
			}
		}
	}

	public void UnRegisterItemHtmlID(String htmlid) {
		if (htmlid != null) {
			synchronized (fHtmlIdsToItem) {
				if (fHtmlIdsToItem.containsKey(htmlid)) {
					fHtmlIdsToItem.remove(htmlid);
				}
			}
		}
	}

	/**
	 * Updates the entry already registered for this id in place, or adds a new one, so each id
	 * keeps one entry per list.
	 */
	private void registerVM(LinkedList<VMRegistryEntry> registry,
			String htmlId, int vmId, int funcIP) {
		synchronized (registry) {
			Iterator<VMRegistryEntry> iter = registry.iterator();

			VMRegistryEntry entry;
			while (iter.hasNext()) {
				entry = iter.next();
				if (entry.Item_Html_Id.equals(htmlId)) {
					entry.VMFuncIP = funcIP;
					entry.VMId = vmId;
					return;
				}
			}
			registry.add(new VMRegistryEntry(htmlId, vmId, funcIP));
		}
	}

	/**
	 * An exact id match is returned at once; otherwise the last entry with an empty id is returned
	 * as a catch-all, and null when there is neither.
	 */
	private VMRegistryEntry getRegisteredVM(LinkedList<VMRegistryEntry> registry, String htmlId) {
		synchronized (registry) {
			VMRegistryEntry emptyIDEntry = null;
			Iterator<VMRegistryEntry> iter = registry.iterator();
			VMRegistryEntry entry;
			while (iter.hasNext()) {
				entry = iter.next();
				if (entry.Item_Html_Id!=null && entry.Item_Html_Id.equals(htmlId)) {
					return entry;
				} else if("".equals(entry.Item_Html_Id)) {
					emptyIDEntry = entry;
				}
			}
			return emptyIDEntry;
		}
	}

	/**
	 * Calls the VM function with the item's HTML id and its position in fAllItems; the click
	 * counts as handled when the VM returns anything other than zero. Unset entries (id or
	 * function at -1) are never called.
	 */
	private boolean onVM(VMRegistryEntry entry, SVItem item) {
		if (entry == null || entry.VMId <= -1 || entry.VMFuncIP <= -1) {
			return false;
		} else {
			int pid = entry.VMId;
			LinkedList<MoArgument> params = new LinkedList<MoArgument>();
			params.add(new MoArgument(
					(byte) 1, item
							.GetHTML_ID()));
			params.add(new MoArgument(
					(byte) 2, fAllItems
							.indexOf(item)));

			boolean hasListener = ProcessMgr.syncCall(pid, entry.VMFuncIP,
					params) == 0 ? false : true;
			return hasListener;
		}
	}
	

	/**
	 * Replaces a frame's items: the run of items right after the frame that belong to the frame's
	 * previous content is removed, then the frame page's items (minus a trailing bar) are moved in
	 * right after the frame, views included. frameItems is refilled with the new items so the next
	 * load can remove them.
	 */
	public void LoadFrameItems(MoFrame frame, SVPage framePage,
			ArrayList<SVItem> frameItems) {
		// Waits for any running layout before taking the lock, so the list is not changed while a
		// layout walks it.
		WaitForWritingEnabled();
		synchronized (fLinealSubItems) {
			int startIdx = fLinealSubItems.indexOf(frame) + 1;
			SVItem _currItem;
			int _nativeStartIdx = indexOfChild(frame.getView())+1;
			for (int i=startIdx;i<fLinealSubItems.size();i++) {
				_currItem = fLinealSubItems.get(i);
				// Removal stops at the first item that is not one of the frame's old items, so
				// only the contiguous run following the frame is removed.
				if(frameItems.contains(_currItem)) {
					_currItem.SetParent(DummySubItemsContainer.i);
					fLinealSubItems.remove(i--);
					UnRegisterItemHtmlID(_currItem.GetHTML_ID());
					View _v = _currItem.getView();
					if(_v!=null) {
						removeView(_v);
					}
				} else {
					break;
				}
			}

			// clear frame body margin
			
			if(framePage.fLinealSubItems.size() > 0 && framePage.fLinealSubItems.get(framePage.fLinealSubItems.size()-1) instanceof Bar) {
				framePage.fLinealSubItems.remove(framePage.fLinealSubItems.size()-1);
			}
			
			// insert the frame's items right after the frame
			View _v;
			// Items are inserted backwards at the same index so they keep their order, and they
			// take ranks right after the frame: a frame ranked 500 with three items gives them
			// 501, 502 and 503.
			int _indexRank = ((SVItem) frame).GetIndexRank() + framePage.fLinealSubItems.size();
			for (int i=framePage.fLinealSubItems.size()-1;i>=0;i--) {
				_currItem = framePage.fLinealSubItems.get(i);
				_currItem.SetParent(this);
				_currItem.SetIndexRank(_indexRank--);
				_v = _currItem.getView();
				if(_v!=null) {
					// A view can have only one parent, so it is detached from the frame page
					// before being added here.
					if(_v.getParent() == framePage) {
						framePage.removeView(_v);
					}
					addView(_v,_nativeStartIdx);
				}
				fLinealSubItems.add(startIdx, _currItem);
				RegisterItemWidthHtmlID(_currItem, _currItem.GetHTML_ID());
			}
			
			MoLog.i("SVPage", "added "+framePage.fLinealSubItems.size()+" views from frame "+frame.GetHTML_ID());

			frameItems.clear();
			frameItems.addAll(framePage.fLinealSubItems);
		}
	}

	/**
	 * Loads the frame page's images using this page's URL; when all were already cached, this page
	 * fires its own image-loaded event.
	 */
	public void LoadFrameImages(SVPage framePage) {
		if (framePage.loadImages(GetURL(), getId())) {
			onImagesLoaded();
		}
	}

	/**
	 * Marks images as loaded, calls the image-loaded VM listener if one is set (its errors are
	 * only logged) and schedules a redraw.
	 */
	protected void onImagesLoaded() {
		fIsImageLoaded = true;
		if (fOnImageLoadedVM.VMId > -1 && fOnImageLoadedVM.VMFuncIP > -1) {
			LinkedList<MoArgument> params = new LinkedList<MoArgument>();
			try {
				ProcessMgr.syncCall(fOnImageLoadedVM.VMId,
						fOnImageLoadedVM.VMFuncIP, params);
			} catch (Throwable e) {
				MoLog.e("SVPage", "onImagesLoaded", e);
			}
		}
		postInvalidate();
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		if (fOnKeyVM.VMId > -1 && fOnKeyVM.VMFuncIP > -1) {
			LinkedList<MoArgument> params = new LinkedList<MoArgument>();
			params.add(new MoArgument(
					(byte) 2, keyCode));
			params.add(new MoArgument(
					(byte) 2, keyCode));
			params.add(new MoArgument((byte) 1,
					String.valueOf(keyCode)));
			if (ProcessMgr.syncCall(fOnKeyVM.VMId, fOnKeyVM.VMFuncIP, params) > 0) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Maps a motion action to a VM touch code and calls the touch listener with the event type,
	 * position and previous position. Down gives pressed, move gives dragged, and up, outside or
	 * cancel give released only if a press was reported; for example an up without a prior down
	 * sends nothing and returns false.
	 */
	protected boolean OnTouch(int action,int x,int y,int px,int py)
	{
		if(fOnTouchVM.VMId>-1&&fOnTouchVM.VMFuncIP>-1)
		{
			int _evType = 0;
			if(action == MotionEvent.ACTION_DOWN)
			{
				_evType = ON_TOUCH_PRESSED;
				fIsTouchedDown = true;
			}
			else if(action == MotionEvent.ACTION_MOVE)
			{
				_evType = ON_TOUCH_DRAGGED;
			}
			else if((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_CANCEL ))
			{
				if(fIsTouchedDown)
				{
					fIsTouchedDown = false;
					_evType = ON_TOUCH_RELEASED;
				}
			}
			
			if(_evType!=0)
			{
				LinkedList<MoArgument> params = new LinkedList<MoArgument>();
				params.add(new MoArgument(
						(byte) 2, _evType));
				params.add(new MoArgument(
						(byte) 2, x));
				params.add(new MoArgument(
						(byte) 2, y));
				params.add(new MoArgument(
						(byte) 2, px));
				params.add(new MoArgument(
						(byte) 2, py));
				if (ProcessMgr.syncCall(fOnTouchVM.VMId, fOnTouchVM.VMFuncIP, params) > 0) {
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public void addMenuItem(String btnId, int priority) {
		SVItem _item = GetItemByHtmlID(btnId);
		int pageId = getId();
		if (_item != null && _item instanceof MoButton) {
			MoButton _bt = (MoButton) _item;
			MoMenuItem _mitem = new MoMenuItem(pageId, _bt);
			_mitem.priority = priority;
			synchronized (fPageMenus) {
				if (fPageMenus.size() == 0
						|| fPageMenus.get(fPageMenus.size() - 1).priority < priority) {
					fPageMenus.add(_mitem);
				} else {
					MoMenuItem _menuitem;
					boolean _added = false;
					for (int i = 0; i < fPageMenus.size(); i++) {
						_menuitem = fPageMenus.get(i);
						if (_menuitem.priority > priority) {
							fPageMenus.add(i, _mitem);
							_added = true;
							break;
						}
					}
					if (!_added) {
						fPageMenus.add(_mitem);
					}
				}
			}
			
			CMDWrapper.prepareMenu(0);
		}
	}

	@Override
	public void addVM(int vmId) {
		fAssociatedVMs.add(vmId);
	}

	@Override
	public void copyItem(String fromId, String newId)
			throws DuplicateIdException {

		SVItem _item = GetItemByHtmlID(fromId);

		GetItemByHtmlID(newId);
		
		CloneItem(_item, newId, true);
	}

	/**
	 * The copy is ranked after the last item in fAllItems, one higher, or 1000 higher when that
	 * item is a frame to skip the frame's reserved range. It is appended through the VM path, so
	 * its view is attached on the UI thread, and a floating copy is also registered as floating.
	 */
	public SVItem CloneItem(SVItem item, String newId, boolean lineal) {
		SVItem _newItem = null;
		if (item != null) {
			_newItem = item.Clone(newId);
			if (_newItem != null) {
				SVItem _lastItem;
				synchronized (fAllItems) {
					_lastItem = fAllItems.get(fAllItems.size()-1);
				}
				if (_lastItem instanceof MoFrame) {
					_newItem.SetIndexRank(_lastItem.GetIndexRank() + 1000);
				} else {
					_newItem.SetIndexRank(_lastItem.GetIndexRank() + 1);
				}
				if (lineal) {
					appendItem(_newItem, true, false, true);
				} else {
					appendItem(_newItem, false, false, true);
				}
				if (_newItem.IsAbsoluteXYMode()) OnFloatingItemChanged(_newItem);
				
			}			
		}
		
		return _newItem;
	}


	@Override
	public void delItem(String htmlId) {
		SVItem _item = GetItemByHtmlID(htmlId);
		if (_item != null) {

			WaitForWritingEnabled();
			
			synchronized (fAllItems) {
				fAllItems.remove(_item);
			}
			
			if(!StringUtils.isEmpty(_item.fHtml_id)) {
				UnRegisterItemHtmlID(_item.fHtml_id);
			}
			
			ISubItemsContainer _container = this;
			
			synchronized (fLinealSubItems) {
				SVItem _curr;
				int i;
				for (i=0;i<fLinealSubItems.size();i++) {
					_curr = fLinealSubItems.get(i);
					if (_curr == _item) {
						break;
					} else if (_curr instanceof ISubItemsContainer) {
						ISubItemsContainer _currContainer = (ISubItemsContainer) _curr;
						if (_currContainer.IndexOfSubItem(_item) > -1) {
							_container = _currContainer;
							break;
						}
					}
				}
				if (_container == this) {
					if (i > -1 && i < fLinealSubItems.size()) {
						fLinealSubItems.remove(i);
					}
					if(_item.fParent == this) {
						_item.SetParent(DummySubItemsContainer.i);
					}
					new UITask(this, MSG_DELETE_ITEM).Post(_item);
				} else {
					_container.RemoveSubItem(_item, true);
				}
			}
		}
	}

	@Override
	public void delMenuItem(String btnId) {

		SVItem _item = GetItemByHtmlID(btnId);
		if (_item != null && _item instanceof MoButton) {
			MoButton _bt = (MoButton) _item;
			synchronized (fPageMenus) {
				MoMenuItem _mitem;
				for (int i = 0; i < fPageMenus.size(); i++) {
					_mitem = fPageMenus.get(i);
					if (_mitem.BindedButton == _bt) {
						fPageMenus.remove(i);
						break;
					}
				}
			}
			CMDWrapper.prepareMenu(0);
		}
	}
	
	@Override
	public void disableAutoRepaint()
	{
		// Takes effect at once, unlike enabling, which goes through the UI thread so the pending
		// layout and redraw can be requested there.
		fIsPreparingDisabled = true;
	}


	@Override
	public void enableAutoRepaint()
	{
		enablePrepare(1);
	}

	@Override
	public void enablePrepare(int enable)
	{
		new UITask(this,MSG_SET_AUTOREPAINT).Post(enable);
	}

	@Override
	public SVItem getFocusItem() {
		return GetItemByHtmlID(this.fFocusedItemId);
	}

	@Override
	public String getFocusedItemId() {
		return this.fFocusedItemId;
	}

	@Override
	public int getItemIntValue(String htmlId, String field) {
		SVItem item = GetItemByHtmlID(htmlId);
		return item != null ? item.GetIntByFieldName(field) : 0;
	}

	@Override
	public String getItemStrValue(String htmlId, String field) {
		SVItem item = GetItemByHtmlID(htmlId);
		return item != null ? item.GetStringByFieldName(field) : null;
	}

	@Override
	public int getPageInt(String attName) {
		int rValue = 0;
		if (attName.equalsIgnoreCase("typeFlags")) {
			rValue = this.fTypeFlags;
		} else if (attName.equalsIgnoreCase("areAllImagesReady")) {
			boolean ready = true;
			
			synchronized (fAllItems) {
				for (int i=0;i<fAllItems.size();i++) {
					SVItem item = fAllItems.get(i);
					ready &= item.GetAreAllImagesReady();
				}
				
				rValue = ready ? 1 : 0;
				
			}
		} else if (attName.equalsIgnoreCase("runtimeFlags")) {
			rValue = GetRuntimeFlags();
		} else if (attName.equalsIgnoreCase("clientWidth")) {
			rValue = SystemProxy.getScreenW();
		} else if (attName.equalsIgnoreCase("clientHeight")) {
			rValue = SystemProxy.getScreenH();
		}
		return rValue;
	}

	@Override
	public String getPageStr(String attName) {
		String rValue = "";
		if (attName.equalsIgnoreCase("pushport")) {
			rValue = this.fPushPort;
		} else if (attName.equalsIgnoreCase("title")) {
			rValue = this.fViewTitle;
		} else if(attName.equalsIgnoreCase("pageUrl")) {
			rValue = GetAbsoluteUrl(fURL);
		}
		return rValue;
	}

	@Override
	public void hideMsgBox(String msgBoxId) {
		int id = Integer.parseInt(msgBoxId);
		if (id > 0) {
			MoProgress.stop(id);
			MessageBoxActivity.close(id);
		}
	}

	@Override
	public int itemExists(String htmlId) {
		SVItem _item = GetItemByHtmlID(htmlId);
		return _item == null ? 0 : 1;
	}

	// returns True if all images on this view is ready, false if it isn't.
	@Override
	public boolean loadImages(String parentPageURL, int parentSmartViewId) {
		boolean rValue = false;
		String _url ;
        HashMap<String, short[]> tobeFetcheds = new HashMap<String, short[]>();
		boolean _triggerOnImageLoaded = true;
		if (StringUtils.isEmpty(parentPageURL)) {
			_url = GetURL();
			parentSmartViewId = getId();
		} else {
			_url = parentPageURL;
			_triggerOnImageLoaded = false;
		}

		SetImagesFromCacheAndFetchFromServerIfNeeded(true, tobeFetcheds,_triggerOnImageLoaded);
		if (tobeFetcheds.size() > 0) {
			ImageRequest pr = new ImageRequest(this);
			pr.PageUrl = _url;
			pr.RequestInfos = tobeFetcheds;
			CMDWrapper.fetchImgs1by1(pr,0);
		} else {
			rValue = true;//all cached
		}

		return rValue;
	}

	

	@Override
	public void moveItem(String fromId, String toId, int beforeOrAfter) {
		SVItem fromItem = GetItemByHtmlID(fromId);
		SVItem toItem = GetItemByHtmlID(toId);

		if (fromItem != null && toItem != null && fromItem != toItem) {
			WaitForWritingEnabled();
			synchronized (fLinealSubItems) {
				int fromIndex = -1, toIndex = -1;

				ISubItemsContainer fromContainer = this, toContainer = this;
				SVItem _curr;
				int i;
				for (i=0;i<fLinealSubItems.size();i++) {
					_curr = fLinealSubItems.get(i);
					if (fromIndex < 0 && fromItem == _curr) {
						fromIndex = i;
					} else if (toIndex < 0 && toItem == _curr) {
						toIndex = i;
					} else if (_curr instanceof ISubItemsContainer) {
						ISubItemsContainer _container = (ISubItemsContainer) _curr;
						if (fromIndex < 0) {
							fromIndex = _container.IndexOfSubItem(fromItem);
							if (fromIndex > -1) {
								fromContainer = _container;
							}
						}
						if (toIndex < 0) {
							toIndex = _container.IndexOfSubItem(toItem);
							if (toIndex > -1) {
								toContainer = _container;
							}
						}
					}
					if (fromIndex > -1 && toIndex > -1) {
						break;
					}
				}
				
				if (fromIndex > -1 && toIndex > -1) {
					fromContainer.RemoveSubItem(fromItem, false);
					if (fromContainer == toContainer && fromIndex < toIndex) {
						--toIndex;
					}
					
					fromItem.SetIndexRank(toItem.GetIndexRank()+beforeOrAfter);
					toContainer.InsertSubItem(fromItem, toIndex + beforeOrAfter);
				}
			}
			// The redraw is requested only after the lock is released.
			prepare();
		}
	}

	
	@Override
	public void openItem(String htmlId) {
		SVItem _item = GetItemByHtmlID(htmlId);
		if (_item != null) {
			_item.Open();
		}
	}

	@Override
	public void openUrl(String url, int mode)
	{
		openUrl(url, mode, null);
	}
	
	@Override
	public void prepare() {
		if (!fIsPreparingDisabled) {
			CMDWrapper.redraw();
		}
	}

	@Override
	public void repaint() {
		postInvalidate();
	}

	@Override
	public void regOnFrameLoaded(String htmlId, int func, int vmId) {

		SVItem _item = this.GetItemByHtmlID(htmlId);
		if (_item != null && _item instanceof MoFrame) {
			MoFrame _frame = (MoFrame) _item;
			_frame.RegOnFrameLoaded(vmId, func);
		} else {
			MoLog
					.d("SVPage", "can not regOnFrameLoaded, no such frame : "+ htmlId);
		}
	}

	@Override
	public void regOnImageLoaded(int func, int vmId) {

		fOnImageLoadedVM.VMFuncIP = func;
		fOnImageLoadedVM.VMId = vmId;
		if (fIsImageLoaded) {
			onImagesLoaded();
		}
	}

	@Override
	public void regOnItem(int func, int vmId, String htmlId) {
		registerVM(fOnItemVMRegistry, htmlId, vmId, func);
	}

	@Override
	public void regOnItemFocused(int func, int vmId, String htmlId) {
		registerVM(fOnItemFocusedVMRegistry, htmlId, vmId, func);
	}

	@Override
	public void regOnItemStateChanged(int func, int vmId, String htmlId) {
		registerVM(fOnItemStateChagedVMRegistry, htmlId, vmId, func);
	}

	@Override
	public void regOnItemUnfocused(int func, int vmId, String htmlId) {
		registerVM(fOnItemUnFocusedVMRegistry, htmlId, vmId, func);
	}

	@Override
	public void regOnItemInputFinished(int func, int vmId, String htmlId) {
		registerVM(fOnItemInputFinishedVMRegistry, htmlId, vmId, func);
	}

	@Override
	public void regOnKey(int func, int vmId) {
		fOnKeyVM.VMFuncIP = func;
		fOnKeyVM.VMId = vmId;
	}

	@Override
	public void regOnLeave(int func, int vmId) {
		fOnLeaveVM.VMFuncIP = func;
		fOnLeaveVM.VMId = vmId;
	}

	@Override
	public void regOnPaint(int func, int vmId) {
		fOnPaintVM.VMFuncIP = func;
		fOnPaintVM.VMId = vmId;
	}

	@Override
	public void regOnShowMenu(int func, int vmId) {
		fOnShowMenuVM.VMFuncIP = func;
		fOnShowMenuVM.VMId = vmId;
	}

	@Override
	public void regOnShown(int func, int vmId) {
		fOnShownVM.VMFuncIP = func;
		fOnShownVM.VMId = vmId;
	}

	@Override
	public void regOnPushEx(int func, int vmId) {
		// Guarded by the entry's monitor because OnPushEx reads it under the same lock.
		synchronized (fOnPushexVM) {
			fOnPushexVM.VMFuncIP = func;
			fOnPushexVM.VMId = vmId;
		}
	}

	@Override
	public void regOnTouch(int func, int vmId) {
		synchronized (fOnTouchVM) {
			fOnTouchVM.VMFuncIP = func;
			fOnTouchVM.VMId = vmId;
		}
	}

	@Override
	public void OnPushEx(String port, String param) {
		synchronized (fOnPushexVM) {
			if (fOnPushexVM.VMId > -1 && fOnPushexVM.VMFuncIP > -1) {
				LinkedList<MoArgument> params = new LinkedList<MoArgument>();
				params.add(new MoArgument(
						(byte) 1, param));
				
				final ViewParent v = getParent();
				if(v!=null) {
					if(v instanceof SmartView) {
						SmartView sv = ((SmartView) v);
						sv.runPushVM(fOnPushexVM.VMId, fOnPushexVM.VMFuncIP, params);
					}
				}
			}
		}
	}

	
	@Override
	public void reload(int forceReload) {
		if (fTabItemHandler == null) {
			final int pageId = getId();
			
			if (forceReload > 0) {
				CMDWrapper.executeCmds(pageId, ".reload()", null, 17);
			} else {
				CMDWrapper.executeCmds(pageId, ".reload()", null, 1);
			}
		} else {
			fTabItemHandler.Refresh(forceReload > 0);
		}
	}

	/**
	 * Returns whether a tab handler took the reload, leaving the caller to reload otherwise.
	 */
	protected boolean ReloadInTab(int forceReload) {
		// tab.reload()
		if (this.fTabItemHandler != null) {
			this.fTabItemHandler.Refresh(forceReload > 0);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void reloadFrame(String htmlId, int force) {
		SVItem _item = this.GetItemByHtmlID(htmlId);
		if (_item != null && _item instanceof MoFrame) {
			MoFrame _frame = (MoFrame) _item;
			_frame.LoadFrame(force == 1);
		}
	}

	@Override
	public void repaint(int wait) {
		postInvalidate();
	}

	@Override
	public String sendRequest(String reqId, String reqUrl, String reqBody,
			int func, int vmId) {
		String rs = null;
		// The message id is cut to an int here, and OnGetRawResponse cuts the reply id the same
		// way so the two match.
		int msgId = (int)MessageId.getNextLId();
		String s = Util.normalizeURL(reqUrl, fURL);
		MonetPacket pkt = BrowserPacket.genRawRequestPacket(Integer
				.toString(msgId), s, reqBody);
		NetworkMonitor.reg(msgId, s);
		BrowserAgent.RegisterGetResponse(Integer.toString(msgId), this);

		if (func == -2) {
			// no response expected
			NetworkProxy.i().sendPacket(pkt);
		} else if (func == -1) {
			// generate a special task and wait for the response
			WaitRawRequestTask wt = new WaitRawRequestTask(msgId);
			LinkedList<SendRawRequestTask> w = waitReqeust;
			if (w == null) {
				waitReqeust = w = new LinkedList<SendRawRequestTask>();
			}
			synchronized (w) {
				w.add(wt);
			}

			NetworkProxy.i().sendPacket(pkt);
			try {
				synchronized (wt) {
					// Loops on isDone so a wake-up without a finished task waits again.
					while (!wt.isDone())
						wt.wait();
				}
				rs = wt.getRequest();
				wt.clear();
			} catch (InterruptedException e) {
				rs = null;
			}
		} else {
			SendRawRequestTask tk = new SendRawRequestTask(vmId, func, reqId, msgId);
			LinkedList<SendRawRequestTask> w = waitReqeust;
			if (w == null) {
				waitReqeust = w = new LinkedList<SendRawRequestTask>();
			}
			synchronized (w) {
				w.add(tk);
			}
			if(fTabItemHandler!=null) {
				fTabItemHandler.RegisterMsgId(msgId);
			}
			NetworkProxy.i().sendPacket(pkt);
		}
		return rs;
	}

	@Override
	public void setRawRequestResponse(int reqId, String pageUrl, String response) {
		LinkedList<SendRawRequestTask> w = waitReqeust;
		if (w != null) {
			SendRawRequestTask tk = null;
			synchronized (w) {
				for(SendRawRequestTask t: w) {
					if(t.matchId(reqId)) {
						w.remove(t);
						tk = t;
						break;
					}
				}
			}
			if(tk!=null) {
				tk.setString(response);
				tk.perform();
			}
		}
	}

	
	@Override
	public void setFocus(String htmlId) {
		SVItem _item = GetItemByHtmlID(htmlId);
		if (_item != null) {
			// Focus is requested on the UI thread through the item itself.
			new UITask(_item, SVItem.MSG_REQUEST_FOCUS).Post(null);
		}
	}

	@Override
	public void setItemIntValue(String htmlId, String field, int value) {
		SVItem item = GetItemByHtmlID(htmlId);
		if (item != null) {
			item.SetIntByFieldName(field, value);
		} else {
			MoLog.d("SVPage",
					"can not setItemIntValue, unregistered htmlId : "+ htmlId);
		}
	}

	@Override
	public void setItemStrValue(String htmlId, String field, String value) {
		SVItem item = GetItemByHtmlID(htmlId);
		if (item != null) {
			item.SetStringByFieldName(field, value);
		} else {
			MoLog.d("SVPage",
					"can not setItemStrValue, unregistered htmlId : "+ htmlId);
		}
	}

	@Override
	public void setPageInt(String attName, int value) {
		if (attName.equalsIgnoreCase("typeFlags")) {
			SetTypeFlags(value);
		} else if (attName.equalsIgnoreCase("runtimeFlags")) {
			SetRuntimeFlags(value);
		}
	}

	@Override
	public void setPageStr(String attName, String value) {
		if (attName.equalsIgnoreCase("pushport")) {
			SetPushPort(value);
		} else if (attName.equalsIgnoreCase("titleimage")) {
			SVItem _item = GetItemByHtmlID(value);
			if(_item!=null && _item instanceof MoImage) {
			}
		} else if (attName.equalsIgnoreCase("title")) {
			fViewTitle = value;
			new UITask(this, MSG_SET_TITLE).Post(fViewTitle);
		} else if (attName.equalsIgnoreCase("titlebgcolor")) {
			try {
				int iColor = Integer.parseInt(value);
				fTitleBackColor = iColor | 0xff000000;
			} catch (Exception ex) {
				MoLog.e("SVPage", "setPageStr.titleBGColor", ex);
			}
		} else if (attName.equalsIgnoreCase("titletextcolor")) {
			try {
				int iColor = Integer.parseInt(value);
				fTitleForeColor = iColor | 0xff000000;
			} catch (Exception ex) {
				MoLog.e("SVPage", "setPageStr.titleForeColor", ex);
			}
		} else if (attName.equalsIgnoreCase("menubarbgcolor")) {
			try {
				int iColor = Integer.parseInt(value);
				fMenuBarBackColor = iColor | 0xff000000;
			} catch (Exception ex) {
				MoLog.e("SVPage", "setPageStr.menuBarBGColor", ex);
			}
		} else if (attName.equalsIgnoreCase("menubartextcolor")) {
			try {
				int iColor = Integer.parseInt(value);
				fMenuBarForeColor = iColor | 0xff000000;
			} catch (Exception ex) {
				MoLog.e("SVPage", "setPageStr.menuBarTextColor", ex);
			}
		} else if (attName.equalsIgnoreCase("menubgcolor")) {
			try {
				int iColor = Integer.parseInt(value);
				fMenuBackColor = iColor | 0xff000000;
			} catch (Exception ex) {
				MoLog.e("SVPage", "setPageStr.menuBGColor", ex);
			}
		} else if (attName.equalsIgnoreCase("menutextcolor")) {
			try {
				int iColor = Integer.parseInt(value);
				fMenuForeColor = iColor | 0xff000000;
			} catch (Exception ex) {
				MoLog.e("SVPage", "setPageStr.menuTextColor", ex);
			}
		} else if (attName.equalsIgnoreCase("bgcolor")) {
			// The background color keeps its old value when the text cannot be converted, and is
			// applied on the UI thread.
			fBGColor = Util.toColor(value, fBGColor);
			new UITask(this, MSG_SET_BG_COLOR).Post(fBGColor);
		} 
	}

	@Override
	public void setVisible(String htmlId, int visible) {
		SVItem _item = GetItemByHtmlID(htmlId);
		if (_item != null) {
			_item.SetIsVisibleFromVM(visible == 1);
		} else {
			MoLog.d("SVPage", "can not setVisible, unregistered htmlId: "
					+ htmlId);
		}
	}

	@Override
	public String showMsgBox(int vmId,int btnFunc,String msg,String[] btns) {
		ShowMsgBoxTask tk = new ShowMsgBoxTask(vmId,btnFunc,msg,btns);
		
		MessageBoxActivity.taskId = tk.getId();
		Intent i = new Intent(StaticReg.appCtx,MessageBoxActivity.class);
		MainActivity.i().startActivity(i);
		return Integer.toString(tk.getId());
	}
	public String showMsgBox(int vmId,int btnFunc,String msg,MoArray array) {
		ShowMsgBoxTask tk = new ShowMsgBoxTask(vmId,btnFunc,msg,array);
		MessageBoxActivity.taskId = tk.getId();
		Intent i = new Intent(StaticReg.appCtx,MessageBoxActivity.class);
		MainActivity.i().startActivity(i);
		return Integer.toString(tk.getId());
	}

	@Override
	public void startAnimation(int func, int vmId, int start, int end, int durationMillis) {
		
	}

	@Override
	public void swapItems(String htmlId1, String htmlId2) {
		SVItem item_0 = GetItemByHtmlID(htmlId1);
		SVItem item_1 = GetItemByHtmlID(htmlId2);
		if (item_0 != null && item_1 != null) {

			ISubItemsContainer container_0 = this, container_1 = this;
			int idx_0 = -1, idx_1 = -1;

			synchronized (fLinealSubItems) {
				SVItem _curr;
				ISubItemsContainer _currContainer;
				for (int i=0;i<fLinealSubItems.size();i++) {
					_curr = fLinealSubItems.get(i);
					if (idx_0 < 0 && item_0 == _curr) {
						idx_0 = i;
					} else if (idx_1 < 0 && item_1 == _curr) {
						idx_1 = i;
					} else if (_curr instanceof ISubItemsContainer) {
						_currContainer = (ISubItemsContainer) _curr;
						if (idx_0 < 0) {
							idx_0 = _currContainer.IndexOfSubItem(item_0);
							if (idx_0 > -1) {
								container_0 = _currContainer;
							}
						}
						if (idx_1 < 0) {
							idx_1 = _currContainer.IndexOfSubItem(item_1);
							if (idx_1 > -1) {
								container_1 = _currContainer;
							}
						}
					}
					if (idx_0 > -1 && idx_1 > -1) {
						break;
					}
				}

				if (idx_0 > -1 && idx_1 > -1) {
					container_0.RemoveSubItem(item_0, false);
					container_1.RemoveSubItem(item_1, false);
					if (container_0 == container_1 && idx_1 < idx_0) {
						--idx_0;
					}
					
					int _ir0 = item_0.GetIndexRank();
					int _ir1 = item_1.GetIndexRank();
					
					item_1.SetIndexRank(_ir0);
					item_0.SetIndexRank(_ir1);
					
					container_0.InsertSubItem(item_1, idx_0);
					container_1.InsertSubItem(item_0, idx_1);
				}
			}
		}

		// The redraw is requested even when an id is unknown.
		prepare();
	}

	@Override
	public void touchItemState(String htmlId) {
		SVItem _item = GetItemByHtmlID(htmlId);
		if (_item != null) {
			ItemStateChanged(_item);
		} else {
			MoLog.i("SVPage",
					"can not touchItemState, unknown htmlId:"+ htmlId);
		}
	}

	@Override
	public void updateProgressMsgBox(String msgBoxId, int progress) {
		int id = Integer.parseInt(msgBoxId);
		if (id > 0) {
			MoProgress.updateProgress(id, progress);
		}
	}

	@Override
	public void clear() {
		PushProxy.i().unregPort(Integer.toString(getId()));
		
		try {
			if (fOnLeaveVM.VMId > -1 && fOnLeaveVM.VMFuncIP > -1) {
				LinkedList<MoArgument> params = new LinkedList<MoArgument>();
				ProcessMgr.syncCall(fOnLeaveVM.VMId,
						fOnLeaveVM.VMFuncIP, params);
			}
		} catch (Throwable ex) {
			MoLog.e("SVPage", "OnLeaveVM", ex);
		}

		for (int vmId : fAssociatedVMs) {
			try {
				ProcessMgr.stopProcess(vmId);
			} catch (Throwable ex) {
				MoLog.e("SVPage", "stopProcess", ex);
			}
		}
		fAssociatedVMs.clear();
		fOnImageLoadedVM.Clear();
		fOnKeyVM.Clear();
		fOnShowMenuVM.Clear();
		fOnShownVM.Clear();
		fOnLeaveVM.Clear();
		fOnPaintVM.Clear();
		fOnPushexVM.Clear();
		fOnTouchVM.Clear();
		fOnPhotoUploaded.Clear();

		LinkedList<SendRawRequestTask> w = waitReqeust;
		if (w != null) {
			// Only blocking waits are performed here, so a caller stuck in sendRequest with func
			// -1 wakes up; queued asynchronous tasks are dropped without running.
			synchronized (w) {
				// a caller still blocked in sendRequest(-1) wakes and gets null
				for (SendRawRequestTask t : w)
					if (t instanceof WaitRawRequestTask)
						t.perform();
				w.clear();
			}
			waitReqeust = null;
		}
		
		fCanvas = null;
		fDefPaint = null;
		
		try {
			if (fRightSoftKey != null) {
				fRightSoftKey.fParent = null;
				this.fRightSoftKey = null;
			}
			if (fPageMenus != null) {
				Iterator<MoMenuItem> i = fPageMenus.iterator();
				while (i.hasNext()) {
					MoMenuItem item = i.next();
					item.clear();
				}
			}
			// A negative count makes WaitForWritingEnabled return at once for any later caller,
			// and the next unlock clamps it back to zero.
			fWritingLockCount = Integer.MIN_VALUE;
		} catch (Throwable e) {
			MoLog.e(LOG_TAG, "clear menus", e);
		}
		
		try {
			this.removeAllViews();
		} catch (Throwable e) {
			MoLog.e(LOG_TAG, "clear removeAllViewsInLayout", e);
		}
		
		Iterator<SVItem> i = fAllItems.iterator();
		while (i.hasNext()) {
			SVItem item = i.next();
			try {
				// Each item is moved to the dummy container before being cleared, so it no longer
				// refers to this page.
				item.SetParent(DummySubItemsContainer.i);
				item.Clear();
			} catch (Throwable e) {
				MoLog.e(LOG_TAG, "clear item", e);
			}
		}

		fAllItems.clear();
		fLinealSubItems.clear();

		fFloatingViews.clear();
		
		for(int i0=0;i0<fInnerFrames.size();i0++) {
			try {
				fInnerFrames.get(i0).CloseFrame();
			} catch (Throwable e) {
				MoLog.e(LOG_TAG, "close inner frame", e);
			}
		}
		
		try {
			Iterator<ImageCacheItem> ic = fImageObjectCache.values()
					.iterator();
			while (ic.hasNext()) {
				ImageCacheItem item = ic.next();
				item.Clear();
			}
			fImageObjectCache.clear();
			System.gc();
		} catch (Throwable ex) {
			MoLog.e(LOG_TAG, "clear image object cache", ex);
		}
		fTabItemHandler = null;
		fInnerFrames.clear();
		fHtmlIdsToItem.clear();
		currentMoBlock = null;
		currentMoGroup = null;
		fFrameSet = null;
	}

	@Override
	public ArrayList<MoMenuItem> getMenu() {
		return fPageMenus;
	}
	
	private int flag = PageFlags.SMART_VIEW_PAGE;

	@Override
	public int getPageFlag() {
		return flag;
	}

	@Override
	public String getTitle() {
		return fViewTitle;
	}

	@Override
	public boolean performMenu(int menuId) {
		MoMenuItem _item = MoMenuItem.findMenuById(fPageMenus, menuId);
		if (_item != null && _item.SubMenus == null
				&& _item.BindedButton != null) {
			OnItem(_item.BindedButton,_item.BindedButton.GetConfirmMessage());
			return true;
		}
		return false;
	}

	
	@Override
	public boolean rightMenu() {
		if (fRightSoftKey != null) {
			return OnItem(fRightSoftKey,fRightSoftKey.GetConfirmMessage());
		}
		return false;
	}

	@Override
	public boolean hasItem(String htmlId) {
		SVItem _item = GetItemByHtmlID(htmlId);
		return _item != null;
	}

	@Override
	public String getReqeust(String reqId) {
		return null;
	}

	@Override
	public String showProgressMsgBox(int func, int vmId, String msg,
			int forceNoCancel) {
		ProgressWrapper infor = new ProgressWrapper();
		
		infor.cancel = forceNoCancel > 0;
		if(infor.cancel) {
			infor.cancelTaskId = new VMCallbackTask(vmId, func, 0).getId();
		}
		infor.title = msg;
		infor.intermediate = false;
		CMDWrapper.showProgress(infor, 1);
		return Integer.toString(infor.progressId);
	}

	@Override
	public void setPageFlag(int flag) {
		this.flag = flag;
	}

	@Override
	public boolean setFrameResponse(int reqId, byte[] data, String[] pageUrlIn0) {

		synchronized (fInnerFrames) {
			for (MoFrame _frame : fInnerFrames) {
				if (_frame.IsWaitingForResponse(reqId)) {
					pageUrlIn0[0] = _frame.SetRespose(data);
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public void drawImage(String htmlId, int x, int y) {
		if (fCanvas != null) {
			SVItem item = GetItemByHtmlID(htmlId);
			if (item != null && item instanceof MoImage) {
				Bitmap bmp = ((MoImage) item).GetMainImage();
				if (!Util.IsEmpty(bmp)) {
					fCanvas.drawBitmap(bmp, (float) x, (float) y, null);
				}
			}
		}
	}

	@Override
	public void drawLine(int sx, int sy, int ex, int ey) {
		if (fCanvas != null) {
			fCanvas.drawLine(sx, sy, ex, ey, fDefPaint);
		}
	}

	@Override
	public void drawRect(int sx, int sy, int w, int h) {
		if (fCanvas != null) {
			Paint.Style _s = fDefPaint.getStyle();
			if (_s == Paint.Style.STROKE) {
				fCanvas.drawRect(new Rect(sx, sy, sx + w, sy + h), fDefPaint);
			} else {
				fDefPaint.setStyle(Paint.Style.STROKE);
				fCanvas.drawRect(new Rect(sx, sy, sx + w, sy + h), fDefPaint);
				fDefPaint.setStyle(_s);
			}
		}
	}

	@Override
	public void fillRect(int sx, int sy, int w, int h) {
		if (fCanvas != null) {
			fCanvas.drawRect(new Rect(sx, sy, sx + w, sy + h), fDefPaint);
		}
	}

	@Override
	public void setColor(int color) {
		fDefPaint.setColor(color | 0xff000000);
	}

	@Override
	public int IndexOfSubItem(SVItem item) {
		synchronized (fLinealSubItems) {
			return fLinealSubItems.indexOf(item);
		}
	}


	@Override
	public void InsertSubItem(SVItem itemToAdd, int index) {
		
		synchronized (fLinealSubItems) {
			itemToAdd.SetParent(this);
			View _v = itemToAdd.getView();
			View _toView = null;
			if (index >= fLinealSubItems.size()) {
				fLinealSubItems.add(itemToAdd);
			} else {
				if (index < 0) {
					_toView = fLinealSubItems.get(index = 0).getView();
					fLinealSubItems.add(index, itemToAdd);
				} else {
					_toView = fLinealSubItems.get(index).getView();
					fLinealSubItems.add(index, itemToAdd);
				}
			}
			
			if (_v != null) {
				new UITask(this,MSG_INSERT_VIEW).Post(new AppendItemParam(
						_v, _toView));
			}
		}
	}

	@Override
	public void RemoveSubItem(SVItem item, boolean istoDelete) {
		synchronized (fLinealSubItems) {

			if(item.fParent==this) {
				item.SetParent(DummySubItemsContainer.i);
			}
			
			for (int i=0;i<fLinealSubItems.size();i++) {
				SVItem _subItem = fLinealSubItems.get(i);
				if (_subItem == item) {
					View _v = item.getView();
					if(_v!=null)
					{
						new UITask(this,MSG_DELETE_VIEW).Post(_v);
					}
					fLinealSubItems.remove(i);
					break;
				}
			}
		}
	}

	@Override
	public boolean InitFocus() {
		return false;
	}


	
	protected static final int MSG_INSERT_VIEW = 101;
	protected static final int MSG_DELETE_VIEW = 102;
	protected static final int MSG_DELETE_ITEM = 103;
	protected static final int MSG_SCROLLBILITY = 104;
	protected static final int MSG_SET_AUTOREPAINT = 105;
	protected static final int MSG_SET_TITLE = 106;
	protected static final int MSG_SET_BG_COLOR = 107;

	/**
	 *  Runs the tasks posted back to the UI thread
	 */
	@Override
	public void handleUITask(int msg, Object arg) {

		switch (msg) {
		case MSG_APPEND_SUB_ITEM:
		{
			if(arg!=null && arg instanceof AppendSubItemParam) {
				AppendSubItemParam param= (AppendSubItemParam)arg;
				param.toContainer.InsertSubItem(param.item, Integer.MAX_VALUE);
			}
			
		}break;
		case MSG_INSERT_VIEW: {
			if (arg != null && arg instanceof AppendItemParam) {
				AppendItemParam param = (AppendItemParam) arg;
				// When the reference view is no longer a child, the new view is appended instead.
				if (param.ToView != null) {
					int count = getChildCount();
					int _toIndex = -1;
					for(int i=0;i<count;i++) {
						if(getChildAt(i) == param.ToView) {
							_toIndex = i;
							break;
						}
					}
					if(_toIndex>-1) {
						addView(param.ViewToAdd,_toIndex);
					} else {
						addView(param.ViewToAdd);
					}
				} else {
					addView(param.ViewToAdd);
				}
			}
		}
			break;
		case MSG_DELETE_VIEW: {

			if (arg != null && arg instanceof View) {
				View _v = (View) arg;
				removeView(_v);
			}
		}
			break;
		case MSG_DELETE_ITEM:
				if(arg!=null && arg instanceof SVItem) {
					SVItem item = (SVItem) arg;
					View v = item.getView();
					if(v!=null) {
						removeView(v);
					}
					try {
						item.Clear();
					} catch (Throwable ex) {
						MoLog.e("SVPage",
								"delete item in handleUITask", ex);
					}
				}
			break;
		case MSG_SCROLLBILITY: {

			ViewParent p = getParent();
			if (arg != null && (arg instanceof Boolean) && p!=null && (p instanceof SmartView)) {
				((SmartView)p).setVerticalScrollBarEnabled((Boolean) arg);
			}
		}
			break;
		case MSG_SET_AUTOREPAINT: {

			// Re-enabling after a disabled period requests layout of this view and its parent and
			// a redraw; any other change only stores the flag.
			boolean disable = ((Integer)arg).intValue() == 0;
			if(fIsPreparingDisabled && !disable) {
				fIsPreparingDisabled = disable;
				requestLayout();
				ViewParent vp = getParent();
				if(vp!=null) {
					vp.requestLayout();
				}
				invalidate();
			} else {
				fIsPreparingDisabled = disable;
			}
		}
			break;
		case MSG_SET_TITLE: {

			MainActivity ma = MainActivity.i();
			if(ma!=null) {
				ma.setTitle(fViewTitle);
			}
		}
			break;
		case MSG_SET_BG_COLOR:
			setBackgroundColor(fBGColor);
			break;
		case MSG_INIT_FOCUS:
		{
			// Runs only when nothing has focus: the first visible item that is a container
			// accepting focus, or a focusable item with a view, takes it.
			View v = getFocusedChild();
			if(v==null) {
				SVItem _item;
				for(int i=0;i<fLinealSubItems.size();i++) {
					_item = fLinealSubItems.get(i);
					if(_item.IsVisable()) {
						if(_item instanceof ISubItemsContainer) {
							ISubItemsContainer _ctn = (ISubItemsContainer)_item;
							if(_ctn!=null && _ctn.InitFocus()) {
								break;
							}
						}
						else if(_item.GetFocusable()) {
							v = _item.getView();
							if(v!=null) {
								v.requestFocus(FOCUS_DOWN, null);
								break;
							}
						}
					}
				}
			}
		}break;
		case MSG_SET_ABSOLUTEXYMODE:
		{
			SVItem item = (SVItem)arg;
			View v = item.getView();
			if(v!=null) {
				// A floating view is placed at the parent's scroll offset plus its absolute
				// coordinates; with scrollY 200 and fAbsoluteY 30 its top is 230. It is added to
				// fFloatingViews only once and positioned only while visible and attached to a
				// parent view.
				if(item.IsAbsoluteXYMode()) {
					if(!fFloatingViews.contains(item)) {
						fFloatingViews.add(item);
						ViewParent _p = getParent();
						if(_p!=null && (_p instanceof View) && item.IsVisable()) {
							View _pv = (View) _p;
							int l = _pv.getScrollX() + item.fAbsoluteX;
							int t = _pv.getScrollY() + item.fAbsoluteY;
							
							item.SetX(l);
							item.SetY(t);
							
							v.layout(l, t,item.GetWidth()+l,item.GetHeight()+t);
							
							invalidate();
						}
					}
				} else {
					fFloatingViews.remove(item);
					requestLayout();
					invalidate();
				}
			}
		}
			break;
		}
	}

	@Override
	public void AddView(View view) {
		addView(view);
	}

	@Override
	public void RemoveView(View view) {
		removeView(view);
	}
	
	public final MoTabSet getTabSet() {
		return this.tabs;
	}

	@Override
	public boolean IsListening(String port) {
		// Exact match with the current push port.
		return (this.fPushPort != null)&&(this.fPushPort.equals(port));
	}

	
	@Override
	public int GetRuntimeFlags() {
		return this.fRunTimeFlags;
	}

	@Override
	public void SetRuntimeFlags(int value) {
		fRunTimeFlags = value;

		if (fTabItemHandler != null) {
			fTabItemHandler.OnRuntimeFlagsChanged(value);
		}
	}

	public void SetRuntimeFlagsAndRefreshHandler(IRuntimeFlagsAndRefreshHandler l) {
		this.fTabItemHandler = l;
	}
	@Override
	public void onPhotoUploaded(String photoId, String album,String err,int remaining) {
		synchronized (fOnPhotoUploaded) {
			if(fOnPhotoUploaded.VMFuncIP>-1 && fOnPhotoUploaded.VMId>-1) {
				LinkedList<MoArgument> params = new LinkedList<MoArgument>();
				params.add(new MoArgument((byte) 1, photoId));
				params.add(new MoArgument((byte) 1, album));
				params.add(new MoArgument((byte) 1, err));
				params.add(new MoArgument((byte) 2, remaining));
				ProcessMgr.syncCall(fOnPhotoUploaded.VMId, fOnPhotoUploaded.VMFuncIP, params);
			}
		}
	}


	@Override
	public void regOnPhotoUploaded(int func, int vmId) {
		synchronized (fOnPhotoUploaded) {
			fOnPhotoUploaded.VMFuncIP = func;
			fOnPhotoUploaded.VMId=vmId;
		}
		
	}
	
	private int fTextColor;

	/**
	 * Replaces the part after an existing '#', or adds one: "a/b#x" with "y" gives "a/b#y", and
	 * "a/b" gives "a/b#y". Nothing changes when either value is null.
	 */
	public void SetURLHashtag(String hashtag) {
		if(fURL!=null && hashtag!=null) {
			int pos = fURL.indexOf('#');
			if(pos>-1)
			{
				fURL = fURL.substring(0,pos+1) + hashtag;
			} else {
				fURL = fURL + "#" + hashtag;
			}
		}
	}

	public void SetImageBitmap(String imageItemId, Bitmap bmp) {
		SVItem _item = GetItemByHtmlID(imageItemId);
		if(_item!=null && _item instanceof MoImage) {
			((MoImage)_item).SetMainImageObject2(bmp);
		}
	}

	/**
	 * Returns the shared empty bitmap instead of null when the id is not a MoImage.
	 */
	public Bitmap GetImageBitmap(String imageItemId) {
		SVItem _item = GetItemByHtmlID(imageItemId);
		return (_item != null && _item instanceof MoImage) ? ((MoImage) _item)
				.GetMainImage() : UIC.EmptyBitmap;
	}

	/**
	 * Not a least-recently-used trim: once the map holds more than 20 entries, all of them are
	 * dropped; with 21 entries it becomes empty.
	 */
	private void fixImageObjectCache() {
		synchronized(fImageObjectCache) {
			if(fImageObjectCache.size()>20) {
				fImageObjectCache.clear();
			}
		}
	}

	
	@Override
	public void OnGetRawResponse(String msgId, String resBody) {
		int iMsgId = Integer.MIN_VALUE;
		try {
			long lMsgId = Long.parseLong(msgId);
			iMsgId = (int)(lMsgId);
		} catch (Throwable e) {
		}
		if(iMsgId!=Integer.MIN_VALUE) {
			setRawRequestResponse(iMsgId, "", resBody);
		}
		
	}

	
	@Override
	public void RequestInitFocus() {
		// Focus selection is posted to the UI thread, where MSG_INIT_FOCUS picks the first
		// focusable visible item.
		new UITask(this,MSG_INIT_FOCUS).Post(null);
	}

	@Override
	public void OnAttached() {
	}

	/**
	 * Re-evaluates the item's floating state on the UI thread, adding or removing it from the
	 * floating list.
	 */
	public void OnFloatingItemChanged(SVItem item) {
		if(item!=null) {
			new UITask(this,MSG_SET_ABSOLUTEXYMODE).Post(item);
		}
	}
	
	/**
	 * Called with the parent's scroll position so each floating item keeps its place on screen.
	 */
	protected void OnSVScrollChanged(int l,int t) {
		int cnt = fFloatingViews.size();
		SVItem item;
		for(int i=0;i<cnt;i++) {
			item = fFloatingViews.get(i);
			item.LayoutAbsoluteXYMode(l,t);
		}
	}

	/**
	 * One VM callback slot: a process id and function address, both -1 when unset, and for
	 * per-item lists the HTML id it listens to, with the empty id used as the catch-all.
	 */
	protected class VMRegistryEntry {
		public String Item_Html_Id = "";
		public int VMId = -1;
		public int VMFuncIP = -1;

		public VMRegistryEntry() {
		}

		public VMRegistryEntry(int vmId, int funcIP) {
			VMFuncIP = funcIP;
			VMId = vmId;
		}

		public VMRegistryEntry(String htmlID, int vmId, int funcIP) {
			VMFuncIP = funcIP;
			VMId = vmId;
			Item_Html_Id = htmlID;
		}

		public void Clear() {
			VMFuncIP = -1;
			VMId = -1;
			Item_Html_Id = "";
		}
	}
	
}
