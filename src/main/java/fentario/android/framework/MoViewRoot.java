/*
 * Hosts the app's pages as children of a single ViewAnimator singleton and swaps them in on switch
 * messages. Pages and the history proxy decide menus, titles and back-key handling. switchView
 * adds the new page and animates to it, then drops the old page and clears it. That keeps at most
 * one child after each switch. An optional overlay sits above the current page: it is drawn last,
 * takes all touches and menu commands first, and is closed by the right-menu key. init must run
 * before i() or the static overlay helpers, which read the instance field directly.
 */
package fentario.android.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Message;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewAnimator;

import java.util.ArrayList;

import fentario.android.MainActivity;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.debug.DebugUtil;
import fentario.android.history.HistoryProxy;
import fentario.android.local.ScrollPage;
import fentario.android.log.MoLog;
import fentario.android.menu.MenuProxy;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.NetworkProxy;
import fentario.android.slide.SlideProxy;
import fentario.android.smartview.SmartView;
import fentario.android.smartview.tab.MoTabView;
import fentario.android.sys.SystemProxy;
import fentario.android.thread.StartupThread;

public class MoViewRoot extends ViewAnimator implements IViewRoot, IPage {

	/**
	 * Set means the next onLayout lays out children. Cleared after a switch whose mode lacks
	 * 0x800, so exactly one layout pass is skipped; that skipped pass sets the bit again.
	 */
	public static final int ALLOW_LAYOUT = 0x0001;
	
	/**
	 * Page id meaning "switch regardless of history". CMDWrapper.switchView invalidates the pending
	 * history message id when it posts one, so a request made after it still counts.
	 */
	public static final int FORCE_SWITCH = -1;
	
	private static MoViewRoot ins = null;
	
	private int flags = ALLOW_LAYOUT;
	
	/**
	 * Only one overlay is shown at a time; it is drawn above the current page
	 * and gets touch and menu events first.
	 */
	private IOverlay fOverlay = null;
	
	/**
	 * Starts with no children; switchView supplies the first page. Focusable so key events reach
	 * onKeyDown.
	 */
	private MoViewRoot(Context context) {
		super(context);
		
		setFocusable( true );
		
		removeAllViews();
		
		StartupThread thd = new StartupThread();
		
		thd.start();
		
	}
	
	/**
	 * Still returns null when init has not run, after logging; callers must check.
	 */
	public final static synchronized MoViewRoot i(){
		if (ins == null){
			MoLog.e("[MoViewRoot]", "MoViewRoot is not initialized." );
		}
		return ins;
	}
	
	/**
	 * Not synchronized with i(), so it is meant to run once before any caller asks for the
	 * instance.
	 */
	public final static void init(){
		ins = new MoViewRoot( StaticReg.appCtx );
	}

	/**
	 * The cast relies on a SmartView page carrying the SMART_VIEW_PAGE view type in its flag.
	 */
	public final SmartView getCurSVPage(){
		return isSmartViewPage()
				? (SmartView)this.getCurrentView()
				: null
				;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Records the specs in SystemProxy before measuring, so they are set before children
		// measure.
		SystemProxy.setMeasureSpec( widthMeasureSpec, heightMeasureSpec );
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		if( ALLOW_LAYOUT == ( flags & ALLOW_LAYOUT ) ){
			
			SystemProxy.setLayoutParam(left, top, right, bottom);
			
			super.onLayout(changed, left, top, right, bottom);
		}else{
			flags |= ALLOW_LAYOUT;
		}
		
	}
	

	public final void prepare() {
		View vCur = this.getCurrentView();
		if( vCur != null ){
			SystemProxy.prepare(vCur);
		}
	}
	
	/**
	 * Removes child 0 only when the new page was appended as a second child, then lets the old
	 * page release its state through clear().
	 */
	private final void rmView() {
		if( this.getChildCount() > 1 ){
			final View v = this.getChildAt(0);
			this.removeViewAt( 0 );
			
			if( v != null && v instanceof IPage ){
				( (IPage) v ).clear();
			}
		}
	}
	
	/**
	 * Ignores any message whose what is not 7. arg1 is a mode bit set, arg2 a page id checked
	 * against history, and obj the view to show. A stale page id drops the request.
	 */
	public final void switchView(Message msg) {
		
		if (msg.what == 7) {
			
			
			// Any overlay is dropped without a redraw; prepareMenu below refreshes the menu once
			// the switch happens.
			if( fOverlay != null ){
				this.fOverlay = null;
			}
			
			int mode = msg.arg1;
			int pgId = msg.arg2;
			

			
			if( pgId == FORCE_SWITCH || HistoryProxy.i().matchMsgId( pgId ) ){
				
				// Mode bit 0x200 keeps the inner loading indicator running at this point; it is
				// still stopped after a successful switch.
				if( 0x200 != ( mode & 0x200 ) ){
					if( MainActivity.i() != null)
						MainActivity.i().stopInnerLoading();
				}

				View view = (View) msg.obj;
				
				// Re-showing the current view does nothing, so the old page is not cleared out
				// from under itself.
				if (view != null && view != getCurrentView()) {
					
					clearAnimation();
					setInAnimation(null);
					setOutAnimation(null);
					
					// bits 1-3 of the mode select the slide direction
					switch (mode & 0x00e) {
					// Example: mode 0x802 gives 0x802 & 0x00e = 2, so the page slides with the
					// right-hand animations, and bit 0x800 keeps layout enabled. Any other value,
					// such as 6, switches without animation.
					case 2:
						setInAnimation( SlideProxy.getRightIn() );
						setOutAnimation( SlideProxy.getRightOut() );
						break;
					case 4:
						setInAnimation(SlideProxy.getLeftIn());
						setOutAnimation(SlideProxy.getLeftOut());
						break;
					default:
						clearAnimation();
						break;
					}
					
					// New page goes after the old one and index 1 is shown, so the out/in
					// animations run before rmView removes index 0. If the root was empty, the
					// index wraps to the only child.
					addView( view );
					setDisplayedChild(1);
					
					rmView();
					
					System.gc();
					
					DebugUtil.showMemory();
					
					if (0x800 == (mode & 0x800) ) {
						flags |= ALLOW_LAYOUT;
					}else{
						flags &= ~ALLOW_LAYOUT;
					}
					
					MainActivity _ma = MainActivity.i();
					
					if( _ma != null ){
						
						// Order matters: the page is attached before its title is read and its
						// initial focus is requested.
						if( view instanceof IPage ){
							IPage pg = ( IPage ) view;
							pg.OnAttached();
							_ma.setTitle(pg.getTitle());
							pg.RequestInitFocus();
						}

						_ma.stopInnerLoading();

						_ma.prepareMenu();
					}
					
				}
			}
		}
		
	}
	
	public final boolean enableContactSearch(){
		IPage pg = this.getCurPage();
		boolean rs = false;
		if( pg != null ){
			if( pg instanceof SmartView ){
				rs = PageFlags.isIMContactPage( pg.getPageFlag() );
			}else if( pg instanceof MoTabView ){
				rs = ( ( MoTabView ) pg ).enableContactSearch();
			}
		}

		return rs;
	}
	
	/**
	 * An overlay's menu replaces the page menu entirely. A SmartView or four-tab page gets its own
	 * items followed by shared items. Home is tested on the page flag OR'd with the history flag.
	 * Example: page flag 0x105 has view type 0x100 and page type 5, so the home menu is appended.
	 * Other page kinds return their own list as is, possibly null.
	 */
	public ArrayList<MoMenuItem> getMenu() {
		
		ArrayList<MoMenuItem> rs = null;
		ArrayList<MoMenuItem> pgmenu = null;
		
		if( fOverlay != null ){
			rs = fOverlay.getMenu();
		}else{
			IPage pg = this.getCurPage();
			
			if( pg != null ){
				if( PageFlags.SMART_VIEW_PAGE == (PageFlags.VIEW_TYPE_MASK & pg.getPageFlag()) ){
					rs = new ArrayList<MoMenuItem>();
					pgmenu = pg.getMenu();
					if( pgmenu != null ){
						rs.addAll( pgmenu );
					}

					int f = pg.getPageFlag() | HistoryProxy.i().getCurFlag();
					if( PageFlags.isHomePage( f ) ){
						rs.addAll( MenuProxy.getHomeMenu() );
					}else{
						if( NetworkProxy.i().isMoAgentHttp() ){
							rs.addAll( MenuProxy.getMoAgentHttpMenu() );
						}else{
							rs.addAll( MenuProxy.getDefaultMenu() );
						}
					}
				}else if( PageFlags.FOUR_TAB_PAGE == (PageFlags.VIEW_TYPE_MASK & pg.getPageFlag()) ){
					rs = new ArrayList<MoMenuItem>();
					pgmenu = pg.getMenu();
					if( pgmenu != null ){
						rs.addAll( pgmenu );
					}

					int f = pg.getPageFlag() | HistoryProxy.i().getCurFlag();
					if( PageFlags.isHomePage( f ) ){
						rs.addAll( MenuProxy.getHomeMenu() );
					}else{
							rs.addAll( MenuProxy.getDefaultMenu() );
					}
					
				}else{
					rs = pg.getMenu();
				}
			}
		}
		
		return rs;
	}
	
	/**
	 * Picks the shared list with the same home and agent rules as getMenu, so ids shown there
	 * resolve here. An id in none of them does nothing.
	 */
	private void performDefMenu( final int menuID ){
		MoMenuItem i;
		if( this.isHomePage() ){
			i = MoMenuItem.findMenuById( MenuProxy.getHomeMenu(), menuID);
		}else if(NetworkProxy.i().isMoAgentHttp()){
			i = MoMenuItem.findMenuById( MenuProxy.getMoAgentHttpMenu(), menuID);
		}else{
			i = MoMenuItem.findMenuById( MenuProxy.getDefaultMenu(), menuID);
		}
		
		if( i != null ){
			CMDWrapper.executeCmds(i.fPageID, i.action, null, 0);
		}
	}
	
	/**
	 * Overlay, then current page, then shared menu each get a chance in turn. Always reports the
	 * event as consumed.
	 */
	public boolean performMenu( final int menuId ) {
		
		if (fOverlay == null || !fOverlay.performMenu(menuId)){
		
			IPage pg = this.getCurPage();
			
			if (pg == null) {
				performDefMenu(menuId);
				
			}else {
				boolean flag = pg.performMenu(menuId);

				if (!(flag)){
					performDefMenu(menuId);
				}
			}
		}
		
		return true;
	}
	
	public IPage getCurPage() {
		View view = this.getCurrentView();

		return ( view instanceof IPage) ? ( IPage ) view : null;
	}
	
	/**
	 * Unlike getCurPage, returns the page wrapped inside a ScrollPage rather than the wrapper.
	 */
	public IPage getCurPageEx(){
		View view = this.getCurrentView();
		
		return ( view instanceof IPage)
				? ( view instanceof ScrollPage
						? ( ( ScrollPage ) view ).getPage()
						: ( IPage ) view ) 
				: null;
	}

	/**
	 * Returns false only when no page exists, a home page other than a consuming MoTabView is
	 * shown, or history cannot go back. The caller then handles the key itself. With an overlay,
	 * the key only closes it.
	 */
	public boolean rightMenu() {
		
		boolean consume = true;
		
		if( fOverlay != null ){
			setOverlayU( null );
		}else{
			IPage page = this.getCurPage();
			
			if( page == null ){
				consume = false;
			}else{
				int f = page.getPageFlag() | HistoryProxy.i().getCurFlag();
				if ( PageFlags.isHomePage( f ) ) {
					
					boolean rs = false;
					
					if(  page instanceof MoTabView  ){
						rs = ( ( MoTabView )page ).rightMenu();
					}
					
					consume = rs ? true : false;
					
				}else {
	
					boolean rs = page.rightMenu();
					if( !rs ){
						if( !HistoryProxy.i().Backable() ){
							consume = false;
						}else{
							CMDWrapper.historyBack(0);
						}
					}
				}
			}
		}
		
		return consume;
	}
	
	public boolean isLoadingPage(){
		IPage page = this.getCurPage();
		
		return page == null ? false : PageFlags.isLoadingPage( page.getPageFlag() );
	}
	
	public boolean isLoginPage(){
		IPage page = this.getCurPage();
		
		return page == null ? false : PageFlags.isLoginPage( page.getPageFlag() );
	}
	
	public boolean isWelcomePage(){
		IPage page = this.getCurPage();
		
		return page == null ? false : PageFlags.isWelcomePage( page.getPageFlag() );
	}
	
	public boolean isSplashPage(){
		IPage page = this.getCurPage();
		
		return page == null ? false : PageFlags.isSplashPage( page.getPageFlag() );
	}
	
	public boolean isPrivateChatPage(){
		IPage page = this.getCurPage();
		
		return page == null ? false : PageFlags.isPrivateChatPage( page.getPageFlag() );
	}
	
	public boolean isChatRoomPage(){
		IPage page = this.getCurPage();
		
		return page == null ? false : PageFlags.isChatRoomPage( page.getPageFlag() );
	}
	
	public boolean isIMChatPage(){
		IPage page = this.getCurPage();
		
		return page == null ? false : PageFlags.isIMChatPage( page.getPageFlag() );
	}
	
	public boolean isChatPage(){
		IPage page = this.getCurPage();
		
		return page == null ? false : PageFlags.isChatPage( page.getPageFlag() );
	}
	
	public boolean isEmailMainPage(){
		IPage page = this.getCurPage();
		
		return page == null ? false : PageFlags.isEmailMainPage( page.getPageFlag() );
	}
	
	public boolean isEmailListPage(){
		IPage page = this.getCurPage();
		
		return page == null ? false : PageFlags.isEmailListPage( page.getPageFlag() );
	}
	
	public boolean isHomePage(){
		IPage page = this.getCurPage();
		
		if( page == null ){
			return false;
		}else{
			int f = page.getPageFlag() | HistoryProxy.i().getCurFlag();
			
			return PageFlags.isHomePage( f );
		}
	}
	
	/**
	 * With no page, counts as native because no SmartView is shown.
	 */
	public boolean isNativePage(){
		IPage pg = this.getCurPage();
		
		return pg == null ? true : PageFlags.isNativePage( pg.getPageFlag() );
	}

	public boolean isSmartViewPage() {
		IPage pg = this.getCurPage();
		
		return pg == null ? false : PageFlags.isSmarViewPage( pg.getPageFlag() );
	}


	/**
	 * 0 without a page; 0 matches no page-type constant and has the native view type.
	 */
	public int getPageFlag() {
		IPage pg = this.getCurPage();
		
		return pg != null ? pg.getPageFlag() : 0; 
	}
	
	public boolean isIMAccoutPage(){
		IPage pg = this.getCurPage();
		
		return pg == null ? false : PageFlags.isIMAccPage( pg.getPageFlag() );
	}
	
	public boolean isIMContactPage() {
		IPage pg = this.getCurPage();
		
		return pg == null ? false : PageFlags.isIMContactPage( pg.getPageFlag() );
	}
	
	/**
	 * The root itself acts as a page only for flags, title and menus; these page callbacks do
	 * nothing.
	 */
	public void clear() {

	}

	public String getTitle() {
		IPage page = this.getCurPage();
		return page == null ? null : page.getTitle();
	}

	public void setPageFlag(int flag) {
		
	}

	
	
	/**
	 * Left empty, so children never get saved view state back after a restore.
	 */
	@Override
	protected void dispatchRestoreInstanceState(
			SparseArray<Parcelable> container) {
			
	}

	public void RequestInitFocus() {

	}

	public void OnAttached() {

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only up/down keys that nothing consumed re-request the initial focus, on child 0. After
		// a switch, child 0 is the only child.
		boolean r = super.onKeyDown(keyCode, event);
		
		if( r == false ){
			if( keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP ){
				if( this.getChildCount() > 0 ){
					View v = this.getChildAt( 0 );
					if( v instanceof IPage ){
						( ( IPage )v ).RequestInitFocus();
						MoLog.i("Root", "initFocus");
					}
				}
			}
		}
		
		return r;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While an overlay exists, every touch stops here and reaches onTouchEvent instead of the
		// page.
		return fOverlay != null;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		
		if (fOverlay != null){
			handled = fOverlay.onTouchEvent( event );
		}
		
		// Touches the overlay rejects fall back to ViewAnimator's own handling.
		return handled ? true : super.onTouchEvent( event );
	}
	
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// Drawn after the children so the overlay appears above the page.
		if (fOverlay != null) fOverlay.onDraw( canvas );
	}
	
	protected static void setOverlayU( IOverlay o ){
		// Replacing one overlay with another skips the menu refresh and redraw. Only showing or
		// removing an overlay, including null to null, triggers them.
		boolean invalidate = ins.fOverlay != null && o != null ? false : true;
		
		ins.fOverlay = o;
		
		// The new overlay is laid out over the root's full bounds before it can draw or take
		// touches.
		if (o != null) o.onLayout( true, ins.getLeft(), ins.getTop(), ins.getRight(), ins.getBottom() );
		
		if( invalidate ){
			MainActivity ma = MainActivity.i();
			if( ma != null ){
				ma.prepareMenu();
			}
			ins.invalidate();
		}
	}
	
	public static String GetOverlayID(){
		return ( ins.fOverlay == null ? null : ins.fOverlay.GetID() );
	}
	
}
