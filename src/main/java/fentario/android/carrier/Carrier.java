/*
 * Holds one carrier's endpoints, service ids, language and user-name suffix as public fields,
 * which each subclass constructor fills in. switchCarrier maps a numeric id to the matching
 * subclass, builds a fresh instance and passes it to ConfigProxy.loadCarrier, so the chosen values
 * reach the rest of the program through ConfigProxy. The byte id constants double as indexes into
 * CARRIER_NAME, so the order of the constants and the order of the array must stay aligned.
 */
package fentario.android.carrier;

import fentario.android.config.ConfigProxy;

abstract public class Carrier {
    
    // Carrier id
    public static final byte FENTARIO = 0;
    public static final byte INNER = 1;
    public static final byte DEV28 = 2;
    public static final byte STC = 3;
    public static final byte STC_STAGING = 4;
    public static final byte VIVA = 5;
    public static final byte BAHRAIN = 6;
    public static final byte JORDAN = 7;
    public static final byte ZTE = 8;
    public static final byte VODAFONE = 9;
    public static final byte ETISALAT = 10;
    
    /**
     * Entry n names carrier id n, from 0 to 10. getCarrierName indexes the array directly, so an
     * id below 0 or above 10 throws ArrayIndexOutOfBoundsException.
     */
    public static String[] CARRIER_NAME = {"Fentario", "Fentario Inner", "DEV28", "STC", "STC Staging", "VIVA", "BAHRAIN", "JORDAN", "ZTE", "VODAFONE", "ETISALAT"};
    public static final String getCarrierName(int carrierId) {
        return CARRIER_NAME[carrierId];
    }
    
    /**
     * Service ids differ per carrier. For example, webSvcId is 29 for FENTARIO, 39 for STC and 84
     * for JORDAN.
     */
    public int systemSvcId;
    public int sysInforSvcId;
    public int webSvcId;
    public int chatRoomSvcId;
    public int privateChatSvcId;
    public int imSvcId;
    public int mailSvcId;
    public int noteSvcId;
    public byte lang;
    
    /**
     * 
     * monet configuration info
     * 
     */
    public String monetAddr;
    public int monetPort;
    public String updateAddr;
    public int updatePort;
    
    /**
     * regAddr is null for BAHRAIN, JORDAN, STC, STC_STAGING and VIVA, and set for the other
     * carriers shown.
     */
    public String regAddr;
    public String usrSuffix;
    
    /**
     * Only VIVA sets fetchAddr, and VIVA is also the only carrier whose monetAddr is empty.
     */
    public String fetchAddr;    
    
    /**
     * Each subclass constructor sets id to the same constant that switchCarrier matched to build
     * it.
     */
    public byte id;
    
    public static final void switchCarrier(int carrierId)
    {
        Carrier carrier = null;
        
        switch(carrierId )
        {
            case Carrier.FENTARIO:
            {
                carrier = new Fentario();
                break;
            }
            
            case Carrier.INNER:
            {
                carrier = new FentarioInner();
                break;
            }
            
            case Carrier.DEV28:
            {
                carrier = new DEV28();
                break;
            }
            
            case Carrier.STC:
            {
                carrier = new STC();
                break;
            }
            
            case Carrier.STC_STAGING:
            {
                carrier = new STCStaging();
                break;
            }
            
            case Carrier.VIVA:
            {
                carrier = new VIVA();
                break;
            }
            
            case Carrier.BAHRAIN:
            {
                carrier = new BAHRAIN();
                break;
            }
            
            case Carrier.JORDAN:
            {
                carrier = new Jordan();
                break;
            }
            
            case Carrier.ZTE:
            {
                carrier = new ZTE();
                break;
            }
            
        }
        
        ConfigProxy.loadCarrier(carrier);
    }
}
