/*
 * Fills in the Carrier fields for the Carrier.JORDAN id. Unlike STC, it uses its own imSvcId and
 * mailSvcId. regAddr and fetchAddr stay null.
 */
package fentario.android.carrier;

public class Jordan extends Carrier {
    public Jordan() {
        id = Carrier.JORDAN;
        monetAddr = "carrier7.host.example";
        monetPort = 4018;
        updateAddr = "main.host.example";
        updatePort = 8080;
        webSvcId = 84;
        chatRoomSvcId = 86;
        privateChatSvcId = 14;
        imSvcId = 88;
        mailSvcId = 87;
        noteSvcId = 46;
        systemSvcId = 0;
        sysInforSvcId = 18;
        lang = 2;
        regAddr = null;
        usrSuffix = "@carrier7.example";
        fetchAddr = null;
    }
}
