/*
 * Background task that sends one SMS invitation: perform fills a text template with the user's
 * display name and the app name, packs it into a non-editable SMSItem with success and failure
 * notes, and hands it to SMSProxy. An empty number only logs and sends nothing.
 */
package fentario.android.IM.data;

import fentario.android.FentarioApp;
import fentario.android.asyntask.BaseTask;
import fentario.android.common.StringUtils;
import fentario.android.log.MoLog;
import fentario.android.sms.SMSItem;
import fentario.android.sms.SMSProxy;
import fentario.android.sys.TSLProxy;

public class InviteBySMSTask extends BaseTask {

  private String fNumber = "";

  private String fContactName;

  public InviteBySMSTask(String name, String number) {
    super(0);

    fNumber = number;
    fContactName = name;
  }

  public void perform() {
    if (StringUtils.isEmpty(fNumber)) {
      MoLog.i("AddrFriendPage", "imn");
    } else {
      String cnt = AddrBookFriendProxy.GetNoNameTemplate();
      // String.replace substitutes every occurrence of each placeholder, not just the first.
      cnt = cnt.replace("%ME%", IMAccountAdapter.i().mine.getDisplay());
      cnt = cnt.replace("%PROD%", FentarioApp.appName);

      SMSItem item = new SMSItem();
      item.to = fNumber;
      item.noEdit = true;
      item.flags = 0;
      // The success URL carries the invitee's number so the success handler knows who was invited.
      item.sucUrl = "mochat:MarkInvited?invitee=" + fNumber;
      item.text = cnt;
      item.sig = "";

      item.postSucNote = TSLProxy.trans("Invitation has been sent");
      item.postFailNote = TSLProxy.trans("Failed to send SMS");

      SMSProxy.performTask(item);
    }
  }

  public void clear() {
    super.clear();
  }
}
