/*
 * Turns one SNMP get of outlet capability bits into a NodeCapabilities set, which always includes
 * instant power and real-time monitoring. It also records on the node whether outlets are switched
 * and whether they report per-outlet readings. The node flags are only ever set to true here,
 * never cleared, and later code can branch on them. Errors reach the caller's handler as plugin
 * exceptions instead of a result.
 */
package belnetix;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetNodeCapabilitiesCallback implements SnmpGetResponseListener {

    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        CallbackContext context = (CallbackContext) ctx.userObj;
        NodeCommEventHandler nceh = context.callerCallback;
        ServerTechPduNodeMgmt node = context.node;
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
        } else if (response.getErrorIndex() <= 0 && response.getErrorStatus() <= 0) {
            NodeCapabilities pduNodeCapabilities = new NodeCapabilities();
            // These two are added before any binding is read, so even a response with no bindings
            // yields a non-empty set.
            pduNodeCapabilities.addCapability(ServerTechConfig.instantPower);
            pduNodeCapabilities.addCapability(ServerTechConfig.realTimeMonitoring);
            try {
                for (int i = 0; i < response.getVariableNumber(); i++) {
                    VariableBinding vb = response.getVariable(i);
                    // Sentry4 units are read through a different OID and bit layout. Their path
                    // adds no outletControl, only monitoring and on/off events for switched
                    // outlets.
                    if (node.bSentry4OID) {                  
                        if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.st4OutletCapabilitiesFirst,3)))) {              
                            String capRaw = vb.getVariable().toString();                    
                            // The raw value becomes a string of '0' and '1' characters, which is
                            // read at fixed bit positions.
                            String capabilities  = ServerTechConfig.toBinaryString(capRaw); 
                            if (capabilities.charAt(ServerTechConfig.S4_BIT_ON_SWITCHED) == '1') {
                                    pduNodeCapabilities.addCapability(ServerTechConfig.outletMonitoring);
                                    pduNodeCapabilities.addCapability(ServerTechConfig.outletOnEvent);
                                    pduNodeCapabilities.addCapability(ServerTechConfig.outletOffEvent);
                                    node.switched = true;
                            }
                            if (capabilities.charAt(ServerTechConfig.S4_BIT_ON_POPS) == '1') {
                                    pduNodeCapabilities.addCapability(ServerTechConfig.realTimeOutletMonitoring);
                                    node.pops = true;
                            }
                        }
                    } else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.outletCapabilities, 1)))) {
                        String capRaw = vb.getVariable().toString();
                    
                        String capabilities  = ServerTechConfig.toBinaryString(capRaw);
                        
                        if (capabilities.charAt(ServerTechConfig.BIT_ON_SENSE) == '1') {
                            pduNodeCapabilities.addCapability(ServerTechConfig.outletMonitoring);
                        }
                        if (capabilities.charAt(ServerTechConfig.POWER_CONTROL) == '1') {
                            pduNodeCapabilities.addCapability(ServerTechConfig.outletMonitoring);
                            pduNodeCapabilities.addCapability(ServerTechConfig.outletControl);
                            pduNodeCapabilities.addCapability(ServerTechConfig.outletOnEvent);
                            pduNodeCapabilities.addCapability(ServerTechConfig.outletOffEvent);
                             node.switched = true;
                        }
                        if (capabilities.charAt(ServerTechConfig.OUTLET_LOAD) == '1' || capabilities.charAt(ServerTechConfig.OUTLET_VOLTAGE) == '1' || capabilities.charAt(ServerTechConfig.OUTLET_POWER) == '1') {
                            pduNodeCapabilities.addCapability(ServerTechConfig.realTimeOutletMonitoring);
                            node.pops = true;
                        }
                    }
                }
            } catch (Exception e) {
                nceh.handleEvent(null, new PluginOperationFailedException("Invalide response from device. "
                        + "Error message: " + e.getMessage()));        
                return;
            }
            nceh.handleEvent(pduNodeCapabilities, null);
            return;
        }
        // Reached only when the response carries a non-zero SNMP error index or status.
        nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + response.getErrorStatus()));
    }
}
