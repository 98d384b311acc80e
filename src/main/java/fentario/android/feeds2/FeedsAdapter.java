/*
 * Keeps the list of feed items shown in a scrolling list, loads the last saved list from a byte
 * cache on start, then asks FeedsAgent for fresh feeds and merges the replies. Reply callbacks
 * such as OnGetFeedsEx_1, OnPostSaying, OnUploadedPhotos, HandleOpenUrlResult and SetImages parse
 * data and hand results to handleUITask through UITask posts; handleUITask changes fItems and
 * fItemMap, sorts and notifies the list. Posts the user writes get a placeholder item whose unique
 * id is the 8 bytes of the request's message id, so replies, timers and status updates can find it
 * again through fPostingItem or the FeedID hash. fActions ties each outgoing request id to what
 * its reply should do. OnStart must run before queued plugin photos are uploaded, and Clear resets
 * it so the next OnStart reloads.
 */
package fentario.android.feeds2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.activity.InputActivity;
import fentario.android.agent.FeedsAgent;
import fentario.android.agent.IOpenUrlHandler;
import fentario.android.agent.PrefetchAgent;
import fentario.android.asyntask.BaseTask;
import fentario.android.cache.CacheProxy;
import fentario.android.cache.ImageCacheItem;
import fentario.android.cache.ImageRequest;
import fentario.android.command.BGHandler;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.Language;
import fentario.android.constant.UIC;
import fentario.android.framework.IUiTaskHandler;
import fentario.android.framework.UIHandler;
import fentario.android.framework.UITask;
import fentario.android.local.dialog.ConfirmWrapper;
import fentario.android.local.dialog.ImgSrcChooser;
import fentario.android.log.MoLog;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.TCPHandler;
import fentario.android.sys.MessageId;
import fentario.android.sys.ServiceProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

/**
 * Besides being the list adapter, the class receives every MSG_* code in handleUITask, background
 * open-url results, scroll-state changes used to trim the image cache, decoded images from
 * ImageRequest and pull-to-refresh callbacks.
 */
public class FeedsAdapter extends BaseAdapter implements IUiTaskHandler, IOpenUrlHandler, AbsListView.OnScrollListener, ImageRequest.IImageRequestHandler, FPListViewWrapper.IOnRefreshListener {

    /**
     * Tag used only by dumpCurrentFeedIds; the other log calls pass their own literal tags.
     */
    private static final String LOG_TAG = "FeedsAdapter";
    /**
     * Message codes passed to UITask and dispatched by the switch in handleUITask; each must stay
     * distinct from the others in this handler.
     */
    private static final int MSG_ONDATACHANGED_NOTIFY = 401;
    private static final int MSG_INVALIDATE_NOTIFY = 402;
    public static final int MSG_ADD_INPUT = 403;
    private static final int MSG_ADD_ITEM_AND_SAVE = 404;
    private static final int MSG_REMOVE_CLN_ITEM = 405;
    private static final int MSG_SORT_AND_NOTIFY = 406;
    private static final int MSG_ON_GETFEEDSEX = 407;
    private static final int MSG_UPDATE_STATUS = 408;
    private static final int MSG_GET_FEED_EX_CLN = 409;
    private static final int MSG_GET_FEED_EX_SVR = 410;
    private static final int MSG_ON_POST_RESULT = 411;
    private static final int MSG_CLEAR_ITEMS = 412;
    private static final int MSG_ON_FETCHEDIMAGES = 413;
    public static final int MSG_REQUEST_LAYOUT = 414;
    private static final int MSG_GET_FEED_EX_VMR = 415;
    private static final int MSG_REFRESH_ENDS = 416;
    private static final int MSG_REFRESHING = 417;
    private static final int MSG_REMOVE_AND_CANCEL_CLN_ITEM = 418;

    /**
     * ViewMore asks for the current item count plus this step, or DEFAULT_FEEDS_COUNT when the
     * list is empty; e.g. 35 items gives a request for 55.
     */
    private static final int GET_FEEDS_STEP = 20;
    private static final int DEFAULT_FEEDS_COUNT = 20;

    /**
     * Delays before PostingTimerRunner marks an unanswered post as failed: 60 000 ms for photo
     * uploads and 30 000 ms for text.
     */
    private static final int POST_IMG_TIMEOUT = 60 * 1000;
    private static final int POST_TXT_TIMEOUT = 30 * 1000;
    /**
     * Action types stored in ActionArg under a request's message id in fActions;
     * HandleOpenUrlResult only reacts specially to ACTION_OPEN_BACKGROUND.
     */
    private static final int ACTION_REFRESH_CLN = 0;
    private static final int ACTION_REFRESH_SVR = 1;
    private static final int ACTION_OPEN_BACKGROUND = 2;
    private static final int ACTION_FETCH_IMAGES = 3;
    private static final int ACTION_VIEW_MORE = 4;

    /**
     * Delay in milliseconds after which fAutoStopRefreshing checks whether the last client refresh
     * has gone unanswered.
     */
    private static final long CLN_REQ_TIMEOUT = 15 * 1000;

    /**
     * Two row layouts: feed rows for positions inside fItems and a single trailing "View more" row
     * that getCount adds.
     */
    private static final int ITEM_TYPE_COUNT = 2;
    private static final int ITEM_TYPE_NORMAL = 0;
    private static final int ITEM_TYPE_VIEWMORE = 1;

    /**
     * Single instance created by I(); the static Clear, ClearContentAndCache, PostingTimerRunner
     * and ConfirmRemoveItemTask all reach the adapter through it.
     */
    private static FeedsAdapter gInstance = null;
    /**
     * Shared comparator defining the display order used when sorting fItems and when choosing
     * feeds to prefetch.
     */
    private static final FeedItem.FeedItemComparator fKListItemComparator = new FeedItem.FeedItemComparator();

    /**
     * Set each time a feed reply has been parsed.
     */
    private static long gTimeGetFeeds = 0;
    /**
     * Set by requestFeedsCln and read by fAutoStopRefreshing to tell whether a newer request has
     * started since it was scheduled.
     */
    private static long gTimeClnRequest = 0;

    private IOnNewFeedsListener fOnNewFeedsListener = null;
    private IFeedsView fFeedsView = null;

    /**
     * Page menu items from OnGetTabMenu; the refresh item is kept as the last entry after every
     * rebuild.
     */
    private ArrayList<MoMenuItem> fPageMenus = null;

    /**
     * Holds {title, file} pairs from OnSendFromPlugin received before OnStart; OnStart uploads and
     * empties it.
     */
    private LinkedList<String[]> fUpPhotoQueue = null;
    private boolean fStarted = false;

    /**
     * True while a feed request is outstanding: getView shows "Loading..." and ViewMore ignores
     * taps. Set by the MSG_GET_FEED_EX_* cases, cleared when a reply arrives or when this timeout
     * fires.
     */
    private boolean fViewMoreLoading = false;
    private Runnable fAutoStopRefreshing = new Runnable() {

        // Each requestFeedsCln schedules this same runnable. If more than 15 000 ms passed since
        // the latest request it stops the spinner, otherwise it reschedules itself; e.g. a refresh
        // at t=10 s makes the run at t=15 s see only 5 s elapsed, so it checks again at t=30 s.
        public void run() {
            if (System.currentTimeMillis() - gTimeClnRequest > CLN_REQ_TIMEOUT) {
                fViewMoreLoading = false;
                if (fFeedsView != null) {
                    fFeedsView.OnFeedsLoaded();
                }
            } else {
                UIHandler.i().postDelayed(fAutoStopRefreshing, CLN_REQ_TIMEOUT);
            }
        }
    };

    /**
     * Scheduled on BGHandler after each post is sent. If the post's entry is still in fPostingItem
     * when it runs, no reply has removed it, so the placeholder is marked failed with a retry
     * prompt; if a reply arrived or the item was collected, nothing happens.
     */
    class PostingTimerRunner implements Runnable {
        protected long fID = 0;

        public PostingTimerRunner(long id) {
            fID = id;
        }

        public void run() {
            FeedItem _item = null;
            synchronized (fPostingItem) {
                // Looks up without forgetting, so the entry stays in fPostingItem until the reply
                // handler or a resend removes it.
                _item = getPostingItem(fID, false);
            }
            if (_item != null) {
                _item.ForceStatusStr(TSLProxy.trans("please try again"));
                _item.SetIsFailedOrTimeout(true, true);
                // The status change is only made visible through a notify posted to handleUITask,
                // since this runs on BGHandler.
                new UITask(gInstance, MSG_ONDATACHANGED_NOTIFY).Post(null);
            }
        }
    }

    /**
     * Maps each feed's FeedID to its item so server replies can find and replace duplicates or
     * removed feeds; fItems holds the same items in display order.
     */
    private HashMap<FeedID, FeedItem> fItemMap = null;
    /**
     * Post message id to a weak reference to its placeholder item; weak so an item removed from
     * the list does not stay alive just because a post is pending.
     */
    private HashMap<Long, WeakReference<FeedItem>> fPostingItem;

    /**
     * Carries the message id of the placeholder to drop and the server's own version of the post
     * that replaces it.
     */
    class OnPost {
        protected long TobeRemoved_ID = 0;
        protected FeedItem ResultItem = null;

        public OnPost(long tobeRemoved, FeedItem result) {
            TobeRemoved_ID = tobeRemoved;
            ResultItem = result;
        }
    }

    /**
     * url to decoded image entry, filled by SetImages (through MSG_ON_FETCHEDIMAGES) and
     * GetImageOrDefault, and emptied by onScrollStateChanged once it holds more than 25 entries.
     */
    private HashMap<String, ImageCacheItem> fImageObjectCache = new HashMap<String, ImageCacheItem>();
    private ArrayList<FeedItem> fItems = new ArrayList<FeedItem>();
    /**
     * Request message id to what its reply should do; a Hashtable because background reply
     * callbacks and UI code both touch it.
     */
    private Hashtable<Long, ActionArg> fActions = new Hashtable<Long, ActionArg>();

    /**
     * Starts with the refresh menu as the only page menu until OnGetTabMenu supplies the server's
     * items.
     */
    private FeedsAdapter() {
        fItemMap = new HashMap<FeedID, FeedItem>();
        fPageMenus = new ArrayList<MoMenuItem>();
        fPageMenus.add(getRefreshMenu());
        fUpPhotoQueue = new LinkedList<String[]>();
        fPostingItem = new HashMap<Long, WeakReference<FeedItem>>();
    }

    /**
     * Creates the single instance on the first call; later calls return the same object.
     */
    public static FeedsAdapter I() {
        if (gInstance == null) {
            gInstance = new FeedsAdapter();
        }
        return gInstance;
    }

    /**
     * Besides Clear, deletes the saved feed blob and detaches the listener and view, so the next
     * OnStart has no cached data to show.
     */
    public static void ClearContentAndCache() {
        Clear();
        CacheProxy.delCache("moeventfeed:ShowMain");
        if (gInstance != null) {
            if (gInstance.fOnNewFeedsListener != null) {
                gInstance.fOnNewFeedsListener = null;
            }
            if (gInstance.fFeedsView != null) {
                gInstance.fFeedsView = null;
            }
        }
    }

    /**
     * Resets fStarted so the next OnStart reloads from cache and requests again. The item lists
     * are cleared later through MSG_CLEAR_ITEMS, while the image cache, pending actions, menus and
     * posting map are cleared at once on the caller's thread.
     */
    public static void Clear() {
        if (gInstance != null) {
            gInstance.fStarted = false;
            new UITask(gInstance, MSG_CLEAR_ITEMS).Post(null);
            gInstance.fImageObjectCache.clear();
            gInstance.fActions.clear();
            gInstance.fPageMenus.clear();
            gInstance.fPageMenus.add(getRefreshMenu());
            gInstance.fPostingItem.clear();
        }
    }

    /**
     * One more than the item count for the "View more" row, so an empty list still reports one
     * row.
     */
    public int getCount() {
        return fItems.size() + 1;
    }

    public int getViewTypeCount() {
        return ITEM_TYPE_COUNT;
    }

    /**
     * Any position at or past fItems.size() is the view-more row; with 3 items, position 3 is that
     * row.
     */
    public int getItemViewType(int position) {
        if (position >= 0 && position < fItems.size()) {
            return ITEM_TYPE_NORMAL;
        } else {
            return ITEM_TYPE_VIEWMORE;
        }
    }

    /**
     * Only valid for feed rows; the view-more position is past the end of fItems and makes
     * ArrayList.get throw.
     */
    public Object getItem(int position) {
        return fItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A convertView is reused only when it is of the class needed for this row type; otherwise a
     * new view is built.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View rValue = null;
        int _itemType = getItemViewType(position);

        if (_itemType == ITEM_TYPE_NORMAL) {
            FListItemView _v = null;
            if ((convertView == null) || !(convertView instanceof FListItemView)) {
                _v = new FListItemView();
            } else {
                _v = (FListItemView) convertView;
            }
            _v.UpdateBy((FeedItem) getItem(position));
            rValue = _v;
        } else {
            // the trailing "View more" row
            String strViewMore;
            // The row text follows fViewMoreLoading, so each notify after the flag changes redraws
            // it as "Loading..." or "View more".
            if (fViewMoreLoading) {
                strViewMore = TSLProxy.trans("Loading...");
            } else {
                strViewMore = TSLProxy.trans("View more");
            }
            if ((convertView != null) && (convertView instanceof FMoreView)) {
                rValue = convertView;
                ((FMoreView) convertView).setText(strViewMore);
            } else {
                FMoreView mv = new FMoreView();
                mv.setText(strViewMore);
                rValue = mv;
            }
        }
        return rValue;
    }

    /**
     * Shared across instances; getRefreshMenu rebuilds it when gMenuLang no longer matches
     * ConfigProxy.lang, so the label is translated again after a language change.
     */
    private static MoMenuItem gRefreshMenu = null;

    private static byte gMenuLang = 0;

    private static MoMenuItem getRefreshMenu() {
        if (gRefreshMenu == null || gMenuLang != ConfigProxy.lang) {
            gRefreshMenu = new MoMenuItem();
            gRefreshMenu.iconId = R.drawable.refresh;
            gRefreshMenu.display = TSLProxy.trans("Refresh");
            gMenuLang = ConfigProxy.lang;
        }
        return gRefreshMenu;
    }

    /**
     * The refresh item starts a client refresh and shows the refreshing state; other ids are
     * looked up among the page menus and their action is run. Returns false only when no page menu
     * has that id.
     */
    public boolean performMenu(int menuId) {
        boolean rValue = true;

        if (gRefreshMenu != null && menuId == gRefreshMenu.getId()) {
            requestFeedsCln(DEFAULT_FEEDS_COUNT);
            new UITask(this, MSG_REFRESHING).Post(true);
        } else {
            MoMenuItem _item = MoMenuItem.findMenuById(fPageMenus, menuId);
            if (_item != null) {
                if (!StringUtils.isEmpty(_item.action)) {
                    CMDWrapper.executeCmds(_item.action, null, 4);
                }
            } else {
                rValue = false;
            }
        }
        return rValue;
    }

    public ArrayList<MoMenuItem> getMenu() {
        return fPageMenus;
    }

    /**
     * Asks for the whole current list plus GET_FEEDS_STEP more; getFeedsEx_1 sends the ids already
     * held so the server can answer with changes.
     */
    public void ViewMore() {
        if (!fViewMoreLoading) { // skip while a request is pending
            int count = fItems.size();
            if (count == 0) {
                count = DEFAULT_FEEDS_COUNT;
            } else {
                count += GET_FEEDS_STEP;
            }
            new UITask(this, MSG_GET_FEED_EX_VMR).Post(count);
        }
    }

    /**
     * Records the request time before posting so fAutoStopRefreshing measures from this request,
     * then schedules that timeout.
     */
    private void requestFeedsCln(int count) {
        gTimeClnRequest = System.currentTimeMillis();
        new UITask(this, MSG_GET_FEED_EX_CLN).Post(count);
        UIHandler.i().postDelayed(fAutoStopRefreshing, CLN_REQ_TIMEOUT);
    }

    /**
     * Urls without the "moapp:" prefix get it added before being run as a command with the feed
     * page as context.
     */
    public void OnClickImage(String url) {
        if (!StringUtils.isEmpty(url)) {
            // prefix url with "moapp:" and let CMDWrapper handle the rest
            CMDWrapper.executeCmds(0, url.startsWith("moapp:") ? url : "moapp:" + url, "moeventfeed:ShowMain", 4);
        }
    }

    /**
     * Opens the text input screen; the PostSayingTask id passed as TASKID lets the entered text be
     * routed back to this item and action. A maximum length below 1 is replaced by 1000.
     */
    public void OnClickTextInputIcon(FeedItem item, FeedActionEx _act) {
        PostSayingTask task = new PostSayingTask(item, _act);
        Intent inet = new Intent(MainActivity.i(), InputActivity.class);
        inet.putExtra("TASKID", task.getId());
        inet.putExtra("ini-txt", _act.GetInitialText());
        inet.putExtra("INPUT_HINT", _act.GetName());
        inet.putExtra("EMPTY_CONTENT_PROMPT", true);
        int _maxLen = _act.GetInputMaxLength();
        if (_maxLen < 1) {
            _maxLen = 1000;
        }
        inet.putExtra("max-size", _maxLen);
        inet.putExtra("TEXT_ON_EMPTY", _act.GetTextOnEmpty());
        inet.putExtra("INPUT_CONSTRAINS", _act.GetInputConstrains());
        MainActivity.i().startActivity(inet);
    }

    /**
     * A single action with no fail actions is run directly; anything else shows the chooser
     * dialog.
     */
    public void OnClickOnItem(final FeedItem item, ArrayList<FeedActionEx> actions, FeedActionEx[] failAct) {
        if (failAct == null && actions.size() == 1) {
            // fire directly if single action
            //
            OnClickOnItem(item, actions.get(0));
        } else {
            ChooseActionDialog.getDialog(item, actions, failAct, false).show();
        }

    }

    /**
     * Checks the action kinds in a fixed order and runs only the first that matches, so an action
     * flagged as several kinds takes the earliest branch. The remove-after-action step at the end
     * runs whichever branch was taken.
     */
    public void OnClickOnItem(final FeedItem item, FeedActionEx act) {
        String url = act.GetURL();
        if (act.IsLikeAction()) {
            // The returned message id keys fActions, so HandleOpenUrlResult can clear the
            // "Posting..." status and toggle the like on the item whose FeedID hash is stored.
            long msgId = FeedsAgent.OpenUrlInBackGround(url, this);
            // to force post
            item.ForceStatusStr(TSLProxy.trans("Posting..."));
            ActionArg arg = new ActionArg(ACTION_OPEN_BACKGROUND);
            arg.fIdHashcode = item.GetFeedID().hashCode();
            arg.fNeedResetStatus = true;
            arg.fIsLike = true;
            fActions.put(msgId, arg);
            new UITask(this, MSG_ONDATACHANGED_NOTIFY).Post(null);
        } else if (act.IsCommentAction() || act.NeedTextInput()) {
            OnClickTextInputIcon(item, act);
        } else if (act.IsResendAsSaying()) {
            resendAsSaying(item, act);
        } else if (act.IsResendAsImage()) {
            resendAsImage(item, act);
        } else if (act.IsCopyContent()) {
            ServiceProxy.getClipboard().setText(act.GetURL());
        } else if (act.IsRemoveInClient()) {
            // Confirm and remove
            ConfirmWrapper dlg = new ConfirmWrapper();
            dlg.title = TSLProxy.trans("Confirm");
            dlg.message = TSLProxy.trans("Remove this item?");
            dlg.okTaskId = new ConfirmRemoveItemTask(item).getId();
            CMDWrapper.showConfirmDialog(dlg, 0);
        } else if (act.IsShowUrl()) {
            CMDWrapper.showAlert(act.GetURL());
        } else if (act.IsSendRequestInBackground()) {
            // Unlike the like branch, the ActionArg keeps fNeedResetStatus false, so the reply
            // only removes the entry and shows no note.
            long msgId = FeedsAgent.OpenUrlInBackGround(url, this);
            fActions.put(msgId, new ActionArg(ACTION_OPEN_BACKGROUND));
        } else if (!StringUtils.isEmpty(url)) {
            if (!url.startsWith("moapp:")) {
                url = "moapp:" + url;
            }
            CMDWrapper.executeCmds(0, url, "moeventfeed:ShowMain", 4);
        }
        // Posted rather than done here so the removal goes through handleUITask with the other
        // list changes.
        if (act.IsRemoveAfterAction()) {
            new UITask(this, MSG_REMOVE_CLN_ITEM).Post(item);
        }
    }

    /**
     * The entered text is URL-encoded and appended to the action's url; e.g. url ending "c=" with
     * text "a b" gives "c=a+b". Background actions store the item's FeedID hash so the reply
     * clears the status and, for comments, raises the comment count.
     */
    public void OnActionTextInput(final FeedItem item, FeedActionEx action, String text) {
        if (!StringUtils.isEmpty(text)) {
            String toSend = action.GetURL().concat(URLEncoder.encode(text));
            if (action.IsSendRequestInBackground()) {
                long msgId = FeedsAgent.OpenUrlInBackGround(toSend, this);
                synchronized (fActions) {
                    ActionArg arg = new ActionArg(ACTION_OPEN_BACKGROUND);
                    arg.fIdHashcode = item.GetFeedID().hashCode();
                    arg.fNeedResetStatus = true;
                    arg.fIsComment = action.IsCommentAction();
                    fActions.put(msgId, arg);
                }
                item.ForceStatusStr(TSLProxy.trans("Posting..."));
                new UITask(this, MSG_ONDATACHANGED_NOTIFY).Post(null);
            } else {
                if (!toSend.startsWith("moapp:")) {
                    toSend = "moapp:" + toSend;
                }
                CMDWrapper.executeCmds(toSend, null, 4);
            }
        }
    }

    public void UploadPhotos() {
        new UploadPhotoTask();
        ImgSrcChooser.getDialog(true).show();
    }

    /**
     * Builds a placeholder item for a photo upload. Its unique id is the upload's message id as 8
     * bytes, which is how forceStatus, MSG_ON_POST_RESULT and the timer find it. The fail actions
     * carry the file path and title so resendAsImage can upload the same file again.
     */
    public void OnTakenPhoto(String title, boolean hasHeader, final String file) {
        // Upload takenPhoto
        PhotoInfo[] phs = new PhotoInfo[1];
        phs[0] = new PhotoInfo(title, "", file, hasHeader);
        // Thumbnail width is 15% of the screen width, e.g. 108 px on a 720 px screen. Made before
        // sending, so the placeholder is queued before the reply can replace it.
        Bitmap bmp = Util.GetThumbnail(file, (int) (FeedItem.SCREEN_WIDTH * 0.15));
        final long msgId = FeedsAgent.UploadPhotos(phs);

        // ByteBuffer writes big-endian by default, which getLongId reads back in the same order.
        ByteBuffer _bf = ByteBuffer.allocate(8);
        _bf.putLong(msgId);

        ArrayList<ItemImage> il = new ArrayList<ItemImage>();
        ItemImage _img = new ItemImage("", "");
        if (bmp != null) {
            _img.fBitmap = bmp;
        }
        il.add(_img);
        ArrayList<FeedActionEx> al = new ArrayList<FeedActionEx>();
        FeedActionEx[] _failActs = new FeedActionEx[2];
        _failActs[0] = new FeedActionEx(TSLProxy.trans("Remove"), "", 262144);
        _failActs[1] = new FeedActionEx(TSLProxy.trans("Resend"), file, (hasHeader ? 2097152 : 0) | 0x20000);
        _failActs[1].fInitialText = title;
        FeedItem item = new FeedItem(_bf.array(), new ArrayList<ItemTitle>(), il, al, _failActs, System.currentTimeMillis(), 0, TSLProxy.trans("Posting..."));
        // Registered before the item is added so a fast reply or the timer can already find it.
        synchronized (fPostingItem) {
            fPostingItem.put(msgId, new WeakReference<FeedItem>(item));
        }

        _bf.clear();
        // The user's own avatar is used as the profile image, since a client-made item has no
        // server profile url.
        bmp = PrincipalGroupAdapter.I().GetMine().getAvatar();
        if (bmp != null) {
            item.fProfileImage = bmp;
        }
        item.SetIsGenByClient(true);
        //
        // insert to List box
        //
        AppendItemAndSave(item);
        //
        // after 1 minute try again
        //
        BGHandler.i().postDelayed(new PostingTimerRunner(msgId), POST_IMG_TIMEOUT);
    }

    /**
     * Same placeholder scheme as OnTakenPhoto for a text post: the item shows the text, offers
     * Copy and Remove, and its Resend fail action carries the text for resendAsSaying.
     */
    public void OnNewSayingInput(final String txt) {
        // post the saying
        final long msgId = FeedsAgent.PostSaying(txt);

        ByteBuffer _bf = ByteBuffer.allocate(8);
        _bf.putLong(msgId);

        final String text = txt;
        ArrayList<ItemTitle> tl = new ArrayList<ItemTitle>();
        tl.add(new ItemTitle(text, (byte) 0));
        ArrayList<FeedActionEx> al = new ArrayList<FeedActionEx>();
        al.add(new FeedActionEx(TSLProxy.trans("Copy"), text, 524288));
        al.add(new FeedActionEx(TSLProxy.trans("Remove"), "", 262144));
        FeedActionEx[] _failActs = { new FeedActionEx(TSLProxy.trans("Resend"), text, 65536) };
        FeedItem item = new FeedItem(_bf.array(), tl, new ArrayList<ItemImage>(), al, _failActs, System.currentTimeMillis(), 0, TSLProxy.trans("Posting..."));
        _bf.clear();
        synchronized (fPostingItem) {
            fPostingItem.put(msgId, new WeakReference<FeedItem>(item));
        }
        Bitmap bmp = PrincipalGroupAdapter.I().GetMine().getAvatar();
        if (bmp != null) {
            item.fProfileImage = bmp;
        }
        item.SetIsGenByClient(true);
        //
        // insert to List box
        //
        AppendItemAndSave(item);
        //
        // after 30 seconds try again
        //
        BGHandler.i().postDelayed(new PostingTimerRunner(msgId), POST_TXT_TIMEOUT);
    }

    public void SetOnNewFeedsListener(IOnNewFeedsListener l) {
        fOnNewFeedsListener = l;
    }

    protected void SetFeedsView(IFeedsView v) {
        fFeedsView = v;
    }

    /**
     * Empty file paths are ignored; before OnStart the pair is queued because screen sizes and the
     * list are not ready yet.
     */
    public void OnSendFromPlugin(String title, String file) {
        if (!StringUtils.isEmpty(file)) {
            // Before OnStart the title and file are queued; OnStart uploads them.
            if (fStarted) {
                OnTakenPhoto(title, false, file);
            } else {
                synchronized (fUpPhotoQueue) {
                    fUpPhotoQueue.add(new String[] { title, file });
                }
            }
        }
    }

    /**
     * Runs once until Clear resets fStarted. Screen sizes are set first because thumbnails and
     * image sizes depend on them. The saved blob is then parsed as a feed reply with isCache true,
     * so it is neither saved again nor prefetched, and a fresh request follows whether or not a
     * cache existed.
     */
    public void OnStart() {
        if (!fStarted) {
            fStarted = true;

            FeedItem.SCREEN_WIDTH = SystemProxy.getScreenW();
            FeedItem.MIN_SCR_WIDTH = Math.min(SystemProxy.getScreenH(), SystemProxy.getScreenW());

            byte[] data = CacheProxy.readCacheB("moeventfeed:ShowMain");
            if (data != null) {
                BytesReader brd = null;
                try {
                    brd = new BytesReader(data);
                    long msgId = 0;
                    // The blob starts with the message id as text; an empty id becomes
                    // Long.MIN_VALUE.
                    String msgIdStr = brd.readVarchar();
                    if (!Util.isEmpty(msgIdStr)) {
                        msgId = Long.parseLong(msgIdStr);
                    } else {
                        msgId = Long.MIN_VALUE;
                    }
                    // Skips the version byte saveToCache writes; the reserved zero short after it
                    // is then read by OnGetFeedsEx_1 as a removed-id count of 0.
                    brd.readByte(); // skip the leading byte

                    OnGetFeedsEx_1(msgId, brd, true);
                }
                catch (Throwable ex) {
                    MoLog.e("FListAdapter", "OnStart()", ex);
                }
                finally {
                    if (brd != null) {
                        brd.finish();
                        brd = null;
                    }
                }
            }
            requestFeedsCln(DEFAULT_FEEDS_COUNT);
            FeedsAgent.GetTabMenu(Language.getISOLanStr(ConfigProxy.lang));
            //
            // upload queued photos
            //
            synchronized (fUpPhotoQueue) {
                if (fUpPhotoQueue.size() > 0) {
                    for (String[] p : fUpPhotoQueue) {
                        OnTakenPhoto(p[0], false, p[1]);
                    }
                    fUpPhotoQueue.clear();
                }
            }
        }
    }

    public static void OnDisconnected() {
    }

    public static void ResendAll() {
    }

    /**
     * Returns null when there is no entry or its item has been collected. With forget the entry is
     * removed and its reference cleared. Callers hold the fPostingItem lock.
     */
    private FeedItem getPostingItem(Long id, boolean forget) {
        FeedItem _item = null;
        WeakReference<FeedItem> _ref = null;
        if (forget) {
            _ref = fPostingItem.remove(id);
        } else {
            _ref = fPostingItem.get(id);
        }
        if (_ref != null) {
            _item = _ref.get();
            if (forget) {
                _ref.clear();
            }
        }
        return _item;
    }

    /**
     * Posts the text again under a new message id: the old id's entry is dropped and its packet
     * cancelled, the item is registered under the new id, and its unique id becomes the new id's 8
     * bytes so later status updates and the post result match it.
     */
    private void resendAsSaying(FeedItem item, FeedActionEx act) {
        item.ForceStatusStr(TSLProxy.trans("Posting..."));
        item.SetIsFailedOrTimeout(false, false);
        long msgId = FeedsAgent.PostSaying(act.GetURL());
        synchronized (fPostingItem) {
            byte[] _uid = item.GetUniqueId();
            if (_uid != null) {
                long _oldId = getLongId(_uid);
                getPostingItem(_oldId, true);
                TCPHandler.CancelPacket(_oldId);
            }
            fPostingItem.put(msgId, new WeakReference<FeedItem>(item));
        }
        ByteBuffer _bf = ByteBuffer.allocate(8);
        _bf.putLong(msgId);
        // The unique id feeds the FeedID hash used in lookups over fItems, so it is changed under
        // the same lock.
        synchronized (fItems) {
            item.SetUniqueId(_bf.array());
        }
        _bf.clear();
        new UITask(this, MSG_ONDATACHANGED_NOTIFY).Post(null);
        // after 30 seconds no reply, try again
        //
        BGHandler.i().postDelayed(new PostingTimerRunner(msgId), POST_TXT_TIMEOUT);
    }

    /**
     * If the file is gone the item is marked failed with a "file not found" status and nothing is
     * sent; otherwise the re-id steps match resendAsSaying, with the 60 s photo timeout.
     */
    private void resendAsImage(FeedItem item, FeedActionEx act) {
        File _f = new File(act.GetURL());
        if (!_f.exists()) {
            // too bad, the image file already removed
            item.ForceStatusStr(TSLProxy.trans("file not found"));
            item.SetIsFailedOrTimeout(true, false);
            new UITask(this, MSG_ONDATACHANGED_NOTIFY).Post(null);
            return;
        }
        item.ForceStatusStr(TSLProxy.trans("Posting..."));
        item.SetIsFailedOrTimeout(false, false);
        PhotoInfo[] phs = { new PhotoInfo(act.fInitialText, "", act.GetURL(), act.HasHeader()) };
        final long msgId = FeedsAgent.UploadPhotos(phs);
        synchronized (fPostingItem) {
            byte[] _uid = item.GetUniqueId();
            if (_uid != null) {
                long _oldId = getLongId(_uid);
                getPostingItem(_oldId, true);
                TCPHandler.CancelPacket(_oldId);
            }
            fPostingItem.put(msgId, new WeakReference<FeedItem>(item));
        }
        ByteBuffer _bf = ByteBuffer.allocate(8);
        _bf.putLong(msgId);
        synchronized (fItems) {
            item.SetUniqueId(_bf.array());
        }
        _bf.clear();
        new UITask(this, MSG_ONDATACHANGED_NOTIFY).Post(null);
        // after 60 seconds no reply, try again
        //
        BGHandler.i().postDelayed(new PostingTimerRunner(msgId), POST_IMG_TIMEOUT);
    }

    /**
     * Reads the first 8 bytes big-endian. Shorter ids are padded with zero bytes at the end, e.g.
     * {0,0,0,1} gives 0x0000000100000000; more than 8 bytes makes put throw
     * BufferOverflowException.
     */
    private long getLongId(byte[] id) {
        ByteBuffer _bf = ByteBuffer.allocate(8);
        _bf.put(id);
        _bf.rewind();
        long _l = _bf.getLong();
        _bf.clear();
        return _l;
    }

    /**
     * A leading status byte of 0 means success; the optional feed list's first item replaces the
     * placeholder through MSG_ON_POST_RESULT. A non-zero status, an empty list or a parse error
     * marks the placeholder failed. The posting entry is removed in every case so the timer no
     * longer acts on it.
     */
    public void OnUploadedPhotos(long msgId, BytesReader reader) throws ParseException {
        int status = reader.readByte();
        if (status == 0) {
            ArrayList<FeedItem> feeds = null;
            try {
                if (reader.available() > 0) {
                    feeds = FeedItem.ReadFeedList(reader);
                }
            }
            catch (Throwable e) {
                MoLog.e("FeedsAdapter", "OnUploadedPhotos", e);
            }
            if (feeds != null && feeds.size() > 0) {
                new UITask(this, MSG_ON_POST_RESULT).Post(new OnPost(msgId, feeds.get(0)));
                fetchImages(feeds);
            } else {
                forceStatus(msgId, TSLProxy.trans("faild to upload"), true);
            }
        } else {
            forceStatus(msgId, TSLProxy.trans("faild to upload"), true);
        }
        synchronized (fPostingItem) {
            fPostingItem.remove(msgId);
        }
    }

    /**
     * Same reply handling as OnUploadedPhotos, for text posts.
     */
    public void OnPostSaying(long msgId, BytesReader reader) throws ParseException {
        int status = reader.readByte();
        if (status == 0) {
            ArrayList<FeedItem> feeds = null;
            try {
                if (reader.available() > 0) {
                    feeds = FeedItem.ReadFeedList(reader);
                }
            }
            catch (Throwable e) {
                MoLog.e("FeedsAdapter", "OnPostSaying", e);
            }
            if (feeds != null && feeds.size() > 0) {
                new UITask(this, MSG_ON_POST_RESULT).Post(new OnPost(msgId, feeds.get(0)));
                fetchImages(feeds);
            } else {
                forceStatus(msgId, TSLProxy.trans("faild to post"), true);
            }
        } else {
            forceStatus(msgId, TSLProxy.trans("faild to post"), true);
        }
        synchronized (fPostingItem) {
            fPostingItem.remove(msgId);
        }
    }

    /**
     * The payload is not read; the listener is only told that new feeds exist.
     */
    public void OnNewFeeds(long msgId, BytesReader brd) {
        if (fOnNewFeedsListener != null) {
            fOnNewFeedsListener.OnNewFeedsNotify();
        }
    }

    public void OnRefresh() {
        if (fOnNewFeedsListener != null) {
            fOnNewFeedsListener.OnNewFeedsNotify();
        }
    }

    /**
     * Logs each item's unique id and title text on one line, for debugging.
     */
    private void dumpCurrentFeedIds(String where) {
        StringBuilder sb = new StringBuilder();
        synchronized (fItems) {
            for (int i = 0; i < fItems.size(); i++) {
                FeedItem _item = fItems.get(i);
                sb.append("[").append(Util.bytesToString(_item.GetUniqueId()));
                ArrayList<ItemTitle> _titles = _item.GetTitles();
                if (_titles != null) {
                    sb.append(", ");
                    for (int j = 0; j < _titles.size(); j++) {
                        ItemTitle _t = _titles.get(j);
                        sb.append(_t.GetContent());
                    }
                    sb.append("]; ");
                } else {
                    sb.append(", (no_title)]; ");
                }
            }
        }
        MoLog.i(LOG_TAG, where + sb.toString());
    }

    /**
     * Sends the unique ids of server feeds only; client-made items are left out since their ids
     * are local message ids the server never issued.
     */
    private long getFeedsEx_1(int maxCount) {
        ArrayList<byte[]> _ids = new ArrayList<byte[]>();
        synchronized (fItems) {
            for (int i = 0; i < fItems.size(); i++) {
                FeedItem _item = fItems.get(i);
                if (!_item.GetIsGenByClient()) {
                    _ids.add(_item.GetUniqueId());
                }
            }
        }
        long msgId = FeedsAgent.GetFeedsEx_1(maxCount, _ids);
        return msgId;
    }

    /**
     * Each item adds the urls of images missing from fImageObjectCache, with their wanted sizes,
     * to one shared map, so one request covers all feeds; decoded images come back through
     * SetImages.
     */
    private void fetchImages(ArrayList<FeedItem> feeds) {
        HashMap<String, short[]> tobeFetcheds = new HashMap<String, short[]>();
        for (int i = 0; i < feeds.size(); i++) {
            FeedItem _item = feeds.get(i);
            _item.FetchImages(fImageObjectCache, tobeFetcheds);
        }
        if (tobeFetcheds.size() > 0) {
            ImageRequest req = new ImageRequest(this);
            req.PageUrl = "moeventfeed:ShowMain";
            req.RequestInfos = tobeFetcheds;
            CMDWrapper.fetchImgs1by1(req, 0);
        }
    }

    /**
     * Parsed feed reply handed to MSG_ON_GETFEEDSEX; IsCache stops the merged list from being
     * saved again.
     */
    class OnGetFeedsExArg {
        private boolean IsCache = false;
        protected long MsgId = 0;
        protected ArrayList<byte[]> FRemovedIds;
        protected ArrayList<FeedItem> Feeds;

        public OnGetFeedsExArg(ArrayList<byte[]> removed, ArrayList<FeedItem> feeds, long msgId, boolean isCache) {
            FRemovedIds = removed;
            Feeds = feeds;
            MsgId = msgId;
            IsCache = isCache;
        }
    }

    /**
     * Reply layout: a short count of removed ids, that many short byte arrays, then the feed list.
     * A reply with neither removals nor feeds only clears the loading state. Returns true when any
     * feeds were read.
     */
    public boolean OnGetFeedsEx_1(long msgId, BytesReader reader, boolean isCache) throws ParseException {
        ArrayList<byte[]> _removedIds = new ArrayList<byte[]>();
        // The reply settles its request, so its pending action is dropped whatever the contents.
        fActions.remove(msgId);
        // 0. parse feed lists
        int _rCount = reader.readShort();
        int i = 0;
        for (i = 0; i < _rCount; i++) {
            byte[] _idRemoved = reader.readTinyBytes();
            _removedIds.add(_idRemoved);
        }
        ArrayList<FeedItem> feeds = FeedItem.ReadFeedList(reader);

        if (_removedIds.size() > 0 || feeds.size() > 0) {
            new UITask(this, MSG_ON_GETFEEDSEX).Post(new OnGetFeedsExArg(_removedIds, feeds, msgId, isCache));
            // fetch images
            fetchImages(feeds);
        } else {
            fViewMoreLoading = false;
            new UITask(this, MSG_ONDATACHANGED_NOTIFY).Post(null);
        }
        // Posted for every reply, including cache loads, so the refresh indicator always stops.
        new UITask(this, MSG_REFRESH_ENDS).Post(null);
        // Prefetches the first action url of at most 10 feeds in comparator order; e.g. 25 new
        // feeds give 10 urls, 4 give 4.
        if (!isCache && feeds.size() > 0) {
            // prefetch the first action urls of the newest feeds
            //
            ArrayList<FeedItem> _arr = new ArrayList<FeedItem>(feeds);
            Collections.sort(_arr, fKListItemComparator);
            int count = Math.min(10, _arr.size());
            String[] _urls = new String[count];
            for (i = 0; i < count; i++) {
                FeedItem _feedItem = _arr.get(i);
                _urls[i] = _feedItem.Get1stActUrl();
            }
            PrefetchAgent.Enqueue(_urls);
        }
        gTimeGetFeeds = System.currentTimeMillis();
        return feeds.size() > 0;
    }

    /**
     * Replaces the page menus with the server's list and appends the refresh item last. The
     * prefetch array has one slot per menu, and slots whose action is empty or starts with '.'
     * stay null; e.g. 3 server items give an array of 4 with the refresh slot null.
     */
    public void OnGetTabMenu(long msgId, BytesReader reader) throws ParseException {
        fPageMenus.clear();
        Util.ReadTabMenu(reader, fPageMenus);
        fPageMenus.add(getRefreshMenu());
        CMDWrapper.prepareMenu(0);
        String[] _urls = new String[fPageMenus.size()];
        for (int i = 0; i < fPageMenus.size(); i++) {
            MoMenuItem _item = fPageMenus.get(i);
            String _act = _item.action;
            if (_act != null && _act.length() > 0 && _act.charAt(0) != '.') {
                _urls[i] = _act;
            }
        }
        PrefetchAgent.Enqueue(_urls);
    }

    /**
     * Turns the message id into the same 8-byte FeedID the placeholder uses, so MSG_UPDATE_STATUS
     * finds it by hash.
     */
    private void forceStatus(long id, String statusStr, boolean isFailed) {
        ByteBuffer bf = ByteBuffer.allocate(8);
        bf.putLong(id);
        new UITask(this, MSG_UPDATE_STATUS).Post(
                new UpdateStatusArg(new FeedID(bf.array()).hashCode(), statusStr, false, false, isFailed));
        bf.clear();
    }

    /**
     * Goes through MSG_ADD_ITEM_AND_SAVE so the add, sort, notify and save happen in handleUITask.
     */
    protected void AppendItemAndSave(FeedItem item) {
        new UITask(this, MSG_ADD_ITEM_AND_SAVE).Post(item);
    }

    /**
     * Posting variant; sortAndNotify below does the work directly and is only called from
     * handleUITask paths.
     */
    protected void SortAndNotify() {
        new UITask(this, MSG_SORT_AND_NOTIFY).Post(null);
    }

    protected void sortAndNotify() {
        synchronized (fItems) {
            Collections.sort(fItems, fKListItemComparator);
        }
        try {
            notifyDataSetChanged();
        }
        catch (Throwable ex) {
            MoLog.e("FeedsAdapter", "sortAndNotify", ex);
        }
    }

    /**
     * Copies fItems under the lock, then serializes on a new thread so list changes can continue.
     * Writes at most DEFAULT_FEEDS_COUNT items; an empty list writes nothing and leaves the
     * previous blob. The layout is the one OnStart reads back.
     */
    protected void saveToCache(long msgId) {
        new Thread(new Runnable() {

            public void run() {
                byte[] data = null;
                ArrayList<FeedItem> _its = null;
                synchronized (fItems) {
                    _its = new ArrayList<FeedItem>(fItems);
                }
                BytesWriter wt = null;
                try {
                    if (_its.size() > 0) {
                        wt = new BytesWriter();
                        wt.writeVarChar(String.valueOf(msgId));
                        wt.writeByte(5); // app cmd version
                        // Read back by OnGetFeedsEx_1 as the removed-id count, so it must stay 0.
                        wt.writeShort(0); // reserved
                        FeedItem.WriteFeedList(wt, _its, DEFAULT_FEEDS_COUNT);
                        data = wt.toByteArray();
                    }
                }
                catch (Throwable ex) {
                    MoLog.e("FeedsAdapter", "failed to save feeds to cache", ex);
                }
                finally {
                    try {
                        if (wt != null) {
                            wt.close();
                            wt = null;
                        }
                    }
                    catch (IOException ex) {
                    }
                }
                if (data != null) {
                    CacheProxy.writeCache("moeventfeed:ShowMain", data);
                }
            }

        }).start();
    }

    /**
     * The only place besides removeItem and sortAndNotify where fItems and fItemMap change;
     * background callbacks reach it through UITask posts.
     */
    public void handleUITask(int id, Object o) {
        switch (id) {
        case MSG_ON_FETCHEDIMAGES:
            HashMap<String, ImageCacheItem> imgCache = (HashMap<String, ImageCacheItem>) o;
            synchronized (fImageObjectCache) {
                fImageObjectCache.putAll(imgCache);
            }
            try {
                notifyDataSetChanged();
            }
            catch (Throwable ex) {
                MoLog.e("FeedsAdapter", "MSG_ON_FETCHEDIMAGES.notifyDataSetInvalidated", ex);
            }
            break;

        case MSG_INVALIDATE_NOTIFY:
            try {
                notifyDataSetInvalidated();
            }
            catch (Throwable ex) {
                MoLog.e("FeedsAdapter", "notifyDataSetInvalidated", ex);
            }
            break;
        case MSG_ONDATACHANGED_NOTIFY:
            try {
                notifyDataSetChanged();
            }
            catch (Throwable ex) {
                MoLog.e("FeedsAdapter", "notifyDataSetChanged", ex);
            }
            break;
        case MSG_SORT_AND_NOTIFY:
            sortAndNotify();
            break;
        // Adding a posted placeholder also re-sorts and saves, so the item survives a restart;
        // saved with id 0.
        case MSG_ADD_ITEM_AND_SAVE: {
            synchronized (fItems) {
                fItems.add((FeedItem) o);
            }
            sortAndNotify();
            saveToCache(0);
        }
            break;
        case MSG_CLEAR_ITEMS: {
            synchronized (fItems) {
                fItems.clear();
                fItemMap.clear();
            }
            try {
                notifyDataSetInvalidated();
            }
            catch (Throwable ex) {
                MoLog.e("FeedsAdapter", "MSG_CLEAR_ITEMS.notifyDataSetChanged", ex);
            }
        }
            break;
        // Both codes remove the item; only the confirmed removal also cancels its outgoing packet.
        case MSG_REMOVE_CLN_ITEM:
        case MSG_REMOVE_AND_CANCEL_CLN_ITEM: {
            if (o != null && o instanceof FeedItem) {
                FeedItem _item = (FeedItem) o;
                removeItem(_item, id == MSG_REMOVE_AND_CANCEL_CLN_ITEM);
            }
        }
            break;
        // Drops the first item whose FeedID hash matches the placeholder's 8-byte id, then adds
        // the server's item, replacing any item with the same FeedID. The list scrolls to the top
        // to show it, and the cache is saved under a fresh id.
        case MSG_ON_POST_RESULT: {
            OnPost result = (OnPost) o;
            ByteBuffer bf = ByteBuffer.allocate(8);
            bf.putLong(result.TobeRemoved_ID);
            FeedID _id = new FeedID(bf.array());
            bf.clear();

            synchronized (fItems) {
                for (int i = 0; i < fItems.size(); i++) {
                    FeedItem _item = fItems.get(i);
                    if (_item.GetFeedID().hashCode() == _id.hashCode()) {
                        fItems.remove(i);
                        break;
                    }
                }
                if (result.ResultItem != null) {
                    FeedID id2 = result.ResultItem.GetFeedID();
                    FeedItem _dup = fItemMap.put(id2, result.ResultItem);
                    if (_dup != null) { // replace a duplicate feed
                        fItems.remove(_dup);
                        _dup.Clear();
                    }
                    fItems.add(result.ResultItem);
                }
            }
            sortAndNotify(); // always sort
            if (result.ResultItem != null && fFeedsView != null) {
                fFeedsView.ScrollToTop();
            }
            saveToCache(MessageId.getNextLId());
        }
            break;
        // Only the first item whose FeedID hash matches is updated; an empty status string with
        // IsFailed false clears the "Posting..." state.
        case MSG_UPDATE_STATUS: {
            UpdateStatusArg data = (UpdateStatusArg) o;
            int idHashcode = data.IdHashcode;
            for (int i = 0; i < fItems.size(); i++) {
                FeedItem _item = fItems.get(i);
                if (_item.GetFeedID().hashCode() == idHashcode) {
                    _item.ForceStatusStr(data.StatusStr);
                    if (data.ToggleLike) {
                        _item.ToggleLike();
                    }
                    if (data.UpComments) {
                        _item.UpCommandCount();
                    }
                    _item.SetIsFailedOrTimeout(data.IsFailed, false);
                    try {
                        notifyDataSetChanged();
                    }
                    catch (Throwable ex) {
                        MoLog.e("FeedsAdapter", "MSG_UPDATE_STATUS", ex);
                    }
                    break;
                }
            }
        }
            break;
        // Removals are applied before new feeds, and a feed whose FeedID is already present
        // replaces the old item. Client-made items in the data get a fresh local id and a failed
        // status with a retry prompt, since no posting entry tracks them.
        case MSG_ON_GETFEEDSEX: {
            fViewMoreLoading = false;
            OnGetFeedsExArg data = (OnGetFeedsExArg) o;
            synchronized (fItems) {
                // remove old items
                int count = data.FRemovedIds.size();
                int i = 0;
                FeedItem _old = null;
                for (i = 0; i < count; i++) {
                    _old = fItemMap.remove(new FeedID(data.FRemovedIds.get(i)));
                    fItems.remove(_old);
                    if (_old != null) {
                        _old.Clear();
                    }
                }
                count = data.Feeds.size();
                for (i = 0; i < count; i++) {
                    FeedItem _item = data.Feeds.get(i);
                    _old = fItemMap.put(_item.GetFeedID(), _item);
                    if (_old != null) {
                        fItems.remove(_old);
                        _old.Clear(); // replaced by the new feed
                    }

                    if (_item.GetIsGenByClient()) {
                        // client-generated item: give it a fresh id and mark it failed
                        ByteBuffer _bf = ByteBuffer.allocate(8);
                        _bf.putLong(MessageId.getNextLId());
                        _item.SetUniqueId(_bf.array());
                        _bf.clear();
                        _item.SetIsFailedOrTimeout(true, true);
                        _item.ForceStatusStr(TSLProxy.trans("please try again"));
                        _item.fProfileImage = PrincipalGroupAdapter.I().GetMine().getAvatar();
                    }

                    fItems.add(_item);
                }
            }
            sortAndNotify();
            if (fFeedsView != null) {
                fFeedsView.OnFeedsLoaded();
            }
            if (fOnNewFeedsListener != null) {
                fOnNewFeedsListener.OnFeedsLoaded();
            }
            // Cache loads and replies with no changes are not saved, so the blob is only rewritten
            // for real server updates.
            if (!data.IsCache && (data.FRemovedIds.size() > 0 || data.Feeds.size() > 0)) {
                saveToCache(data.MsgId);
            }

        }
            break;
        // The three request cases differ only in the action type stored for the reply.
        case MSG_GET_FEED_EX_CLN: {
            int count = (Integer) o;
            fActions.put(getFeedsEx_1(count), new ActionArg(ACTION_REFRESH_CLN));
            fViewMoreLoading = true;
            try {
                notifyDataSetChanged();
            }
            catch (Throwable ex) {
                MoLog.e("FeedsAdapter", "MSG_GET_FEED_EX_CLN", ex);
            }
        }
            break;
        case MSG_GET_FEED_EX_VMR: {
            int count = (Integer) o;
            fActions.put(getFeedsEx_1(count), new ActionArg(ACTION_VIEW_MORE));
            fViewMoreLoading = true;
            try {
                notifyDataSetChanged();
            }
            catch (Throwable ex) {
                MoLog.e("FeedsAdapter", "MSG_GET_FEED_EX_VMR", ex);
            }
        }
            break;
        case MSG_GET_FEED_EX_SVR: {
            int count = (Integer) o;
            fActions.put(getFeedsEx_1(count), new ActionArg(ACTION_REFRESH_SVR));
            fViewMoreLoading = true;
            try {
                notifyDataSetChanged();
            }
            catch (Throwable ex) {
                MoLog.e("FeedsAdapter", "MSG_GET_FEED_EX_SVR", ex);
            }
        }
            break;
        case MSG_REFRESH_ENDS:
            if (fFeedsView != null) {
                fFeedsView.OnFeedsLoaded();
            }
            break;
        case MSG_REFRESHING:
            if (fFeedsView != null) {
                fFeedsView.OnFeedsRefreshing((Boolean) o);
            }
            break;
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * When scrolling stops and more than 25 images are held, the whole memory cache is dropped;
     * GetImageOrDefault refills it from CacheProxy as rows are drawn.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            synchronized (fImageObjectCache) {
                if (fImageObjectCache.size() > 25) {
                    fImageObjectCache.clear();
                }
            }
        }
    }

    /**
     * Remembers per request which item to update (by FeedID hash) and whether to clear its status,
     * toggle a like or raise the comment count.
     */
    class ActionArg {
        protected int fActionType = 0;
        protected int fIdHashcode = 0;
        protected boolean fNeedDelete = false;
        protected boolean fNeedResetStatus = false;
        protected boolean fIsComment = false;
        protected boolean fIsLike = false;

        public ActionArg(int type) {
            fActionType = type;
        }
    }

    /**
     * Returns true only when the message id was one of this adapter's requests; the entry is
     * removed under the fActions lock so a reply is handled once.
     */
    public boolean HandleOpenUrlResult(long msgId, byte[] reply, int status) {
        boolean rValue = false;
        ActionArg arg;
        synchronized (fActions) {
            arg = fActions.remove(msgId);
        }
        if (arg != null) {
            if (arg.fActionType == ACTION_OPEN_BACKGROUND) {
                if (arg.fNeedResetStatus) {
                    new UITask(this, MSG_UPDATE_STATUS).Post(
                            new UpdateStatusArg(arg.fIdHashcode, "", arg.fIsLike, arg.fIsComment, false));
                    CMDWrapper.showNote(TSLProxy.trans("Posted"));
                }
            }
            rValue = true;
        }
        return rValue;
    }

    /**
     * For each item, a non-empty banner url takes precedence and its profile, app icon and content
     * images are skipped. Only urls whose entry yields a bitmap at the wanted size are kept:
     * banner at screen width, profile and app icon as squares, content images at a fixed height
     * with width 0. The kept entries are merged into fImageObjectCache through
     * MSG_ON_FETCHEDIMAGES.
     */
    public void SetImages(HashMap<String, ImageCacheItem> htUrlImages) {
        if (htUrlImages.size() > 0) {
            HashMap<String, ImageCacheItem> imgCache = new HashMap<String, ImageCacheItem>();
            short _w = (short) FeedItem.GetProfileImgWidth();
            short[] _profileSize = new short[] { _w, _w };
            _w = (short) FeedItem.GetAppIconWidth();
            short[] _appIconSize = new short[] { _w, _w };
            short[] _contentSize = new short[] { 0, (short) FeedItem.GetContentImgHeight() };
            FeedItem.GetDefaultAvatar();
            synchronized (fItems) {
                for (int i = 0; i < fItems.size(); i++) {
                    Bitmap _bmp = null;
                    ImageCacheItem _cache = null;
                    FeedItem item = fItems.get(i);
                    String url = item.GetBannerImageUrl();
                    if (!StringUtils.isEmpty(url)) {
                        _cache = htUrlImages.get(url);
                        if (_cache != null) {
                            _bmp = _cache.GetImage(new short[] { (short) FeedItem.SCREEN_WIDTH, 0 });
                        }
                        if (_bmp != null) {
                            imgCache.put(url, _cache);
                        }
                    } else {
                        _bmp = null;
                        url = item.GetProfileImageUrl();
                        // Profile and app icon images are only looked up for items still without
                        // one.
                        if ((Util.IsEmpty(item.fProfileImage)) && url != null) {
                            _cache = htUrlImages.get(url);
                            if (_cache != null) {
                                _bmp = _cache.GetImage(_profileSize);
                            }
                            if (_bmp != null) {
                                imgCache.put(url, _cache);
                            }
                        }
                        _bmp = null;
                        url = item.GetAppIconUrl();
                        if ((item.fAppIcon == UIC.EmptyBitmap || item.fAppIcon == null) && url != null) {
                            _cache = htUrlImages.get(url);
                            if (_cache != null) {
                                _bmp = _cache.GetImage(_appIconSize);
                            }
                            if (_bmp != null) {
                                imgCache.put(url, _cache);
                            }
                        }
                        ArrayList<ItemImage> imgs = item.GetImages();
                        for (int j = 0; j < imgs.size(); j++) {
                            _bmp = null;
                            ItemImage _img = imgs.get(j);
                            url = _img.GetSrc();
                            if ((_img.fBitmap == UIC.EmptyBitmap || _img.fBitmap == null) && url != null) {
                                _cache = htUrlImages.get(url);
                                if (_cache != null) {
                                    _bmp = _cache.GetImage(_contentSize);
                                }
                                if (_bmp != null) {
                                    imgCache.put(url, _cache);
                                }
                            }
                        }
                    }
                }
            }
            new UITask(this, MSG_ON_FETCHEDIMAGES).Post(imgCache);
        }
    }

    /**
     * Looks in the memory cache, then CacheProxy's image cache; a bitmap found there is kept in
     * memory for next time, and d is returned when neither has one at this size.
     */
    public Bitmap GetImageOrDefault(String url, short[] size, Bitmap d) {
        Bitmap bmp = null;
        ImageCacheItem cache;
        cache = fImageObjectCache.get(url);
        if (cache != null) {
            bmp = cache.GetImage(size);
        }
        if (bmp == null) {
            cache = CacheProxy.readImageCache(url);
            if (cache != null) {
                bmp = cache.GetImage(size);
            }
            if (bmp != null) {
                fImageObjectCache.put(url, cache);
            } else {
                bmp = d;
            }
        }
        return bmp;
    }

    /**
     * The unique id is read before Clear. With cancel set, it is turned back into the message id
     * of the item's outgoing packet, which is cancelled; the shortened list is then saved.
     */
    private void removeItem(FeedItem item, boolean cancel) {
        byte[] uid = item.GetUniqueId();
        synchronized (fItems) {
            fItemMap.remove(item.GetFeedID());
            fItems.remove(item);
            item.Clear();
        }
        try {
            notifyDataSetChanged();
        }
        catch (Throwable ex) {
            MoLog.e("FeedsAdapter", "MSG_REMOVE_ITEM", ex);
        }
        if (cancel) {
            TCPHandler.CancelPacket(getLongId(uid));
        }
        saveToCache(0);
    }

    public void OnManualRefresh() {
        requestFeedsCln(DEFAULT_FEEDS_COUNT);
    }

    /**
     * Status change for the item whose FeedID hash is IdHashcode, applied by MSG_UPDATE_STATUS.
     */
    class UpdateStatusArg {
        protected int IdHashcode;
        protected String StatusStr = "";
        protected boolean ToggleLike = false;
        protected boolean UpComments = false;
        protected boolean IsFailed = false;

        public UpdateStatusArg(int idHashcode, String str, boolean toggleLike, boolean upCommants, boolean isFailed) {
            IdHashcode = idHashcode;
            StatusStr = str;
            ToggleLike = toggleLike;
            UpComments = upCommants;
            IsFailed = isFailed;
        }
    }

    /**
     * Holds the item weakly until the user confirms removal; if it was collected, a null is posted
     * and handleUITask ignores it.
     */
    class ConfirmRemoveItemTask extends BaseTask {
        public WeakReference<FeedItem> fItemTobeRemoved = null;

        public ConfirmRemoveItemTask(FeedItem item) {
            super(0);
            fItemTobeRemoved = new WeakReference<FeedItem>(item);
        }

        public void perform() {
            if (fItemTobeRemoved != null) {
                new UITask(gInstance, MSG_REMOVE_AND_CANCEL_CLN_ITEM).Post(fItemTobeRemoved.get());
            }
        }

        /**
         * Releases the reference before the base task's own cleanup.
         */
        public void clear() {
            if (fItemTobeRemoved != null) {
                fItemTobeRemoved.clear();
                fItemTobeRemoved = null;
            }
            super.clear();
        }
    }
}
