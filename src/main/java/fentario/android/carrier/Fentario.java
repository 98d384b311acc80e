package fentario.android.carrier;

/**
 * Carrier.FENTARIO settings. FentarioInner differs only in id and monetAddr, and DEV28 differs only in
 * id.
 */
public class Fentario extends Carrier {

    public Fentario() { 
        id = Carrier.FENTARIO;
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
