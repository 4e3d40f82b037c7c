/*
 * Pairs the caller's event handler with the node that an SNMP callback reports on.
 */
package belnetix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class CallbackContext {
	public NodeCommEventHandler callerCallback;
	public ServerTechPduNodeMgmt node;
}
