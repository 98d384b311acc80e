/*
 * Represents one tab of a tab bar described in a byte stream: parse reads its label, page URL and
 * three icon URLs, normalizeUrl resolves them against a referring URL, and getDrawable builds a
 * selected/unselected icon from cached images. The tab's content is a FrameLayout holder returned
 * by createTabContent, and updateView decides what goes into it: a feeds view, a contacts page, or
 * a SmartView built from cached or delivered page bytes. View swaps are posted as UITask messages
 * and applied to the holder in handleUITask. Alerts from the page's runtime flags or from new
 * feeds switch the icons to their alert image and ask the callback handler to redraw.
 */
package fentario.android.smartview.tab;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;

import java.util.HashMap;

import fentario.android.IM.ui.PrincipalPage;
import fentario.android.StaticReg;
import fentario.android.cache.CacheProxy;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.common.Util;
import fentario.android.feeds2.FeedsAdapter;
import fentario.android.feeds2.FirstTabView;
import fentario.android.feeds2.IOnNewFeedsListener;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.framework.UITask;
import fentario.android.local.LoadingPage;
import fentario.android.script.MoProcess;
import fentario.android.script.ProcessMgr;
import fentario.android.smartview.IRuntimeFlagsAndRefreshHandler;
import fentario.android.smartview.SmartView;

public class MoTabItem implements TabHost.TabContentFactory, IRuntimeFlagsAndRefreshHandler, IOnNewFeedsListener, IUiTaskHandler {
	public static final String FEEDS_URL = "moeventfeed:ShowMain";
	public static final String CHATS_URL = "moim:ShowAllContacts";
	/**
	 * Bit in flag; set only by updateView when the chats page is created.
	 */
	public static final int ENABLE_CONTACT_SEARCH = 0x1;
	public final static int REPLACE_VIEW=1;
	public final static int ICON_UNFOCUS_URL_TAG = 4;
	public final static int ICON_FOCUS_URL_TAG = 5;
	public final static int ICON_ALERT_URL_TAG = 6;
	/**
	 * Tag bytes read by parse; each one selects which string field the short string after it
	 * fills.
	 */
	public final static int LABEL_TAG = 2;
	public final static int URL_TAG = 3;
	/**
	 * UITask message ids: add puts the posted view into the holder, clear calls clear() on a
	 * discarded SmartView.
	 */
	public final static int MSG_ADD_VIEW = 1000;
	public final static int MSG_CLEAR_VIEW = 1001;
	private String title = null;
	private String url = null;
	private String unfocusIconUrl = null;
	private String focusIconUrl = null;
	private String alertIconUrl = null;
	/**
	 * Hash of the last loaded SmartView, passed to the callback handler when the URL is reopened
	 * or refreshed.
	 */
	private byte[] hash = null;
	private int flag = 0;
	/**
	 * Stable holder handed to the TabHost; only its child is swapped as the content changes.
	 */
	private FrameLayout agent = null;
	// here's a little tricky.
	// when the first tab init, post a message to init main view with loading page first,
	// then load the real main view on runable
	private View view = null;
	private MoTabIconDrawable unfocusIcon = null;
	private MoTabIconDrawable focusIcon = null;
	private StateListDrawable dr = null;
	/**
	 * Guards the one-time initial load done by updateView().
	 */
	private boolean init = false;
	private ITabItemCallbackHandler fCallbackHandler = null;
	public MoTabItem()
	{
		agent =  new FrameLayout(StaticReg.appCtx);
	}
	public final View getContent()
	{
		return view;
	}
	public final boolean enableContactSearch()
	{
		return ENABLE_CONTACT_SEARCH == (flag&ENABLE_CONTACT_SEARCH);
	}
	public final boolean isAggChat()
	{
		return Util.stringEqual(url, CHATS_URL);
	}
	public final boolean matchUrl(String u)
	{
		return Util.stringEqual(url, u);
	}
	/**
	 * Collects the icon URLs CacheProxy has no entry for, in the order unfocus, focus, alert. The
	 * first pass records misses as bits and counts them so the array is sized exactly; e.g. with
	 * only the focus and alert icons missing, flag is 0x6, cnt is 2 and the result is
	 * {focusIconUrl, alertIconUrl}.
	 */
	public final String[] getPendingIconUrls()
	{
		int flag = 0;
		int cnt = 0;
		if (!CacheProxy.hasCache(unfocusIconUrl))
		{
			flag |= 0x1;
			++cnt;
		}
		if(!CacheProxy.hasCache(focusIconUrl))
		{
			flag |= 0x2;
			++cnt;
		}
		if (!CacheProxy.hasCache(alertIconUrl))
		{
			flag |= 0x4;
			++cnt;
		}
		String[] rs = new String[cnt];
		int index = 0;
		if (0x1 == (flag&0x1))
		{
			rs[index++] = unfocusIconUrl;
		}
		if (0x2 == (flag&0x2))
		{
			rs[index++] = focusIconUrl;
		}
		if (0x4 == (flag&0x4))
		{
			rs[index++] = alertIconUrl;
		}
		return rs;
	}
	/**
	 * Reads a count byte, then that many entries, each a tag byte followed by a short string for
	 * the known tags. A repeated tag overwrites the earlier value; a ParseException ends parsing
	 * and keeps the fields read so far.
	 */
	public final void parse(BytesReader br)
	{

		try {
			int cnt = br.readByte();
			for (int i = 0; i < cnt; ++i)
			{
				int tag = br.readByte();
				switch (tag)
				{
				case LABEL_TAG:
					title = br.readShortString();
					break;
				case URL_TAG:
					url = br.readShortString();
					break;
				case ICON_UNFOCUS_URL_TAG:
					unfocusIconUrl = br.readShortString();
					break;
				case ICON_FOCUS_URL_TAG:
					focusIconUrl = br.readShortString();
					break;
				case ICON_ALERT_URL_TAG:
					alertIconUrl = br.readShortString();
					break;
				default:
					break;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The feeds and chats URLs are internal names and stay as they are; every icon URL and any
	 * other page URL is resolved against refer.
	 */
	public final void normalizeUrl(String refer)
	{
		if (!(Util.stringEqual(url, CHATS_URL) || Util.stringEqual(url, FEEDS_URL)))
		{
			url = Util.normalizeURL(url, refer);
		}
		unfocusIconUrl = Util.normalizeURL(unfocusIconUrl, refer);
		focusIconUrl = Util.normalizeURL(focusIconUrl, refer);
		alertIconUrl = Util.normalizeURL(alertIconUrl, refer);
	}
	/**
	 * Writes into the icons built by initDrawable, so getDrawable must have run first. The alert
	 * image is read once and shared by both icons; a URL absent from the map gives null for that
	 * image.
	 */
	public final void UpdateIcon(HashMap<String, ImageCacheItem> htUrlImages)
	{
		short[] oriSize = new short[]{0,0};
		BitmapDrawable alertDrawable = readIcon(alertIconUrl, oriSize, htUrlImages);
		unfocusIcon.updateNormal(readIcon(unfocusIconUrl, oriSize, htUrlImages));
		unfocusIcon.updateAlert(alertDrawable);
		focusIcon.updateNormal(readIcon(focusIconUrl, oriSize, htUrlImages));
		focusIcon.updateAlert(alertDrawable);
	}
	/**
	 * Looks the icon up in the given map, not in the cache; returns null when the entry or its
	 * bitmap is missing.
	 */
	private final BitmapDrawable readIcon(String url, short[] size, HashMap<String, ImageCacheItem> htUrlImages)
	{
		ImageCacheItem imgItem = htUrlImages.get(url);
		Bitmap bmp = null;
		if (imgItem != null)
		{
			bmp = imgItem.GetImage(size);
		}
		return (bmp != null) ? new BitmapDrawable(StaticReg.appCtx.getResources(), bmp) : null;
	}
	/**
	 * Synchronized so that two activations at once start the initial load just once.
	 */
	public final synchronized void updateView()
	{
		if (!init){
			updateView(url, 0);
			init = true;
		}
	}
	/**
	 * Acts only when url is this tab's own URL. Feeds and chats views are created once and kept.
	 * For any other URL a SmartView is loaded when none exists; when one exists, bit 0 of mode
	 * asks the callback handler to reopen the URL with the current hash.
	 */
	public final void updateView(String url, int mode)
	{
		if (Util.stringEqual(url, this.url))
		{
			// feeds and chat tab
			if (Util.stringEqual(url, FEEDS_URL)){
				if (!(view instanceof FirstTabView)){
					FeedsAdapter.I(); // init feeds adapter
					FirstTabView feedsView = new FirstTabView(StaticReg.appCtx);
					FeedsAdapter.I().SetOnNewFeedsListener( this );
					feedsView.setTitle( title );
					CMDWrapper.startFeedsAdapter();
					view = feedsView;
					agent.removeAllViews();
					agent.addView(view);
				}
			}
			else if (Util.stringEqual(url, CHATS_URL)){
				if (!( view instanceof PrincipalPage)){
					flag |= ENABLE_CONTACT_SEARCH;
					view = new PrincipalPage(StaticReg.appCtx);
					agent.removeAllViews();
					agent.addView(view);
				}
			}
			else {
				boolean hasView = (view != null && view instanceof SmartView);
				boolean needLoad = !hasView;
				// == binds tighter than |, so this reads needLoad | (bit 0 of mode is set).
				if (needLoad | 1 == (mode&0x1))
				{
					if (hasView)
					{
						if( fCallbackHandler != null )
							fCallbackHandler.SVTabOpenUrl( this, url, false, hash );
					}
					else
					{
						// With the page bytes cached, the loading page is posted and InitSVPabPage
						// builds the real page; without them the loading page goes straight into
						// the holder and the handler is asked to open the URL with true, as
						// Refresh does for force.
						view = LoadingPage.i();
						if (CacheProxy.hasCache(url))
						{
							new UITask(this, MSG_ADD_VIEW).Post(view);
							CMDWrapper.InitSVPabPage(this);
						}
						else
						{
							agent.removeAllViews();
							agent.addView(view);
							if (fCallbackHandler != null)
								fCallbackHandler.SVTabOpenUrl( this, url, true, hash);
						}
					}
				}
			}
		}
	}
	/**
	 * Builds a SmartView from the cached bytes of this tab's URL unless one is already shown;
	 * nothing happens when nothing is cached. After loading, the page's main process runs if
	 * loadItems returned an id, images are set from cache, the rest are queued for one-by-one
	 * fetching, and the page is posted into the holder. mainVMPid stays -1 if loading throws, so
	 * no process is started then.
	 */
	public final void initSVPage(){
		if (view == null || !(view instanceof SmartView))
		{
			byte[] cache = CacheProxy.readCacheB(this.url);
			if (cache != null){
				SmartView page = new SmartView();
				BytesReader nbr = null;
				int mainVMPid = -1;
				try {
					nbr = new BytesReader(cache);
					page.load(nbr);
					page.SetRuntimeFlagsAndRefreshHandler(this);
					mainVMPid = page.loadItems(nbr);
				} catch (Throwable e){
				} finally{
					if (nbr != null)
						nbr.finish();
				}

				// set hashTag before loading item images
				String reqHash = Util.getUrlHash(this.url);
				if (reqHash != null)
					page.SetURLHashtag(reqHash);
				//set page hash
				hash = page.getPageHash();
				if (mainVMPid > -1)
				{
					MoProcess prc = ProcessMgr.getProcessById(mainVMPid);
					if (prc != null)
						prc.run();
				}
				HashMap<String, short[]> tobeFetcheds = new HashMap<String, short[]>();
				page.SetImagesFromCacheAndFetchFromServerIfNeeded(true, tobeFetcheds, true);
				if (tobeFetcheds.size() > 0) {
					ImageRequest req = new ImageRequest(page);
					req.PageUrl = page.GetURL();
					req.RequestInfos = tobeFetcheds;
					CMDWrapper.fetchImgs1by1(req, 0);
				}
				view = page;
				page.regPushPort();
				new UITask(this, MSG_ADD_VIEW).Post(view);
			}
		}
	}
	/**
	 * Installs a page from freshly delivered bytes. pageUrl is an out-parameter: it is set to null
	 * when type flag bit 0x8 or 0x4 is set, and to this tab's URL otherwise.
	 */
	public final void OnSVTabOpenUrl(byte[] data, String[] pageUrl) {
		SmartView page = new SmartView();
		BytesReader nbr = new BytesReader(data);
		page.load(nbr);
		if( 8 == ( page.GetTypeFlags() & 0x8 ) || 4 == ( page.GetTypeFlags() & 0x4 ))
			pageUrl[0] = null;
		else
			pageUrl[0] = GetUrl();
		int mainVMId = page.loadItems(nbr);
		page.SetRuntimeFlagsAndRefreshHandler( this );
		hash = page.getPageHash(); //set page hash
		if (mainVMId > -1)
		{
			MoProcess prc = ProcessMgr.getProcessById(mainVMId);
			if (prc != null)
				prc.run();
		}
		HashMap<String, short[]> tobeFetcheds = new HashMap<String, short[]>();
		page.SetImagesFromCacheAndFetchFromServerIfNeeded(true, tobeFetcheds, true);
		if (tobeFetcheds.size() > 0) {
			ImageRequest req = new ImageRequest(page);
			req.PageUrl = page.GetURL();
			req.RequestInfos = tobeFetcheds;
			CMDWrapper.fetchImgs1by1(req, 0);
		}
		// The old view is posted for clearing after the add message; the clear step only acts if
		// it was a SmartView, so a loading page is left alone.
		View oldView = view;
		view = page;
		page.regPushPort();
		new UITask(this, MSG_ADD_VIEW).Post(view);
		if (oldView != null)
			new UITask(this, MSG_CLEAR_VIEW).Post(oldView);
	}
	/**
	 * The contacts page has its alert cleared and gets the active state either way; a SmartView or
	 * feeds view reacts only to activation. Activating a SmartView tab also runs the one-time
	 * initial load before relayout.
	 */
	public final void setActive(boolean f)
	{
		if (view instanceof PrincipalPage)
		{
			setAlert(false);
			PrincipalPage p = (PrincipalPage) view;
			p.setActive(f);
		}
		else if (f&&view instanceof SmartView)
		{
			setAlert(false);
			if( f )
				updateView();
			((SmartView)view).Relayout();
		} 	
		else if( f&&view instanceof FirstTabView)
		{
			((FirstTabView)view).CheckTextSize();
		}
	}
	/**
	 * Only the unfocused icon takes the alert state, and no redraw is requested here.
	 */
	public final void setAlert(boolean f)
	{
		if (f)
		{
			unfocusIcon.setAlert(true);
		}
		else
		{
			unfocusIcon.setAlert(false);
		}
	}
	// sets the alert state on both icons and requests a redraw
	private void forceAlert( boolean f )
	{
		unfocusIcon.setAlert(f);
		focusIcon.setAlert(f);
		if( fCallbackHandler != null )
			fCallbackHandler.postInvalidate();
	}
	public final String getTitle()
	{
		return null;
	}
	public final String getLabel()
	{
		return title;
	}
	/**
	 * Builds a two-state drawable: unselected shows unfocusIcon, selected and not pressed shows
	 * focusIcon. Images not yet cached start empty and are filled later by UpdateIcon. If the
	 * focus image is not cached, nomalDrawable still holds the unfocus image, so the selected
	 * state shows that instead.
	 */
	private final void initDrawable()
	{
		dr = new StateListDrawable();
		BitmapDrawable nomalDrawable = null;
		BitmapDrawable alertDrawable = null;
		boolean hasData = CacheProxy.hasCache(unfocusIconUrl);
		
		// A negative state id matches when that state is absent, so this entry applies to
		// unselected tabs.
		int[] stateSelected = new int[] { -android.R.attr.state_selected };

		short[] oriSize    = new short[]{0, 0};
		if( hasData ){
			nomalDrawable = new BitmapDrawable(StaticReg.appCtx.getResources(), readCacheImage(unfocusIconUrl,oriSize));
		}
		
		hasData = CacheProxy.hasCache(alertIconUrl);
		if( hasData )
			alertDrawable = new BitmapDrawable(StaticReg.appCtx.getResources(), readCacheImage(alertIconUrl,oriSize));
		unfocusIcon = new MoTabIconDrawable(nomalDrawable, alertDrawable);
		dr.addState( stateSelected, unfocusIcon );
     	
		int[] stateFocused = new int[] { android.R.attr.state_selected, -android.R.attr.state_pressed };
     	hasData = CacheProxy.hasCache(focusIconUrl);
     	if( hasData )
     		nomalDrawable = new BitmapDrawable(StaticReg.appCtx.getResources(), readCacheImage(focusIconUrl,oriSize));
     	focusIcon = new MoTabIconDrawable(nomalDrawable, alertDrawable);
		dr.addState( stateFocused, focusIcon );
	}
	/**
	 * Built on first call; UpdateIcon, setAlert and forceAlert use the icons created here.
	 */
	public final Drawable getDrawable(){
		if( dr == null){
			initDrawable();
		}
		return dr;
	}
	protected String GetUrl() {
		return url;
	}
	/**
	 * Returns the same holder for any tag.
	 */
	@Override
	public View createTabContent(String tag) {
		return agent;
	}
	public final void requestResource()
	{
		if( !Util.stringEqual(url, FEEDS_URL) ){
			if( Util.stringEqual(url, CHATS_URL) ){
			}
		}
	}
	public final void RefreshPage()
	{
		if( IsSmartViewPage() ){
			if( fCallbackHandler != null ){
				fCallbackHandler.SVTabOpenUrl(this, url, view == null, hash);
			}
		}
	}
	/**
	 * While a real view is present its type decides; before that, or while the loading page shows,
	 * any URL other than the feeds or chats URL counts as a SmartView page.
	 */
	public final boolean IsSmartViewPage(){
		return ( ( view != null && !(view instanceof LoadingPage) ) ? ( view instanceof SmartView ) :
			       ( !Util.stringEqual( url, FEEDS_URL ) && !Util.stringEqual( url, CHATS_URL ) ) );
	}
	public final boolean IsListening( String port ){
		return ( view != null && view instanceof SmartView ) ? ((SmartView)view).IsListening( port ) : false;
	}
	public final void OnPushEx(String port, String data) {
		if( view != null && view instanceof SmartView )
			((SmartView)view).OnPushEx(port, data);
	}
	public final void RelayoutSmartView()
	{
		if( view != null && view instanceof SmartView )
			((SmartView)view).Relayout();
	}
	public void SetCallbackHandler(ITabItemCallbackHandler l)
	{
		fCallbackHandler = l;
	}
	// implement IRuntimeFlagsAndRefreshHandler
	@Override
	public void OnRuntimeFlagsChanged(int newValue) {
		// Bit 0 raises the alert; a value without it does not clear an alert already shown.
		if (( newValue & 1 ) == 1) { //alert
			setAlert(true);
			if( fCallbackHandler != null ){
				fCallbackHandler.postInvalidate();
			}
		}
	}
	@Override
	public void Refresh(boolean force) {
		if( fCallbackHandler != null )
			fCallbackHandler.SVTabOpenUrl(this, url, force, hash);
	}
	//implement IOnNewFeedsListener
	@Override
	public void OnNewFeedsNotify() {
		forceAlert(true);
	}
	@Override
	public void OnFeedsLoaded() {
		forceAlert(false);
	}
	/**
	 * Returns null when the cache has no entry; initDrawable calls it only after hasCache
	 * succeeds.
	 */
	private Bitmap readCacheImage( String url,short[] size ){
		ImageCacheItem cache       = CacheProxy.readImageCache(url);
		Bitmap         bmp  = null;
		if( cache != null )
			bmp = cache.GetImage( size );
		return bmp;
	}
	/**
	 * Detaches the callback handler, empties the holder, and releases the current view through the
	 * cleanup its type provides.
	 */
	public void ClearForDisposing(){
		fCallbackHandler = null;
		if( agent != null ) {
			agent.removeAllViews();
		}
		if( view != null ){
			if( view instanceof FirstTabView ){
				((FirstTabView)view).ClearForDisposing();
			}
			else if( view instanceof PrincipalPage ){
				((PrincipalPage)view).ClearForDisposing();
			}
			else if( view instanceof SmartView ){
				((SmartView)view).clear();
			}
			view = null;
		}
	}
	@Override
	public void RegisterMsgId(long msgId) {
		if( fCallbackHandler != null )
			fCallbackHandler.RegisterTabItem(msgId, this);
	}
	protected void setRawRequestResponse(final int reqId, final String pageUrl, final String response) {
		if (view != null && view instanceof SmartView ) {
			((SmartView) view).setRawRequestResponse(reqId, pageUrl, response);
		}
	}
	//implement IUiTaskHandler
	@Override
	public void handleUITask(int msg, Object arg) {
		// The field is also reset to the posted view, so it matches the holder's child.
		if (msg == MSG_ADD_VIEW) {
			view = (View)arg;
			agent.removeAllViews();
			agent.addView(view);
		} else if( msg == MSG_CLEAR_VIEW ) {
			if( arg != null && arg instanceof SmartView )
				((SmartView)arg).clear();
		}
	}
}
