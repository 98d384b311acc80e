/*
 * Fills in the Carrier fields for Carrier.ZTE. It keeps Fentario's service ids and language, but
 * monetAddr, updateAddr and regAddr all point at one literal IP address.
 */
package fentario.android.carrier;

public class ZTE extends Carrier {
    public ZTE() {
        id = Carrier.ZTE;
        monetAddr = "203.0.113.10";
        monetPort = 4018;
        updateAddr = "203.0.113.10";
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
        regAddr = "http://203.0.113.10:8080/regweb";
        usrSuffix = "@carrier8";
        fetchAddr = null;
    }
}
