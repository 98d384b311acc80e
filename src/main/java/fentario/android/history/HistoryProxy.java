/*
 * Keeps a process-wide navigation history as a stack of tabs, each tab holding its own stack of
 * HistoryItem entries, with curTab pointing at the tab in use. setCurUrl pushes a url onto the
 * current tab, opening a new tab first when the url carries a tab prefix and trimming any earlier
 * copy of the url. Back pops entries and drops tabs it empties. Next to the history it keeps a
 * message id and a mode integer, which the navigation calls reset or replace. Callers reach it
 * through the single instance returned by i().
 */
package fentario.android.history;

import java.util.Stack;

public class HistoryProxy {
	private static HistoryProxy ins = null;
	public static final int MOAPP_HEAD_LEN = 6;
	private TabItem curTab = null;
	private Stack<TabItem> tabStack = null;
	private int mode = 0;
	private long curMsgId = -1L;


	/**
	 * The instance is created lazily; synchronization keeps concurrent first calls from creating
	 * two.
	 */
	public static synchronized HistoryProxy i() {
		if (ins == null)
			ins = new HistoryProxy();
		return ins;
	}

	private HistoryProxy() {
		tabStack = new Stack<TabItem>();
	}

	public boolean isHomePage() {
		String url = getCurUrl();
		// Compares the top entry of the current tab with the home page url; a missing tab or entry
		// gives false.
		return (url != null && url
				.compareTo("mohomepage:ShowHomeTabs") == 0);
	}

	public final boolean isEmpty() {
		return tabStack.empty();
	}

	public boolean matchMsgId(long msgId) {
		return msgId == curMsgId;
	}

	public final void setMsgId(long msgId) {
		curMsgId = msgId;
	}

	public final long getMsgId() {
		return curMsgId;
	}

	public final void invalidMsgId() {
		curMsgId = -1L;
	}

	public final synchronized void setCurUrl(String url, long msgId, int newMode) {

		// A prefixed url starts a new tab whose id is the full url; with no tab yet, any url, even
		// null, creates one.
		if (curTab == null || isNewTab(url)) {
			curTab = new TabItem(url, null);
			tabStack.push(curTab);
		}
		// Revisiting a url truncates the entries above its earlier copy instead of stacking a
		// duplicate, e.g. [a,b,c] then setCurUrl(b) leaves [a] and then pushes b, giving [a,b].
		curTab.rmRedundance(url);
		HistoryItem item = new HistoryItem(url);
		curTab.push(item);
		curMsgId = msgId;
		mode = newMode;
	}

	public final void updateCurUrl(String url) {
		if (curTab == null) {
			curTab = new TabItem(url, null);
			tabStack.push(curTab);
		}
		// Replaces the top entry's url in place and keeps its flag; only an empty tab gets a new
		// entry.
		HistoryItem item = curTab.peak();
		if (item != null) {
			item.url = url;
		} else {
			HistoryItem new_item = new HistoryItem(url);
			curTab.push(new_item);
		}
	}

	public final void updateCurFlag(int flag) {
		if (curTab != null) {
			HistoryItem item = curTab.peak();
			if (item != null) {
				item.flag = flag;
			}
		}
	}

	public final int getCurMode() {
		return mode;
	}

	public final void setMode(int newMode) {
		mode = newMode;
	}

	public final String getCurUrl() {
		String url = null;
		if (curTab != null) {
			HistoryItem item = curTab.peak();
			if (item != null) {
				url = item.url;
			}
		}
		return url;
	}

	public final int getCurFlag() {
		int flag = 0;
		if (curTab != null) {
			HistoryItem item = curTab.peak();
			if (item != null) {
				flag = item.flag;
			}
		}
		return flag;
	}

	public final boolean IsHomeStack() {
		return (curTab == null || "mohomepage:ShowHomeTabs"
				.equals(curTab.getTabId()));
	}

	public final void close() {
		invalidMsgId();
		if (curTab != null) {
			// Empties the current tab; if tabs remain below it, it is dropped and the next one
			// becomes current, otherwise the emptied tab gets one home page entry.
			curTab.clearStack();
			if (tabStack.size() > 1) {
				tabStack.pop();
				curTab = tabStack.peek();
			} else {
				HistoryItem item = new HistoryItem(
						"mohomepage:ShowHomeTabs");
				curTab.push(item);
			}
		}
	}

	public final void CloseAll() {
		invalidMsgId();
		// clean() leaves each popped tab without a stack, so the home tab and its home entry are
		// rebuilt fresh afterwards.
		while (!tabStack.isEmpty()) {
			TabItem tab = tabStack.pop();
			tab.clean();
		}
		curTab = new TabItem("mohomepage:ShowHomeTabs", null);
		tabStack.push(curTab);
		HistoryItem item = new HistoryItem("mohomepage:ShowHomeTabs");
		curTab.push(item);
	}

	public final void clearAll() {
		// Unlike CloseAll this leaves no tab, so getCurUrl returns null until setCurUrl or
		// updateCurUrl creates one.
		curTab = null;
		curMsgId = -1L;
		tabStack.clear();
	}

	/** A url opens a new tab when it starts with one of the tab prefixes. */
	private boolean isNewTab(String url) {
		return url != null
				&& url.length() != 0
				&& (url.startsWith("moapp:")
						|| url.startsWith("mohomepage:")
						|| url.startsWith("mochatroom:EnterRoom")
						|| url.startsWith("mochatroom:EnterSession")
						|| url.startsWith("mochat:StartChat") || url.startsWith("moim:StartChat"));
	}

	public final String ProcMoApp(String url) {
		String tabId = null;
		if (url.startsWith("moapp:")) {
			// MOAPP_HEAD_LEN is the length of the moapp: prefix, so "moapp:x" gives "x"; a
			// remainder starting with native: opens no tab but is still returned, and an
			// unprefixed url returns null.
			tabId = url.substring(MOAPP_HEAD_LEN);
			if (!tabId.startsWith("native:")) {
				curTab = new TabItem(url, null);
				tabStack.push(curTab);
				HistoryItem item = new HistoryItem(tabId);
				curTab.push(item);

			}
		}
		return tabId;
	}

	public final String Back(int lvl) {
		invalidMsgId();
		String url = null;
		// Values below 1 are raised to 1, so Back always tries at least one step.
		if (lvl < 1) {
			lvl = 1;
		}
		if (curTab != null) {
			while (lvl-- > 0) {
				// Returns null rather than pop the last entry of the last tab; steps already taken
				// in this call stay taken.
				if (tabStack.size() == 1 && curTab.size() == 1) {
					// can't back
					return null;
				}
				curTab.pop();
				// An emptied tab is removed and the one below becomes current, e.g. tabs
				// [T1:[a,b], T2:[c]] with Back(1) pops c, drops T2 and returns b.
				if (curTab.empty()) {
					tabStack.pop();
					if (tabStack.size() > 0) {
						curTab = tabStack.peek();
					} else {
						curTab = null;
						break;
					}
				}
			}
			if (curTab != null) {
				HistoryItem item = curTab.peak();
				if (item != null) {
					url = item.url;
				} else {
					curTab.pop();
				}
			}
		}
		return url;
	}

	public final boolean Backable() {
		// True when the current tab has an earlier entry or more than one tab is stacked.
		return ((curTab != null && curTab.size() > 1) || tabStack.size() > 1);
	}

}
