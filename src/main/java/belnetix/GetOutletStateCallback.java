/*
 * Collects outlet on/off states from SNMP responses one batch of OIDs at a time, re-sending itself
 * as the listener for each next batch. The queue of batches and the state array are shared by
 * every response of one request. A successful response drops the head batch, then either sends the
 * next one or hands the finished array to the caller's handler.
 */
package belnetix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.LinkedList;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetOutletStateCallback implements SnmpGetResponseListener {
	
	/**
	 * One slot per outlet, sized from node.outletNumber, which GetSysInfoCallback sets. Codes that
	 * are not mapped leave their slot null.
	 */
	String[] state;
	LinkedList<int[][]> outletStateOids = new LinkedList<>();
	
	public GetOutletStateCallback(LinkedList<int[][]> outletStateOids, ServerTechPduNodeMgmt node) {
		this.outletStateOids = outletStateOids;
		this.state = new String[node.outletNumber];
	}

	@Override
	public void onResponse(SnmpPayloadRespBase responseBase, SnmpTransmitCtx ctx) {
		CallbackContext context = (CallbackContext) ctx.userObj;
		NodeCommEventHandler nceh = context.callerCallback;
		ServerTechPduNodeMgmt node = context.node;

		// Error paths return before the try block, so the queue is not advanced and no further
		// batch is sent.
		if (ctx.error != null) {
			if (ctx.error instanceof SnmpCommunicationException) {
				SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
				if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT) {
					nceh.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
					return;
				}
			}
			nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
			return;
		}

		if (responseBase.getErrorIndex() > 0 || responseBase.getErrorStatus() > 0) {
			nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + responseBase.getErrorStatus()));
			return;
		}
		try {
			for (int i = 0; i < responseBase.getVariableNumber(); i++) {
				VariableBinding vb = responseBase.getVariable(i);
				if (node.bSentry4OID) {
					if (vb.getOid().startsWith(new OID(ServerTechConfig.st4OutletState))) {

						int[] tmpOid = vb.getOid().toIntArray();

						// Flattens the last two OID parts, both one-based, into a zero-based slot.
						// With 8 outlets per cord, an OID ending 2.3 gives 8*(2-1)+3-1 = 10.
						int index = node.inputCordOutletNum * ((tmpOid[tmpOid.length - 2]) - 1)
								+ tmpOid[tmpOid.length - 1] - 1;
						int temp = vb.getVariable().toInt();
						if (temp == 0) {
							state[index] = "unknown";
						} else if (temp == 1) {
							state[index] = "On";
						} else if (temp == 2) {
							state[index] = "Off";
						}
					}
				} else {
					if (vb.getOid().startsWith(
							new OID(node.updateOIDByIndex(ServerTechConfig.outletState, 1)))) {

						int[] tmpOid = vb.getOid().toIntArray();

						// Same flattening per phase. Codes 1 and 9 mean On and 0 and 8 mean Off;
						// any other code leaves the slot untouched.
						int index = node.phaseOutletNum * ((tmpOid[tmpOid.length - 2]) - 1) + tmpOid[tmpOid.length - 1]
								- 1;
						int temp = vb.getVariable().toInt();
						if (temp == 1 || temp == 9) {
							state[index] = "On";
						} else if (temp == 0 || temp == 8) {
							state[index] = "Off";
						}
					}
				}
			}				
		} finally {
			// Runs even if parsing throws, so the head batch is dropped and the chain moves on.
			outletStateOids.removeFirst();
			if (outletStateOids.isEmpty()) {
				nceh.handleEvent(state, null);
			} else {
				try {
					// Reusing this listener and context sends the next response into the same
					// state array.
					node.snmp.get(outletStateOids.getFirst(), this, context);
				} catch (Exception e) {
					nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
				}
			}
		}
	}
}
