package fentario.android.carrier;

/**
 * Carrier.DEV28 settings. Every field except id holds the same value as in Fentario.
 */
public class DEV28 extends Carrier {
    public DEV28() {
        id = Carrier.DEV28;
        monetAddr = "main.host.example";
        monetPort = 4018;
        updateAddr = "main.host.example";
        updatePort = 8080;
        systemSvcId = 0;
        webSvcId = 29;
        chatRoomSvcId = 31;
        privateChatSvcId = 14;
        imSvcId = 5;
        mailSvcId = 3;
        noteSvcId = 32;
        sysInforSvcId = 18;
        lang = 0;
        regAddr = "http://main.host.example:8080/regweb";
        usrSuffix = "@users.example";
        fetchAddr = null;
    }
}
