/*
 * A scrollable Android view that hosts one SVPage and hands most page, item, menu,
 * event-registration and request calls straight to it. Each instance takes the next number from a
 * static counter as its view id and is stored in a static map under that id, so other code can
 * find it with getSmartViewById. The constructor also starts a worker thread that takes queued
 * push calls (process id, function ip, arguments) in arrival order and runs them one at a time
 * through ProcessMgr.syncCall. Touch and scroll events are reported to the page before or after
 * the normal ScrollView handling. clear() undoes the registration, empties the page and stops the
 * worker.
 */
package fentario.android.smartview;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import fentario.android.StaticReg;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.log.MoLog;
import fentario.android.menu.MoMenuItem;
import fentario.android.script.DuplicateIdException;
import fentario.android.script.MoArgument;
import fentario.android.script.ProcessMgr;
import fentario.android.smartview.tab.MoTabSet;

public class SmartView extends ScrollView implements ISVPage, Runnable,ImageRequest.IImageRequestHandler{	
	
	/**
	 * Next id to hand out. It starts at 1 and is used as this view's id, the page's id and the map
	 * key, then incremented once per construction.
	 */
	private static int pageId = 1;
	/**
	 * Live views by id. Entries are added in the constructor and removed in clear(), so a cleared
	 * view is no longer found by getSmartViewById.
	 */
	private static HashMap<Integer, SmartView> map = new HashMap<Integer, SmartView>(); 

	/**
	 * Becomes null in clear(). SetImages, GetTypeFlags, dispatchTouchEvent and onScrollChanged
	 * check for that. Most other methods dereference it directly, so they must not be called after
	 * clear().
	 */
	private SVPage fSVPage = null;
	/**
	 * Keeps the worker loop in run() going. clear() sets it to false so the loop ends after its
	 * current pass.
	 */
	private boolean pvmRun = true;
	/**
	 * Process id of the push call the worker is running, or 0 while it is idle. clear() passes it
	 * to ProcessMgr.stopProcess.
	 */
	private int curRunPid = 0;
	/**
	 * One queued push call: the process to run in, the function ip to start at and its arguments.
	 */
	public class RunPushVMArg{
		public RunPushVMArg(int pid, int ip, LinkedList<MoArgument> args){ProcessId=pid;FuncIP=ip;Params=args;}
		int ProcessId;
		int FuncIP;
		LinkedList<MoArgument> Params;
	}
	private Thread pvmThread = null;
	/**
	 * FIFO queue guarded by its own monitor. runPushVM adds at the tail and the worker removes
	 * from the head.
	 */
	private LinkedList<RunPushVMArg> pvmQueue = new LinkedList<RunPushVMArg>(); 

	public static final SmartView getSmartViewById(int id) {
		return map.get(id);
	}

	/**
	 * The page is created and added as the only child before the worker starts, so it exists by
	 * the time a queued call can run.
	 */
	public SmartView() {
		super(StaticReg.appCtx);
		fSVPage = new SVPage();
		this.addView(fSVPage);
		pvmThread = new Thread(this);
		pvmThread.start();
		this.setId(pageId);
		fSVPage.setId(pageId);
		// Post-increment: the first view is stored under 1 and leaves the counter at 2 for the
		// next one.
		map.put(pageId++, this);
		// Stretches the page to at least the viewport height when its content is shorter.
		this.setFillViewport(true);
	}
	public final void regPushPort(){
		fSVPage.regPushPort();
	}
	
	public void FromStream(BytesReader reader, boolean loadItems) throws ParseException {
		fSVPage.FromStream(reader, loadItems);
	}
	
	public void load(BytesReader reader) {
		fSVPage.load(reader);
	}
	
	/**
	 * Passes null as the first argument of the page's loadItems and returns its result unchanged.
	 */
	public int loadItems(BytesReader reader) {
		return fSVPage.loadItems(null, reader);
	}
	
	@Override
	public void RequestInitFocus() {
		fSVPage.RequestInitFocus();
	}
	
	@Override
	public void setPageFlag(int pageFlag) {
		fSVPage.setPageFlag(pageFlag);
	}
	
	public void SetImagesFromCacheAndFetchFromServerIfNeeded(boolean fetchFromServerNeeded, HashMap<String, short[]> idIdentifierMap, boolean needOnImageLoaded) {
		fSVPage.SetImagesFromCacheAndFetchFromServerIfNeeded(fetchFromServerNeeded, idIdentifierMap, needOnImageLoaded);
	}
	
	@Override
	public void SetImages(HashMap<String, ImageCacheItem> images) {
		// Guarded because image results can arrive after clear() has nulled the page.
		if (fSVPage != null)
			fSVPage.SetImages(images);
	}
	
	protected void AppendItem(SVItem item) {
		fSVPage.AppendItem(item, false);
	}

	
	public String GetURL() {
		return fSVPage.GetURL();
	}
	
	public int GetTypeFlags() {
		return (fSVPage != null ? fSVPage.GetTypeFlags() : 0);
	}
	
	public void setHomePage() 
	{
		fSVPage.setHomePage();
	}

	/**
	 * Asks both the page and this scroll view for a new layout, then redraws. prepare() does the
	 * same three steps.
	 */
	public void Relayout(){
		fSVPage.requestLayout();
		this.requestLayout();
		this.invalidate();
	}
	/**
	 * False when the page has no view name; otherwise compares that name with pageID using equals.
	 */
	public boolean MatchPageID(String pageID) {
		String thisID = fSVPage.GetViewName();
		return thisID != null && thisID.equals(pageID);
	}

	@Override
	public void OnAttached() {
	}
	
	@Override
	public void addMenuItem(String label, int funcIP) {
		fSVPage.addMenuItem(label,funcIP);
	}
	
	@Override
	public void addVM(int type) {
		fSVPage.addVM(type);
	}
	
	@Override
	public void copyItem(String src, String nid) throws DuplicateIdException {
		fSVPage.copyItem(src,nid);
	}
	
	@Override
	public void delItem(String itemId) {
		fSVPage.delItem(itemId);
	}
	
	@Override
	public void delMenuItem(String label) {
		fSVPage.delMenuItem(label);		
	}
	
	@Override
	public void disableAutoRepaint() {
		fSVPage.disableAutoRepaint();		
	}
	
	@Override
	public void enableAutoRepaint() {
		fSVPage.enableAutoRepaint();		
	}
	
	@Override
	public void enablePrepare(int en) {
		fSVPage.enablePrepare(en);		
	}
	
	@Override
	public SVItem getFocusItem() {
		return fSVPage.getFocusItem();
	}
	
	@Override
	public String getFocusedItemId() {
		return fSVPage.getFocusedItemId();
	}
	
	@Override
	public int getItemIntValue(String itemId, String attr) {
		return fSVPage.getItemIntValue(itemId, attr);
	}

	@Override
	public String getItemStrValue(String itemId, String attr) {
		return fSVPage.getItemStrValue(itemId, attr);
	}
	
	@Override
	public int getPageInt(String propertyName) {
		return fSVPage.getPageInt(propertyName);		
	}
	
	@Override
	public String getPageStr(String propertyName) {
		return fSVPage.getPageStr(propertyName);
	}
	
	@Override
	public void hideMsgBox(String boxId) {
		fSVPage.hideMsgBox(boxId);
	}
	
	@Override
	public int itemExists(String itemId) {
		return fSVPage.itemExists(itemId);
	}

	@Override
	public boolean loadImages(String homePageURL,int cacheId) {
		return fSVPage.loadImages(homePageURL,cacheId);
	}
		
	@Override
	public void moveItem(String src, String after, int place) {
		fSVPage.moveItem(src,after,place);		
	}
	
	@Override
	public void openItem(String itemId) {
		fSVPage.openItem(itemId);
	}
	
	@Override
	public void openUrl(String url, int fromUI) {
		fSVPage.openUrl(url,fromUI);
	}
	
	@Override
	public void prepare() {
		fSVPage.requestLayout();
		this.requestLayout();
		invalidate();
	}
	
	@Override
	public void regOnFrameLoaded(String htmlId, int func, int vmId) {
		fSVPage.regOnFrameLoaded(htmlId,func,vmId);
	}
	
	@Override
	public void regOnImageLoaded(int func, int vmId) {
		fSVPage.regOnImageLoaded(func,vmId);		
	}
	
	@Override
	public void regOnItem(int func, int vmId, String htmlId) {
		fSVPage.regOnItem(func,vmId,htmlId);
	}
	
	@Override
	public void regOnItemFocused(int func, int vmId, String htmlId) {
		fSVPage.regOnItemFocused(func,vmId, htmlId);
	}
	
	@Override
	public void regOnItemStateChanged(int func, int vmId, String htmlId) {
		fSVPage.regOnItemStateChanged(func,vmId,htmlId);
	}

	@Override
	public void regOnItemUnfocused(int func, int vmId, String htmlId) {
		fSVPage.regOnItemUnfocused(func,vmId,htmlId);
	}
	
	@Override
	public void regOnKey(int func, int vmId) {
		fSVPage.regOnKey(func,vmId);
	}

	@Override
	public void regOnLeave(int func, int vmId) {
		fSVPage.regOnLeave(func,vmId);
	}
	
	@Override
	public void regOnPaint(int func, int vmId) {
		fSVPage.regOnPaint(func, vmId);
	}

	@Override
	public void regOnShowMenu(int func, int vmId) {
		fSVPage.regOnShowMenu(func, vmId);
	}
	@Override
	public void regOnShown(int func, int vmId) {
		fSVPage.regOnShown(func, vmId);		
	}
	@Override
	public void regOnPushEx(int func, int vmId){
		fSVPage.regOnPushEx(func, vmId);
	}
	@Override
	public void OnPushEx(String port, String param){
		fSVPage.OnPushEx(port, param);
	}

	@Override
	public void regOnItemInputFinished(int func, int vmId, String htmlId) {
		fSVPage.regOnItemInputFinished(func,vmId,htmlId);
		
	}
	
	@Override
	public void regOnTouch(int func,int vmId) {
		fSVPage.regOnTouch(func,vmId);		
	}
	
	@Override
	public void reload(int force) {
		fSVPage.reload(force);		
	}
	
	@Override
	public void reloadFrame(String itemId, int force) {
		fSVPage.reloadFrame(itemId, force);
	}
	
	@Override
	public void repaint(int opts) {
		fSVPage.repaint(opts);
	}
	
	@Override
	public String sendRequest(String host, String url, String method, int reqId, int vid) {
		return fSVPage.sendRequest(host, url, method, reqId,vid);		
	}
	
	@Override
	public void setFocus(String itemId) {
		fSVPage.setFocus(itemId);
	}
	
	@Override
	public void setItemIntValue(String itemId, String attr, int value) {
		fSVPage.setItemIntValue(itemId, attr, value);
	}
	@Override
	public void setItemStrValue(String itemId, String attr, String value) {
		fSVPage.setItemStrValue(itemId, attr, value);
	}
	
	@Override
	public void setPageInt(String propertyName, int value) {
		fSVPage.setPageInt(propertyName, value);
	}
	@Override
	public void setPageStr(String propertyName, String value) {
		fSVPage.setPageStr(propertyName,value);
	}
	
	@Override
	public void setVisible(String itemOrPage, int v) {
		fSVPage.setVisible(itemOrPage,v);
	}
	
	@Override
	public String showMsgBox(int type, int ip, String text, String[] btns) {
		return fSVPage.showMsgBox(type, ip, text, btns);
	}
	
	@Override
	public String showProgressMsgBox(int type, int ip, String label, int cancelable) {
		return null;
	}
	
	@Override
	public boolean setFrameResponse(int vmPid,byte[] response,String[] url) {
		return fSVPage.setFrameResponse(vmPid,response,url);		
	}
	
	@Override
	public void setRawRequestResponse(int vmPid, String url, String response) {
		fSVPage.setRawRequestResponse(vmPid, url, response);
	}
	
	@Override
	public void startAnimation(int type, int ip, int begin, int end, int velocity) {
		fSVPage.startAnimation(type, ip, begin, end, velocity);
	}
	
	@Override
	public void swapItems(String id1, String id2) {
		fSVPage.swapItems(id1,id2);
	}
	
	@Override
	public void touchItemState(String itemId) {
		fSVPage.touchItemState(itemId);
	}
	
	@Override
	public void updateProgressMsgBox(String box, int percent) {
		fSVPage.updateProgressMsgBox(box, percent);
	}
	
	/**
	 * Removes the map entry first so lookups by id stop finding this view, then clears the page
	 * and detaches it. After that the worker loop is ended and the process it is running is
	 * stopped.
	 */
	@Override
	public void clear() {
		map.remove(this.getId());
		if (fSVPage != null){
			fSVPage.clear();
			this.removeAllViewsInLayout();
		}
		fSVPage = null;
		pvmRun = false;
		// Wakes the worker if it is blocked in pvmQueue.wait(). The exception is caught inside
		// run(), and the loop then sees pvmRun false and exits.
		this.pvmThread.interrupt();
		// curRunPid is 0 when the worker is idle, so that value is what gets passed here in that
		// case.
		ProcessMgr.stopProcess(curRunPid);
	}
	
	@Override
	public ArrayList<MoMenuItem> getMenu() {
		return fSVPage.getMenu();
	}
	
	@Override
	public int getPageFlag() {
		return fSVPage.getPageFlag();
	}
	
	@Override
	public String getTitle() {
		return fSVPage.getTitle();
	}
	
	@Override
	public boolean performMenu(int index) {
		return fSVPage.performMenu(index);
	}
	
	@Override
	public boolean rightMenu() {
		return fSVPage.rightMenu();
	}

	@Override
	public boolean hasItem(String itemId) {
		return false;
	}

	@Override
	public String getReqeust(String reqId) {
		return null;
	}

	@Override
	public void drawLine(int startX, int startY, int endX, int endY) { }

	@Override	
	public void drawRect(int x, int y, int w, int h) { }

	@Override
	public void fillRect(int x, int y, int w, int h) { }

	@Override
	public void setColor(int rgb) { }
	
	@Override
	public void drawImage(String src, int x, int y) { }
	
	/**
	 * The page gets the action and two coordinate pairs: view-relative, and content-relative with
	 * the scroll offsets added. For example, a touch at y=100 with scrollY 300 gives 100 and 400.
	 * The event then goes on to super, so the ScrollView still handles scrolling.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (fSVPage != null){
			if (fSVPage.OnTouch(ev.getAction(), (int)ev.getX(), (int)ev.getY(), (int)ev.getX()+ getScrollX(), (int)(ev.getY()+getScrollY())));
			
		}
		boolean ret = super.dispatchTouchEvent(ev);
		return ret;
	}

	@Override
	public boolean IsListening(String type) {
		return fSVPage.IsListening(type);
	}
		
	@Override
	public int GetRuntimeFlags() {
		return fSVPage.GetRuntimeFlags();
	}
		
	@Override
	public void SetRuntimeFlags(int runtimeFlags) {
		fSVPage.SetRuntimeFlags(runtimeFlags);
	}
	
	public SVPage getSVPage(){
		return fSVPage;
	}
	
	public byte[] getPageHash(){
		return fSVPage.GetPageHash();
	}
	
	/**
	 * Can be called from any thread and returns right away. notify wakes the worker if it is
	 * waiting, and calls then run in the order they were queued, one at a time.
	 */
	public final void runPushVM(int pid, int ip, LinkedList<MoArgument> args){
		synchronized (pvmQueue) {
			pvmQueue.add(new RunPushVMArg(pid, ip, args));
			pvmQueue.notify();
		}
	}

	/**
	 * Each pass resets curRunPid to 0 and ip to -1. If the queue is empty, the pass only waits,
	 * and the call is taken on the next pass after being woken. Otherwise the head entry is
	 * removed while the lock is held.
	 */
	@Override
	public void run() {
		while(pvmRun){
			curRunPid = 0;
			int ip = -1;
			LinkedList<MoArgument> args = null;
			synchronized (pvmQueue) {
				if (pvmQueue.size() == 0){
					try {
						pvmQueue.wait();
					} catch (InterruptedException e) {
					}
				}else{
					RunPushVMArg r = pvmQueue.remove(0);
					curRunPid = r.ProcessId;
					ip = r.FuncIP;
					args = r.Params;
				}	
					
			}
			// Entries with a process id of 0 or less, or an ip below 0, are dequeued but never
			// run. For example, pid 5 with ip 12 runs, while pid 5 with ip -1 is dropped.
			if(curRunPid > 0 && ip > -1){
				MoLog.i("SmartView", "runPushVM : "+curRunPid);
				// Runs outside the synchronized block, so runPushVM callers can keep queueing
				// while a script executes.
				ProcessMgr.syncCall(curRunPid, ip, args);
			}	
		}		
	}
	
	public boolean ReloadInTab(int reloadFlag)
	{
		return fSVPage.ReloadInTab(reloadFlag);
	}

	public final MoTabSet getTabSet() {
		return fSVPage.getTabSet();
	}
	
	public void SetRuntimeFlagsAndRefreshHandler(IRuntimeFlagsAndRefreshHandler handler)
	{
		fSVPage.SetRuntimeFlagsAndRefreshHandler(handler);		
	}
	

	@Override
	public void onPhotoUploaded(String photoId, String album, String err, int remInst)
	{
		fSVPage.onPhotoUploaded(photoId, album, err, remInst);
	}
	@Override
	public void regOnPhotoUploaded(int func, int vmId)
	{
		fSVPage.regOnPhotoUploaded(func, vmId);
	}

	public void SetURLHashtag(String urlHashtag) {
		fSVPage.SetURLHashtag(urlHashtag);
	}

	public Bitmap GetImageBitmap(String key) 
	{
		return fSVPage.GetImageBitmap(key);
	}

	/**
	 * super runs first so the ScrollView keeps its own scroll handling. The new left and top
	 * offsets are then reported to the page, unless clear() has already nulled it.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (fSVPage != null)
			fSVPage.OnSVScrollChanged(l,t);
		return;
	}
}
