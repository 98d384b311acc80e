/*
 * Applies the response to an open-url or submit request, identified by its message id. A handler
 * registered for that id gets the first chance and is removed whether or not it takes the result.
 * Otherwise, if the history is waiting on this id, the data becomes a SmartView page shown as a
 * tab view, run as commands, or switched in as a plain page. Any other id is offered to the
 * current page's frame and then to tab views. Finally the raw data is written to, or deleted from,
 * the cache under the requested and page URLs.
 */
package fentario.android.agent;

import java.util.HashMap;

import fentario.android.StaticReg;
import fentario.android.cache.CacheProxy;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.Util;
import fentario.android.debug.DebugUtil;
import fentario.android.framework.MoViewRoot;
import fentario.android.history.HistoryProxy;
import fentario.android.local.dialog.MoProgress;
import fentario.android.script.MoProcess;
import fentario.android.script.ProcessMgr;
import fentario.android.smartview.SmartView;
import fentario.android.smartview.tab.MoTabItem;
import fentario.android.smartview.tab.MoTabSet;
import fentario.android.smartview.tab.MoTabView;
import fentario.android.sys.SystemProxy;

class PageAgent
{
	private static final String LOG_TAG = "[SmartViewPage Agent]";
	
	//on submit/openUrl handler
	private final static HashMap<Long, IOpenUrlHandler> gOnOpenUrlHandlers = new HashMap<Long, IOpenUrlHandler>();

	/*
	 * Handles the response data of an open-url or submit request
	 */
	public static void procOpenUrl(final long msgId, final byte[] data, int mode, final String reqUrl)
	{	
		IOpenUrlHandler _handler = null;
		
		synchronized(gOnOpenUrlHandlers){
			// Using remove rather than get makes each handler one-shot: it sees at most one
			// response for its id.
			_handler = gOnOpenUrlHandlers.remove(msgId);
		}
		
		if(_handler != null && _handler.HandleOpenUrlResult(msgId, data, mode))
			return;
		
		// A null response only stops the loading indicators, and only when the history awaits this
		// id. Nothing is cached or deleted.
		if(data == null){
			if(HistoryProxy.i().matchMsgId(msgId)){
				CMDWrapper.stopInnerLoading(0);	
				MoProgress.stop();
			}
			return;
		}
		
		boolean writeCache;
		String _pageUrl = null;

		if(HistoryProxy.i().matchMsgId(msgId)){
			SmartView page = new SmartView();
				
			BytesReader nbr = new BytesReader(data);
			page.load(nbr);
			
			// Bit 1 of mode marks a submit: mode 5 is a submit, mode 4 is not.
			final boolean submit = (1 == (mode & 1));
			// Pages whose type flags include 8 or 4 are not cached. With flags 0x0C or 0x04, for
			// example, the cache entries are deleted instead.
			writeCache = (8 != (page.GetTypeFlags() & 8))
					&& (4 != (page.GetTypeFlags() & 4));
				
			_pageUrl = page.GetURL();
				
			//Init the page
			DebugUtil.check("Network response time");
			CMDWrapper.stopInnerLoading(0);
			page.regPushPort();
			MoProgress.stop();
			if(HistoryProxy.i().IsHomeStack())
				page.setHomePage();

			// Type flag 4 makes the page a command list that runs at once instead of being
			// displayed.
			if(4 == (page.GetTypeFlags() & 4)){
				CMDWrapper.executeCmds(page.getId(),  _pageUrl, reqUrl, 4129);
			}else{
				// A non-submit response whose page URL differs from the requested one replaces the
				// history's current URL, unless the request was the home tabs URL.
				if(!submit && reqUrl != null && reqUrl.compareTo(_pageUrl) != 0 && !Util.stringEqual(reqUrl, "mohomepage:ShowHomeTabs")) // a new absolute jump
					HistoryProxy.i().updateCurUrl(_pageUrl);//get new cur url and update it to cmd stacks
					
					
				// loadItems keeps reading the same reader after page.load. It returns the main
				// process id, or -1 or less when there is none.
				final int _mainVMPid = page.loadItems(nbr);
					
				final MoTabSet tabs = page.getTabSet();
				if (tabs != null){
					// The old tab view's selected index carries over to the new view. On the home
					// stack the old view is found by the fixed home tabs URL, elsewhere by the
					// requested URL.
					MoTabView _oldtab = null;
					final boolean _isHomeStack = HistoryProxy.i().IsHomeStack();
					if(_isHomeStack)
						_oldtab = MoTabView.getTabPage("mohomepage:ShowHomeTabs");
					else
						_oldtab = MoTabView.getTabPage(reqUrl);
						
					MoTabView view = new MoTabView(StaticReg.appCtx, reqUrl, _isHomeStack);
					view.setPageFlag(page.getPageFlag() & 0xFF);
					for (MoTabItem t : tabs.getTabs()){
						view.addTab(t);
					}
					view.requestResource();
					if(_oldtab != null){
						view.fTabIndexTogo = _oldtab.getCurrentTab();
					}

					// A tab view is switched in only on the home stack.
					if(HistoryProxy.i().IsHomeStack()){
						CMDWrapper.switchView(view, mode | 0x200 | 0x800, msgId);
					}
				}else{
					if(_mainVMPid > -1){
						final MoProcess prc = ProcessMgr.getProcessById(_mainVMPid);
						if(prc != null)
							prc.run();
					}
					
					page.loadImages(null, 0);
					SystemProxy.prepare(page);
					
					final int flags = HistoryProxy.i().getCurMode();
					// The history is checked again after scripts ran; if it no longer awaits this
					// id, the page is discarded.
					if(HistoryProxy.i().matchMsgId(msgId)){
						// A submit updates the current URL unless the current mode has 0x20 set.
						if(submit && (0x20 != (flags & 0x20))){
							HistoryProxy.i().setCurUrl(_pageUrl, msgId, 0);
						}
						// Bits 0x2, 0x4 and 0x8 of the current mode are cleared and 0x1 is set.
						// For example, 0x2E becomes 0x21.
						CMDWrapper.switchView(page, flags
								& ~0xe | 1, msgId);
					} else
						page.clear();
				}
			}
			nbr.finish();			
		}else{
			
			// A response the history is not waiting on belongs to a frame of the current page or
			// to a tab view. The holder array lets setFrameResponse or OnSVTabOpenUrl report back
			// the final page URL, and a null URL disables caching.
			SmartView cur = MoViewRoot.i().getCurSVPage();
			String[] pageUrlHolder = {reqUrl};
			
			if(cur == null || !cur.setFrameResponse((int)msgId, data, pageUrlHolder)){
				CMDWrapper.stopInnerLoading(0);
				MoTabView.OnSVTabOpenUrl(msgId, data, pageUrlHolder);
			}	
			
			_pageUrl = pageUrlHolder[0];
			writeCache = _pageUrl != null;
		}
		
		// The data is stored under the requested URL and, when different, under the page URL, so
		// either URL finds it later. Null or empty URLs are skipped.
		if(writeCache){
			if (reqUrl != null && reqUrl.length() > 0)
				CacheProxy.writeCache(reqUrl, data);
			if (_pageUrl != null && _pageUrl.length() > 0 && !_pageUrl.equals(reqUrl))
				CacheProxy.writeCache(_pageUrl, data);
		}else{
			if (reqUrl != null && reqUrl.length() > 0)
				CacheProxy.delCache(reqUrl);
			if (_pageUrl != null && _pageUrl.length() > 0)		
				CacheProxy.delCache(_pageUrl);	
		}
		System.gc();
	}
	
	/**
	 * Registering again for the same id replaces the earlier handler.
	 */
	public static void RegisterOnOpenUrlhandler(Long msgId, IOpenUrlHandler h)
	{
		synchronized(gOnOpenUrlHandlers)
		{
			gOnOpenUrlHandlers.put(msgId, h);
		}
	}
	
	/**
	 * Drops all pending handlers, so responses that arrive later fall through to the default
	 * handling.
	 */
	protected static void ClearRegisteredOnOpenUrlHandlers()
	{
		synchronized(gOnOpenUrlHandlers)
		{
			gOnOpenUrlHandlers.clear();
		}
	}
}
