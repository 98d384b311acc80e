/*
 * Reads the message id and action byte from a file-transfer packet, then passes both to TaskCenter
 * together with the reader, which is positioned at the start of the action body.
 */
package fentario.android.agent;

import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.common.Util;
import fentario.android.log.MoLog;
import fentario.android.mochat.TaskCenter;
import fentario.android.net.MonetPacket;

public class FileTransferAgent {
	private static final String LOG_TAG = "[FileTransfer Agent]";


    public static void processPacket(MonetPacket pkt)
    {
        if (pkt == null)
            return;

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
            if (!Util.isEmpty(tmp))
            {
                // Unlike the other agents, this one catches a non-numeric id locally, so the
                // packet is still dispatched with id 0.
                try {
                    msgId = Long.parseLong(tmp);
                } catch (Exception e) {
                    // malformed id: keep 0
                }
            }

            // Parse response code
            int action = brd.readByte();

            // TaskCenter reads the rest of the payload itself, starting right after the action
            // byte.
            TaskCenter.i().processPacket(action, msgId,brd);


        }
        catch (ParseException e)
        {
            MoLog.e(LOG_TAG, "malformed packet: " + e.getMessage());
        }

        // This also runs after a parse error, because the exception is caught and logged
        // above.
        if (brd != null)
            brd.finish();

    }


}
