package fentario.android.statistic;

import android.util.Log;

import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;
import fentario.android.sys.MessageId;

public class Statistic {
  public static enum StatType {
    UPDATES_TAB, CHATS_TAB
  }

  private static final String TAG = Statistic.class.getSimpleName();

  private static final String UPDATES_TAB_URL = "http://stats.example:9600/test/dummy.html?to=news&from=tab1";
  private static final String CHATS_TAB_URL = "http://stats.example:9600/test/dummy.html?to=mochat&from=tab2";

  public static void send(StatType mStatType) {
    Log.i(TAG, "send");
    String url;
    switch (mStatType) {
    case UPDATES_TAB:
      url = UPDATES_TAB_URL;
      break;
    case CHATS_TAB:
      url = CHATS_TAB_URL;
      break;
    default:
      return;
    }
    MonetPacket pkt = BrowserPacket.genRawRequestPacket(MessageId.getNextSId(),
        url, null);
    NetworkProxy.i().sendPacket(pkt);
  }
}
