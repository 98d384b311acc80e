/*
 * Turns action strings into app behaviour. executeCmds splits a newline-separated batch and
 * executeCmd picks a handler from each string's scheme prefix. Each handler reads the command name
 * with getCommand and its tab-separated parameters with getValueForParam. Handlers open native
 * pages, show confirmations whose OK button is bound to a DirectCMDTask holding the same action,
 * drive login, logout and IM state, or fall through to prcHTTP, which shows a cached page and/or
 * sends a fetch request. State is shared through singletons such as HistoryProxy, NetworkProxy and
 * PrincipalGroupAdapter. The int mode carries bit flags between handlers: for example, 0x20 stops
 * history from recording a new URL, and 0x400 stops the network request after a cache hit.
 */
package fentario.android.command;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import fentario.android.IM.ChatPeerPage;
import fentario.android.IM.ChatRoom;
import fentario.android.IM.ChatSession;
import fentario.android.IM.PrivateChat;
import fentario.android.IM.data.AccountPrincipal;
import fentario.android.IM.data.AddrBookFriendProxy;
import fentario.android.IM.data.AddrBookPrincipal;
import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.IMPrincipal;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.ui.AddContactsPage;
import fentario.android.IM.ui.AddFriendByNumberPage;
import fentario.android.IM.ui.AddrFriendPage;
import fentario.android.IM.ui.ChatPage;
import fentario.android.IM.ui.CreateGroupPage;
import fentario.android.IM.ui.PrincipalPage;
import fentario.android.IM.ui.SingleAccountSetPage;
import fentario.android.MainActivity;
import fentario.android.FentarioApp;
import fentario.android.StaticReg;
import fentario.android.activity.InputActivity;
import fentario.android.activity.ViewImageActivity;
import fentario.android.agent.BrowserAgent;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.CancelLoginTask;
import fentario.android.asyntask.CancelRequestTask;
import fentario.android.asyntask.DirectCMDTask;
import fentario.android.asyntask.DownloadContactTask;
import fentario.android.asyntask.GeneralCancelTask;
import fentario.android.asyntask.OpenNativeBrowserTask;
import fentario.android.asyntask.QuickInputTask;
import fentario.android.asyntask.SubmitAudioTask;
import fentario.android.asyntask.SubmitImageTask;
import fentario.android.asyntask.UploadContactTask;
import fentario.android.cache.CacheProxy;
import fentario.android.cache.ImageRequest;
import fentario.android.common.BytesReader;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.debug.NetworkMonitor;
import fentario.android.debug.NetworkStats;
import fentario.android.feeds2.FeedsAdapter;
import fentario.android.feeds2.FirstTabView;
import fentario.android.framework.IPage;
import fentario.android.framework.MessageType;
import fentario.android.framework.MoViewRoot;
import fentario.android.framework.PageFlags;
import fentario.android.framework.UIHandler;
import fentario.android.history.HistoryProxy;
import fentario.android.local.BuildinPrompt;
import fentario.android.local.LoadingPage;
import fentario.android.local.LoginPage;
import fentario.android.local.NewWelcomePage;
import fentario.android.local.dialog.ConfirmWrapper;
import fentario.android.local.dialog.NoteDialog;
import fentario.android.local.dialog.ProgressWrapper;
import fentario.android.log.MoLog;
import fentario.android.media.MediaProxy;
import fentario.android.mochat.TaskCenter;
import fentario.android.net.HTTPProxy;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;
import fentario.android.payload.BrowserPacket;
import fentario.android.payload.IMPayload;
import fentario.android.payload.PrivateChatPayload;
import fentario.android.push.PushProxy;
import fentario.android.request.RequestProxy;
import fentario.android.script.MoProcess;
import fentario.android.script.ProcessMgr;
import fentario.android.script.ScriptDB;
import fentario.android.setting.AboutPage;
import fentario.android.setting.GeneralSettingsPage;
import fentario.android.setting.SettingPage;
import fentario.android.setting.SettingPage2;
import fentario.android.smartview.SmartView;
import fentario.android.smartview.tab.MoTabItem;
import fentario.android.smartview.tab.MoTabSet;
import fentario.android.smartview.tab.MoTabView;
import fentario.android.sms.SMSItem;
import fentario.android.sms.SMSProxy;
import fentario.android.sys.ForeGroundProxy;
import fentario.android.sys.MessageId;
import fentario.android.sys.NoteProxy;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;
import fentario.android.thread.StopThread;

/**
 * Every member is static and lasting state lives in the singletons it calls, so handlers can call
 * back into executeCmd freely, as goBack, close, closeAll, prcMoApp and the RELOAD path do.
 */
public class CommandProxy {
    final private static String LOG_TAG = "[Command Proxy]";
    /**
     * Query parameter name passed to Util.getUrlQueryString after each network request sent by
     * prcHTTP.
     */
    final private static String STATISTIC_KEY = "di_page";
    final private static String EVENT_OPEN_URL = "OPEN_URL";
    final private static String EVENT_KEY_URL = "URL";

    /**
     * Runs the newline-separated commands in order, adding bit 0x400 to every command but the
     * last. In prcHTTP that bit stops the network request when a cached copy was shown. For
     * "A\nB", a cached A is only displayed from cache while B is loaded fully; an uncached A is
     * still fetched, because a cache miss forces the request. A single-line action keeps its mode
     * unchanged.
     */
    public static void executeCmds(final int pageId, String action, final String refer, final int mode) {

        MoLog.i(LOG_TAG, action);
        String[] list = action.split("\n");
        int cnt = list.length;
        for (int i = 0; i < cnt; i++) {
            if (cnt - 1 == i) {
                executeCmd(pageId, list[i], refer, mode);
            } else {
                executeCmd(pageId, list[i], refer, mode | 0x400);
            }
        }
    }

    /**
     * Empty actions are ignored. The EMAIL, WEB, MOPHOTO and UNKNOWN protocol values have no case
     * here, so such actions reach default and do nothing.
     */
    public static void executeCmd(final int pageId, String action, final String refer, int mode) {
        if (Util.isEmpty(action)) {
            return;
        }
        byte ptc = getProtocol(action);
        switch (ptc) {
        case CMD.PROTOCOL.LOCAL:
            prcLocal(pageId, action, mode);
            break;
        case CMD.PROTOCOL.HOMEPAGE:
            prcHomepage(action, mode);
            break;
        case CMD.PROTOCOL.GENERIC:
            prcGeneric(pageId, action, refer, mode);
            break;
        case CMD.PROTOCOL.IM:
            prcMoIM(action, refer, mode);
            break;
        case CMD.PROTOCOL.MOEVENTFEEDS:
            prcMoEventFeeds(action, refer, mode);
            break;
        case CMD.PROTOCOL.MOCHAT:
            prcPrivatChat(action, refer, mode);
            break;
        case CMD.PROTOCOL.CHATROOM:
            prcChatRoom(action, refer, mode);
            break;
        case CMD.PROTOCOL.SETTING:
            prcSettings(action, refer, mode);
            break;
        case CMD.PROTOCOL.HTTP:
            prcHTTP(action, refer, mode);
            break;
        case CMD.PROTOCOL.MOAPP:
            prcMoApp(pageId, action, refer, mode);
            break;
        case CMD.PROTOCOL.NATIVE:
            prcNative(action, refer, mode);
            break;
        case CMD.PROTOCOL.TEL:
            prcTel(action, refer, mode);
            break;
        case CMD.PROTOCOL.SETTINGS_2:
            prcSettings_2(action, refer, mode);
            break;
        default:
            break;
        }
    }

    /**
     * Only ShowMain is handled; any other moeventfeed: command does nothing. An existing
     * FirstTabView is reused rather than rebuilt, and the feeds adapter is started before the view
     * is switched in with 0x800 added.
     */
    private static void prcMoEventFeeds(String action, String refer, int mode) {
        String cmd = getCommand(action);
        if (cmd.equals("ShowMain")) {
            // Bit 0x20 is set when the caller (history navigation, reload, prcMoApp) already owns
            // the history entry, so the URL is recorded only when that bit is clear. The same test
            // guards setCurUrl in most handlers below.
            if (0x20 != (mode & 0x20)) {
                HistoryProxy.i().setCurUrl(action, 0, mode);
            }
            FirstTabView lv = FirstTabView.GetCurrent();
            if (lv == null) {
                lv = new FirstTabView(StaticReg.appCtx);
            }
            lv.setTitle(TSLProxy.trans("News"));
            FeedsAdapter.I().OnStart();
            CMDWrapper.switchView(lv, mode | 0x800);
        }
    }

    /**
     * Maps the scheme prefix to a protocol byte; the first match wins and matching is
     * case-sensitive. The HTTP initial value is always overwritten. Any string that matches no
     * prefix, such as "page.back()" or "sleep?ms=5", becomes GENERIC and is classified later by
     * getGenericCMD.
     */
    private static byte getProtocol(String action) {
        byte ptc = CMD.PROTOCOL.HTTP;
        if (action == null) {
            ptc = CMD.PROTOCOL.UNKNOWN;
        } else if (action.startsWith("moapp:")) {
            ptc = CMD.PROTOCOL.MOAPP;
        } else if (action.startsWith("http://") || action.startsWith("https://")) {
            ptc = CMD.PROTOCOL.HTTP;
        } else if (action.startsWith("mohomepage:")) {
            ptc = CMD.PROTOCOL.HOMEPAGE;
        } else if (action.startsWith("moim:")) {
            ptc = CMD.PROTOCOL.IM;
        } else if (action.startsWith("moemail:")) {
            ptc = CMD.PROTOCOL.EMAIL;
        } else if (action.startsWith("moweb:")) {
            ptc = CMD.PROTOCOL.WEB;
        } else if (action.startsWith("mochatroom:")) {
            ptc = CMD.PROTOCOL.CHATROOM;
        } else if (action.startsWith("mochat:")) {
            ptc = CMD.PROTOCOL.MOCHAT;
        } else if (action.startsWith("$:")) {
            ptc = CMD.PROTOCOL.SETTING;
        } else if (action.startsWith("mophoto:")) {
            ptc = CMD.PROTOCOL.MOPHOTO;
        } else if (action.startsWith("local:")) {
            ptc = CMD.PROTOCOL.LOCAL;
        } else if (action.startsWith("native:")) {
            ptc = CMD.PROTOCOL.NATIVE;
        } else if (action.startsWith("tel:")) {
            ptc = CMD.PROTOCOL.TEL;
        } else if (action.startsWith("setting:")) {
            ptc = CMD.PROTOCOL.SETTINGS_2;
        } else if (action.startsWith("moeventfeed:")) {
            ptc = CMD.PROTOCOL.MOEVENTFEEDS;
        } else {
            ptc = CMD.PROTOCOL.GENERIC;
        }
        return ptc;
    }

    private static String getCommand(String url) {
        String ret;
        if (url.startsWith("http://")) {
            ret = "";
        } else {
            int pos = url.indexOf(':');
            if (pos == -1) {
                ret = "";
            } else {
                // The '?' search starts at the colon, so a '?' before the scheme separator cannot
                // shorten the name.
                int pos2 = url.indexOf('?', pos);
                if (pos2 == -1) {
                    ret = url.substring(pos + 1);
                } else {
                    ret = url.substring(pos + 1, pos2);
                }
            }
        }
        return ret;
    }

    /**
     * Classifies a GENERIC action. The suffix tests for the back, close, closeAll and reload calls
     * run first, then the prefix tests for named commands. Prefixes without '?' (sleep, sendMMS,
     * sendSMS, showMsgBox and the contact commands) also match longer names, so "sleeping" counts
     * as SLEEP. Anything else stays UNKOWN, and prcGeneric loads it as a URL.
     */
    private static byte getGenericCMD(String url) {
        byte ret = CMD.GENERIC_CMD.UNKOWN;
        if (url == null) {
            ret = CMD.GENERIC_CMD.UNKOWN;
        } else if (url.endsWith(".back()")) {
            ret = CMD.GENERIC_CMD.BACK;
        } else if (url.endsWith(".close()")) {
            ret = CMD.GENERIC_CMD.CLOSE;
        } else if (url.endsWith(".closeAll()")) {
            ret = CMD.GENERIC_CMD.CLOSE_ALL;
        } else if (url.endsWith(".reload()")) {
            ret = CMD.GENERIC_CMD.RELOAD;
        } else if (url.startsWith("snapshot?")) {
            ret = CMD.GENERIC_CMD.SNAPSHOT;
        } else if (url.startsWith("sleep")) {
            ret = CMD.GENERIC_CMD.SLEEP;
        } else if (url.startsWith("viewImage?")) {
            ret = CMD.GENERIC_CMD.VIEW_IMAGE;
        } else if (url.startsWith("quickinput?")) {
            ret = CMD.GENERIC_CMD.QUICK_INPUT;
        } else if (url.startsWith("playAudio?")) {
            ret = CMD.GENERIC_CMD.PLAY_AUDIO;
        } else if (url.startsWith("recordAudio?")) {
            ret = CMD.GENERIC_CMD.RECORD_AUDIO;
        } else if (url.startsWith("openUrl?")) {
            ret = CMD.GENERIC_CMD.OPEN_URL;
        } else if (url.startsWith("openOverlay?")) {
            ret = CMD.GENERIC_CMD.OPEN_OVERLAY;
        } else if (url.startsWith("sendMMS")) {
            ret = CMD.GENERIC_CMD.SEND_MMS;
        } else if (url.startsWith("sendSMS")) {
            ret = CMD.GENERIC_CMD.SEND_SMS;
        } else if (url.startsWith("showMsgBox")) {
            ret = CMD.GENERIC_CMD.SHOW_MSGBOX;
        } else if (url.startsWith("uploadContacts")) {
            ret = CMD.GENERIC_CMD.UPLOAD_CONTACTS;
        } else if (url.startsWith("downloadContacts")) {
            ret = CMD.GENERIC_CMD.DOWNLOAD_CONTACTS;
        }
        return ret;
    }

    /**
     * Handles local: commands by case-insensitive name. When all three bits of 0x70 are set, as on
     * the RELOAD path of prcGeneric, the call is ignored, so reloading a local page never rebuilds
     * it.
     */
    private static void prcLocal(int pageId, String action, int mode) {
        if (0x70 == (mode & 0x70)) {
            return;
        }
        String cmd = getCommand(action);
        View view;
        if (cmd.equalsIgnoreCase("Setting")) {
            if (0x20 != (mode & 0x20)) {
                HistoryProxy.i().setCurUrl(action, 0, mode);
            }

            // The settings page is always switched in with mode 4, whatever mode the caller
            // passed.
            SettingPage pg = new SettingPage();
            SystemProxy.prepare(pg);
            CMDWrapper.switchView(pg, 4);

        } else if (cmd.equalsIgnoreCase("ShowWelcome")) {
            // Welcome is recorded in history with the fixed values 15 and 0 instead of the
            // caller's mode. The connection type is reset to 0 before the page is built.
            HistoryProxy.i().setCurUrl(action, 15, 0);
            NetworkProxy.i().setConType((byte) 0);
            view = new NewWelcomePage();
            CMDWrapper.switchView(view, mode | 0x800);
        } else if (cmd.equalsIgnoreCase("FetchHome")) {
        } else if (cmd.equalsIgnoreCase("Quit")) {
            // With debug enabled, the logcat buffer is emptied before quitting, confirmed or not.
            if (OptionFlag.IsDebugEnabled()) {
                clearLog();
            }
            // Bit 0x1000 selects the confirmed path: finish the activity if there is one, then
            // start a StopThread. Without it, a dialog is shown whose OK task holds this same
            // action and page id. When push and C2DM are both enabled, the dialog text says
            // messages still arrive after quitting.
            if (0x1000 == (mode & 0x1000)) {
                MainActivity act = MainActivity.i();
                if (act != null) {
                    act.finish();
                }
                StopThread std = new StopThread();
                std.start();
            } else {
                ConfirmWrapper toConfirm = new ConfirmWrapper();
                toConfirm.title = TSLProxy.trans("Confirm");
                if (ConfigProxy.gIsPushEnabled && OptionFlag.IsC2DMEnabled()) {
                    toConfirm.message = TSLProxy.trans("Always-on enabled, You can still receive messages after quitting.");
                } else {
                    toConfirm.message = TSLProxy.trans("Are you sure to quit?");
                }
                DirectCMDTask task = new DirectCMDTask(pageId, action);
                toConfirm.okTaskId = task.getId();
                toConfirm.OKText = TSLProxy.trans("Quit");
                CMDWrapper.showConfirmDialog(toConfirm, 0);
            }
        } else if (cmd.equalsIgnoreCase("Login")) {
            // The login progress dialog is skipped when bit 0x8000 is set. Otherwise the dialog is
            // indeterminate, starts at 80, and its cancel button is bound to a CancelLoginTask.
            boolean needtoast = (0x8000 != (mode & 0x8000)) ? true : false;
            if (needtoast) {
                ProgressWrapper infor = new ProgressWrapper();
                CancelLoginTask login = new CancelLoginTask();
                infor.cancelTaskId = login.getId();
                infor.cancel = true;
                infor.title = TSLProxy.trans("Login in progress...");
                infor.intermediate = true;
                infor.initProgress = 80;
                CMDWrapper.showProgress(infor, 1);
            }
            // Contacts are requested from cache, and any current connection is dropped before a
            // new one is set up.
            PrincipalGroupAdapter.I().RequestLoadFromCache();
            NetworkProxy net = NetworkProxy.i();
            net.disConnect();
            boolean assginIP = true;
            // Bit 0x80 forbids the fetch address. Otherwise, when fetchFlag is 1 and fetchAddr is
            // set, connection type 2 is used and a packet with null payload goes to fetchAddr on
            // port 5136. In every other case, type 1 is started with 65536 when mode bit 1 is
            // clear and with 0 when it is set.
            if (0x80 == (mode & 0x80)) {
                assginIP = false;
            }
            if (assginIP && 1 == ConfigProxy.fetchFlag && ConfigProxy.fetchAddr != null) {
                net.setConType((byte) 2);
                net.sendPacket(null, ConfigProxy.fetchAddr, 5136);
            } else {
                net.setConType((byte) 1);
                net.start(((mode & 1) == 0) ? 65536 : 0);
            }
        } else if (cmd.equalsIgnoreCase("Logout")) {

            // Bit 0x1000 means the logout was confirmed. Auto-login is turned off and saved, and
            // contacts are written to cache, before logout() runs, because logout() removes all
            // contacts and clears the adapter. With profile flag 0x10 set, cleanup is followed by
            // the agent HTTP start page. Otherwise the welcome page is shown first, and only when
            // mode bit 1 is set.
            if (0x1000 == (mode & 0x1000)) {
                ConfigProxy.autoLogin = false;
                ConfigProxy.save();
                PrincipalGroupAdapter.I().SaveIntoCache(true, true, false);
                if (0x10 == (ConfigProxy.ProfileFlags & 0x10)) {
                    TaskCenter.i().saveTask();
                    logout();
                    NoteProxy.clear();
                    CMDWrapper.startMoAgentHttp();
                } else {
                    if (1 == (mode & 1)) {
                        CMDWrapper.showWelcome(2);
                    }
                    TaskCenter.i().saveTask();
                    logout();
                    NoteProxy.clear();
                }
            } else {
                // An unconfirmed logout only asks. The dialog's OK task is a DirectCMDTask holding
                // this page id and action.
                ConfirmWrapper toConfirm = new ConfirmWrapper();
                toConfirm.title = TSLProxy.trans("Confirm");
                toConfirm.message = TSLProxy.trans("Are you sure to logout?");
                DirectCMDTask task = new DirectCMDTask(pageId, action);
                toConfirm.okTaskId = task.getId();
                CMDWrapper.showConfirmDialog(toConfirm, 0);
            }
        } else if (cmd.equalsIgnoreCase("ClearCache")) {
            // Clears the page cache, the stored network statistics and the script database; no
            // page switch or history update follows.
            CacheProxy.removeAll();
            NetworkMonitor.delData();
            ScriptDB.delDB();
        } else if (cmd.equalsIgnoreCase("ShowNetworkStats")) {
            if (0x20 != (mode & 0x20)) {
                HistoryProxy.i().setCurUrl(action, 0, mode);
            }
            view = new NetworkStats();
            SystemProxy.prepare(view);
            CMDWrapper.switchView(view, mode);
        } else if (cmd.equalsIgnoreCase("StartMoAgentHTTP")) {
            // History is wiped. The link is switched to type 4 only when it is not already in
            // agent HTTP mode, so a live agent connection is kept.
            HistoryProxy.i().clearAll();
            NetworkProxy net = NetworkProxy.i();
            if (!net.isMoAgentHttp()) {
                net.disConnect();
                net.setConType((byte) 4);
            }

            String url;
            // Start page 1 is used unless it has failed, then page 2; when both have failed, page
            // 1 is used again. The URL is loaded with 0x4000, so prcHTTP does not normalize it
            // against a referrer.
            if (!NetworkProxy.getIsMoweb1Failed()) {
                url = ConfigProxy.moAgentStartPage_1;
            } else if (!NetworkProxy.getIsMoweb2Failed()) {
                url = ConfigProxy.moAgentStartPage_2;
            } else {
                url = ConfigProxy.moAgentStartPage_1;
            }
            MoLog.i(LOG_TAG, "entry: " + url);
            prcHTTP(url, null, 0x4000);
        } else if (cmd.equalsIgnoreCase("ShowBuildinPrompt")) {
            BuildinPrompt prompt = BuildinPrompt.I();
            SystemProxy.prepare(prompt);
            CMDWrapper.switchView(prompt, 0);
        } else if (cmd.equalsIgnoreCase("GoBack")) {
            // The parameters are tab-separated. times defaults to 1, and a non-numeric value keeps
            // that default; doRefreshAfter is true for any non-zero integer. For example,
            // "local:GoBack?times=2\tdoRefreshAfter=1" calls goBack with 2 steps and refresh on.
            int iTimes = 1;
            String strTimes = getValueForParam(action, "times");
            boolean doRefreshAfter = false;
            String strDra = getValueForParam(action, "doRefreshAfter");
            if (strTimes != null) {
                try {
                    iTimes = Integer.valueOf(strTimes);
                } catch (Throwable ex) {
                }
            }
            if (strDra != null) {
                try {
                    doRefreshAfter = (Integer.valueOf(strDra) != 0);
                } catch (Throwable ex) {
                }
            }
            goBack(pageId, iTimes, mode, doRefreshAfter);
        } else if (cmd.equalsIgnoreCase("Close")) {
            boolean doRefreshAfter = false;
            String strDra = getValueForParam(action, "doRefreshAfter");
            if (strDra != null) {
                try {
                    doRefreshAfter = (Integer.valueOf(strDra) != 0);
                } catch (Throwable ex) {
                }
            }
            close(pageId, doRefreshAfter);
        } else if (cmd.equalsIgnoreCase("CloseAll")) {
            boolean doRefreshAfter = false;
            String strDra = getValueForParam(action, "doRefreshAfter");
            if (strDra != null) {
                try {
                    doRefreshAfter = (Integer.valueOf(strDra) != 0);
                } catch (Throwable ex) {
                }
            }
            closeAll(pageId, doRefreshAfter);
        } else if (cmd.equalsIgnoreCase("PowerSaving")) {
            // Power saving quits NoteProxy, finishes the activity if present, posts
            // FORCE_DROP_LINE to the UI handler with arg1 set to 1, and then requests garbage
            // collection.
            if (OptionFlag.IsDebugEnabled()) {
                MoLog.i(LOG_TAG, "EPSM");
            }
            NoteProxy.quit();
            MainActivity activity = MainActivity.i();
            if (activity != null) {
                activity.finish();
            }

            Message uiMsg = UIHandler.i().obtainMessage(MessageType.FORCE_DROP_LINE);
            uiMsg.arg1 = 1;
            uiMsg.sendToTarget();

            System.gc();
        } else if (cmd.equalsIgnoreCase("DumpLog")) {
            // Writes two files into the app output folder: one filtered to the app's log tag and
            // one with the whole log.
            dumpLog(false, FentarioApp.outFolder + "log_fentario.txt");
            dumpLog(true, FentarioApp.outFolder + "log_all.txt");
        }
    }

    /**
     * Builds "logcat -v time -d -f <path>" and adds "-s fentario.android:V" when all is false, so
     * only that tag is kept. -d makes logcat dump the buffer and exit. exec returns once the
     * process has started, so the success note appears without waiting for the file to be written.
     * An exception from exec is caught and reported by a failure note.
     */
    private static void dumpLog(boolean all, String path) {
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add("logcat");
        cmds.add("-v");
        cmds.add("time");

        cmds.add("-d");
        cmds.add("-f");
        cmds.add(path);

        if (!all) {
            cmds.add("-s");
            cmds.add("fentario.android:V");
        }

        try {
            Runtime.getRuntime().exec(cmds.toArray(new String[cmds.size()]));
            CMDWrapper.showNote("Log dumped to " + path);
        } catch (Exception e) {
            e.printStackTrace();
            CMDWrapper.showNote("FAILED to dump log to " + path);
        }
    }

    /**
     * Runs "logcat -c" to empty the log buffer; a failure is only printed.
     */
    private static void clearLog() {
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add("logcat");
        cmds.add("-c");

        try {
            Runtime.getRuntime().exec(cmds.toArray(new String[cmds.size()]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles mohomepage: commands. ShowHome and ShowHomeTabs go to the final else branch; the
     * other names are matched by prefix, so "GoHomeNow" also counts as GoHome. Unknown names are
     * loaded over HTTP with 0x4000, which skips URL normalization.
     */
    private static void prcHomepage(final String action, int mode) {
        String cmd = getCommand(action);
        if (!Util.stringEqual(cmd, "ShowHome") && !Util.stringEqual(cmd, "ShowHomeTabs")) {
            // GoHome closes all history, adds bit 2 and, when refresh parses to a positive number,
            // adds bit 0x10. For example, "mohomepage:GoHome?refresh=1" fetches with mode|2|0x10.
            // A missing refresh makes parseInt throw; the exception is caught and the flag stays
            // 0.
            if (cmd.startsWith("GoHome")) {
                HistoryProxy.i().CloseAll();
                mode |= 2;
                int flag = 0;
                try {
                    flag = Integer.parseInt(getValueForParam(action, "refresh"));
                } catch (Exception e) {
                }
                if (flag > 0) {
                    mode |= 0x10;
                }
                CMDWrapper.fetchHomepage(mode);
            } else if (cmd.startsWith("ShowLogin")) {
                // ShowLogin and DoLogin both tear down the previous session with logout() before
                // any new credentials are used.
                logout();
                String usr = getValueForParam(action, "username");
                String pwd = getValueForParam(action, "password");
                if (0x20 != (mode & 0x20)) {
                    HistoryProxy.i().setCurUrl(action, 0, mode);
                }
                LoginPage view = LoginPage.getPage(usr, pwd);
                SystemProxy.prepare(view);
                CMDWrapper.switchView(view, mode);
            } else if (cmd.startsWith("DoLogin")) {
                logout();
                String usr = getValueForParam(action, "username");
                String pwd = getValueForParam(action, "password");
                String noauto = getValueForParam(action, "noAutoLogin");
                // DoLogin stores the user and the plain password, and turns auto-login on unless
                // noAutoLogin is exactly "1". It saves before logging in. The login page is shown
                // only when profile flag 0x10 is clear; the login itself always starts.
                ConfigProxy.setUser(usr, 1);
                ConfigProxy.setPlainPwd(pwd);
                if (!Util.stringEqual(noauto, "1")) {
                    ConfigProxy.autoLogin = true;
                }
                ConfigProxy.save();
                if (0x10 != (ConfigProxy.ProfileFlags & 0x10)) {
                    LoginPage view = LoginPage.getPage(usr, pwd);
                    SystemProxy.prepare(view);
                    CMDWrapper.switchView(view, mode);
                }
                CMDWrapper.login(0);
            } else if (cmd.startsWith("Refresh")) {
                // Refresh reloads the home tabs with mode 240, which is bits 0x80, 0x40, 0x20 and
                // 0x10. In prcHTTP these skip the page cache, leave the current history URL
                // unchanged, mark the request as cgi, and invalidate the history message id at the
                // end.
                prcHTTP("mohomepage:ShowHomeTabs", null, 240);
            } else if (cmd.startsWith("ShowSettings")) {
                prcHTTP(action, null, mode | 0x4000);
            } else if (cmd.startsWith("ShowLocalSettings")) {
                if (0x20 != (mode & 0x20)) {
                    HistoryProxy.i().setCurUrl(action, 0, mode);
                }
                SettingPage2 view = new SettingPage2(StaticReg.appCtx);
                SystemProxy.prepare(view);
                CMDWrapper.switchView(view, mode);
            } else if (cmd.startsWith("DoLogout")) {
                // DoLogout goes through local:Logout with mode 0, so bit 0x1000 is clear and the
                // confirmation dialog is shown first.
                executeCmd(0, "local:Logout", null, 0);
            } else {
                prcHTTP(action, null, mode | 0x4000);
            }
        } else {
            // ShowHome and ShowHomeTabs reuse the tab page cached for this action when there is
            // one. Without one, the page is fetched through prcHTTP; outside the home stack, 0x20
            // is added so the home URL does not replace the current history entry.
            MoTabView tabs = MoTabView.getTabPage(action);
            if (tabs == null) {
                if (!HistoryProxy.i().IsHomeStack()) {
                    mode |= 0x20;
                }
                prcHTTP(action, null, mode | 0x4000);
            } else {
                // Bit 0x20000 forces a fresh fetch even when a tab page is cached, adding 0x40 so
                // prcHTTP skips the page cache.
                if (0x20000 == (mode & 0x20000)) {
                    if (!HistoryProxy.i().IsHomeStack()) {
                        mode |= 0x20;
                    }
                    mode |= 0x40;
                    prcHTTP(action, null, mode | 0x4000);
                } else {
                    // Otherwise the cached tabs are shown directly. A reload (all 0x70 bits)
                    // reaches this point without any fetch, so the inner loading indicator that
                    // the RELOAD path started is stopped here.
                    if (0x20 != (mode & 0x20)) {
                        HistoryProxy.i().setCurUrl(action, 0, mode);
                    }
                    CMDWrapper.switchView(tabs, mode | 0x200 | 2 | 0x800);
                    if (0x70 == (mode & 0x70)) {
                        CMDWrapper.stopInnerLoading(0);
                    }
                }
            }
        }
    }

    /**
     * Dispatches a GENERIC action by its getGenericCMD value. The navigation calls use default
     * arguments: one step back and no refresh. Unrecognized actions reach default and are loaded
     * as URLs with the caller's refer and mode.
     */
    private static void prcGeneric(int pageId, String action, String refer, int mode) {
        byte cmd = getGenericCMD(action);
        switch (cmd) {
        case CMD.GENERIC_CMD.BACK:
            goBack(pageId, 1, mode, false);
            break;
        case CMD.GENERIC_CMD.CLOSE:
            close(pageId, false);
            break;
        case CMD.GENERIC_CMD.CLOSE_ALL:
            closeAll(pageId, false);
            break;
        case CMD.GENERIC_CMD.RELOAD:
            // Reload is skipped on native pages unless the current page is the loading page. A
            // SmartView that can reload inside its tab does so. Otherwise the current history URL
            // is executed again with 0x70, which in prcHTTP keeps the history entry (0x20),
            // bypasses the cache (0x40) and marks the request as cgi (0x10).
            int flag = MoViewRoot.i().getPageFlag();
            if (PageFlags.isNativePage(flag) && !PageFlags.isLoadingPage(flag)) {
                return;
            }
            CMDWrapper.showInnerLoading(0);
            SmartView sv = SmartView.getSmartViewById(pageId);
            if (sv != null && sv.ReloadInTab(1)) {
                return;
            }
            String url = HistoryProxy.i().getCurUrl();
            executeCmd(pageId, url, null, mode | 0x70);
            break;
        case CMD.GENERIC_CMD.SNAPSHOT:
            // The snapshot target URL is resolved against refer, and the image source chooser
            // receives a SubmitImageTask for it.
            String url1 = getValueForParam(action, "url");
            url1 = Util.normalizeURL(url1, refer);
            CMDWrapper.showImgSrcChooser(new SubmitImageTask(url1));
            break;
        case CMD.GENERIC_CMD.SLEEP:
            // Sleeps the calling thread for ms milliseconds; without an ms parameter nothing
            // happens. Because executeCmds runs its lines one after another, this delays the
            // commands that follow in the same batch.
            String sec = getValueForParam(action, "ms");
            if (sec != null) {
                int sc = Integer.parseInt(sec);
                try {
                    Thread.sleep(sc);
                } catch (InterruptedException e) {}
            }
            break;
        case CMD.GENERIC_CMD.VIEW_IMAGE:
            url1 = Util.getValueForParam(action, "url");
            url1 = Util.normalizeURL(url1, refer);
            // Width and height default to 0 and stay 0 when absent or not a valid short. For
            // example, "40000" exceeds Short.MAX_VALUE and is ignored.
            short width = 0;
            short height = 0;
            String sizeParam = Util.getValueForParam(action, "width");
            if (sizeParam != null) {
                try {
                    width = Short.parseShort(sizeParam);
                } catch (Exception e) {
                }
            }
            sizeParam = Util.getValueForParam(action, "height");
            if (sizeParam != null) {
                try {
                    height = Short.parseShort(sizeParam);
                } catch (Exception e) {
                }
            }
            // The image viewer activity receives the URL and both sizes as extras, and is started
            // from the current MainActivity.
            Intent inet = new Intent(MainActivity.i(), ViewImageActivity.class);
            inet.putExtra("URL_TAG", url1);
            inet.putExtra("WIDTH_TAG", width);
            inet.putExtra("HEIGHT_TAG", height);
            MainActivity.i().startActivity(inet);
            break;
        case CMD.GENERIC_CMD.QUICK_INPUT:
            url1 = getValueForParam(action, "url");
            url1 = Util.normalizeURL(url1, refer);
            // The QuickInputTask is created first so that its id can go to InputActivity as
            // TASKID. initialText is passed even when null; maxSize is passed only when non-empty.
            QuickInputTask tk = new QuickInputTask(pageId, url1, mode);
            String init = getValueForParam(action, "initialText");
            String max = getValueForParam(action, "maxSize");
            inet = new Intent(MainActivity.i(), InputActivity.class);
            inet.putExtra("TASKID", tk.getId());
            inet.putExtra("ini-txt", init);
            if (!Util.isEmpty(max)) {
                inet.putExtra("max-size", Integer.parseInt(max));
            }
            MainActivity.i().startActivity(inet);
            break;
        case CMD.GENERIC_CMD.PLAY_AUDIO:
            CMDWrapper.showNote(TSLProxy.trans("Coming soon..."));
            break;
        case CMD.GENERIC_CMD.RECORD_AUDIO:
            // Recording starts only when a url parameter is present, and a SubmitAudioTask for
            // that URL is created just before it.
            url1 = Util.getValueForParam(action, "url");
            url1 = Util.normalizeURL(url1, refer);
            if (url1 != null) {
                new SubmitAudioTask(url1);
                MediaProxy.recordAudio();
            }
            break;
        case CMD.GENERIC_CMD.OPEN_URL:
            // openUrl loads its url parameter through prcHTTP with the caller's refer and mode; an
            // empty or missing url does nothing.
            String url2 = getValueForParam(action, "url");
            if (!StringUtils.isEmpty(url2)) {
                prcHTTP(url2, refer, mode);
            }
            break;
        case CMD.GENERIC_CMD.OPEN_OVERLAY:
        case CMD.GENERIC_CMD.SEND_MMS:
            CMDWrapper.showNote(String.format(TSLProxy.trans("The command [%s] is deprecated."), action));
            break;
        case CMD.GENERIC_CMD.SEND_SMS:
            prcSendSMS(pageId, action, mode);
            break;
        case CMD.GENERIC_CMD.SHOW_MSGBOX:
            // A message box needs msg. autoDismiss "1" shows a long note; any other value, or
            // none, shows a dialog.
            String msg = getValueForParam(action, "msg");
            if (msg != null) {
                String dismiss = getValueForParam(action, "autoDismiss");
                if (Util.stringEqual(dismiss, "1")) {
                    CMDWrapper.showLongNote(msg);
                } else {
                    NoteDialog.getDialog(-1, null, msg, (byte) 0).show();
                }
            }
            break;
        case CMD.GENERIC_CMD.UPLOAD_CONTACTS:
            prcUploadContact(action, refer, mode);
            break;
        case CMD.GENERIC_CMD.DOWNLOAD_CONTACTS:
            prcDownloadContact(pageId, action, refer, mode);
            break;
        default:
            prcHTTP(action, refer, mode);
            break;
        }
    }

    /**
     * Loads addr as a page. Each call takes a new message id and updates history, then tries the
     * page cache unless bit 0x40 is set. A cache hit is rendered at once; a miss shows the loading
     * page and always forces a request. Otherwise the request is sent only when 0x400 is clear, so
     * 0x400 means "cached copy only", and 0x40 together with 0x400 sends nothing at all.
     */
    private static void prcHTTP(String addr, String refer, int mode) {
        long msgId = MessageId.getNextLId();
        // Bit 0x4000 means addr is used as given, without resolving it against refer.
        if (0x4000 != (mode & 0x4000)) {
            addr = Util.normalizeURL(addr, refer);
        }
        boolean isCgi = ((mode & 0x10) == 0x10);

        boolean noCache = false;

        // Without 0x20, the URL becomes the current history entry with this message id. With 0x20,
        // only the mode and message id of the existing entry are replaced.
        if (0x20 != (mode & 0x20)) {
            HistoryProxy.i().setCurUrl(addr, msgId, mode);
        } else {
            HistoryProxy.i().setMode(mode);
            HistoryProxy.i().setMsgId(msgId);
        }

        byte[] hash = null;
        // Only when both 0x2000 and 0x20 are set and 0x10000 is clear (for example, mode 0x2020)
        // is the current entry updated in place. Its URL is replaced, its flag becomes the current
        // page's flag OR'ed with the stored one, and the inner loading indicator is shown.
        if (0x10000 != (mode & 0x10000) && 0x2020 == (mode & 0x2020)) {
            SmartView p = MoViewRoot.i().getCurSVPage();
            int f = ((null != p) ? p.getPageFlag() : 0) | HistoryProxy.i().getCurFlag();
            HistoryProxy.i().updateCurUrl(addr);
            HistoryProxy.i().updateCurFlag(f);
            CMDWrapper.showInnerLoading(0);
        }
        if (0x40 != (mode & 0x40)) {
            // A cached page is rebuilt from its bytes in a fixed order: load reads the header, the
            // page hash is taken, loadItems reads the items and returns the main script process id
            // (-1 or less for none), and finish ends the read.
            byte[] cache = CacheProxy.readCacheB(addr);
            if (null != cache) {
                boolean isHomeStack = HistoryProxy.i().IsHomeStack();
                SmartView page = new SmartView();
                // Pages in the home stack, and the home tabs URL itself, are marked as home pages.
                if (isHomeStack || Util.stringEqual(addr, "mohomepage:ShowHomeTabs")) {
                    page.setHomePage();
                }
                BytesReader nbr = new BytesReader(cache);
                page.load(nbr);
                hash = page.getPageHash();
                int mainVmPid = page.loadItems(nbr);
                nbr.finish();

                // A fragment taken from the request URL is applied to the rebuilt page.
                String reqHash = Util.getUrlHash(addr);
                if (null != reqHash) {
                    page.SetURLHashtag(reqHash);
                }

                // Tabbed pages are shown as a new MoTabView carrying the low 8 bits of the page
                // flag. The previously selected tab index is copied from the old tab view, found
                // under the home tabs key in the home stack and under addr elsewhere.
                MoTabSet tabs = page.getTabSet();
                if (null != tabs) {
                    MoTabView oldTab = isHomeStack ? MoTabView.getTabPage("mohomepage:ShowHomeTabs") : MoTabView.getTabPage(addr);
                    MoTabView view = new MoTabView(StaticReg.appCtx, addr, isHomeStack);
                    view.setPageFlag(page.getPageFlag() & 0xff);
                    for (MoTabItem t : tabs.getTabs()) {
                        view.addTab(t);
                    }
                    view.requestResource();
                    if (null != oldTab) {
                        view.fTabIndexTogo = oldTab.getCurrentTab();
                    }
                    CMDWrapper.switchView(view, mode | 0x200 | 0x800, msgId);
                } else {
                    // Plain pages run their main script process first, if there is one. Images
                    // missing from cache are then collected and fetched one by one, and the page
                    // is prepared, registered for push and switched in.
                    if (mainVmPid > -1) {
                        MoProcess prc = ProcessMgr.getProcessById(mainVmPid);
                        if (prc != null) {
                            prc.run();
                        }
                    }

                    HashMap<String, short[]> tobeFetched = new HashMap<String, short[]>();
                    page.SetImagesFromCacheAndFetchFromServerIfNeeded(true, tobeFetched, true);
                    if (tobeFetched.size() > 0) {
                        ImageRequest req = new ImageRequest(page);
                        req.PageUrl = page.GetURL();
                        req.RequestInfos = tobeFetched;
                        CMDWrapper.fetchImgs1by1(req, 0);
                    }

                    SystemProxy.prepare(page);
                    page.regPushPort();
                    CMDWrapper.switchView(page, mode | 0x200, msgId);
                }
                // After a cache hit, bits 0x2, 0x4 and 0x8 are cleared from mode before it is
                // stored in history.
                mode = mode & ~0xe;
                HistoryProxy.i().setMode(mode);
            } else {
                // On a cache miss the request is forced and marked cgi. Unless 0x2000 is set, the
                // loading page is shown with bit 2 added when 0x20 is set, and bit 4 otherwise.
                noCache = true;
                isCgi = true;
                if (0x2000 != (mode & 0x2000)) {
                    LoadingPage i = LoadingPage.i();
                    if ((mode & 0x20) == 0x20) {
                        mode |= 2;
                    } else {
                        mode |= 4;
                    }
                    CMDWrapper.switchView(i, mode | 0x800, msgId);
                }
            }
        }
        // In HTTP mode, history is set to the fixed values 15 and 4 and a GET is sent. Otherwise
        // an open-URL packet is built with the message id as text, the cgi flag and the cached
        // page hash (null when no cached page was read). The packet is registered with
        // BrowserAgent and NetworkMonitor before it is sent.
        if (noCache || 0x400 != (mode & 0x400)) {
            if (NetworkProxy.i().isHttpMode()) {
                HistoryProxy.i().setCurUrl(addr, 15, 4);
                HTTPProxy.i().sendPacket(addr, null, "GET", 6);
            } else {
                String msgStr = Long.toString(msgId);
                MonetPacket pkt = BrowserPacket.genOpenUrlPacket(msgStr, addr, isCgi, hash, false);
                BrowserAgent.RegOpenUrlReq(msgId, pkt, addr);
                NetworkMonitor.reg(msgId, addr);
                NetworkProxy.i().sendPacket(pkt);
            }
            Util.getUrlQueryString(addr, STATISTIC_KEY);
        }

        // Bit 0x80 detaches history from this request by invalidating its message id; otherwise
        // the id taken at the start is stored.
        if (0x80 == (mode & 0x80)) {
            HistoryProxy.i().invalidMsgId();
        } else {
            HistoryProxy.i().setMsgId(msgId);
        }
    }

    /**
     * History maps a moapp: URL to another action, which runs with 0x20 added so the history entry
     * is left unchanged; a null result does nothing.
     */
    private static void prcMoApp(int pageId, String url, String refer, int mode) {
        String his = HistoryProxy.i().ProcMoApp(url);
        if (his != null) {
            executeCmd(pageId, his, refer, mode | 0x20);
        }
    }

    /**
     * Finds the first "name=" in url and returns the text up to the next tab, or, if no tab
     * follows, up to the next newline, or else to the end. Returns null when the name is absent
     * and "" when the value is empty. For example, "local:GoBack?times=2\tdoRefreshAfter=1" with
     * name "times" gives "2".
     */
    public static final String getValueForParam(String url, String name) {
        String answer = null;
        int pos = url.indexOf(name + '=');
        if (pos == -1) {
            answer = null;
        } else {
            pos += name.length() + 1;
            int offset = url.indexOf('\t', pos);
            if (offset == -1) {
                offset = url.indexOf("\n", pos);
            }
            if (offset == -1) {
                answer = url.substring(pos);
            } else {
                answer = url.substring(pos, offset);
            }
        }
        return answer;
    }

    /**
     * Tears down the signed-in session: cached tabs, foreground task, feeds, script processes,
     * push state, script DB, IM accounts and contacts, network link, chatroom services, pending
     * async tasks, history, network statistics and browser handlers. The client logout call comes
     * before the network disconnect. The ShowLogin, DoLogin and confirmed Logout commands run it
     * before a new session or start page is set up.
     */
    public static final void logout() {
        // clear cached tab page
        MoTabView.clearTabPage();
        // cancel foreground task
        ForeGroundProxy.i().cancel();

        // logout client; over TCP only on a link that is up: a send on a kicked one would log in again
        if (TCPHandler.isOnline() || NetworkProxy.i().isHttpMode() || NetworkProxy.i().isMoAgentHttp())
            SystemProxy.logoutClient();

        // clear feeds
        FeedsAdapter.Clear();

        // reset mo-agent failure flags
        NetworkProxy.setMowebFails((Util.isEmpty(ConfigProxy.moAgentAddr_1)), (Util.isEmpty(ConfigProxy.moAgentAddr_2)));

        // stop all script processes
        ProcessMgr.stopAll();
        // Clear push info
        PushProxy.i().clear();

        // close script db
        ScriptDB.close();
        // turn off all IM accounts
        IMAccountAdapter.i().kickOutAll(2);
        // clear contacts
        PrincipalGroupAdapter.I().RemoveAllContacts();
        PrincipalGroupAdapter.I().Clear();

        // disconnect network
        NetworkProxy.i().disConnect();
        // clear chatroom services
        ConfigProxy.cleanChatroomSvc();

        AsynTaskProxy.i().clearAll();

        HistoryProxy.i().clearAll();

        NetworkMonitor.clear();

        BrowserAgent.ClearRegisteredHandler();

        // The home tabs page is removed from the tab-page registry and, if one was registered,
        // disposed.
        MoTabView homeTabs = MoTabView.deleteTabPage("mohomepage:ShowHomeTabs");
        if (null != homeTabs) {
            homeTabs.ClearForDisposing();
        }
    }

    /*******************************************************************************************************************************
     * IM Command
     ********************************************************************************************************************************/
    private final static void prcMoIM(String action, String refer, int mode) {
        // Handles moim: commands by exact name; only AddAccount matches by prefix. A reload (all
        // 0x70 bits) is ignored.
        if (0x70 == (mode & 0x70)) {
            return;
        }

        String act = getCommand(action);

        if (Util.stringEqual(act, "ShowHistory")) {
            prcHTTP(action, null, mode);
        } else if (Util.stringEqual(act, "DelAccount")) {
            // DelAccount builds the key as AccountID followed by AccountType, so id "42" and type
            // "7" give "427". It deletes at once without asking: a delete packet is sent and the
            // account is removed locally.
            String tp = getValueForParam(action, "AccountType");
            String id = getValueForParam(action, "AccountID");
            String accId = id + tp;
            AccountPrincipal acc = IMAccountAdapter.i().getAccount(accId);
            if (null != acc) {
                MonetPacket pkt = IMPayload.genDelAccPacket(acc);
                NetworkProxy.i().sendPacket(pkt);
                IMAccountAdapter.i().rmAccount(accId);
            }
        } else if (Util.stringEqual(act, "Broadcast")) {
            if (0x20 != (mode & 0x20)) {
                HistoryProxy.i().setCurUrl(action, 0, mode);
            }
            Message msg = UIHandler.i().obtainMessage(MessageType.SHOW_BROADCAST);
            msg.obj = getValueForParam(action, "init");
            msg.sendToTarget();
        } else if (Util.stringEqual(act, "CreateGroup")) {
            // Group creation is refused with a note once the group session quota is reached, and
            // no history entry is recorded then.
            if (PrincipalGroupAdapter.I().HasExceededGroupSessionsQuota()) {
                CMDWrapper.showNote(TSLProxy.trans("Too many group chat sessions"));
            } else {
                if (0x20 != (mode & 0x20)) {
                    HistoryProxy.i().setCurUrl(action, 0, mode);
                }
                CreateGroupPage groupPage = new CreateGroupPage(StaticReg.appCtx, "create", null, 0, 0);
                CMDWrapper.switchView(groupPage, mode | 0x800);
            }
        } else if (Util.stringEqual(act, "ViewGroupFriends")) {
            if (0x20 != (mode & 0x20)) {
                HistoryProxy.i().setCurUrl(action, 0, mode);
            }
            // A missing or non-numeric sessionId leaves 0, and the service type passed to the page
            // is always 0.
            long sessionId = 0;
            int serviceType = 0;
            try {
                sessionId = Long.parseLong(getValueForParam(action, "sessionId"));
            } catch (Throwable e) {
            }

            CreateGroupPage groupPage = new CreateGroupPage(StaticReg.appCtx, "view", null, sessionId, serviceType);
            CMDWrapper.switchView(groupPage, mode | 0x800);
        } else if (Util.stringEqual(act, "ShowAll")) {
            Message msg = UIHandler.i().obtainMessage(MessageType.SHOW_CONTACT_PAGE);
            msg.arg1 = mode;
            msg.arg2 = 1;
            msg.sendToTarget();
        } else if (Util.stringEqual(act, "SetAccount")) {
            String accId = getValueForParam(action, "accountId");
            AccountPrincipal acc = IMAccountAdapter.i().getAccount(accId);
            if (null != acc) {
                if (0x20 != (mode & 0x20)) {
                    HistoryProxy.i().setCurUrl(action, 0, mode);
                }
                SingleAccountSetPage page = new SingleAccountSetPage(acc);
                SystemProxy.prepare(page);
                CMDWrapper.switchView(page, mode);
            }
        } else if (Util.stringEqual(act, "ShowMain")) {
            if (0x20 != (mode & 0x20)) {
                HistoryProxy.i().setCurUrl(action, 0, mode);
            }
        } else if (Util.stringEqual(act, "ShowAllContacts")) {
            if (0x20 != (mode & 0x20)) {
                HistoryProxy.i().setCurUrl(action, 0, mode);
            }
            PrincipalPage page = PrincipalPage.GetCurrent();
            if (page == null) {
                page = new PrincipalPage(StaticReg.appCtx);
            }
            page.SetTitle(TSLProxy.trans("Chats"));
            CMDWrapper.switchView(page, mode);
        } else if (Util.stringEqual(act, "DeleteAccount")) {
            // DeleteAccount takes accountId directly. When confirmed (0x1000), it sends the delete
            // packet, removes the account and reopens the account list with mode 2. When
            // unconfirmed, it shows a dialog naming the account, with this action held by the OK
            // task.
            String accId = getValueForParam(action, "accountId");
            AccountPrincipal acc = IMAccountAdapter.i().getAccount(accId);
            if (null != acc) {
                if (0x1000 == (mode & 0x1000)) {
                    MonetPacket pkt = IMPayload.genDelAccPacket(acc);
                    NetworkProxy.i().sendPacket(pkt);
                    IMAccountAdapter.i().rmAccount(accId);
                    CMDWrapper.executeCmds("moim:ShowAccountList", null, 2);
                } else {
                    String name = acc.getDisplay();
                    ConfirmWrapper toConfirm = new ConfirmWrapper();
                    toConfirm.title = TSLProxy.trans("Delete Account");
                    toConfirm.message = String.format(TSLProxy.trans("Are you sure to delete %s ?"), name);
                    DirectCMDTask task = new DirectCMDTask(0, action);
                    toConfirm.okTaskId = task.getId();
                    CMDWrapper.showConfirmDialog(toConfirm, 0);
                }
            }
        } else if (Util.stringEqual(act, "RefreshAccountList")) {
            PrincipalGroupAdapter.GetDataFromServer(true, false, false);
        } else if (Util.stringEqual(act, "DelContact")) {
            // DelContact needs both the account and the contact to exist. The confirmed path
            // removes the contact through the adapter; otherwise a confirmation naming the contact
            // is shown.
            String accId = getValueForParam(action, "accountId");
            String cId = getValueForParam(action, "usrId");
            AccountPrincipal acc = IMAccountAdapter.i().getAccount(accId);
            if (null != acc) {
                IMPrincipal ct = PrincipalGroupAdapter.I().GetIMContact(acc, cId);
                if (null != ct) {
                    if (0x1000 == (mode & 0x1000)) {
                        PrincipalGroupAdapter.I().RemoveIMContact(acc, ct);
                    } else {
                        if (null != ct) {
                            String name = ct.getDisplay();
                            ConfirmWrapper toConfirm = new ConfirmWrapper();
                            toConfirm.title = TSLProxy.trans("Delete Contact");
                            toConfirm.message = String.format(TSLProxy.trans("Are you sure to delete %s from contact list?"), name);
                            DirectCMDTask task = new DirectCMDTask(0, action);
                            toConfirm.okTaskId = task.getId();
                            CMDWrapper.showConfirmDialog(toConfirm, 0);
                        }
                    }
                }
            }
        } else if (Util.stringEqual(act, "ShowAccountList")) {
            if (0x20 != (mode & 0x20)) {
                HistoryProxy.i().setCurUrl(action, 0, mode);
            }
            // showTypes is true for any non-zero integer; a parse failure is logged and leaves it
            // false. It reaches the UI handler as arg2, 2 or 0, with the mode in arg1.
            boolean showTypes = false;
            try {
                String showTypesParam = getValueForParam(action, "showTypes");
                if (!StringUtils.isEmpty(showTypesParam)) {
                    showTypes = (Integer.valueOf(showTypesParam) != 0);
                }
            } catch (Exception ex) {
                MoLog.i(LOG_TAG, "showTypes", ex);
            }
            Message msg = UIHandler.i().obtainMessage(MessageType.SHOW_MANAGE_ACCOUNT);
            msg.arg1 = mode;
            msg.arg2 = showTypes ? 2 : 0;
            msg.sendToTarget();
        } else if (Util.stringEqual(act, "ViewProfile") || Util.stringEqual(act, "ShowContact")) {
        } else if (Util.stringEqual(act, "Logout")) {
        } else if (Util.stringEqual(act, "MyProfile")) {
            prcHTTP(action, null, mode | 0x4000);
        } else if (Util.stringEqual(act, "EditAccount")) {
            prcHTTP(action, null, mode | 0x4000);
        } else if (Util.stringEqual(act, "StartChat")) {
            // StartChat opens a new session for the contact found by frmId and toId. Nothing
            // happens, not even a history update, when either id is missing or no contact matches.
            String frmId = getValueForParam(action, "frmId");
            String toId = getValueForParam(action, "toId");
            if (null != frmId && null != toId) {
                IMPrincipal p = PrincipalGroupAdapter.I().GetIMContact(frmId, toId);
                if (null != p) {
                    if (0x20 != (mode & 0x20)) {
                        HistoryProxy.i().setCurUrl(action, 0, mode);
                    }
                    ChatSession sess = p.createSession();
                    ChatPage pg = new ChatPage(sess);
                    SystemProxy.prepare(pg);
                    CMDWrapper.switchView(pg, mode);
                }
            }
        } else if (Util.stringEqual(act, "InviteIntoGroup")) {
        } else if (Util.stringEqual(act, "ViewRequests")) {
            // Viewing requests hides the request marker before loading the fixed requests URL.
            PrincipalGroupAdapter.I().HideRequestStar();
            prcHTTP(RequestProxy.ViewRequestsURL, null, mode | 0x4000);
        } else if (act.startsWith("AddAccount")) {
            prcHTTP(action, null, mode | 0x4000);
        }
    }

    /*******************************************************************************************************************************
     * Chat Room Command
     ********************************************************************************************************************************/
    private final static void prcChatRoom(String action, String refer, int mode) {
        // Handles mochatroom: commands. On reload (all 0x70 bits) it only stops the inner loading
        // indicator, which the RELOAD path showed before calling here.
        if (0x70 == (mode & 0x70)) {
            CMDWrapper.stopInnerLoading(0);
            return;
        }
        String act = getCommand(action);
        if (Util.stringEqual(act, "EnterSession")) {
            // Without sessionId the first session is used. If no session is found, the chat note
            // for sId (possibly null) is released instead of opening a page.
            String sId = getValueForParam(action, "sessionId");
            PrincipalGroupAdapter adapter = PrincipalGroupAdapter.I();
            ChatSession se;
            if (sId == null) {
                se = adapter.get1stSession();
            } else {
                se = adapter.getSessionById(sId);
            }
            if (se == null) {
                NoteProxy.releaseChatNote(sId);
            } else {
                // Chat pages share one history rule: record a new entry when 0x20 is clear;
                // otherwise, when 0x1000 is set, rewrite the current entry's URL in place.
                if (0x20 != (mode & 0x20)) {
                    HistoryProxy.i().setCurUrl(action, 0, mode);
                } else if (0x1000 == (0x1000 & mode)) {
                    HistoryProxy.i().updateCurUrl(action);
                }
                ChatPage pg = new ChatPage(se);
                SystemProxy.prepare(pg);
                CMDWrapper.switchView(pg, mode);
            }
        } else if (Util.stringEqual(act, "EnterRoom")) {
            String roomId = getValueForParam(action, "roomId");
            String roomName = getValueForParam(action, "roomName");
            String svType = getValueForParam(action, "serviceType");
            if (roomId != null && roomName != null) {
                if (0x20 != (mode & 0x20)) {
                    HistoryProxy.i().setCurUrl(action, 0, mode);
                } else if (0x1000 == (0x1000 & mode)) {
                    HistoryProxy.i().updateCurUrl(action);
                }
                // roomId must be numeric. An unknown room gets a new session; when serviceType is
                // given, it is parsed and registered with ConfigProxy first, otherwise -1 is used.
                // The room is entered only if not already entered, then shown, and the chat view
                // is updated with 128.
                int rId = Integer.parseInt(roomId);
                PrincipalGroupAdapter.I();
                ChatRoom chat = PrincipalGroupAdapter.I().getChtRoomById(rId);
                if (chat == null) {
                    int svc = -1;
                    if (svType != null) {
                        svc = Integer.parseInt(svType);
                        ConfigProxy.addChatroomSvcId(svc);
                    }
                    chat = PrincipalGroupAdapter.I().newChatroomSession(rId, roomName, svc);
                }
                if (!chat.isEntered()) {
                    chat.enter();
                }
                ChatPage pg = new ChatPage(chat);
                SystemProxy.prepare(pg);
                CMDWrapper.switchView(pg, mode);
                CMDWrapper.updateChat(128);
            }
        } else if (Util.stringEqual(act, "ShowPeerList")) {
            // ShowPeerList needs a numeric roomId and opens only for a room already known to the
            // adapter.
            int rId = Integer.parseInt(getValueForParam(action, "roomId"));
            ChatRoom chat = PrincipalGroupAdapter.I().getChtRoomById(rId);
            if (chat != null) {
                if (0x20 != (mode & 0x20)) {
                    HistoryProxy.i().setCurUrl(action, 0, mode);
                } else if (0x1000 == (0x1000 & mode)) {
                    HistoryProxy.i().updateCurUrl(action);
                }
                ChatPeerPage pg = new ChatPeerPage(chat);
                SystemProxy.prepare(pg);
                CMDWrapper.switchView(pg, mode);
            }
        }
    }

    /*******************************************************************************************************************************
     * Private Chat Command
     ********************************************************************************************************************************/
    private final static void prcPrivatChat(String action, String refer, int mode) {
        // Handles mochat: commands by exact name; a reload (all 0x70 bits) is ignored.
        if (0x70 == (mode & 0x70)) {
            return;
        }
        String act = getCommand(action);

        if (Util.stringEqual(act, "ShowHistory")) {
            prcHTTP(action, null, mode);
        } else if (Util.stringEqual(act, "ShowAddFriend")) {
            if (0x20 != (mode & 0x20)) {
                // ShowAddFriend and AddByNumber record a fixed URL with mode 0, not the action and
                // the caller's mode.
                HistoryProxy.i().setCurUrl("mochat:ShowAddFriend", 0, 0);
            } else if (0x1000 == (0x1000 & mode)) {
                HistoryProxy.i().updateCurUrl(action);
            }
            AddContactsPage pg = new AddContactsPage(StaticReg.appCtx);
            CMDWrapper.switchView(pg, mode | 0x800);
        } else if (Util.stringEqual(act, "SearchForFriends")) {
            // Search and stickers load with the fixed mode 0x4004. 0x4000 skips URL normalization,
            // and none of the caller's bits, 0x20 and 0x400 included, are passed on.
            prcHTTP(action, null, 0x4004);
        } else if (Util.stringEqual(act, "SendSticker")) {
            prcHTTP(action, null, 0x4004);
        } else if (Util.stringEqual(act, "DeleteFriend")) {
            // usrId must be numeric. A confirmed delete (0x1000) sends the delete-friend packet
            // and removes the peer; otherwise a confirmation naming the peer is shown.
            int cId = Integer.parseInt(getValueForParam(action, "usrId"));
            MonetPeer p = PrincipalGroupAdapter.I().GetMonetPeer(cId);
            if (null != p) {
                if (0x1000 == (mode & 0x1000)) {
                    MonetPacket pkt = PrivateChatPayload.genDeleteFriend(cId);
                    NetworkProxy.i().sendPacket(pkt);
                    PrincipalGroupAdapter.I().RemoveContact(p);
                } else {
                    String name = p.getDisplay();
                    ConfirmWrapper toConfirm = new ConfirmWrapper();
                    toConfirm.title = TSLProxy.trans("Delete Contact");
                    toConfirm.message = String.format(TSLProxy.trans("Are you sure to delete %s from contact list?"), name);
                    DirectCMDTask task = new DirectCMDTask(0, action);
                    toConfirm.okTaskId = task.getId();
                    CMDWrapper.showConfirmDialog(toConfirm, 0);
                }
            }
        } else if (Util.stringEqual(act, "EnterSession")) {
            // EnterSession opens a chat only for a known peer, reusing its private chat or
            // creating one with the user's own peer. History is updated before that check, so it
            // changes even when the peer is unknown.
            String mId = getValueForParam(action, "friendId");
            if (null != mId) {
                int id = Integer.parseInt(mId);
                if (0x20 != (mode & 0x20)) {
                    HistoryProxy.i().setCurUrl(action, 0, mode);
                } else if (0x1000 == (0x1000 & mode)) {
                    HistoryProxy.i().updateCurUrl(action);
                }
                PrincipalGroupAdapter adapter = PrincipalGroupAdapter.I();
                MonetPeer dst = adapter.GetMonetPeer(id);
                if (null != dst) {
                    PrivateChat chat = adapter.getPvtChatById(id);
                    if (chat == null) {
                        MonetPeer me = adapter.GetMine();
                        chat = adapter.newPrivateChatSession(dst, me);
                    }
                    ChatPage pg = new ChatPage(chat);
                    SystemProxy.prepare(pg);
                    CMDWrapper.switchView(pg, mode | 0x800);
                }
            }
        } else if (Util.stringEqual(act, "StartChat")) {
            // StartChat can open a chat with someone not yet in contacts. An unknown friendId gets
            // a new MonetPeer built from the parameters: an empty nick when none is given, and
            // presence only when friendStatus is present. That peer is added to the adapter before
            // the session lookup.
            String fId = getValueForParam(action, "friendId");
            String usr = getValueForParam(action, "friendUsername");
            String nick = getValueForParam(action, "friendNickName");
            getValueForParam(action, "friendGender");
            String status = getValueForParam(action, "friendStatus");
            if (null != fId) {
                if (0x20 != (mode & 0x20)) {
                    HistoryProxy.i().setCurUrl(action, 0, mode);
                } else if (0x1000 == (0x1000 & mode)) {
                    HistoryProxy.i().updateCurUrl(action);
                }
                int id = Integer.parseInt(fId);
                MonetPeer dst = PrincipalGroupAdapter.I().GetMonetPeer(id);
                if (dst == null) {
                    dst = new MonetPeer();
                    dst.setAccId(id);
                    dst.setAccName(usr);
                    if (!StringUtils.isEmpty(nick)) {
                        dst.setNick(nick);
                    } else {
                        dst.setNick("");
                    }
                    if (status != null) {
                        dst.setPresence(Byte.parseByte(status));
                    }
                    PrincipalGroupAdapter.I().AddOrUpdateContact(dst);
                }
                PrivateChat chat = PrincipalGroupAdapter.I().getPvtChatById(id);
                if (chat == null) {
                    MonetPeer me = PrincipalGroupAdapter.I().GetMine();
                    chat = PrincipalGroupAdapter.I().newPrivateChatSession(dst, me);
                }

                ChatPage pg = new ChatPage(chat);
                SystemProxy.prepare(pg);
                CMDWrapper.switchView(pg, mode | 0x800);
            }
        } else if (Util.stringEqual(act, "ViewFriendHomepage")) {
            prcHTTP(action, refer, mode);
        } else if (Util.stringEqual(act, "ShowInviteAddrFriend")) {
            // ShowInviteAddrFriend opens only when the invitee number matches an address-book
            // friend, and records history only in that case.
            String num = getValueForParam(action, "invitee");
            AddrBookPrincipal abp = PrincipalGroupAdapter.I().GetAddrBookFriendBy(num);
            if (null != abp) {
                AddrFriendPage page = new AddrFriendPage(StaticReg.appCtx);
                page.UpdateBy(abp);
                if (0x20 != (mode & 0x20)) {
                    HistoryProxy.i().setCurUrl(action, 0, mode);
                } else if (0x1000 == (0x1000 & mode)) {
                    HistoryProxy.i().updateCurUrl(action);
                }
                CMDWrapper.switchView(page, mode | 0x800);
            }
        } else if (Util.stringEqual(act, "MarkInvited")) {
            // MarkInvited flags the friend, then refreshes the current page if it is an
            // AddrFriendPage showing that number. The invitation is reported even when no friend
            // was found.
            String num = getValueForParam(action, "invitee");
            AddrBookPrincipal abp = PrincipalGroupAdapter.I().GetAddrBookFriendBy(num);
            if (null != abp) {
                abp.MarkHasInvited(true);

                IPage page = MoViewRoot.i().getCurPage();
                if ((null != page) && (page instanceof AddrFriendPage)) {
                    AddrFriendPage addrPage = (AddrFriendPage) page;
                    if (addrPage.IsShowing(num)) {
                        addrPage.Refresh(abp);
                    }
                }
            }

            AddrBookFriendProxy.ReportSentInvitation(num);
        } else if (Util.stringEqual(act, "AddByNumber")) {
            if (0x20 != (mode & 0x20)) {
                HistoryProxy.i().setCurUrl("mochat:AddByNumber", 0, 0);
            } else if (0x1000 == (0x1000 & mode)) {
                HistoryProxy.i().updateCurUrl(action);
            }
            AddFriendByNumberPage pg = new AddFriendByNumberPage(StaticReg.appCtx);
            CMDWrapper.switchView(pg, mode | 0x800);
        }
    }

    /**
     * tel: actions place a call directly. getCommand yields the text between ':' and any '?', so
     * "tel:123?x" dials 123. ACTION_CALL needs the CALL_PHONE permission.
     */
    private final static void prcTel(final String action, final String refer, final int mode) {
        String num = getCommand(action);

        Intent inet = new Intent("android.intent.action.CALL");
        inet.setData(Uri.parse("tel:" + num));
        MainActivity.i().startActivity(inet);
    }

    private final static void prcNative(final String action, final String refer, final int mode) {
        String url = removeHead(action);
        if (url != null) {
            Uri uri = Uri.parse(url);
            if (StringUtils.isEmpty(uri.getScheme())) {
                uri = Uri.parse("http://" + url);
            }

            if (OptionFlag.IsNoNativePrompt()) {
                Intent inet = new Intent(android.content.Intent.ACTION_VIEW, uri);
                if (Util.QueryActivities(StaticReg.appCtx, inet).size() > 0) {
                    MainActivity.i().startActivity(inet);
                }
            } else {
                ConfirmWrapper toConfirm = new ConfirmWrapper();
                toConfirm.title = TSLProxy.trans("Confirm");
                toConfirm.message = TSLProxy.trans("Please note that you are now leaving this application and Mobile Internet charges will apply.");
                OpenNativeBrowserTask task = new OpenNativeBrowserTask(uri);

                toConfirm.okTaskId = task.getId();
                CMDWrapper.showConfirmDialog(toConfirm, 0);
            }
        }
    }

    /**
     * Returns everything after the first colon. With no colon, indexOf gives -1 and the whole
     * string comes back: "a:b:c" gives "b:c" and "abc" gives "abc".
     */
    public static final String removeHead(String action) {
        int pos = action.indexOf(":");
        return action.substring(pos + 1);
    }

    /**
     * Parses an SMS request from the action. A null item is ignored; otherwise the page id is
     * attached before SMSProxy runs the task.
     */
    public final static void prcSendSMS(final int pageId, final String url, int mode) {
        SMSItem item = SMSItem.parseFromString(url);
        if (item != null) {
            item.fPageID = pageId;
            SMSProxy.performTask(item);
        }
    }

    /**
     * Upload takes a fresh message id for history, then shows a determinate progress dialog. The
     * dialog's progress id is shared with the UploadContactTask, and its cancel button is bound to
     * a GeneralCancelTask wrapping that task. The task runs in the background once the dialog is
     * up.
     */
    public final static void prcUploadContact(String cmd, String refer, int mode) {
        String url = CommandProxy.getValueForParam(cmd, "url");
        url = Util.normalizeURL(url, refer);
        long msgId = MessageId.getNextLId();
        // With 0x20, only the existing entry's message id and mode change, and with 0x1000 its URL
        // becomes the command text. Without 0x20, the resolved url becomes a new entry.
        if (0x20 == (mode & 0x20)) {
            HistoryProxy.i().setMsgId(msgId);
            HistoryProxy.i().setMode(mode);
            if (0x1000 == (mode & 0x1000)) {
                HistoryProxy.i().updateCurUrl(cmd);
            }
        } else {
            HistoryProxy.i().setCurUrl(url, msgId, mode);
        }

        ProgressWrapper infor = new ProgressWrapper();
        UploadContactTask tk = new UploadContactTask(url, (int) msgId, infor.progressId);
        GeneralCancelTask can = new GeneralCancelTask(tk);
        infor.cancelTaskId = can.getId();
        infor.cancel = true;
        infor.title = TSLProxy.trans("Processing contacts...");
        infor.intermediate = false;
        CMDWrapper.showProgress(infor, 1);
        CMDWrapper.runBackgroundTask(tk, 0);
    }

    /**
     * Download resolves url and urlAfter against refer and shows a progress dialog cancellable
     * through a CancelRequestTask. The DownloadContactTask's id serves as the message id, so
     * history, NetworkMonitor and the fetch packet share it. urlAfter is stored on the task with
     * setString.
     */
    public final static void prcDownloadContact(final int pageId, final String cmd, String refer, int mode) {
        String url = Util.getValueForParam(cmd, "url");
        url = Util.normalizeURL(url, refer);
        String afterUrl = Util.getValueForParam(cmd, "urlAfter");
        afterUrl = Util.normalizeURL(afterUrl, refer);

        ProgressWrapper infor = new ProgressWrapper();

        CancelRequestTask task;
        task = new CancelRequestTask();
        infor.cancelTaskId = task.getId();
        infor.cancel = true;
        infor.title = TSLProxy.trans("Processing contacts...");
        infor.intermediate = false;
        CMDWrapper.showProgress(infor, 1);

        DownloadContactTask tk = new DownloadContactTask(pageId, infor.progressId);
        tk.setString(afterUrl);
        int msgId = tk.getId();
        if (0x20 == (mode & 0x20)) {
            HistoryProxy.i().setMsgId(msgId);
            HistoryProxy.i().setMode(mode);
            if (0x1000 == (mode & 0x1000)) {
                HistoryProxy.i().updateCurUrl(cmd);
            }
        } else {
            HistoryProxy.i().setCurUrl(url, msgId, mode);
        }
        MonetPacket pkt = BrowserPacket.genFetchBinaryPacket(Integer.toString(msgId), refer, url);
        NetworkMonitor.reg(msgId, url);
        NetworkProxy.i().sendPacket(pkt);
    }

    /**
     * "$:" actions are passed whole to ConfigProxy.OpenURL; refer and mode are not used.
     */
    public final static void prcSettings(final String url, final String refer, int mode) {
        ConfigProxy.OpenURL(url);
    }

    /**
     * Only the exact strings setting:AboutPage and setting:GeneralSettings open native pages. Any
     * other setting: URL, including one of these with parameters added, is loaded through prcHTTP.
     */
    public final static void prcSettings_2(final String url, final String refer, int mode) {
        if (url.equals("setting:AboutPage")) {
            if (0x20 != (mode & 0x20)) {
                HistoryProxy.i().setCurUrl(url, 0, mode);
            } else if (0x1000 == (0x1000 & mode)) {
                HistoryProxy.i().updateCurUrl(url);
            }
            AboutPage ap = new AboutPage(StaticReg.appCtx);
            CMDWrapper.switchView(ap, mode | 0x800);
        } else if (url.equals("setting:GeneralSettings")) {
            if (0x20 != (mode & 0x20)) {
                HistoryProxy.i().setCurUrl(url, 0, mode);
            } else if (0x1000 == (0x1000 & mode)) {
                HistoryProxy.i().updateCurUrl(url);
            }
            GeneralSettingsPage gp = new GeneralSettingsPage(StaticReg.appCtx);
            CMDWrapper.switchView(gp, mode | 0x800);

        } else {
            prcHTTP(url, refer, mode);
        }
    }

    /**
     * Moves history back by steps entries and re-executes the URL found there. Bits 0xe are
     * cleared and 0x20|2 added, so the entry is not recorded again. 0x400 is added unless
     * doRefreshAfter, so prcHTTP shows a cached page without a new request. For example, mode 0
     * without refresh runs the URL with 0x422.
     */
    private static void goBack(int pageId, int steps, int mode, boolean doRefreshAfter) {
        String url = HistoryProxy.i().Back(steps);
        mode = mode & ~0xe;
        if (url != null) {
            if (doRefreshAfter) {
                executeCmd(pageId, url, null, mode | 0x20 | 2);
            } else {
                executeCmd(pageId, url, null, mode | 0x20 | 2 | 0x400);
            }
        } else {
            // With no earlier entry, going back from a non-home page ends the app: the activity is
            // finished, or the process exits when there is none. On the home page, the home tabs
            // URL is recorded instead.
            if (!MoViewRoot.i().isHomePage()) {
                MainActivity act = MainActivity.i();
                if (act != null) {
                    act.finish();
                } else {
                    System.exit(0);
                }
            } else {
                HistoryProxy.i().setCurUrl("mohomepage:ShowHomeTabs", 0, 0);
            }
        }
    }

    /**
     * Closes the current history entry and re-executes the entry now on top with 0x24, or 0x34
     * when doRefreshAfter is set. Without 0x400, prcHTTP requests the page again even after a
     * cache hit; the extra 0x10 also marks that request as cgi.
     */
    private static void close(int pageId, boolean doRefreshAfter) {
        HistoryProxy.i().close();
        String url = HistoryProxy.i().getCurUrl();
        executeCmd(pageId, url, null, ((doRefreshAfter ? 0x10 : 0) | 0x24));
    }

    /**
     * Works like close, but after HistoryProxy.CloseAll, so the URL executed is whatever CloseAll
     * leaves as current.
     */
    private static void closeAll(int pageId, boolean doRefreshAfter) {
        HistoryProxy.i().CloseAll();
        String url = HistoryProxy.i().getCurUrl();
        executeCmd(pageId, url, null, ((doRefreshAfter ? 0x10 : 0) | 0x24));
    }
}
