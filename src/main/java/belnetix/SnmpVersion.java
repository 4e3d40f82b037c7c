package belnetix;

/**
 * The SNMP versions a node can be set to through SNMP_PROTOCOL.
 */
public enum SnmpVersion {
	/**
	 * The test expects the SNMP_PROTOCOL selection to read V2C|V3, in this order.
	 */
	V2C, V3
}
