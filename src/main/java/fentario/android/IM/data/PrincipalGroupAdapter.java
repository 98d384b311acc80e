package fentario.android.IM.data;

import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import fentario.android.IM.ChatRoom;
import fentario.android.IM.ChatSession;
import fentario.android.IM.ChatSessionSort;
import fentario.android.IM.GroupChat;
import fentario.android.IM.PrivateChat;
import fentario.android.IM.PublicIM;
import fentario.android.IM.msg.AChatMessage;
import fentario.android.IM.ui.AccountButton;
import fentario.android.IM.ui.ChildView;
import fentario.android.IM.ui.GroupHeader;
import fentario.android.IM.ui.IMProfileDialog;
import fentario.android.IM.ui.LinkItemView;
import fentario.android.IM.ui.PrincipalPage;
import fentario.android.MainActivity;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.Language;
import fentario.android.framework.IFilterable;
import fentario.android.framework.IMHandler;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.framework.MessageType;
import fentario.android.framework.UITask;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.GroupChatPayload;
import fentario.android.payload.IMPayload;
import fentario.android.payload.PrivateChatPayload;
import fentario.android.smartview.tab.MoTabView;
import fentario.android.sys.MessageId;
import fentario.android.sys.NoteProxy;
import fentario.android.sys.PushClient;
import fentario.android.sys.TSLProxy;

/**
 * Singleton model of the IM side (MoChat contacts, IM accounts, chat sessions, group chats, link
 * items, requests) and the expandable list adapter of the Chats tab. Any thread may change the
 * model; each collection locks on itself. The list reads only fGroups/fChildren, which are rebuilt
 * on the UI thread right before notifyDataSetChanged.
 */
public class PrincipalGroupAdapter extends BaseExpandableListAdapter implements IFilterable,
		View.OnCreateContextMenuListener, IUiTaskHandler, ImageRequest.IImageRequestHandler {

	public interface IToExpandGroupsChanged {
		void OnToExpandGroupsChanged();
	}

	private static PrincipalGroupAdapter gInstance = null;
	private static int gNextID = 0;
	private static int gNextAccountID = 0;
	private static volatile boolean gIMReady = false;
	/**
	 * Per-account flags from ConfigProxy.SIGAccounts / SOCAccounts, stored as "uid:1;uid:0".
	 * An account without an entry is shown in the group and hides its offline contacts.
	 */
	private static final HashMap<String, Boolean> gSIG = new HashMap<String, Boolean>();
	private static final HashMap<String, Boolean> gSOC = new HashMap<String, Boolean>();

	public static boolean gGSessionSynchronized = false;
	public static int gMaxGroupSessionsCount = 10;
	public static int gMaxGoupMembersCount = 20;

	private static final int MAX_SVR_SESSIONS = 20;
	private static final int MAX_SVR_MSGS_PER_SESSION = 20;
	private static final String GROUP_LIST_CACHE_KEY = "fentario://groupchat/sessions";

	private static final int MSG_DATA_CHANGED = 1101;
	private static final int MSG_DATA_INVALID = 1102;
	private static final int MSG_GROUP_CREATED = 1103;
	private static final int MSG_CLEAR_SESSION = 1104;

	private static final int CM_GROUP = 0x50A;
	private static final int CM_CHAT = 1;
	private static final int CM_VIEW = 2;
	private static final int CM_BLOCK = 3;
	private static final int CM_UNBLOCK = 4;
	private static final int CM_DELETE = 5;
	private static final int CM_END = 6;

	private MonetPeer fMe = new MonetPeer();
	private MoChatAccount fMine = null;
	private final ArrayList<AccountPrincipal> fAccounts = new ArrayList<AccountPrincipal>();
	private final ArrayList<ChatSession> fSessions = new ArrayList<ChatSession>();
	private final ArrayList<LinkItemPrincipal> fLinkItems = new ArrayList<LinkItemPrincipal>();
	private final HashMap<String, ImageCacheItem> fImageObjectCache = new HashMap<String, ImageCacheItem>();
	private final ArrayList<MoMenuItem> fTabMenu = new ArrayList<MoMenuItem>();
	private final ArrayList<AddrBookPrincipal> fAddrBookFriends = new ArrayList<AddrBookPrincipal>();
	private final HashMap<String, Bitmap> fPendingAvatars = new HashMap<String, Bitmap>();
	private final ArrayList<IOnGroupCreatedObserver> fCGSObservers = new ArrayList<IOnGroupCreatedObserver>();
	private final HashMap<String, ArrayList<MonetPeer>> fCGSUsers = new HashMap<String, ArrayList<MonetPeer>>();

	private final ChatsessionHeader fChatsHeader = new ChatsessionHeader();
	private final RequestsHeader fRequestsHeader = new RequestsHeader();
	private volatile int fRequestCount = 0;
	private volatile String fFilter = "";
	private volatile String fFriendListMsgId = null;
	private volatile boolean fToExpandChats = false;
	private volatile boolean fActive = false;
	private volatile boolean fPeersDirty = false;
	private volatile boolean fGlobalDirty = false;
	private IToExpandGroupsChanged fExpandListener = null;

	// UI thread only
	private ArrayList<IGroupHeader> fGroups = new ArrayList<IGroupHeader>();
	private ArrayList<ArrayList<IGroupChild>> fChildren = new ArrayList<ArrayList<IGroupChild>>();
	private int fShowingContacts = 0;
	private int fShowingSessions = 0;
	private IGroupChild fContextChild = null;
	private WeakReference<PrincipalPage> fCheckedPage = null;
	private boolean fCheckedEmpty = false;

	/**
	 * Must not touch IMAccountAdapter: its constructor hands its MoChatAccount to UpdateAccount.
	 */
	private PrincipalGroupAdapter() {
	}

	public static synchronized PrincipalGroupAdapter I() {
		if (gInstance == null) {
			gInstance = new PrincipalGroupAdapter();
		}
		return gInstance;
	}

	public static synchronized int GetNextID() {
		return ++gNextID;
	}

	/**
	 * The account type sits above bit 24, so these ids never meet the ones of GetNextID.
	 */
	public static synchronized int GetNextAccountID(byte type) {
		return (((type & 0xFF) + 1) << 24) | (++gNextAccountID & 0xFFFFFF);
	}

	// ------------------------------------------------------------------------------------------
	// account flags (ConfigProxy.SIGAccounts / SOCAccounts)
	// ------------------------------------------------------------------------------------------
	public static boolean IsShownInGroup(String accUid) {
		synchronized (gSIG) {
			Boolean b = gSIG.get(accUid);
			return b == null ? true : b.booleanValue();
		}
	}

	public static boolean IsShowOfflineContacts(String accUid) {
		synchronized (gSIG) {
			Boolean b = gSOC.get(accUid);
			return b == null ? false : b.booleanValue();
		}
	}

	/**
	 * Hiding removes the group only while the account is not online; login shows it again.
	 */
	public static void UpdateSIG(AccountPrincipal acc, boolean show) {
		synchronized (gSIG) {
			gSIG.put(acc.getUID(), show);
			ConfigProxy.SIGAccounts = toTable(gSIG);
		}
		ConfigProxy.save();
		if (show) {
			I().UpdateAccount(acc);
		} else if (acc.getStatus() != AccountPrincipal.STAUS_ONLINE) {
			I().RemoveAccount(acc, true);
		}
	}

	public static void UpdateSOC(AccountPrincipal acc, boolean show) {
		synchronized (gSIG) {
			gSOC.put(acc.getUID(), show);
			ConfigProxy.SOCAccounts = toTable(gSOC);
		}
		ConfigProxy.save();
		PrincipalGroupAdapter adapt = I();
		acc.rebuildShownList(adapt.fFilter);
		adapt.PostDataChanged();
	}

	public static void OnConfigsLoaded() {
		synchronized (gSIG) {
			fromTable(ConfigProxy.SIGAccounts, gSIG);
			fromTable(ConfigProxy.SOCAccounts, gSOC);
		}
	}

	private static String toTable(HashMap<String, Boolean> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Boolean> e : map.entrySet()) {
			sb.append(e.getKey()).append(':').append(e.getValue().booleanValue() ? '1' : '0').append(';');
		}
		return sb.toString();
	}

	private static void fromTable(String table, HashMap<String, Boolean> map) {
		map.clear();
		if (table == null)
			return;
		String[] items = table.split(";");
		for (String item : items) {
			// The uid may hold ':' itself, so the flag is taken after the last one.
			int i = item.lastIndexOf(':');
			if (i > 0) {
				map.put(item.substring(0, i), "1".equals(item.substring(i + 1)));
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// server and cache
	// ------------------------------------------------------------------------------------------
	/**
	 * @param accounts the IM account list
	 * @param friends the MoChat friend list, the Chats tab menu and the link items
	 * @param sessions the private chat histories and the group chat sessions kept by the server
	 */
	public static void GetDataFromServer(boolean accounts, boolean friends, boolean sessions) {
		NetworkProxy net = NetworkProxy.i();
		if (accounts) {
			net.sendPacket(IMPayload.genGetMyAccPacket());
		}
		if (friends) {
			String msgId = MessageId.getNextSId();
			I().fFriendListMsgId = msgId;
			net.sendPacket(PrivateChatPayload.genGetFriend(msgId));
			net.sendPacket(PrivateChatPayload.genGetTabMenu());
			net.sendPacket(PrivateChatPayload.genGetLinkItems(Language.getISOLanStr(ConfigProxy.lang)));
		}
		if (sessions) {
			net.sendPacket(PrivateChatPayload.genGetAllChatSessions(MAX_SVR_SESSIONS, MAX_SVR_MSGS_PER_SESSION));
			net.sendPacket(GroupChatPayload.genGetAllSessions());
		}
	}

	public String GetMsgIdToFetchFriendList() {
		return fFriendListMsgId;
	}

	public void RequestLoadFromCache() {
		IMHandler.i().sendEmptyMessage(MessageType.LOAD_CHAT_CACHE);
	}

	/**
	 * Runs on the IM thread. Private chats come back with their peers (MoChatAccount opens a
	 * session for each peer with local history); group chats come from the saved id list.
	 */
	public static void LoadFromCache() {
		PrincipalGroupAdapter adapt = I();
		adapt.mine().LoadPeersFromCache();
		byte[] data = IMCache.gInstance.readCacheB(GROUP_LIST_CACHE_KEY);
		if (data != null) {
			BytesReader brd = null;
			try {
				brd = new BytesReader(data);
				int cnt = brd.readInt();
				for (int i = 0; i < cnt; i++) {
					long id = brd.readLong();
					if (adapt.getGroupChatBy(id) == null) {
						GroupChat gc = GroupChat.LoadInfoFromCache(id);
						if (gc != null) {
							gc.loadLocalHistory();
							adapt.addSession(gc);
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				if (brd != null)
					brd.finish();
			}
		}
		gIMReady = true;
		PushClient.OnIMCacheLoaded();
		adapt.PostDataChanged();
	}

	public static boolean IsIMReady() {
		return gIMReady;
	}

	/**
	 * With delay the save waits for the next SaveDirtyChatHistory round.
	 */
	public void SaveIntoCache(boolean peers, boolean global, boolean delay) {
		if (delay) {
			fPeersDirty |= peers;
			fGlobalDirty |= global;
			return;
		}
		if (peers) {
			fPeersDirty = false;
			mine().SavePeersIntoCache();
		}
		if (global) {
			fGlobalDirty = false;
			ArrayList<GroupChat> gcs = new ArrayList<GroupChat>();
			synchronized (fSessions) {
				for (ChatSession s : fSessions) {
					if (s instanceof GroupChat)
						gcs.add((GroupChat) s);
				}
			}
			BytesWriter bwt = new BytesWriter();
			try {
				bwt.writeInt(gcs.size());
				for (GroupChat gc : gcs) {
					bwt.writeLong(gc.GetSessionId());
					gc.SaveInfoIntoCache();
				}
				byte[] data = bwt.toByteArray();
				IMCache.gInstance.writeCache(GROUP_LIST_CACHE_KEY, data, 0, data.length);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					bwt.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void SaveDirtyChatHistory() {
		PrincipalGroupAdapter adapt = I();
		for (ChatSession s : adapt.getAllSession()) {
			s.SaveIfDirty();
		}
		if (adapt.fPeersDirty || adapt.fGlobalDirty) {
			adapt.SaveIntoCache(adapt.fPeersDirty, adapt.fGlobalDirty, false);
		}
	}

	// ------------------------------------------------------------------------------------------
	// list refresh
	// ------------------------------------------------------------------------------------------
	public void PostDataChanged() {
		new UITask(this, MSG_DATA_CHANGED).Post(null);
	}

	@Override
	public void handleUITask(int what, Object obj) {
		switch (what) {
		case MSG_DATA_CHANGED:
			rebuildGroups();
			notifyDataSetChanged();
			CheckEmptyPage();
			if (fToExpandChats && fExpandListener != null) {
				fExpandListener.OnToExpandGroupsChanged();
			}
			break;
		case MSG_DATA_INVALID:
			rebuildGroups();
			notifyDataSetInvalidated();
			CheckEmptyPage();
			break;
		case MSG_GROUP_CREATED: {
			Object[] args = (Object[]) obj;
			((IOnGroupCreatedObserver) args[0]).OnGroupCreated((Byte) args[1], (String) args[2], (Long) args[3], (Integer) args[4]);
			break;
		}
		case MSG_CLEAR_SESSION:
			((ChatSession) obj).clear(true);
			break;
		}
	}

	/**
	 * Order: top link items, Requests, Chats (newest first), Contacts, IM accounts, bottom link
	 * items. Requests and Chats are left out while empty.
	 */
	private void rebuildGroups() {
		ArrayList<IGroupHeader> groups = new ArrayList<IGroupHeader>();
		ArrayList<ArrayList<IGroupChild>> children = new ArrayList<ArrayList<IGroupChild>>();
		String kw = fFilter;
		boolean search = kw.length() > 0;

		ArrayList<LinkItemPrincipal> links;
		synchronized (fLinkItems) {
			links = new ArrayList<LinkItemPrincipal>(fLinkItems);
		}
		for (LinkItemPrincipal l : links) {
			if (l.IsOnTop()) {
				groups.add(l);
				children.add(new ArrayList<IGroupChild>());
			}
		}

		if (fRequestCount > 0) {
			groups.add(fRequestsHeader);
			children.add(new ArrayList<IGroupChild>());
		}

		ArrayList<ChatSession> sessions = new ArrayList<ChatSession>();
		for (ChatSession s : getAllSession()) {
			if (!search || s.PassFilter(kw))
				sessions.add(s);
		}
		Collections.sort(sessions, new ChatSessionSort());
		fShowingSessions = sessions.size();
		if (sessions.size() > 0) {
			groups.add(fChatsHeader);
			children.add(new ArrayList<IGroupChild>(sessions));
		}

		if (fMine != null) {
			ArrayList<Principal> peers = new ArrayList<Principal>();
			fMine.GetPrincipalsInto(peers, kw, false);
			Collections.sort(peers, new PrincipalSort());
			fShowingContacts = peers.size();
			groups.add(fMine);
			children.add(new ArrayList<IGroupChild>(peers));
		}

		ArrayList<AccountPrincipal> accs;
		synchronized (fAccounts) {
			accs = new ArrayList<AccountPrincipal>(fAccounts);
		}
		for (AccountPrincipal acc : accs) {
			ArrayList<IGroupChild> items = new ArrayList<IGroupChild>();
			int cnt = acc.GetContactsCount();
			try {
				for (int i = 0; i < cnt; i++)
					items.add(acc.getChildAt(i));
			} catch (IndexOutOfBoundsException e) {
				// the account shrank meanwhile; its own PostDataChanged follows
			}
			groups.add(acc);
			children.add(items);
		}

		for (LinkItemPrincipal l : links) {
			if (l.IsOnBottom()) {
				groups.add(l);
				children.add(new ArrayList<IGroupChild>());
			}
		}
		fGroups = groups;
		fChildren = children;
	}

	/**
	 * The empty page shows while there is no IM account, no MoChat contact and no chat.
	 */
	public void CheckEmptyPage() {
		PrincipalPage pg = PrincipalPage.GetCurrent();
		if (pg != null) {
			boolean empty;
			synchronized (fSessions) {
				empty = fSessions.isEmpty();
			}
			empty = empty && mine().GetContactsCount() == 0 && IMAccountAdapter.i().getCount() == 0;
			// SetEmptyPageVisible(false) re-adds the list on every call, which would drop the
			// search box focus, so the page is told only when it or the state changes.
			if (fCheckedPage == null || fCheckedPage.get() != pg || fCheckedEmpty != empty) {
				fCheckedPage = new WeakReference<PrincipalPage>(pg);
				fCheckedEmpty = empty;
				pg.SetEmptyPageVisible(empty);
			}
		}
	}

	public void FilterBy(String kw) {
		fFilter = (kw == null) ? "" : kw.toLowerCase().trim();
		ArrayList<AccountPrincipal> accs;
		synchronized (fAccounts) {
			accs = new ArrayList<AccountPrincipal>(fAccounts);
		}
		for (AccountPrincipal acc : accs) {
			acc.rebuildShownList(fFilter);
		}
		PostDataChanged();
	}

	public void GetSpecialIndexes(ArrayList<Integer> toExpand, ArrayList<Integer> toCollapse) {
		for (int i = 0; i < fGroups.size(); i++) {
			IGroupHeader h = fGroups.get(i);
			boolean chats = h == fChatsHeader && fToExpandChats;
			if (chats)
				fToExpandChats = false;
			if (chats || h.GetIsExpanded()) {
				toExpand.add(i);
			} else if (toCollapse != null) {
				toCollapse.add(i);
			}
		}
	}

	public void SetOnToExpandGroupsChanged(IToExpandGroupsChanged l) {
		fExpandListener = l;
	}

	/**
	 * Runs on the UI thread (UIHandler message 31).
	 */
	public void ExpandChatSessions() {
		int idx = fGroups.indexOf(fChatsHeader);
		PrincipalPage pg = PrincipalPage.GetCurrent();
		if (pg != null && idx > -1) {
			pg.ExpandGroup(idx, true);
		} else {
			fToExpandChats = true;
			PostDataChanged();
		}
	}

	public void active() {
		fActive = true;
		PostDataChanged();
	}

	public void deactive() {
		fActive = false;
	}

	public ArrayList<MoMenuItem> GetChatTabSvrMenu() {
		synchronized (fTabMenu) {
			return new ArrayList<MoMenuItem>(fTabMenu);
		}
	}

	public void UpdateTabMenu(ArrayList<MoMenuItem> menu) {
		synchronized (fTabMenu) {
			fTabMenu.clear();
			fTabMenu.addAll(menu);
		}
	}

	// ------------------------------------------------------------------------------------------
	// BaseExpandableListAdapter (UI thread, reads the rebuilt lists only)
	// ------------------------------------------------------------------------------------------
	@Override
	public int getGroupCount() {
		return fGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return fChildren.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return fGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return fChildren.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return fGroups.get(groupPosition).GetGID();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return fChildren.get(groupPosition).get(childPosition).GetCID();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getGroupTypeCount() {
		return 2;
	}

	/**
	 * 1 for link items (LinkItemView), 0 for the other headers (GroupHeader).
	 */
	@Override
	public int getGroupType(int groupPosition) {
		return fGroups.get(groupPosition) instanceof LinkItemPrincipal ? 1 : 0;
	}

	@Override
	public int getChildTypeCount() {
		return 2;
	}

	/**
	 * 1 for account action rows (AccountButton), 0 for contacts and sessions (ChildView).
	 */
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return fChildren.get(groupPosition).get(childPosition).GetChildType() == IGroupChild.TYPE_ACCOUNT_BUTTON ? 1 : 0;
	}

	/**
	 * The list wrapper offers its floating header as convertView, which starts as a plain View, so
	 * every convertView is type-checked.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		IGroupHeader hdr = fGroups.get(groupPosition);
		if (hdr instanceof LinkItemPrincipal) {
			LinkItemView v = (convertView instanceof LinkItemView) ? (LinkItemView) convertView : new LinkItemView();
			return v.UpdateBy(hdr);
		}
		GroupHeader v = (convertView instanceof GroupHeader) ? (GroupHeader) convertView : new GroupHeader(parent.getContext());
		v.UpdateBy(hdr);
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		IGroupChild child = fChildren.get(groupPosition).get(childPosition);
		if (child.GetChildType() == IGroupChild.TYPE_ACCOUNT_BUTTON) {
			AccountButton v = (convertView instanceof AccountButton) ? (AccountButton) convertView : new AccountButton(parent.getContext());
			v.UpdateBy((AccountAction) child);
			return v;
		}
		ChildView v = (convertView instanceof ChildView) ? (ChildView) convertView : new ChildView(parent.getContext());
		v.UpdateBy(child);
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// context menu of a child row
	// ------------------------------------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		fContextChild = null;
		if (!(menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo))
			return;
		long pos = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
		if (ExpandableListView.getPackedPositionType(pos) != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
			return;
		IGroupChild child = fChildren.get(ExpandableListView.getPackedPositionGroup(pos)).get(ExpandableListView.getPackedPositionChild(pos));
		if (child instanceof ChatSession) {
			menu.setHeaderTitle(child.getDisplay());
			menu.add(CM_GROUP, CM_CHAT, 0, TSLProxy.trans("Chat"));
			menu.add(CM_GROUP, CM_END, 1, TSLProxy.trans("End Chat"));
		} else if (child instanceof MonetPeer || (child instanceof IMPrincipal && child.GetChildType() == IGroupChild.TYPE_CONTACT)) {
			Principal p = (Principal) child;
			// IM accounts allow blocking with attribute 0x200 and deleting with 0x400, as in
			// PrincipalLongClickDialog.
			int flags = 0x600;
			if (p instanceof IMPrincipal) {
				AccountPrincipal acc = GetAccount(((IMPrincipal) p).getParentId());
				flags = (acc == null) ? 0 : acc.attrs;
			}
			menu.setHeaderTitle(p.getDisplay());
			menu.add(CM_GROUP, CM_CHAT, 0, TSLProxy.trans("Chat"));
			if (0x200 == (flags & 0x200)) {
				if (p.isBlocked())
					menu.add(CM_GROUP, CM_UNBLOCK, 1, TSLProxy.trans("Unblock"));
				else
					menu.add(CM_GROUP, CM_BLOCK, 1, TSLProxy.trans("Block"));
			}
			if (0x400 == (flags & 0x400))
				menu.add(CM_GROUP, CM_DELETE, 2, TSLProxy.trans("Delete"));
			menu.add(CM_GROUP, CM_VIEW, 3, TSLProxy.trans("View Profile"));
		} else {
			return;
		}
		fContextChild = child;
	}

	public boolean onContextItemSelected(MenuItem item) {
		IGroupChild child = fContextChild;
		if (item.getGroupId() != CM_GROUP || child == null)
			return false;
		fContextChild = null;
		switch (item.getItemId()) {
		case CM_CHAT:
			if (child instanceof ChatSession)
				CMDWrapper.executeCmds("mochatroom:EnterSession?sessionId=" + ((ChatSession) child).getSId(), null, 4);
			else
				child.click();
			break;
		case CM_END:
			EndSession(((ChatSession) child).getSId());
			break;
		case CM_VIEW:
			if (child instanceof MonetPeer)
				CMDWrapper.executeCmds("moapp:mochat:ViewFriendHomepage?userId=" + ((MonetPeer) child).getIntId(), null, 0);
			else
				IMProfileDialog.getDialog((IMPrincipal) child, MainActivity.i()).show();
			break;
		case CM_BLOCK:
		case CM_UNBLOCK: {
			boolean block = item.getItemId() == CM_BLOCK;
			MonetPacket pkt;
			if (child instanceof MonetPeer) {
				MonetPeer p = (MonetPeer) child;
				p.setBlocked(block);
				pkt = block ? PrivateChatPayload.genBlock(p.getIntId()) : PrivateChatPayload.genUnblock(p.getIntId());
			} else {
				IMPrincipal p = (IMPrincipal) child;
				p.setBlocked(block);
				pkt = IMPayload.genBlock(GetAccount(p.getParentId()), p.getName(), block);
			}
			NetworkProxy.i().sendPacket(pkt);
			break;
		}
		case CM_DELETE:
			if (child instanceof MonetPeer) {
				CMDWrapper.executeCmds("mochat:DeleteFriend" + String.format("?usrId=%d", ((MonetPeer) child).getIntId()), null, 4);
			} else {
				IMPrincipal im = (IMPrincipal) child;
				CMDWrapper.executeCmds("moim:DelContact?accountId=" + im.getParentId() + "\tusrId=" + im.getUID(), null, 4);
			}
			break;
		default:
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// chat sessions
	// ------------------------------------------------------------------------------------------
	private void addSession(ChatSession s) {
		synchronized (fSessions) {
			fSessions.add(s);
		}
		if (s instanceof GroupChat)
			SaveIntoCache(false, true, true);
		fToExpandChats = true;
		PostDataChanged();
	}

	private ChatSession removeSession(String sid) {
		synchronized (fSessions) {
			for (int i = 0; i < fSessions.size(); i++) {
				if (Util.stringEqual(sid, fSessions.get(i).getSId()))
					return fSessions.remove(i);
			}
		}
		return null;
	}

	/**
	 * With del the session is cleared, its local history deleted, in a UI task: callers on the UI
	 * thread (UIHandler case 55, ChatPage.switchChat) still call end() on it after rmSession.
	 */
	private void onSessionRemoved(ChatSession s, boolean del) {
		if (s instanceof GroupChat)
			SaveIntoCache(false, true, true);
		if (del)
			new UITask(this, MSG_CLEAR_SESSION).Post(s);
		NoteProxy.releaseChatNote(s.getSId());
		OnChatsessionUpdated(false, true);
	}

	public ChatSession getSessionById(String sid) {
		synchronized (fSessions) {
			for (ChatSession s : fSessions) {
				if (Util.stringEqual(sid, s.getSId()))
					return s;
			}
		}
		return null;
	}

	public ChatSession get1stSession() {
		ChatSession first = null;
		synchronized (fSessions) {
			for (ChatSession s : fSessions) {
				if (first == null || s.GetLastMsgTimestamp() > first.GetLastMsgTimestamp())
					first = s;
			}
		}
		return first;
	}

	public Collection<ChatSession> getAllSession() {
		synchronized (fSessions) {
			return new ArrayList<ChatSession>(fSessions);
		}
	}

	public int GetChatsessionCount() {
		return fShowingSessions;
	}

	/**
	 * Low 16 bits: unread messages in all sessions; above them: sessions with unread messages.
	 */
	public int getAllNewMsgNum() {
		int total = 0;
		int sessions = 0;
		synchronized (fSessions) {
			for (ChatSession s : fSessions) {
				int n = s.getNewMsgNum();
				if (n > 0) {
					total += n;
					sessions++;
				}
			}
		}
		return (sessions << 16) | (total & 0xFFFF);
	}

	/**
	 * A new message in an inactive chat also marks the Chats tab while the contact page is not
	 * on screen.
	 */
	public void OnChatsessionUpdated(boolean newMsg, boolean notify) {
		boolean hasNew = (getAllNewMsgNum() & 0xFFFF) > 0;
		fChatsHeader.SetHasNewMsg(hasNew);
		if (newMsg && !fActive)
			MoTabView.setChatAlert(true);
		if (notify)
			PostDataChanged();
	}

	public void deActiveAll() {
		for (ChatSession s : getAllSession()) {
			s.setActive(false);
		}
	}

	public void rmSession(String sid, boolean del) {
		ChatSession s = removeSession(sid);
		if (s != null)
			onSessionRemoved(s, del);
	}

	/**
	 * The session leaves the list at once, so the caller's list is current; the rest runs
	 * through CMDWrapper.removeChat (UIHandler case 55), and the clear is posted after it.
	 */
	public void EndSession(String sid) {
		ChatSession s = removeSession(sid);
		if (s != null) {
			CMDWrapper.removeChat(s);
			onSessionRemoved(s, true);
		}
	}

	public PrivateChat getPvtChatById(int id) {
		synchronized (fSessions) {
			for (ChatSession s : fSessions) {
				if (s instanceof PrivateChat && ((PrivateChat) s).getId() == id)
					return (PrivateChat) s;
			}
		}
		return null;
	}

	/**
	 * Returns the existing chat with the peer if there is one.
	 */
	public PrivateChat newPrivateChatSession(MonetPeer peer, MonetPeer mine) {
		PrivateChat chat = getPvtChatById(peer.getIntId());
		if (chat == null) {
			chat = new PrivateChat(peer, mine);
			chat.loadLocalHistory();
			synchronized (fSessions) {
				PrivateChat exist = getPvtChatById(peer.getIntId());
				if (exist != null)
					return exist;
				fSessions.add(chat);
			}
			fToExpandChats = true;
			PostDataChanged();
		}
		return chat;
	}

	public PublicIM newIMSession(AccountPrincipal acc, IMPrincipal contact) {
		ChatSession s = getSessionById(PublicIM.BuildSessionID(acc, contact));
		if (s instanceof PublicIM)
			return (PublicIM) s;
		PublicIM chat = new PublicIM(acc, contact);
		addSession(chat);
		return chat;
	}

	public ChatRoom getChtRoomById(int id) {
		synchronized (fSessions) {
			for (ChatSession s : fSessions) {
				if (s instanceof ChatRoom && ((ChatRoom) s).getId() == id)
					return (ChatRoom) s;
			}
		}
		return null;
	}

	public ChatRoom newChatroomSession(int id, String name, int svc) {
		ChatRoom room = new ChatRoom(id, name, svc);
		addSession(room);
		return room;
	}

	/**
	 * Called by ChatRoom.end(), so it only takes the room out of the list.
	 */
	public void rmChatRoom(int id) {
		ChatRoom room = getChtRoomById(id);
		if (room != null) {
			synchronized (fSessions) {
				fSessions.remove(room);
			}
			NoteProxy.releaseChatNote(room.getSId());
			OnChatsessionUpdated(false, true);
		}
	}

	/**
	 * A copy: the caller clears it.
	 */
	public ArrayList<ChatRoom> getChatRooms() {
		ArrayList<ChatRoom> rooms = new ArrayList<ChatRoom>();
		synchronized (fSessions) {
			for (ChatSession s : fSessions) {
				if (s instanceof ChatRoom)
					rooms.add((ChatRoom) s);
			}
		}
		return rooms;
	}

	/**
	 * Server history is merged into the private chats; duplicates of incoming messages are
	 * dropped by CHECK_REDUNDANCY.
	 */
	public void OnGetAllChatSessions(HashMap<MonetPeer, ArrayList<AChatMessage>> sessions) {
		for (Map.Entry<MonetPeer, ArrayList<AChatMessage>> e : sessions.entrySet()) {
			PrivateChat chat = newPrivateChatSession(e.getKey(), GetMine());
			for (AChatMessage msg : e.getValue()) {
				chat.addMsg(msg, ChatSession.CHECK_REDUNDANCY | ChatSession.NO_NETWORK_SEND | ChatSession.NO_SHOW_NOTE
						| ChatSession.NO_COUNT_NEW, msg.getTime());
			}
			chat.SetHisDirty();
		}
		PostDataChanged();
	}

	// ------------------------------------------------------------------------------------------
	// MoChat contacts
	// ------------------------------------------------------------------------------------------
	/**
	 * The MoChatAccount handed over by IMAccountAdapter; creating that adapter hands it over.
	 */
	private MoChatAccount mine() {
		if (fMine == null)
			IMAccountAdapter.i();
		return fMine;
	}

	public MonetPeer GetMine() {
		return fMe;
	}

	public MonetPeer GetMonetPeer(int id) {
		return mine().getMonetPeer(id);
	}

	public boolean AddOrUpdateContact(MonetPeer peer) {
		boolean updated = mine().AddOrUpdateContact(peer);
		SaveIntoCache(true, false, true);
		PostDataChanged();
		return updated;
	}

	public void OnFetchMyFriends(HashMap<Integer, MonetPeer> ps) {
		UpdateMonetPeers(ps, true);
	}

	/**
	 * The whole friend list: peers missing from ps are dropped, and so are their chats.
	 */
	public void UpdateMonetPeers(HashMap<Integer, MonetPeer> ps, boolean save) {
		LinkedList<Integer> removedIds = new LinkedList<Integer>();
		mine().UpdateMonetPeers(ps, GetMine(), new boolean[2], removedIds, save);
		for (Integer id : removedIds) {
			PrivateChat chat = getPvtChatById(id);
			if (chat != null)
				rmSession(chat.getSId(), false);
		}
		PostDataChanged();
	}

	public void RemoveContact(int[] ids) {
		mine().RemoveContact(ids);
		SaveIntoCache(true, false, true);
		PostDataChanged();
	}

	public void RemoveContact(MonetPeer peer) {
		mine().RemoveContact(peer);
		SaveIntoCache(true, false, true);
		PostDataChanged();
	}

	public void RemoveAllContacts() {
		mine().RemoveAllContacts();
		PostDataChanged();
	}

	public int GetShowingContactsCount() {
		return fShowingContacts;
	}

	public ArrayList<MonetPeer> GetAllMonetPeersExc(ArrayList<Integer> excIds) {
		return mine().GetAllMonetPeersExc(excIds);
	}

	public ArrayList<Integer> GetAllMonetPeerIDs() {
		return mine().GetAllMonetPeerIDs();
	}

	public Vector<MonetPeer> filterMonetPeer(int flag) {
		return mine().filterMonetPeer(flag);
	}

	public void getShowingPrincipal(ArrayList<Principal> list, String kw, boolean onlineOnly) {
		mine().GetPrincipalsInto(list, kw, onlineOnly);
		ArrayList<AccountPrincipal> accs;
		synchronized (fAccounts) {
			accs = new ArrayList<AccountPrincipal>(fAccounts);
		}
		for (AccountPrincipal acc : accs) {
			acc.GetPrincipalsInto(list, kw, onlineOnly);
		}
	}

	public void UpdateAddrBookFriends(ArrayList<AddrBookPrincipal> list) {
		synchronized (fAddrBookFriends) {
			fAddrBookFriends.clear();
			fAddrBookFriends.addAll(list);
		}
	}

	public AddrBookPrincipal GetAddrBookFriendBy(String mobile) {
		synchronized (fAddrBookFriends) {
			for (AddrBookPrincipal p : fAddrBookFriends) {
				if (Util.stringEqual(mobile, p.GetMobile()))
					return p;
			}
		}
		return null;
	}

	public void OnLoginSucceeded() {
		if (!fMe.isOnline())
			fMe.setPresence(Principal.PRESENCE_AVAILABLE);
		PostDataChanged();
	}

	public void OnDisconnected() {
		mine().logout(4);
		gGSessionSynchronized = false;
		PostDataChanged();
	}

	/**
	 * Logout: histories are saved, then sessions, groups, link items and flags are dropped. A
	 * fresh "me" lets the next user's id be adopted by update().
	 */
	public void Clear() {
		ArrayList<ChatSession> sessions;
		synchronized (fSessions) {
			sessions = new ArrayList<ChatSession>(fSessions);
			fSessions.clear();
		}
		for (ChatSession s : sessions) {
			s.SaveIfDirty();
			s.clear(false);
		}
		synchronized (fAccounts) {
			fAccounts.clear();
		}
		synchronized (fLinkItems) {
			fLinkItems.clear();
			fImageObjectCache.clear();
		}
		synchronized (fTabMenu) {
			fTabMenu.clear();
		}
		synchronized (fAddrBookFriends) {
			fAddrBookFriends.clear();
		}
		synchronized (fPendingAvatars) {
			fPendingAvatars.clear();
		}
		synchronized (fCGSObservers) {
			fCGSObservers.clear();
			fCGSUsers.clear();
		}
		fRequestCount = 0;
		fChatsHeader.SetHasNewMsg(false);
		fFriendListMsgId = null;
		fToExpandChats = false;
		fPeersDirty = false;
		fGlobalDirty = false;
		fMe = new MonetPeer();
		gGSessionSynchronized = false;
		gIMReady = false;
		new UITask(this, MSG_DATA_INVALID).Post(null);
	}

	// ------------------------------------------------------------------------------------------
	// IM accounts
	// ------------------------------------------------------------------------------------------
	/**
	 * A MoChatAccount becomes the Contacts group. Other accounts are matched by UID, and the one
	 * kept by IMAccountAdapter is shown, since IMAccountAdapter may pass a freshly parsed copy.
	 */
	public void UpdateAccount(AccountPrincipal acc) {
		if (acc instanceof MoChatAccount) {
			fMine = (MoChatAccount) acc;
		} else {
			AccountPrincipal live = IMAccountAdapter.i().getAccount(acc.getUID());
			if (live != null)
				acc = live;
			synchronized (fAccounts) {
				if (findAccount(acc.getUID()) < 0)
					fAccounts.add(acc);
			}
			acc.rebuildShownList(fFilter);
		}
		PostDataChanged();
	}

	private int findAccount(String uid) {
		for (int i = 0; i < fAccounts.size(); i++) {
			if (Util.stringEqual(uid, fAccounts.get(i).getUID()))
				return i;
		}
		return -1;
	}

	/**
	 * @param hide true when the account is only hidden (logged out, not shown in group); false
	 * when it is deleted, which also drops its chats
	 */
	public void RemoveAccount(AccountPrincipal acc, boolean hide) {
		synchronized (fAccounts) {
			int i = findAccount(acc.getUID());
			if (i > -1)
				fAccounts.remove(i);
		}
		if (!hide) {
			for (ChatSession s : getAllSession()) {
				if (s instanceof PublicIM && Util.stringEqual(acc.getUID(), ((PublicIM) s).getMine().getUID()))
					rmSession(s.getSId(), true);
			}
		}
		PostDataChanged();
	}

	public AccountPrincipal GetAccount(String uid) {
		return IMAccountAdapter.i().getAccount(uid);
	}

	public IMPrincipal GetIMContact(AccountPrincipal acc, String uid) {
		return (acc == null) ? null : acc.getPrincipal(uid);
	}

	public IMPrincipal GetIMContact(String accUid, String uid) {
		return GetIMContact(GetAccount(accUid), uid);
	}

	public void AddOrUpdateIMContact(AccountPrincipal acc, IMPrincipal contact) {
		acc.addPrincipal(contact, fFilter);
		Bitmap bmp;
		synchronized (fPendingAvatars) {
			bmp = fPendingAvatars.remove(acc.getUID() + "+" + contact.getUID());
		}
		if (bmp != null) {
			IMPrincipal p = acc.getPrincipal(contact.getUID());
			if (p != null)
				p.UpdateAvatar(bmp);
		}
		PostDataChanged();
	}

	/**
	 * For a contact not listed yet; the avatar is applied when the contact arrives.
	 */
	public void UpdateIMAvatar(AccountPrincipal acc, String uid, Bitmap bmp) {
		synchronized (fPendingAvatars) {
			fPendingAvatars.put(acc.getUID() + "+" + uid, bmp);
		}
	}

	public void RemoveIMContact(AccountPrincipal acc, IMPrincipal contact) {
		acc.removePrincipal(contact);
		PostDataChanged();
	}

	public void RemoveAllContactsIn(AccountPrincipal acc) {
		acc.removeAllPrincipals();
		PostDataChanged();
	}

	public void OnGetIMAccounts() {
		PostDataChanged();
	}

	// ------------------------------------------------------------------------------------------
	// group chat
	// ------------------------------------------------------------------------------------------
	public GroupChat getGroupChatBy(long sessionId) {
		synchronized (fSessions) {
			for (ChatSession s : fSessions) {
				if (s instanceof GroupChat && ((GroupChat) s).GetSessionId() == sessionId)
					return (GroupChat) s;
			}
		}
		return null;
	}

	public boolean HasExceededGroupSessionsQuota() {
		int cnt = 0;
		synchronized (fSessions) {
			for (ChatSession s : fSessions) {
				if (s instanceof GroupChat)
					cnt++;
			}
		}
		return cnt >= gMaxGroupSessionsCount;
	}

	public void CreateGroupSession(String msgId, ArrayList<MonetPeer> users, IOnGroupCreatedObserver observer) {
		synchronized (fCGSObservers) {
			if (!fCGSObservers.contains(observer))
				fCGSObservers.add(observer);
			fCGSUsers.put(msgId, users);
		}
		NetworkProxy.i().sendPacket(GroupChatPayload.genCreateSession(msgId));
	}

	public void UnregisterCGSObserver(IOnGroupCreatedObserver observer) {
		synchronized (fCGSObservers) {
			fCGSObservers.remove(observer);
		}
	}

	/**
	 * result 0 is success: the group is created with the user and the chosen users, who are then
	 * invited. The observer is answered on the UI thread.
	 */
	public void OnCreateGroupSession(String msgId, byte result, String desc, long id, int svc) {
		IOnGroupCreatedObserver observer = null;
		ArrayList<MonetPeer> users;
		synchronized (fCGSObservers) {
			users = fCGSUsers.remove(msgId);
			for (IOnGroupCreatedObserver o : fCGSObservers) {
				if (Util.stringEqual(msgId, o.GetMessageId())) {
					observer = o;
					break;
				}
			}
		}
		if (result == 0 && users != null && getGroupChatBy(id) == null) {
			PreProcessUsers(users);
			users.add(0, GetMine());
			GroupChat chat = new GroupChat(id, svc, users);
			users.remove(0);
			chat.SaveInfoIntoCache();
			addSession(chat);
			ArrayList<Integer> ids = new ArrayList<Integer>(users.size());
			for (MonetPeer p : users)
				ids.add(p.getIntId());
			GroupChat.Invite(id, svc, ids);
		}
		if (observer != null) {
			new UITask(this, MSG_GROUP_CREATED).Post(new Object[] { observer, result, desc, id, svc });
		}
	}

	/**
	 * Local groups the server no longer lists are dropped; listed ones missing here come from the
	 * cache or are created, and their members are asked for.
	 */
	public void OnGetAllGroupChatSessions(long[] ids, int[] svcs) {
		for (int i = 0; i < ids.length; i++) {
			GroupChat chat = getGroupChatBy(ids[i]);
			if (chat == null) {
				chat = GroupChat.LoadInfoFromCache(ids[i]);
				if (chat != null)
					chat.loadLocalHistory();
				else
					chat = new GroupChat(ids[i], svcs[i], new ArrayList<MonetPeer>());
				addSession(chat);
			}
			if (chat.fIsInvalid)
				chat.GetUsers();
		}
		for (ChatSession s : getAllSession()) {
			if (s instanceof GroupChat) {
				long id = ((GroupChat) s).GetSessionId();
				boolean listed = false;
				for (int i = 0; i < ids.length && !listed; i++)
					listed = ids[i] == id;
				if (!listed)
					LeaveGroupSession((GroupChat) s);
			}
		}
		gGSessionSynchronized = true;
		SaveIntoCache(false, true, false);
		PostDataChanged();
	}

	public void OnGetSessionUsers(long id, int svc, ArrayList<MonetPeer> users) {
		PreProcessUsers(users);
		GroupChat chat = getGroupChatBy(id);
		if (chat != null)
			chat.OnUserUpdated(users);
	}

	public void OnGroupSessionUserUpdated(int sender, long id, ArrayList<MonetPeer> users) {
		PreProcessUsers(users);
		GroupChat chat = getGroupChatBy(id);
		if (chat != null)
			chat.OnUserUpdated(users);
	}

	public void OnMySelfInvaitedIntoGroup(int sender, long id, int svc, ArrayList<MonetPeer> users) {
		PreProcessUsers(users);
		GroupChat chat = getGroupChatBy(id);
		if (chat == null) {
			chat = new GroupChat(id, svc, users);
			chat.fIsInvalid = false;
			chat.SaveInfoIntoCache();
			addSession(chat);
		} else {
			chat.OnUserUpdated(users);
		}
	}

	/**
	 * Replaces each entry by the instance already known for its id: me or a friend.
	 */
	public void PreProcessUsers(ArrayList<MonetPeer> users) {
		MonetPeer me = GetMine();
		for (int i = 0; i < users.size(); i++) {
			int id = users.get(i).getIntId();
			MonetPeer known = (id == me.getIntId()) ? me : GetMonetPeer(id);
			if (known != null)
				users.set(i, known);
		}
	}

	public void LeaveGroupSession(GroupChat chat) {
		boolean removed;
		synchronized (fSessions) {
			removed = fSessions.remove(chat);
		}
		if (removed) {
			NoteProxy.releaseChatNote(chat.getSId());
			chat.clear(true);
			SaveIntoCache(false, true, true);
			OnChatsessionUpdated(false, true);
		}
	}

	// ------------------------------------------------------------------------------------------
	// requests and link items
	// ------------------------------------------------------------------------------------------
	public void OnRequestsChanged(int count, boolean star) {
		fRequestCount = count;
		if (star && count > 0)
			fRequestsHeader.SetIsShownStar(true);
		PostDataChanged();
	}

	public void HideRequestStar() {
		fRequestsHeader.SetIsShownStar(false);
		PostDataChanged();
	}

	public void SetLinkItems(ArrayList<LinkItemPrincipal> items) {
		HashMap<String, short[]> tobeFetcheds = new HashMap<String, short[]>();
		synchronized (fLinkItems) {
			fLinkItems.clear();
			fLinkItems.addAll(items);
			for (LinkItemPrincipal item : items) {
				item.FetchImages(fImageObjectCache, tobeFetcheds);
			}
		}
		if (tobeFetcheds.size() > 0) {
			ImageRequest req = new ImageRequest(this);
			req.PageUrl = "";
			req.RequestInfos = tobeFetcheds;
			CMDWrapper.fetchImgs1by1(req, 0);
		}
		PostDataChanged();
	}

	@Override
	public void SetImages(HashMap<String, ImageCacheItem> images) {
		boolean changed = false;
		synchronized (fLinkItems) {
			fImageObjectCache.putAll(images);
			for (LinkItemPrincipal item : fLinkItems) {
				changed |= item.OnFetchImage(images);
			}
		}
		if (changed)
			PostDataChanged();
	}
}
