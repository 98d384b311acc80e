/*
 * Handles feeds traffic in both directions. processPacket reads a message id and an action byte
 * from an incoming feeds packet, then passes the id and reader to the matching FeedsAdapter
 * callback. The static senders each take a fresh id from MessageId, build a packet with
 * FeedsPayload or BrowserPacket, send it through NetworkProxy and return the id. Callers can use
 * that id to match the reply that processPacket later receives.
 */
package fentario.android.agent;

import java.util.ArrayList;

import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.common.Util;
import fentario.android.debug.NetworkMonitor;
import fentario.android.feeds2.FeedsAdapter;
import fentario.android.feeds2.PhotoInfo;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;
import fentario.android.payload.BrowserPacket;
import fentario.android.payload.FeedsPayload;
import fentario.android.sys.MessageId;

public class FeedsAgent {
	private static final String LOG_TAG = "[Feeds Agent]";

    public static void processPacket(MonetPacket pkt)
    {
        // A null packet is not checked here and would throw on this access.
        if (pkt.payload == null)
        {
            MoLog.e(LOG_TAG, "null payload");
            return;
        }

        long msgId = 0;

        BytesReader brd = null;
        try
        {
            brd = new BytesReader(pkt.payload);
            String tmp = brd.readVarchar();
            if (!Util.isEmpty(tmp))	msgId = Long.parseLong(tmp);

            // Parse response code
            int action = brd.readByte();

            // Actions 11 and 12 answer PostSaying and UploadPhotos, whose packets set SendMsgId.
            // They call TCPHandler.OnResponse with the id before the adapter parses the body.
            // Actions 4 and 5 go to the same handler with the same flag. Unknown actions are
            // ignored.
            switch (action)
            {
                case 11:
                        TCPHandler.OnResponse(msgId);
                        FeedsAdapter.I().OnPostSaying(msgId, brd);
                        break;
                case 12:
                        TCPHandler.OnResponse(msgId);
                        FeedsAdapter.I().OnUploadedPhotos(msgId, brd);
                        break;
                case 3:
                        FeedsAdapter.I().OnGetTabMenu(msgId, brd);
                        break;

                case 21:
                        FeedsAdapter.I().OnNewFeeds(msgId, brd);
                        break;

                case 4:
                	FeedsAdapter.I().OnGetFeedsEx_1(msgId, brd, false);
                	break;
                case 5:
                	FeedsAdapter.I().OnGetFeedsEx_1(msgId, brd, false);
                	break;
                case 22:
                        FeedsAdapter.I().OnRefresh();
                        break;

            }

            brd.finish();
        }
        catch (ParseException e)
        {
            MoLog.e(LOG_TAG, "Parse bytes error", e);
        }
        finally
        {
        	if(brd != null) {brd.finish(); brd = null;}
        }
    }

    public static final long GetTabMenu(String lang)
    {
        long msgId = MessageId.getNextLId();
        MonetPacket pkt = FeedsPayload.genGetTabMenu(msgId, lang);
        NetworkProxy.i().sendPacket(pkt);
        return msgId;
    }

    public static final long GetFeedsEx_1(int maxCount, ArrayList<byte[]> exists) {
        long msgId = MessageId.getNextLId();
        MonetPacket pkt = FeedsPayload.genGetFeedsEx_1(msgId, maxCount, exists);
        NetworkProxy.i().sendPacket(pkt);
        return msgId;
    }

    public static final long PostSaying(String text)
    {
        long msgId = MessageId.getNextLId();
        MonetPacket pkt = FeedsPayload.getPostSaying(msgId, text);
        // SendMsgId carries the same id that the action 11 reply passes to TCPHandler.OnResponse.
        pkt.SendMsgId = msgId;
        NetworkProxy.i().sendPacket(pkt);
        return msgId;
    }

    /**
     * The array must hold at least one element, or photos[0] throws. Only that first photo is put
     * into the packet.
     */
    public static final long UploadPhotos(PhotoInfo[] photos)
    {
        long msgId = MessageId.getNextLId();
        MonetPacket pkt = FeedsPayload.getUploadPhoto(msgId, photos[0]);
        pkt.SendMsgId = msgId;
        NetworkProxy.i().sendPacket(pkt);
        return msgId;
    }

    /**
     * Registers the handler, the request and the monitor entry under msgId before the packet is
     * sent. All three are therefore in place before any reply for that id can be processed.
     */
    public static final long OpenUrlInBackGround(String url, IOpenUrlHandler handler) {
        long msgId = MessageId.getNextLId();
        MonetPacket pkt = BrowserPacket.genOpenUrlPacket(String.valueOf(msgId), url, true, null, false);
        PageAgent.RegisterOnOpenUrlhandler(msgId, handler);
        BrowserAgent.RegOpenUrlReq(msgId, pkt, url);
        NetworkMonitor.reg(msgId, url);
        NetworkProxy.i().sendPacket(pkt);
        return msgId;
    }
	
}
