/*
 * Fills in the Carrier fields for the Carrier.INNER id with the same values as Fentario, except
 * that monetAddr is a literal LAN IP address instead of the shared host name.
 */
package fentario.android.carrier;

public class FentarioInner extends Carrier {
    public FentarioInner() {
        id = Carrier.INNER;
        monetAddr = "192.168.1.16";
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
