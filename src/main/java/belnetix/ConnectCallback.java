/*
 * Handles the reply to a node's connection probe. Transport errors and SNMP error statuses become
 * plugin exceptions. Otherwise each returned binding is matched by OID prefix and copied into the
 * model, cord-count and phase fields of the ServerTechPduNodeMgmt. The node's bSentry4OID flag
 * picks which set of prefixes is expected. The result goes back to the NodeCommEventHandler
 * carried in the CallbackContext user object, either as true or as a null result with an
 * exception.
 */
package belnetix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class ConnectCallback implements
		SnmpGetResponseListener {

	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
		// The request must have been sent with a CallbackContext as its user object, or this cast
		// throws ClassCastException.
		CallbackContext context = (CallbackContext)ctx.userObj;
		NodeCommEventHandler nceh = context.callerCallback;
		ServerTechPduNodeMgmt node = context.node;
        if(ctx.error != null)
        {
            if(ctx.error instanceof SnmpCommunicationException)
            {
            	SnmpCommunicationException e = (SnmpCommunicationException)ctx.error;
            	// Only a timeout is reported as a communication failure; any other SNMP
            	// communication reason, and any other error type, counts as a failed operation.
            	if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT)
            		nceh.handleEvent(null,new PluginCommunicationException(ctx.error.getMessage()) );
            	else
            		nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
            }
            else
        	    nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
            return;
        }
        // A positive error index or error status fails the whole reply, and only the status is put
        // in the message.
        if (response.getErrorIndex() > 0 || response.getErrorStatus()>0){
    	    nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + response.getErrorStatus()));    	    
        } else {
        	if (node.bSentry4OID) {
    			try {
    				for ( int i = 0; i < response.getVariableNumber(); i++) {
    					VariableBinding vb = response.getVariable(i);
    					if (vb.isException()) {
    						nceh.handleEvent(null, new PluginOperationFailedException("wrong OID is returned"));
    						return;
    					}
    					// startsWith matches the column OID itself or any OID under it. A binding
    					// outside the three expected columns aborts without the success event.
    					if (vb.getOid().startsWith(new OID(ServerTechConfig.st4UnitModel))) {
    						node.model = vb.getVariable().toString();
    					} else if (vb.getOid().startsWith(new OID(ServerTechConfig.st4UnitInputCordCount))) {
    						node.inputCordCount = vb.getVariable().toInt();
    					} else if (vb.getOid().startsWith(new OID(ServerTechConfig.st4InputCordPhaseCount))) {
    						node.phaseNumber = vb.getVariable().toInt();
    					} else {
    						nceh.handleEvent(null, new PluginOperationFailedException("wrong OID is returned"));
    						return;
    					}
    				}
        		} catch (Exception e) {
    				// Conversion errors, such as toInt on a non-numeric value, land here.
    				nceh.handleEvent(null, new PluginOperationFailedException("Invalide response from device. Error message: "+e.getMessage()));
    				return;
    			}
        	} else {
        		try {
    				for ( int i = 0; i < response.getVariableNumber(); i++) {
    					VariableBinding vb = response.getVariable(i);
    					if (vb.isException()) {
    						nceh.handleEvent(null, new PluginOperationFailedException("wrong OID is returned"));
    						return;
    					}
    					
    					// The non-Sentry4 branch matches tower OIDs adjusted by updateOIDByIndex
    					// with 1. It stores the infeed count as phaseNumber and leaves
    					// inputCordCount untouched.
    					if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.towerModelNumberFirst, 1) ))) {
    						node.model = vb.getVariable().toString();
    					} else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.towerInfeedCountFirst, 1)))) {
    						node.phaseNumber = vb.getVariable().toInt();
    					} else {
    						nceh.handleEvent(null, new PluginOperationFailedException("wrong OID is returned"));
    						return;
    					}
    				}
        		} catch (Exception e) {
    				nceh.handleEvent(null, new PluginOperationFailedException("Invalide response from device. Error message: "+e.getMessage()));
    				return;
    			}
        	}

		    // Reached only when every binding matched an expected prefix.
		    nceh.handleEvent(true,null);
        }
	}
}
