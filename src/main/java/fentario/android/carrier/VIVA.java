/*
 * Fills in the Carrier fields for Carrier.VIVA. It is the only carrier with an empty monetAddr and
 * a non-null fetchAddr, and its updateAddr differs from the one most carriers share.
 */
package fentario.android.carrier;

public class VIVA extends Carrier {
    public VIVA() {
        id = Carrier.VIVA;
        monetAddr = "";
        monetPort = 4018;
        updateAddr = "carrier5.host.example";
        updatePort = 8080;
        systemSvcId = 0;
        sysInforSvcId = 18;
        webSvcId = 72;
        chatRoomSvcId = 80;
        privateChatSvcId = 14;
        imSvcId = 5;
        mailSvcId = 3;
        noteSvcId = 46;
        lang = 2;
        regAddr = null;
        usrSuffix = "@carrier5";
        fetchAddr = "http://carrier5.host.example:8080/getSvrAddr";
    }
}
