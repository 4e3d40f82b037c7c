// Replaces the outside SNMP library ni.snmplib, which cannot be had: a small working version over snmp4j.
package ni.snmplib;

public class SnmpCommunicationException extends Exception {
    public enum SnmpCommunicationExceptionReason { TIME_OUT }

    private final SnmpCommunicationExceptionReason reason;

    public SnmpCommunicationException(SnmpCommunicationExceptionReason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public SnmpCommunicationExceptionReason getReason() {
        return reason;
    }
}
