/*
 * Runs background work through a single Handler. The public send and fetch methods package their
 * arguments into Messages, and handleMessage dispatches on msg.what to command execution, image
 * fetching, resuming a pending image task, saving IM data and several other proxies. The thread
 * that runs handleMessage is the one whose Looper the no-argument Handler constructor took, which
 * is the thread that first called i(). Each dispatch is wrapped so that any Throwable is logged
 * instead of propagated, and any call taking more than 1500 ms is logged as heavy.
 */
package fentario.android.command;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import fentario.android.ActivityHelper;
import fentario.android.IM.data.AddrBookFriendProxy;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.MainActivity;
import fentario.android.agent.BrowserAgent;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.cache.ImageRequest;
import fentario.android.debug.DebugUtil;
import fentario.android.debug.NetworkMonitor;
import fentario.android.feeds2.FeedsAdapter;
import fentario.android.framework.MessageType;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;
import fentario.android.request.RequestProxy;
import fentario.android.smartview.tab.MoTabItem;
import fentario.android.sys.MessageId;

public class BGHandler extends Handler {
    private static BGHandler ins = null;
    private static final String LOG_TAG = "[BG Handler]";

    private BGHandler() {
        // NOP
    }

    /**
     * Creates the instance lazily under the class lock. The first caller's thread must have a
     * Looper, because the Handler binds to it on construction.
     */
    public synchronized static BGHandler i() {
        if (ins == null)
            ins = new BGHandler();

        return ins;
    }

    @Override
    public void handleMessage(Message msg) {
        long tsStart = System.currentTimeMillis();
        try {
            switch (msg.what) {
                // Execute commands
                case MessageType.EXECUTE_CMD:
                    // arg1 carries the mode and arg2 the page id. The three-argument sendCmds
                    // never sets arg2, so executeCmds receives 0 for it.
                    if (msg.obj != null && msg.obj instanceof CMDPacket) {
                        CMDPacket pkt = (CMDPacket) msg.obj;
                        CommandProxy.executeCmds(msg.arg2, pkt.cmds, pkt.pageUrl, msg.arg1);
                    }
                    break;

                // Batch fetch images
                case MessageType.FETCH_IMG_BATCH:
                    if (msg.obj instanceof ImageRequest) {
                        ImageRequest obj = (ImageRequest) msg.obj;
                        msg.obj = null;
                        String pageUrl = obj.PageUrl;
                        // One id covers the whole batch. It is registered with BrowserAgent for
                        // the reply and with NetworkMonitor, and it is used as the packet's id
                        // string, all before the send, so the reply handler already exists when
                        // the response arrives.
                        long msgId = MessageId.getNextLId();

                        obj.MsgID = msgId;
                        BrowserAgent.RegisterOnFetchedImageHandler(msgId, obj);

                        MonetPacket pkt = BrowserPacket.genBatchFetchImgs(Long.toString(msgId),
                                pageUrl, obj.RequestInfos);
                        NetworkMonitor.reg(msgId, pageUrl);
                        NetworkProxy.i().sendPacket(pkt);
                    }
                    break;

                // Fetch images one by one
                case MessageType.FETCH_IMG_SINGLE:
                    if (msg.obj instanceof ImageRequest) {
                        ImageRequest obj = (ImageRequest) msg.obj;
                        msg.obj = null;

                        String pageUrl = obj.PageUrl;
                        HashMap<String, short[]> tobeFetcheds = obj.RequestInfos;

                        // Assign id to each pic
                        for (Map.Entry<String, short[]> entry : tobeFetcheds.entrySet()) {
                            long entryMsgId = MessageId.getNextLId();

                            ImageRequest entryReq = obj.Clone();
                            entryReq.MsgID = entryMsgId;
                            BrowserAgent.RegisterOnFetchedImageHandler(entryMsgId, entryReq);

                            MonetPacket pkt = BrowserPacket.genSingleFetchImgs(Long.toString(entryMsgId), pageUrl, entry
                                            .getKey(), entry.getValue());
                            NetworkMonitor.reg(entryMsgId, pageUrl);
                            NetworkProxy.i().sendPacket(pkt);
                        }
                    }
                    break;

                // Launch the pending asynchronous resource load task
                case MessageType.PASTE_COPIED_FILENAME:
                    // The pending SEND_IMAGE task is popped even when msg.obj is null. In that
                    // case it is removed from AsynTaskProxy without being performed.
                    BaseTask tk = AsynTaskProxy.i().popTaskByType(BaseTask.SEND_IMAGE);
                    if (tk != null) {
                        if (msg.obj != null) {
                            // The cast has no type check, so a non-String obj throws
                            // ClassCastException, which the Throwable catch below logs.
                            String fileName = (String) msg.obj;
                            tk.setObject(fileName);
                            tk.setInteger(msg.arg2);
                            tk.perform();
                        }
                    }
                    break;

                case MessageType.UPDATE_REQUEST:
                    RequestProxy.update();
                    break;

                case MessageType.UPDATE_ADDRESS_BOOK_FRIEND:
                    AddrBookFriendProxy.fetchData(1);
                    break;

                // Save addressbook & friend list into disk
                case MessageType.SAVE_IM_DATA: {
                    // Each flag defaults to false. peers is set only by a Boolean TRUE in obj, and
                    // global and delay by any nonzero arg1 and arg2.
                    boolean peers = false;
                    boolean global = false;
                    boolean delay = false;

                    if (msg.obj != null && msg.obj instanceof Boolean && ((Boolean) msg.obj == true))
                        peers = true;

                    if (msg.arg1 != 0)
                        global = true;
                    if (msg.arg2 != 0)
                        delay = true;

                    PrincipalGroupAdapter.I().SaveIntoCache(peers, global, delay);
                }
                    break;

                // Init the tab's smart view page
                case MessageType.INIT_SV_TAB_PAGE:
                    // A null obj makes initSVPage throw NullPointerException, which is caught and
                    // logged below.
                    MoTabItem tab = (MoTabItem) msg.obj;
                    tab.initSVPage();
                    break;

                // Activity result
                case MessageType.ACT_RESULT:
                    ActivityHelper.prcResult(msg.arg1, msg.arg2, (Intent) msg.obj, MainActivity.i());
                    break;

                case MessageType.START_FEEDSADAPTER:
                    FeedsAdapter.I().OnStart();
                    break;

                // Send from plugin: { title, file }
                case MessageType.SEND_FROM_PLUGIN:
                    // Index 0 is the title and index 1 the file, the order in which sendFromPlugin
                    // builds the array.
                    if (msg.obj != null && msg.obj instanceof String[]) {
                        String[] strArr = (String[]) msg.obj;
                        FeedsAdapter.I().OnSendFromPlugin(strArr[0], strArr[1]);
                    }
                    break;
            }
        } catch (java.lang.OutOfMemoryError oe) {
            // OutOfMemoryError is caught before Throwable so that it also triggers a memory dump.
            // Either way the handler returns normally and later messages are still processed.
            MoLog.e(LOG_TAG, "OutOfMemory", oe);
            System.gc();
            DebugUtil.showMemory();
        } catch (Throwable e) {
            MoLog.e(LOG_TAG, "Error in BG handler loop ", e);
            System.gc();
        } finally {
            // This runs on every path, including after a caught error. For example, a dispatch
            // that takes 2000 ms logs HEAVY CALL with its what code and 2000.
            long tsEnd = System.currentTimeMillis();
            if (tsEnd - tsStart > 1500)
                MoLog.i(LOG_TAG, "HEAVY CALL: " + msg.what + ", " + (tsEnd - tsStart));
        }
    }

    /**
     * Pairs the command text with its referring page URL so that both travel in msg.obj.
     */
    private class CMDPacket {
        public String pageUrl = null;
        public String cmds = null;

        CMDPacket(String cmd, String refer) {
            pageUrl = refer;
            cmds = cmd;
        }
    }

    /**
     * Queues commands with no page id. The message goes to the back of the queue and runs later on
     * the handler's thread.
     */
    public void sendCmds(String cmds, String refer, int mode) {
        Message msg = obtainMessage();

        msg.what = MessageType.EXECUTE_CMD;
        CMDPacket pkt = new CMDPacket(cmds, refer);
        msg.obj = pkt;
        msg.arg1 = mode;
        sendMessage(msg);
    }

    public void sendCmds(int pageId, String cmds, String refer, int mode) {
        Message msg = obtainMessage();

        msg.what = MessageType.EXECUTE_CMD;
        CMDPacket pkt = new CMDPacket(cmds, refer);
        msg.obj = pkt;
        msg.arg1 = mode;
        msg.arg2 = pageId;
        sendMessage(msg);
    }

    public void fetchImgs(ImageRequest req, int mode) {
        Message msg = obtainMessage();

        msg.what = MessageType.FETCH_IMG_BATCH;
        msg.obj = req;
        msg.arg1 = mode;
        sendMessage(msg);
    }

    /**
     * Unlike fetchImgs, which sends one packet for all entries in req, this leads to one packet
     * per entry when handled.
     */
    public void fetchImgs1by1(ImageRequest req, int mode) {
        Message msg = obtainMessage();

        msg.what = MessageType.FETCH_IMG_SINGLE;
        msg.obj = req;
        msg.arg1 = mode;
        sendMessage(msg);
    }

    /**
     * Delays the FeedsAdapter start by 500 ms. Calling it again before that runs queues a second
     * start.
     */
    public void startFeedsAdapter() {
        Message msg = obtainMessage();
        msg.what = MessageType.START_FEEDSADAPTER;
        sendMessageDelayed(msg, 500);
    }

    public void sendFromPlugin(String title, String file) {
        Message msg = obtainMessage();
        msg.what = MessageType.SEND_FROM_PLUGIN;
        msg.obj = new String[] { title, file };
        sendMessage(msg);
    }
}
