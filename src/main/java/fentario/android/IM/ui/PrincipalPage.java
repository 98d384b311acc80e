/*
 * Shows the contact list as an expandable list, or an empty-account page in its place, and
 * supplies the page's option menu. One page at a time is current, held in a static field.
 * SetCurrent detaches the previous page, clearing its adapter, listeners and filter. It then
 * attaches the new one, which binds the shared PrincipalGroupAdapter, restores the adapter's
 * expanded and collapsed groups and asks the adapter to check for the empty page. The adapter
 * later calls OnToExpandGroupsChanged to expand more groups. getMenu rebuilds the combined menu
 * that performMenu searches by id, so getMenu must run first.
 */
package fentario.android.IM.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.config.MoColor;
import fentario.android.config.OptionFlag;
import fentario.android.constant.UIC;
import fentario.android.framework.IPage;
import fentario.android.framework.MessageType;
import fentario.android.framework.PageFlags;
import fentario.android.framework.UIHandler;
import fentario.android.history.HistoryProxy;
import fentario.android.log.MoLog;
import fentario.android.menu.MoMenuItem;
import fentario.android.sys.TSLProxy;
import fentario.android.view.PGListViewWrapper;

public class PrincipalPage extends LinearLayout
        implements IPage,
        AdapterView.OnItemClickListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener,
        View.OnClickListener,
        PrincipalGroupAdapter.IToExpandGroupsChanged {
    public static final int ONLINE_CONTACT = 1;
    public static final int SHOW_SELF = 2;

    private static int mViewFlags = 0;
    /**
     * The single attached page. Only SetCurrent changes it, so only one page is bound to the
     * shared adapter at a time.
     */
    private static PrincipalPage gCurr = null;

    private int pageFlags = PageFlags.IM_CONTACT_PAGE;

    /**
     * View ids. onClick dispatches on the first three, and clearViews removes children by the last
     * three plus GROUP_ID.
     */
    protected final int FIND_ID = 0xFF1;
    protected final int ADD_IM_ID = 0xFF2;
    protected final int ADD_FRIEND_ID = 0xFF3;
    protected final int GROUP_ID = 0xFF4;

    protected final int SEARCH_RESULT_LIST_ID = 0xFF5;
    protected final int EMPTY_PAGE_ID = 0xFF6;
    protected final int SEARCH_BOX_ID = 0xFF7;

    /**
     * fLocalMenu holds the fixed items. fMenu is rebuilt by getMenu and is the list performMenu
     * searches.
     */
    private ArrayList<MoMenuItem> fLocalMenu = new ArrayList<MoMenuItem>();
    private ArrayList<MoMenuItem> fMenu = new ArrayList<MoMenuItem>();
    private MoMenuItem showOffline = null, hideOffline = null, signOn = null, signOff = null;
    /**
     * Every page points to the same adapter instance, which is why only the current page is
     * attached to it.
     */
    private PrincipalGroupAdapter adapt = PrincipalGroupAdapter.I();
    private EmptyIMAccountPage fEmptyPage = null;

    private String title = null;

    protected PGListViewWrapper list = null;
    boolean active = false;

    /**
     * constructor
     *
     * @param ctx
     */
    public PrincipalPage(Context ctx) {
        // The list is created and styled here but not added as a child. Only
        // SetEmptyPageVisible(false) adds it, and attach does the adapter binding.
        super(ctx);
        list = null;
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.setOrientation(LinearLayout.VERTICAL);

        initLocalMenu();

        list = new PGListViewWrapper(getContext());
        list.setId(GROUP_ID);
        list.setSelector(new PaintDrawable(MoColor.DEFAULT_FOCUS_BG_COLOR));
        list.setCacheColorHint(0); // make the scroll smoothly
        Drawable dv = new ColorDrawable(UIC.ColorScheme2.LISTVIEW_DEVDER);
        list.setDivider(dv, 1);
        list.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        list.SetIndicatorBounds(0, 0);
        list.SetHeaderView(new View(getContext()));
        list.SetNoHeaderViewType(LinkItemView.class);
    }

    /**
     * Rebuilds the fixed menu items in display order: Broadcast, Start Group Chat (only when group
     * chat is enabled), Add Friends, End Chats and IM Accounts. Their action strings are what
     * performMenu matches.
     */
    private void initLocalMenu() {
        if (this.fLocalMenu == null)
            fLocalMenu = new ArrayList<MoMenuItem>();
        else
            fLocalMenu.clear();

        MoMenuItem i = new MoMenuItem();
        i.display = TSLProxy.trans("Broadcast");
        i.action = "moim:Broadcast";
        i.iconId = R.drawable.broadcast;
        fLocalMenu.add(i);

        if (OptionFlag.IsGroupChatEnabled()) {
            i = new MoMenuItem();
            i.display = TSLProxy.trans("Start Group Chat");
            i.action = "moim:CreateGroup";
            i.iconId = android.R.drawable.ic_menu_add;
            fLocalMenu.add(i);
        }

        i = new MoMenuItem();
        i.display = TSLProxy.trans("Add Friends");
        i.action = "mochat:ShowAddFriend";
        i.iconId = android.R.drawable.ic_menu_add;
        fLocalMenu.add(i);

        i = new MoMenuItem();
        i.display = TSLProxy.trans("End Chats");
        i.action = "moim:CloseChats";
        i.iconId = R.drawable.im_contact_hide;
        fLocalMenu.add(i);

        i = new MoMenuItem();
        i.display = TSLProxy.trans("IM Accounts");
        i.action = "moim:ShowAccountList";
        i.iconId = R.drawable.im_mgr_account;
        fLocalMenu.add(i);
    }

    /**
     * for IPage
     */
    public void clear() {
    }

    /**
     * SetCurrent(null) must run before list and adapt are nulled, because detach uses both.
     * Afterwards the page holds no children, list or adapter.
     */
    public void ClearForDisposing() {
        SetCurrent(null);
        removeAllViews();
        if (list != null) {
            list.SetHeaderView(null);
            list = null;
        }
        if (adapt != null)
            adapt = null;
    }

    public void OnAttached() {
        SetCurrent(this);
    }

    /**
     * Reached only through SetCurrent. Groups the adapter lists are expanded first, then its
     * collapse list is applied. The expand callback is registered last, and CheckEmptyPage runs
     * once the page is fully bound.
     */
    private void attach() {
        list.setAdapter(adapt);
        list.setOnGroupClickListener(this);
        list.setOnChildClickListener(this);
        list.setOnCreateContextMenuListener(adapt);
        ArrayList<Integer> iExp = new ArrayList<Integer>();
        ArrayList<Integer> iCol = new ArrayList<Integer>();
        adapt.GetSpecialIndexes(iExp, iCol);
        int i = 0;
        for (i = 0; i < iExp.size(); i++) {
            list.ExpandGroup(iExp.get(i).intValue());
        }

        for (i = 0; i < iCol.size(); i++) {
            list.CollapseGroup(iCol.get(i).intValue());
        }
        adapt.SetOnToExpandGroupsChanged(this);
        adapt.CheckEmptyPage();
    }

    /**
     * Reverses attach. The adapter's filter is reset with an empty string so the next page does
     * not inherit this page's filter text.
     */
    public void detach() {
        if (list != null) {
            list.setAdapter(null);
            list.setOnGroupClickListener(null);
            list.setOnChildClickListener(null);
            list.setOnCreateContextMenuListener(null);
        }
        if (adapt != null) {
            adapt.FilterBy("");
            adapt.SetOnToExpandGroupsChanged(null);
        }
    }

    /**
     * Does nothing when c is already current, so repeated OnAttached calls do not rebind.
     * Otherwise the old page is detached before the new one attaches; passing null only detaches.
     */
    private static void SetCurrent(PrincipalPage c) {
        if (gCurr != c) {
            if (gCurr != null) {
                gCurr.detach();
            }
            gCurr = c;
            if (gCurr != null) {
                gCurr.attach();
            }
        }
    }

    public static PrincipalPage GetCurrent() {
        return gCurr;
    }

    /**
     * The active field is set before the adapter is told. Exceptions from either adapter call are
     * caught here and not handled further.
     */
    public final void setActive(boolean f) {
        try {
            if (f) {
                active = true;
                adapt.active();
            } else {
                active = false;
                adapt.deactive();
            }
        } catch (Exception e) {
        }
    }

    // ------------------------------------------
    // IPage Interface Methods
    public ArrayList<MoMenuItem> getMenu() {
        // Server items from the adapter come first, then the local items. fMenu is cleared each
        // time, so it reflects the adapter's latest menu.
        fMenu.clear();
        fMenu.addAll(PrincipalGroupAdapter.I().GetChatTabSvrMenu());
        fMenu.addAll(fLocalMenu);
        return fMenu;
    }

    public int getPageFlag() {
        return pageFlags;
    }

    public String getTitle() {
        return title;
    }

    public void SetTitle(String t) {
        title = t;
    }

    /**
     * Returns false only when no item with menuId is in fMenu or that item is not visible. A found
     * item returns true even when its action starts with Logout, SignOff, SignOn, ShowOffline or
     * HideOffline, although those are neither handled nor passed on here.
     */
    public boolean performMenu(int menuId) {
        boolean flag = true;
        MoMenuItem i = MoMenuItem.findMenuById(fMenu, menuId);
        if (i != null && i.visible()) {
            // The search and change-status checks ignore case, CloseChats must match exactly, and
            // the remaining checks match by prefix.
            if (i.action.equalsIgnoreCase("moim:SearchContact")) {
                MainActivity.i().onSearchRequested();
            } else if (i.action.equalsIgnoreCase("moim:ChangeStatus")) {
                // Records the action as the current history URL before asking the UI handler to
                // show account management, with arg2 set to 1.
                HistoryProxy.i().setCurUrl(i.action, 0, 0);
                Message msg = UIHandler.i().obtainMessage(MessageType.SHOW_MANAGE_ACCOUNT);
                msg.arg2 = 1;
                msg.sendToTarget();
            } else if (i.action.equals("moim:CloseChats")) {
                (new CloseChatsDialog(MainActivity.i())).show();
            } else if (i.action.startsWith("mochat:ShowAddFriend")) {
                CMDWrapper.executeCmds("moapp:mochat:ShowAddFriend", null, 2052);
            } else if (i.action.startsWith("moim:AddContact")) {
                if (IMAccountAdapter.i().hasActiveExternalAccount())
                    ChooseAccountDialog.getDialog().show();
                else {
                    CMDWrapper.showNote(TSLProxy.trans("You don't have any active account"));
                }
            }  else if (!(i.action.startsWith("moim:Logout") || i.action.startsWith("moim:SignOff") || i.action.startsWith("moim:SignOn") || i.action.startsWith("moim:ShowOffline") || i.action.startsWith("moim:HideOffline"))) {
                // Any other action string goes to the command runner unchanged.
                CMDWrapper.executeCmds(i.action, null, 4);
            }
        } else
            flag = false;
        return flag;
    }

    public boolean rightMenu() {
        return false;
    }

    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Hands the row click to the row view's own click handler.
        arg1.performClick();
    }

    public void RequestInitFocus() {
    }

    public void setPageFlag(int flag) {
        pageFlags = flag;
    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case FIND_ID:
                CMDWrapper.executeCmds("moapp:mochat:SearchForFriends", null, 4);
                break;
            case ADD_IM_ID:
                ChooseTypeDialog.getDialog().show();
                break;
            case ADD_FRIEND_ID:
                CMDWrapper.executeCmds("moapp:mochat:ShowAddFriend", null, 2052);
                break;
            default:
                break;
        }
    }

    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        // Returning performClick's result means a row with a click listener reports the click as
        // handled, which stops ExpandableListView from toggling that group itself.
        return v.performClick();
    }

    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        return v.performClick();
    }

    /**
     * Only expands. The collapse list is passed as null, so this callback never collapses a group.
     */
    public void OnToExpandGroupsChanged() {
        if (list != null && adapt != null) {
            ArrayList<Integer> iExp = new ArrayList<Integer>();
            adapt.GetSpecialIndexes(iExp, null);
            for (int i = 0; i < iExp.size(); i++) {
                list.ExpandGroup(iExp.get(i).intValue());
            }
        }
    }

    public void ExpandGroup(int index, boolean forceScroll) {
        // A negative index is ignored. With forceScroll, the list also scrolls to that group.
        if (list != null && adapt != null && index > -1) {
            list.ExpandGroup(index);
            if (forceScroll)
                list.ScrollToGroup(index);
        }
    }

    public void ExpandAll() {
        if (list != null && adapt != null) {
            for (int i = 0, cnt = adapt.getGroupCount(); i < cnt; i++) {
                list.ExpandGroup(i);
            }
        }
    }

    public class ContactPageObserver extends DataSetObserver {
        public void onChanged() {
            // Any change in the observed data refreshes the title through prepareTitle(0).
            CMDWrapper.prepareTitle(0);
        }
    }

    public class AccountObserver extends DataSetObserver {
        public void onChanged() {
        }
    }

    public boolean OnBackButton() {
        return false;
    }

    /**
     * Search requests go to the list only while no empty page exists.
     */
    public void OnSearchRequested() {
        if (fEmptyPage == null){
            list.OnSearchRequested();
        }
    }

    /**
     * Show or hide the EmptyPage : EmptyIMAccountPage
     *
     * @param v true : show
     *          false: hide
     */
    public void SetEmptyPageVisible(boolean v) {
        // When showing, an existing empty page is only made visible again. Otherwise the known
        // children are removed, and a new empty page is created, initialised and added.
        if (v) {    //show
            if (fEmptyPage != null) {
                if (fEmptyPage.getVisibility() != View.VISIBLE)
                    fEmptyPage.setVisibility(View.VISIBLE);
            } else {    //fEmptyPage == null, create it
                clearViews();
                fEmptyPage = new EmptyIMAccountPage(StaticReg.appCtx);
                fEmptyPage.setId(EMPTY_PAGE_ID);
                fEmptyPage.Init();
                addView(fEmptyPage);
                requestLayout();
                invalidate();
                MoLog.i("pp", "Show EmptyPage");
            }
        } else {
            // Hiding puts the list back before clearing the empty page and dropping the reference.
            if (fEmptyPage != null) {   //hide, and clear it from memory
                clearViews();
                addView(list);
                requestLayout();
                invalidate();
                fEmptyPage.Clear();
                fEmptyPage = null;
                MoLog.i("pp", "Hide EmptyPage");
            } else {//already hidden
                // With no empty page, the list is re-added only if either the search box id or the
                // list's id cannot be found. Repeated hide calls therefore normally leave the
                // layout alone.
                if (findViewById(SEARCH_BOX_ID) == null || findViewById(GROUP_ID) == null) {
                    clearViews();
                    addView(list);
                    requestLayout();
                    invalidate();
                }
            }
        }
    }

    /**
     * Removes only children with the four known ids; any other children stay. Removing the list
     * first matters because adding a view that already has a parent throws.
     */
    private void clearViews() {
        View _v = findViewById(EMPTY_PAGE_ID);
        if (_v != null)
            removeView(_v);

        _v = findViewById(SEARCH_BOX_ID);
        if (_v != null)
            removeView(_v);

        _v = findViewById(GROUP_ID);
        if (_v != null)
            removeView(_v);

        _v = findViewById(SEARCH_RESULT_LIST_ID);
        if (_v != null)
            removeView(_v);
    }
}
