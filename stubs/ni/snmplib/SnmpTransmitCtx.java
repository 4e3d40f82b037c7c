// Replaces the outside SNMP library ni.snmplib, which cannot be had: a small working version over snmp4j.
package ni.snmplib;

/**
 * Travels with an asynchronous request: userObj is the caller's context, error is set when no
 * response could be had.
 */
public class SnmpTransmitCtx {
    public Object userObj;
    public Exception error;
}
