/*
 * Fills in the Carrier fields for the Carrier.STC id. STCStaging keeps most of these values but
 * uses its own monetAddr and webSvcId. regAddr and fetchAddr stay null.
 */
package fentario.android.carrier;

public class STC extends Carrier {
    
    public STC() {
        id = Carrier.STC;
        
        monetAddr = "carrier3.host.example";
        monetPort = 4018;
        updateAddr = "main.host.example";
        updatePort = 8080;
        webSvcId = 39;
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
