/*
 * Sums the input-power readings from one SNMP get and reports the total to the caller's handler as
 * InstantaneousPowerData. Any transport error, SNMP error status or unexpected OID is reported as
 * an exception instead.
 */
package belnetix;

import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetInstantaneousPowerCallback implements SnmpGetResponseListener {

    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        CallbackContext context = (CallbackContext) ctx.userObj;
        NodeCommEventHandler nceh = context.callerCallback;
        ServerTechPduNodeMgmt node = context.node;
        int i;
        int power = 0;
        // A timeout becomes a communication failure; any other transport error becomes an
        // operation failure.
        if (ctx.error != null) {
            if (ctx.error instanceof SnmpCommunicationException) {
                SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
                if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT) {
                    nceh.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
                    return;
                }
            }
            nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
        } else {
            if (response.getErrorIndex() <= 0 && response.getErrorStatus() <= 0) {

                for (i = 0; i < response.getVariableNumber(); i++) {
                    VariableBinding vb = response.getVariable(i);
                    // The Sentry4 flag decides which single OID prefix is accepted. Any other
                    // binding in the response discards the sum and reports a wrong-OID failure.
                    if (node.bSentry4OID) {
                        if (vb.getOid().startsWith(new OID(ServerTechConfig.st4InputCordActivePower))) {
                            power += vb.getVariable().toInt();
                        } else {
                            nceh.handleEvent(null, new PluginOperationFailedException("wrong OID " + vb.getOid().toString() + " is returned"));
                            return;
                        }
                    } else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.infeedPower, 1)))) {
                        // Power from all inputs is summed. A response with no bindings reports a
                        // total of 0 as a success.
                        power += vb.getVariable().toInt();
                    } else {
                        nceh.handleEvent(null, new PluginOperationFailedException("wrong OID " + vb.getOid().toString() + " is returned"));
                        return;
                    }
                }
                InstantaneousPowerData insPower = new InstantaneousPowerData();
                insPower.data = power;
                nceh.handleEvent(insPower, null);

                return;
            }
            // Reached only when the response carries a non-zero SNMP error index or status.
            nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + response.getErrorStatus()));
        }
    }
}
