// Replaces the outside SNMP library ni.snmplib, which cannot be had: a small working version over snmp4j.
package ni.snmplib;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * Decodes an SNMPv1 trap message: SEQUENCE { version, community, Trap-PDU }.
 */
public class SnmpTrapParser {
    private final PDUv1 trap = new PDUv1();

    public SnmpTrapParser(byte[] message) throws IOException {
        BERInputStream in = new BERInputStream(ByteBuffer.wrap(message));
        BER.decodeHeader(in, new BER.MutableByte());
        new Integer32().decodeBER(in);
        new OctetString().decodeBER(in);
        trap.decodeBER(in);
    }

    public int getGenericTrap() {
        return trap.getGenericTrap();
    }

    public int getSpecificTrap() {
        return trap.getSpecificTrap();
    }

    public OID getEnterpriseID() {
        return trap.getEnterprise();
    }

    public String getAgentAddr() {
        return trap.getAgentAddress().toString();
    }

    public VariableBinding getVariable(int i) {
        return trap.get(i);
    }
}
