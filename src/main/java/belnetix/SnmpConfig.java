package belnetix;

/**
 * Global settings shared by every SNMPv3 session.
 */
public class SnmpConfig {
    
    //SNMPv3 authentication algorithm selector
    public static byte AuthAlg = 1; 
    //SNMPv3 privacy algorithm selector
    public static byte PrivAlg = 1; 
}
