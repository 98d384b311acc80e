/*
 * A per-tab stack of history entries under a tab id, driven by HistoryProxy; pop and peak return
 * null instead of throwing on an empty stack. After clean() the stack is null: empty() and size()
 * then report empty and zero, and push does nothing.
 */
package fentario.android.history;

import java.util.Stack;

import fentario.android.common.Util;

public class TabItem {

	public static final int HOME_CONTROLLER = 0x1;
	public static final int NO_HISTORY_PUSH = 0x2;
	private int flag = 0;
	private String tabId = null;
	private String preTab = null;
	private Stack<HistoryItem> stack = null;

	public TabItem(String tab_id, String pre_tab) {
		stack = new Stack<HistoryItem>();
		tabId = tab_id;
		preTab = pre_tab;
	}

	@Deprecated
	public String getPrevTab() {
		return preTab;
	}

	public String getTabId() {
		return tabId;
	}

	public void push(HistoryItem item) {
		if (item != null && stack != null) {
			stack.push(item);
		}
	}

	public HistoryItem pop() {
		HistoryItem item = null;
		if (stack.size() > 0) {
			item = stack.pop();
		}
		return item;
	}

	public HistoryItem peak() {
		HistoryItem item = null;
		if (stack.size() > 0) {
			item = stack.peek();
		}
		return item;
	}

	public void clean() {
		tabId = null;
		preTab = null;
		stack.clear();
		stack = null;
	}

	public void clearStack() {
		stack.clear();
	}

	public boolean empty() {
		return (stack == null || stack.size() == 0);
	}

	/** Removes the first entry matching url and every entry above it. */
	public void rmRedundance(String url) {
		if ((url != null) && (stack != null)) {
			int loc = stack.size();
			int cnt = loc;
			// Scans from the bottom, so the oldest matching entry decides how much is removed.
			for (int i = 0; i < cnt; i++) {
				HistoryItem item = stack.get(i);
				if (Util.stringEqual(url, item.url)) {
					loc = i;
					break;
				}
			}
			// Pops cnt - loc entries; with no match loc stays cnt and nothing is popped, while a
			// match at index 2 of three pops only that one entry.
			loc = cnt - loc;
			while (loc-- > 0) {
				stack.pop();
			}
		}
	}

	public int size() {
		int sz = 0;
		if (stack != null) {
			sz = stack.size();
		}
		return sz;
	}
}
