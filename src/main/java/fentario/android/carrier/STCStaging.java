/*
 * Fills in the Carrier fields for Carrier.STC_STAGING. It matches STC in every field, including
 * usrSuffix and chatRoomSvcId, except id, monetAddr and webSvcId.
 */
package fentario.android.carrier;

public class STCStaging extends Carrier {
    public STCStaging() {
        id = Carrier.STC_STAGING;
        monetAddr = "carrier4.host.example";
        monetPort = 4018;
        updateAddr = "main.host.example";
        updatePort = 8080;
        webSvcId = 70;
        chatRoomSvcId = 41;
        privateChatSvcId = 14;
        imSvcId = 5;
        mailSvcId = 3;
        noteSvcId = 46;
        systemSvcId = 0;
        sysInforSvcId = 18;
        lang = 2;
        regAddr = null;
        usrSuffix = "@carrier3.example";
        fetchAddr = null;
    }
}
