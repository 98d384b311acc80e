/*
 * Hosts a set of MoTabItem pages in a TabHost, with the content frame stacked above a bottom tab
 * strip, and forwards page calls such as title, menu, push, refresh and activation to the selected
 * item. A static registry keeps one live instance per URL, plus an extra entry for the home tab
 * set. A second static map links outstanding open-URL message ids to the tab waiting for the
 * reply, so a response can be routed back and its entry dropped. The usual order is to call addTab
 * for each item and then requestResource. That call batches icon downloads, and the results arrive
 * later in SetImages. Most of the drawing and scripting calls from ISVPage are empty or return
 * defaults here.
 */
package fentario.android.smartview.tab;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import fentario.android.IM.ui.PrincipalPage;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.agent.BrowserAgent;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.command.CMDWrapper;
import fentario.android.constant.UIC;
import fentario.android.debug.NetworkMonitor;
import fentario.android.framework.IClearable;
import fentario.android.framework.IPage;
import fentario.android.framework.PageFlags;
import fentario.android.framework.UIHandler;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;
import fentario.android.push.PushProxy;
import fentario.android.script.DuplicateIdException;
import fentario.android.smartview.ISVPage;
import fentario.android.smartview.SVItem;
import fentario.android.statistic.Statistic;
import fentario.android.sys.MessageId;
import fentario.android.sys.TSLProxy;

public class MoTabView extends TabHost implements ISVPage,
		ITabItemCallbackHandler, ImageRequest.IImageRequestHandler, IClearable {

	/**
	 * Registry key for the instance built with regAsHomeTab. The constructor skips its URL
	 * registration when the URL equals this key, so the same key is never written twice for one
	 * instance.
	 */
	private static final String SHOW_HOME_TABVIEW = "mohomepage:ShowHomeTabs";
	/**
	 * When an entry is replaced or removed, the old instance is marked not to be kept, so its next
	 * clear() disposes it fully.
	 */
	private static HashMap<String, MoTabView> ins = new HashMap<String, MoTabView>();
	/**
	 * Shared by all instances and locked on the map itself. Entries are removed when the reply
	 * arrives through setRawRequestResponse or OnSVTabOpenUrl.
	 */
	private static HashMap<Long, MoTabItem> gMsgIdTab = new HashMap<Long, MoTabItem>();

	/**
	 * Created lazily by the first getMenu call that needs it, then reused by every instance.
	 */
	private static MoMenuItem fRefreshMenu = null;


	/**
	 * Tab to select on the next onAttachedToWindow. It is reset to -1 there, and -1 means no
	 * pending choice.
	 */
	public int fTabIndexTogo = -1;

	/**
	 * Decides whether clear() only deactivates the page (true) or disposes every tab (false).
	 */
	private boolean fKeepView = true;
	/**
	 * setPageFlag ORs bits in, so flags build up and are never removed by this class.
	 */
	private int flag = PageFlags.FOUR_TAB_PAGE;
	private ArrayList<MoTabItem> tabs = new ArrayList<MoTabItem>();
	private String url = null;
	private TabWidget tabPanel = null;

	public MoTabView(Context context, String u, boolean regAsHomeTab) {
		super(context);
		url = u;
		if (regAsHomeTab) {
			// The previous holder is only flagged while it still has a parent, so it disposes
			// itself when its own clear() runs. A detached one has its clear posted through
			// UIHandler right away.
			MoTabView _old = ins.put(SHOW_HOME_TABVIEW, this);
			if (_old != null) {
				_old.fKeepView = false;
				if (_old.getParent() == null) {
					UIHandler.i().PostClear(_old);
				}
			}
		}
		// Registers under the page URL as well, so one instance can sit under both the home key
		// and its URL.
		if (!SHOW_HOME_TABVIEW.equals(u)) {
			MoTabView _old = ins.put(u, this);
			if (_old != null) {
				_old.fKeepView = false;
				if (_old.getParent() == null) {
					UIHandler.i().PostClear(_old);
				}
			}
		}

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		tabPanel = new TabWidget(context);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT. With weight 0 the strip keeps its natural
		// height, while the frame below takes weight 1 and fills the rest.
		LinearLayout.LayoutParams ltab = new LinearLayout.LayoutParams(-1, -2,
				0.0f);
		// TabHost.setup() looks the widget up by android.R.id.tabs, so this id is required.
		tabPanel.setId(android.R.id.tabs);

		// hide the tab strip; the method name differs across SDK versions
		if (Build.VERSION.SDK_INT < 8) {
			// The call goes through reflection, so a missing method only prints a stack trace and
			// the strip stays drawn.
			try {
				Class<TabWidget> c = TabWidget.class;
				Class[] param = new Class[1];
				param[0] = Boolean.TYPE;
				Method method = c.getDeclaredMethod("setDrawBottomStrips",
						param);
				method.invoke(tabPanel, false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				Class<TabWidget> c = TabWidget.class;
				Class[] param = new Class[1];
				param[0] = Boolean.TYPE;
				Method method = c.getDeclaredMethod("setStripEnabled", param);
				method.invoke(tabPanel, false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		tabPanel.setDividerDrawable(null);
		FrameLayout frame = new FrameLayout(super.getContext());
		// setup() finds the content container by android.R.id.tabcontent.
		frame.setId(android.R.id.tabcontent);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1,
				1.0f);
		// The frame is added before the tab widget, which places the tabs at the bottom of the
		// screen.
		ll.addView(frame, lp);
		ll.addView(tabPanel, ltab);
		this.addView(ll);

		// Must run after both views with the required ids are attached; otherwise setup() cannot
		// find them.
		setup();
	}

	/**
	 * Returns null when nothing is registered under the URL.
	 */
	public static final MoTabView getTabPage(String url) {
		return (ins.get(url));
	}

	public static final MoTabView deleteTabPage(String url) {
		// The removed instance is not cleared here. It is only flagged, so a later clear()
		// disposes it.
		MoTabView _i = ins.remove(url);
		if (_i != null) {
			_i.fKeepView = false;
		}
		return (_i);
	}

	/**
	 * Affects only the instance registered as the home tab set, and only its tabs whose URL
	 * matches.
	 */
	public static final void setChatAlert(boolean flag) {
		MoTabView _v = ins.get(SHOW_HOME_TABVIEW);
		if (_v != null) {
			_v.alertMatchedUrl("moim:ShowAllContacts", flag);
		}
	}

	/**
	 * Calls postInvalidate once for each matching tab, so this is safe to call from a non-UI
	 * thread.
	 */
	private final void alertMatchedUrl(String u, boolean flag) {
		synchronized (tabs) {
			for (MoTabItem i : tabs) {
				if (i.matchUrl(u)) {
					i.setAlert(flag);
					postInvalidate();
				}
			}
		}
	}

	public static final void clearTabPage() {
		for (Iterator<MoTabView> iterator = ins.values().iterator(); iterator
				.hasNext();) {
			iterator.next().fKeepView = false;
		}
		ins.clear();
	}

	private short getIconHeight() {
		// Picked from UIC.DENSITY. For example, 1.5 gives 36, 0.75 gives 18, and exactly 1.0 keeps
		// 24.
		short ICON_HEIGHT = 24;
		if (UIC.DENSITY > 1.0f)
			ICON_HEIGHT = 36;
		else if (UIC.DENSITY < 1.0f) {
			ICON_HEIGHT = 18;
		}
		return ICON_HEIGHT;
	}

	// set tab drawables and text
	public final void requestResource() {
		// Pending icon URLs from all tabs are merged into one map, so a URL shared by two tabs is
		// requested once. Each entry maps to the same {height, height} array.
		HashMap<String, short[]> tobeFetcheds = new HashMap<String, short[]>();
		short _iconHeight = getIconHeight();
		short[] oriSize = new short[] { _iconHeight, _iconHeight };
		synchronized (tabs) {
			for (MoTabItem t : tabs) {
				String[] rs = t.getPendingIconUrls();
				// get the icon's bitmap from cache or downloading
				for (String s : rs) {
					tobeFetcheds.put(s, oriSize);
				}
				// Each tab is asked for its own resources after its icon URLs have been collected.
				t.requestResource();
			}
		}
		int cnt = tobeFetcheds.size();
		if (cnt > 0) {
			// One request is sent for all icons with this page as handler, and the bitmaps come
			// back through SetImages. initTab below runs whether or not a request was sent.
			ImageRequest req = new ImageRequest(this);
			req.PageUrl = this.url;
			req.RequestInfos = tobeFetcheds;
			CMDWrapper.fetchImgs(req, 0);
		}
		this.initTab();
	}

	public final boolean enableContactSearch() {
		boolean found = false;
		synchronized (tabs) {
			for (MoTabItem t : tabs) {
				if (t.enableContactSearch()) {
					found = true;
					break;
				}
			}
		}
		return (found);
	}

	public final void addTab(MoTabItem tab) {
		// The label serves both as the TabSpec tag and as the visible text.
		TabSpec spec = this.newTabSpec(tab.getLabel());

		LinearLayout ll = new LinearLayout(StaticReg.appCtx);
		ll.setOrientation(LinearLayout.VERTICAL);

		ImageView iconView = new ImageView(StaticReg.appCtx);
		iconView.setPadding(0, 0, 0, 0);

		iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iconView.setImageDrawable(tab.getDrawable());
		TextView txtView = new TextView(StaticReg.appCtx);
		txtView.getPaint().setTextSize(UIC.SMALL_FONT);
		txtView.setTextColor(Color.WHITE);
		txtView.setGravity(Gravity.CENTER_HORIZONTAL);
		txtView.setText(tab.getLabel());
		txtView.setPadding(0, 0, 0, 0);

		// The icon row has a fixed height that follows screen density, and its width wraps the
		// drawable.
		int _h = getIconHeight();
		LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, _h);
		lpIcon.gravity = Gravity.CENTER_HORIZONTAL;
		ll.addView(iconView, lpIcon);
		ll.addView(txtView);
		ll.setBackgroundResource(R.drawable.tab_indicator);

		spec.setIndicator(ll);
		spec.setContent(tab);
		// The item joins the list before super.addTab. When no tab is current, TabHost selects the
		// first one, which runs the overridden setCurrentTab that reads from this list.
		synchronized (tabs) {
			this.tabs.add(tab);
		}
		// Makes this view the target of the item's callbacks, such as SVTabOpenUrl, IsCurrent and
		// RegisterTabItem.
		tab.SetCallbackHandler(this);
		this.addTab(spec);
	}

	/**
	 * Every item rebuilds its view first, and only then are all pages refreshed.
	 */
	public final void initTab() {
		synchronized (tabs) {
			for (MoTabItem i : tabs) {
				i.updateView();
			}
		}
		this.RefreshAllPages();
	}

	@Override
	public void setCurrentTab(int index) {
		int c = this.getCurrentTab();
		// The comparison uses the raw index, before it is wrapped below.
		if (c != index) {
			// Statistics of tab clicking
			if (c != -1) {
				switch (index) {
				case 0:
					Statistic.send(Statistic.StatType.UPDATES_TAB);
					break;
				case 1:
					Statistic.send(Statistic.StatType.CHATS_TAB);
					break;
				}
			}

			MoTabItem _old = null;
			MoTabItem _new;
			synchronized (tabs) {
				if (c >= 0) {
					_old = tabs.get(c);
				}
				// Out-of-range indices wrap around. With 4 tabs, -1 becomes 3 and 4 becomes 0.
				if (index < 0) {
					index = tabs.size() - 1;
				} else if (index >= tabs.size()) {
					index = 0;
				}
				_new = tabs.get(index);
			}
			// The switch happens first, then the old tab is deactivated and the new one activated.
			// After that the title and menu are rebuilt for the new selection.
			super.setCurrentTab(index);
			if (_old != null) {
				_old.setActive(false);
			}
			if (_new != null) {
				_new.setActive(true);
			}
			CMDWrapper.prepareTitle(0);
			CMDWrapper.prepareMenu(0);
		}
	}

	public void setCurrentTab(String url) {
		// Only the first tab whose URL matches is selected.
		synchronized (tabs) {
			int cnt = tabs.size();
			for (int i = 0; i < cnt; i++) {
				MoTabItem t = tabs.get(i);
				if (t.matchUrl(url)) {
					this.setCurrentTab(i);
					break;
				}
			}
		}
	}

	// //////////// Content Control ///////////////////

	public final void RefreshAllPages() {
		synchronized (tabs) {
			for (MoTabItem t : tabs) {
				t.RefreshPage();
			}
		}
	}

	public final void RefreshTabPage(int tabIndex) {
		synchronized (tabs) {
			// An index outside the list is ignored. A reload is sent only when the tab is a smart
			// view page that already has content, and it is addressed by that content view's id.
			if (tabIndex > -1 && tabIndex < tabs.size()) {
				MoTabItem item = tabs.get(tabIndex);
				if (item.IsSmartViewPage() && item.getContent() != null) {
					// reload the tab content page
					CMDWrapper.executeCmds(item.getContent().getId(), ".reload()", null, 0);
				}
			}
		}
	}

	// ////// Interface ////////////////////////////
	public void active() {
		// Reactivates the selected tab, for example when the page comes back to the front.
		int c = getCurrentTab();
		synchronized (tabs) {
			if (c >= 0) {
				tabs.get(c).setActive(true);
			}
		}
	}

	@Override
	public void clear() {
		// A kept page only unregisters its push port and deactivates the selected tab, so its tabs
		// stay ready for reuse.
		if (fKeepView) {
			PushProxy.i().unregPort(url);
			int c = getCurrentTab();
			synchronized (tabs) {
				if (c >= 0) {
					tabs.get(c).setActive(false);
				}
			}
		} else {
			ClearForDisposing();
		}
	}

	public void ClearForDisposing() {
		// Each item is disposed before the list is emptied, and then the TabHost's own tabs are
		// removed.
		PushProxy.i().unregPort(url);
		synchronized (tabs) {
			for (MoTabItem item : tabs) {
				item.ClearForDisposing();
			}
			tabs.clear();
		}
		this.clearAllTabs();
	}

	@Override
	// IPage
	public ArrayList<MoMenuItem> getMenu() {
		// Delegates to the selected tab's content. If the content is an IPage whose menu is null
		// or empty, the shared Refresh item is added. Non-IPage content yields null.
		int i = getCurrentTab();
		MoTabItem t = tabs.get(i);
		View v = t.getContent();
		ArrayList<MoMenuItem> menu = null;
		if (v instanceof IPage) {
			menu = ((IPage) v).getMenu();
			if (menu == null || menu.size() == 0) {
				if (menu == null)
					menu = new ArrayList<MoMenuItem>();
				if (fRefreshMenu == null) {
					fRefreshMenu = new MoMenuItem();
					fRefreshMenu.action = ".reload()";
					fRefreshMenu.iconId = R.drawable.refresh;
					fRefreshMenu.display = TSLProxy.trans("Refresh");
				}
				menu.add(fRefreshMenu);
			}
		}
		return (menu);
	}

	@Override
	// IPage
	public int getPageFlag() {
		return flag;
	}

	@Override
	// IPage
	public String getTitle() {
		// The content's title is preferred. If the content is not an IPage or returns null, the
		// tab label is used instead.
		int i = getCurrentTab();
		MoTabItem t = tabs.get(i);
		View v = t.getContent();
		String rValue = null;
		if (v instanceof IPage) {
			rValue = ((IPage) v).getTitle();
		}
		if (rValue == null)
			rValue = t.getLabel();
		return (rValue);
	}

	@Override
	// IPage
	public boolean performMenu(int menuId) {
		// Returns false when the selected content is not an IPage, so the caller knows the menu id
		// went unhandled.
		int i = getCurrentTab();
		MoTabItem t = tabs.get(i);
		View v = t.getContent();

		if (v instanceof IPage) {
			return (((IPage) v).performMenu(menuId));
		} else {
			return (false);
		}
	}

	@Override
	public boolean rightMenu() {
		// Acts only when the selected tab allows contact search and shows a PrincipalPage. The
		// result is that page's OnBackButton answer, and false otherwise.
		boolean rValue = false;
		int c = getCurrentTab();
		if (c > -1 && c < tabs.size()) {
			MoTabItem _tab = tabs.get(c);
			if (_tab.enableContactSearch()) {
				View v = _tab.getContent();
				if (v != null && v instanceof PrincipalPage) {
					rValue = ((PrincipalPage) v).OnBackButton();
				}
			}
		}
		return (rValue);
	}

	@Override
	// IPage
	public void setPageFlag(int flag) {
		// Bits are ORed in, so a flag can be added but never cleared through this method.
		this.flag |= flag;
	}

	// /////// End of Interface ///////////////////////

	// ///// does nothing /////////////////
	@Override
	// ISVPage
	public void addMenuItem(String btnId, int order) {

	}

	@Override
	// ISVPage
	public void addVM(int mvId) {

	}

	@Override
	// ISVPage
	public void copyItem(String fromId, String newId)
			throws DuplicateIdException {

	}

	@Override
	// ISVPage
	public void delItem(String htmlId) {

	}

	@Override
	// ISVPage
	public void delMenuItem(String btnId) {
	}

	@Override
	// ISVPage
	public void disableAutoRepaint() {
	}

	@Override
	// ISVPage
	public void drawImage(String htmlId, int x, int y) {
	}

	@Override
	// ISVPage
	public void drawLine(int sx, int sy, int ex, int ey) {
	}

	@Override
	// ISVPage
	public void drawRect(int sx, int sy, int w, int h) {
	}

	@Override
	// ISVPage
	public void enableAutoRepaint() {
	}

	@Override
	// ISVPage
	public void enablePrepare(int enable) {
	}

	@Override
	// ISVPage
	public void fillRect(int sx, int sy, int w, int h) {
	}

	@Override
	// ISVPage
	public SVItem getFocusItem() {
		return (null);
	}

	@Override
	// ISVPage
	public String getFocusedItemId() {
		return (null);
	}

	@Override
	// ISVPage
	public int getItemIntValue(String htmlId, String field) {
		return (0);
	}

	@Override
	// ISVPage
	public String getItemStrValue(String htmlId, String field) {
		return (null);
	}

	@Override
	// ISVPage
	public int getPageInt(String attName) {
		return (0);
	}

	@Override
	// ISVPage
	public String getPageStr(String attName) {
		return (null);
	}

	@Override
	// ISVPage
	public String getReqeust(String reqId) {
		return (null);
	}

	@Override
	// ISVPage
	public boolean hasItem(String htmlId) {
		return (false);
	}

	@Override
	// ISVPage
	public void hideMsgBox(String msgBoxId) {
	}

	@Override
	// ISVPage
	public int itemExists(String htmlId) {
		return (0);
	}

	@Override
	// ISVPage
	public boolean loadImages(String parentPageURL, int parentSmartViewId) {
		return false;
	}

	@Override
	// ISVPage
	public void moveItem(String fromId, String toId, int beforeOrAfter) {

	}

	@Override
	// ISVPage
	public void openItem(String htmlId) {
	}

	@Override
	// ISVPage
	public void openUrl(String url, int mode) {

	}

	@Override
	// ISVPage
	public void prepare() {
	}

	@Override
	// ISVPage
	public void regOnFrameLoaded(String htmlId, int func, int vmId) {
	}

	@Override
	// ISVPage
	public void regOnImageLoaded(int func, int vmId) {
	}

	@Override
	// ISVPage
	public void regOnItem(int func, int vmId, String htmlId) {
	}

	@Override
	// ISVPage
	public void regOnItemFocused(int func, int vmId, String htmlId) {
	}

	@Override
	// ISVPage
	public void regOnItemStateChanged(int func, int vmId, String htmlId) {
	}

	@Override
	// ISVPage
	public void regOnItemUnfocused(int func, int vmId, String htmlId) {
	}

	@Override
	// ISVPage
	public void regOnItemInputFinished(int func, int vmId, String htmlId) {
	}

	@Override
	// ISVPage
	public void regOnKey(int func, int vmId) {
	}

	@Override
	// ISVPage
	public void regOnLeave(int func, int vmId) {
	}

	@Override
	// ISVPage
	public void regOnPaint(int func, int vmId) {
	}

	@Override
	// ISVPage
	public void regOnShowMenu(int func, int vmId) {
	}

	@Override
	// ISVPage
	public void regOnShown(int func, int vmId) {
	}

	@Override
	// ISVPage
	public void reload(int forceReload) {
	}

	@Override
	// ISVPage
	public void reloadFrame(String htmlId, int force) {
	}

	@Override
	// ISVPage
	public void repaint(int wait) {
	}

	@Override
	// ISVPage
	public String sendRequest(String reqId, String reqUrl, String reqBody,
			int func, int vmId) {
		return (null);
	}

	@Override
	// ISVPage
	public void setColor(int color) {
	}

	@Override
	// ISVPage
	public void setFocus(String htmlId) {

	}

	@Override
	// ISVPage
	public boolean setFrameResponse(int reqId, byte[] data, String[] url_0) {
		return false;
	}

	@Override
	// ISVPage
	public void setItemIntValue(String htmlId, String field, int value) {
	}

	@Override
	// ISVPage
	public void setItemStrValue(String htmlId, String field, String value) {
	}

	@Override
	// ISVPage
	public void setPageInt(String attName, int value) {
	}

	@Override
	// ISVPage
	public void setPageStr(String attName, String value) {
	}

	@Override
	// ISVPage
	public void setRawRequestResponse(int reqId, String pageUrl, String response) {
		// The int id is widened to the long key used by SVTabOpenUrl. Removing the entry means a
		// second reply with the same id is ignored.
		Long msgId = Long.valueOf((long) reqId);
		MoTabItem item = null;
		synchronized (gMsgIdTab) {
			item = gMsgIdTab.remove(msgId);
		}
		if (item != null) {
			item.setRawRequestResponse(reqId, pageUrl, response);
		}
	}

	@Override
	// ISVPage
	public void setVisible(String htmlId, int visible) {
	}

	@Override
	// ISVPage
	public String showMsgBox(int vmId, int btnFunc,
			String msg, String[] btns) {
		return (null);
	}

	@Override
	// ISVPage
	public String showProgressMsgBox(int func, int vmId,
			String msg, int forceNoCancel) {
		return null;
	}

	@Override
	// ISVPage
	public void startAnimation(int func, int vmId, int start,
			int end, int durationMillis) {
	}

	@Override
	// ISVPage
	public void swapItems(String htmlId1, String htmlId2) {

	}

	@Override
	// ISVPage
	public void touchItemState(String htmlId) {
	}

	@Override
	// ISVPage
	public void updateProgressMsgBox(String msgBoxId, int progress) {
	}
	@Override
	protected void onAttachedToWindow() {
		int c;
		// The pending index goes through the overridden setCurrentTab, which wraps out-of-range
		// values. c is then read back so the tab actually selected gets activated.
		if (fTabIndexTogo > -1) {
			this.setCurrentTab(fTabIndexTogo);
			c = this.getCurrentTab();
			fTabIndexTogo = -1;
		} else {
			c = this.getCurrentTab();
		}
		synchronized (tabs) {
			if (c >= 0) {
				tabs.get(c).setActive(true);
			}
		}
		// The tab is activated before the superclass attaches the view.
		super.onAttachedToWindow();
	}

	// ///// server push /////////////////
	@Override
	public void OnPushEx(String port, String param) {
		// Every listening tab gets the push, not just the first one.
		synchronized (tabs) {
			for (MoTabItem t : tabs) {
				if (t.IsListening(port)) {
					t.OnPushEx(port, param);
				}
			}
		}
	}
	@Override
	public void regOnPushEx(int func, int vmId) {
	}

	// ///// ISVPage ////////////////////////
	@Override
	public void regOnTouch(int func, int vmId) {
	}

	@Override
	public boolean IsListening(String port) {
		// True as soon as any tab listens on the port, which lets the push dispatcher route the
		// port to this page.
		boolean found = false;
		synchronized (tabs) {
			for (MoTabItem t : tabs) {
				if (t.IsListening(port)) {
					found = true;
					break;
				}
			}
		}
		return (found);
	}

	// layout the current tab's smartview
	public void RelayoutSmartView() {
		// Does nothing when no tab is selected or the index is out of range.
		int c = getCurrentTab();
		synchronized (tabs) {
			if (c >= 0 && c < tabs.size())
				tabs.get(c).RelayoutSmartView();
		}
	}

	@Override
	public int GetRuntimeFlags() {
		// no-op
		return (0);
	}

	@Override
	public void SetRuntimeFlags(int value) {
		// no-op
	}

	@Override
	public void SVTabOpenUrl(MoTabItem tab, String url, boolean force,
			byte[] hash) {
		// The new message id, packet, BrowserAgent and NetworkMonitor registrations, send, and map
		// insert all happen under the map lock. So OnSVTabOpenUrl, which locks the same map,
		// cannot look the id up until the tab has been stored.
		synchronized (gMsgIdTab) {
			long msgId = MessageId.getNextLId();
			MonetPacket pkt = BrowserPacket.genOpenUrlPacket(Long
					.toString(msgId), url, true, hash,
					false);
			BrowserAgent.RegOpenUrlReq(msgId, pkt, url);
			NetworkMonitor.reg(msgId, url);
			NetworkProxy.i().sendPacket(pkt);
			gMsgIdTab.put(Long.valueOf(msgId), tab);
		}
	}

	@Override
	public boolean IsCurrent(MoTabItem tab) {
		// Compares by identity with the item at the current index.
		int c = getCurrentTab();
		return (tabs.get(c) == tab);

	}

	public static void OnSVTabOpenUrl(long msgId, byte[] data, String[] pageUrlIn0) {
		synchronized (gMsgIdTab) {
			// The entry is removed even when data is null, so a failed reply still frees the slot
			// without notifying the tab.
			MoTabItem tab = gMsgIdTab.remove(Long.valueOf(msgId));
			if (tab != null && data != null) {
				tab.OnSVTabOpenUrl(data, pageUrlIn0);
			}
		}
	}

	// ///// ITabItemCallbackHandler ///////////////
	@Override
	public void RegisterTabItem(long msgId, MoTabItem item) {
		// Lets a tab that sent its own request be reached later by setRawRequestResponse or
		// OnSVTabOpenUrl.
		synchronized (gMsgIdTab) {
			gMsgIdTab.put(Long.valueOf(msgId), item);
		}
	}

	// //////// End of ITabItemCallbackHandler /////////

	// ///// ISVPage /////////////////////////
	@Override
	public void onPhotoUploaded(String photoId, String album, String err,
			int remaining) {
		// sorry, no need to support this tab page
	}

	@Override
	public void regOnPhotoUploaded(int func, int vmId) {
		// sorry, no need to support this tab page
	}

	@Override
	// IImageRequestHandler
	public void SetImages(HashMap<String, ImageCacheItem> htUrlImages) {
		// Each tab picks its own icons out of the shared result map. The strip is then redrawn
		// with postInvalidate, so this works off the UI thread.
		synchronized (tabs) {
			for (MoTabItem t : tabs) {
				t.UpdateIcon(htUrlImages);
			}
		}
		this.tabPanel.postInvalidate();
	}

	@Override
	public void RequestInitFocus() {
		// Gives focus to the tab strip only when neither a child nor the strip already has it.
		View _v = this.getFocusedChild();
		if (_v == null && !this.tabPanel.hasFocus()) {
			this.tabPanel.requestFocus(FOCUS_BACKWARD);
		}
	}

	// wrap focus navigation around the tab indicators
	@Override
	public View focusSearch(View focused, int direction) {
		// Plain left or right moves that find nothing, or that land on a tab indicator, go to the
		// neighbouring indicator instead. With 3 tabs and tab 0 selected, left gives index -1,
		// which wraps to indicator 2. Other directions keep the default result.
		View _v = super.focusSearch(focused, direction);
		if (_v == null || _v.getParent() == this.tabPanel) {
			if (direction == FOCUS_LEFT) {
				_v = this.getTabViewAt(this.getCurrentTab() - 1);
			} else if (direction == FOCUS_RIGHT) {
				_v = this.getTabViewAt(this.getCurrentTab() + 1);
			}
		}
		return (_v);
	}

	private View getTabViewAt(int index) {
		// Wraps like setCurrentTab: below 0 goes to the last indicator, and past the end goes to
		// the first.
		synchronized (tabs) {
			if (index < 0) {
				index = tabs.size() - 1;
			} else if (index >= tabs.size()) {
				index = 0;
			}
			View rValue = this.tabPanel.getChildTabViewAt(index);
			return (rValue);
		}
	}

	public void OnSearchRequested() {
		// Forwards only when the selected tab allows contact search and its content is a
		// PrincipalPage.
		int c = getCurrentTab();
		if (c > -1 && c < tabs.size()) {
			MoTabItem _tab = tabs.get(c);
			if (_tab.enableContactSearch()) {
				View v = _tab.getContent();
				if (v != null && v instanceof PrincipalPage) {
					((PrincipalPage) v).OnSearchRequested();
				}
			}
		}
	}

	@Override
	public void OnAttached() {
		// A tab without content is asked to build its view first, and the new content is then
		// notified if it is an IPage.
		synchronized (tabs) {
			for (int i = 0; i < tabs.size(); i++) {
				MoTabItem _item = tabs.get(i);
				View _v = _item.getContent();
				if (_v == null) {
					_item.updateView();
					_v = _item.getContent();
					if (_v != null && _v instanceof IPage) {
						((IPage) _v).OnAttached();
					}
				} else if (_v instanceof IPage) {
					((IPage) _v).OnAttached();
				}
			}
		}

	}

	@Override
	public void Clear() {
		this.ClearForDisposing();
	}
}
