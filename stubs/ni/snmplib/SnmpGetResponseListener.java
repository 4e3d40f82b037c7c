// Replaces the outside SNMP library ni.snmplib, which cannot be had: a small working version over snmp4j.
package ni.snmplib;

public interface SnmpGetResponseListener {
    void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx);
}
