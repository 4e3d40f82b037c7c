// Replaces the outside SNMP library ni.snmplib, which cannot be had: a small working version over snmp4j.
package ni.snmplib;

import java.io.IOException;

import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

/**
 * Library-wide set-up and tear-down. init registers the authentication and privacy protocols
 * (MD5 and SHA beside snmp4j's defaults) and the one user-based security model that every
 * SNMPv3 session of the process shares; fina removes that security model again.
 */
public class SnmpBaseImpl {
    private static USM usm;

    public static synchronized void init() throws IOException {
        SecurityProtocols protocols = SecurityProtocols.getInstance().addDefaultProtocols();
        protocols.addAuthenticationProtocol(new AuthMD5());
        protocols.addAuthenticationProtocol(new AuthSHA());
        usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);
        SecurityModels.getInstance().addSecurityModel(usm);
    }

    public static synchronized void fina() throws IOException {
        if (usm != null) {
            SecurityModels.getInstance().removeSecurityModel(new Integer32(usm.getID()));
            usm = null;
        }
    }
}
