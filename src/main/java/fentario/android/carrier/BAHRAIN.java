/*
 * Fills in the Carrier fields for the Carrier.BAHRAIN id. switchCarrier builds it for that id and
 * hands it to ConfigProxy.loadCarrier. regAddr and fetchAddr stay null.
 */
package fentario.android.carrier;

public class BAHRAIN extends Carrier {
    public BAHRAIN() {
        id = Carrier.BAHRAIN;
        monetAddr = "carrier6.host.example";
        monetPort = 4018;
        updateAddr = "main.host.example";
        updatePort = 8080;
        systemSvcId = 0;
        sysInforSvcId = 18;
        webSvcId = 81;
        chatRoomSvcId = 83;
        privateChatSvcId = 14;
        imSvcId = 5;
        mailSvcId = 3;
        noteSvcId = 46;
        lang = 2;
        regAddr = null;
        usrSuffix = "@carrier6.example";
        fetchAddr = null;
    }
}
