/*
 * Turns the reply to an enumeration query into one NodeInfo per tower or unit and hands that array
 * to the caller's handler. onResponse first screens out transport and SNMP errors. The node's
 * bSentry4OID flag then selects one of two parallel handlers, which differ in their OID set and
 * capability bits. Each handler reads the unit count, firmware and MAC from the first reply. For
 * each unit it then sends two more requests through node.snmp.synGet: one for model, cord count,
 * serial and outlet capabilities, and one for the outlet count of each cord. Inside the handlers,
 * failures are reported as PluginOperationFailedException instead of as a partial list.
 */
package belnetix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeInfo;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class EnumerationDevicesCallback implements SnmpGetResponseListener {

	/**
	 * Firmware and MAC stay null if their bindings are absent, and they are applied only to the
	 * first tower.
	 */
	private void handleSentry3OID(SnmpPayloadRespBase response, NodeCommEventHandler nceh, ServerTechPduNodeMgmt node) {
		try {
			int towerCount = -1;
			String firmware = null;
			String macAddress = null;
			for ( int i = 0; i < response.getVariableNumber(); i++){
				VariableBinding vb = response.getVariable(i);
				// An exception value on the count binding makes this test fail, so that binding
				// falls through to the other prefix tests. If no count is read, towerCount stays
				// -1, the array allocation below throws, and the result is the generic failure
				// event.
				if (vb.getOid().startsWith(new OID(ServerTechConfig.towerCount)) && !vb.isException())
					towerCount = vb.getVariable().toInt();
				else if (vb.getOid().startsWith(new OID(ServerTechConfig.firmwareVer)))
					firmware = vb.getVariable().toString();
				else if (vb.getOid().startsWith(new OID(ServerTechConfig.IfPhysAddress)))
					macAddress = vb.getVariable().toString();
				else{
					nceh.handleEvent(null, new PluginOperationFailedException("wrong OID is returned"));
					return;
				}
			}
			// Entry k describes index k+1: dnIndex is 0-based, while the index passed to
			// updateOIDByIndex is dnIndex+1.
			NodeInfo [] nodeList = new NodeInfo[towerCount];
			int dnIndex = 0;
			while(dnIndex < towerCount){
				int [][]oids = { 
					node.updateOIDByIndex(ServerTechConfig.towerModelNumberFirst, 1,dnIndex+1),
					node.updateOIDByIndex(ServerTechConfig.towerInfeedCountFirst, 1,dnIndex+1),
					node.updateOIDByIndex(ServerTechConfig.serialNumberFirst, 1,dnIndex+1),
					node.updateOIDByIndex(ServerTechConfig.outletCapabilitiesFirst, 3,dnIndex+1)
				};		
				// A second, per-tower request; its response r is read directly instead of through
				// a callback.
				SnmpPayloadRespBase r = node.snmp.synGet(oids);
				if (r.getErrorIndex() > 0 || r.getErrorStatus()>0){
			    	nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + r.getErrorStatus()));
			    	return;
				}
				
				// instantPower, realTimeMonitoring
				// outletMonitoring, outletControl
				NodeInfo info = new NodeInfo();
				info.sysInfo = new NodeSysInfo();
				info.caps = new NodeCapabilities();
				
				int infeedCount = -1;
				
				// This loop has no else branch, so unexpected bindings are ignored. A model
				// binding that carries an exception leaves deviceType and deviceModel as
				// NodeSysInfo built them.
				for ( int i = 0; i < r.getVariableNumber(); i++){
					VariableBinding vb = r.getVariable(i);
					if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.towerModelNumberFirst, 1,dnIndex+1))) && !vb.isException()) {
		    			info.sysInfo.deviceType = "PDU";
		    			info.sysInfo.deviceModel = "Server Technology " + vb.getVariable().toString() + " PDU";
					} else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.towerInfeedCountFirst, 1,dnIndex+1)))) {
						infeedCount = vb.getVariable().toInt();
					} else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.serialNumberFirst, 1,dnIndex+1)))) {
						info.sysInfo.assetTag = vb.getVariable().toString();
					} else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.outletCapabilitiesFirst, 3,dnIndex+1)))) {
						String capRaw = vb.getVariable().toString();
						// capabilities is indexed by the ServerTechConfig bit constants. A string
						// shorter than an index throws StringIndexOutOfBoundsException, which is
						// caught below as an enumeration failure.
						String capabilities = ServerTechConfig.toBinaryString(capRaw);
						NodeCapabilities pduNodeCapabilities = new NodeCapabilities();
						pduNodeCapabilities.addCapability(ServerTechConfig.instantPower);
						pduNodeCapabilities.addCapability(ServerTechConfig.realTimeMonitoring);
						
						// Every tower gets instantPower and realTimeMonitoring. The power-control
						// bit adds monitoring, control and on/off events, and any of the load,
						// voltage or power bits adds realTimeOutletMonitoring.
						if (capabilities.charAt(ServerTechConfig.BIT_ON_SENSE) == '1')
							pduNodeCapabilities.addCapability(ServerTechConfig.outletMonitoring);
						if (capabilities.charAt(ServerTechConfig.POWER_CONTROL) == '1') {
							pduNodeCapabilities.addCapability(ServerTechConfig.outletMonitoring);
							pduNodeCapabilities.addCapability(ServerTechConfig.outletControl);
							pduNodeCapabilities.addCapability(ServerTechConfig.outletOnEvent);
							pduNodeCapabilities.addCapability(ServerTechConfig.outletOffEvent);
						}
						if (capabilities.charAt(ServerTechConfig.OUTLET_LOAD) == '1' || capabilities.charAt(ServerTechConfig.OUTLET_VOLTAGE) == '1' || capabilities.charAt(ServerTechConfig.OUTLET_POWER) == '1')
							pduNodeCapabilities.addCapability(ServerTechConfig.realTimeOutletMonitoring);
						
						info.caps.addCapabilities(pduNodeCapabilities);
					}
				}
				
				// The first tower takes the firmware and MAC read from the first reply and uses
				// the MAC as its platform id. Later towers are identified as DN_PREFIX plus their
				// serial, which also becomes their distinguished name.
				if (dnIndex == 0) {
	    			info.sysInfo.nodeFirmwareVer = firmware;
	    			info.sysInfo.nodeMacAddress = macAddress;
	    			info.sysInfo.nodePlatformId = macAddress;
				} else {
					info.sysInfo.nodePlatformId = ServerTechPduNodeMgmt.DN_PREFIX + info.sysInfo.assetTag;
					info.sysInfo.distinguishedName = info.sysInfo.nodePlatformId;
				}
				
				// Builds one OID per cord: each copy from updateOIDByIndex has its last element
				// overwritten with the 1-based cord number, so infeedCount 2 yields OIDs ending in
				// 1 and 2. An unread count of -1 throws here.
				int [][]InfeedOutletOid = new int [infeedCount][];
	        	for (int i = 0; i < infeedCount; i++ ) {
	       			InfeedOutletOid[i] = node.updateOIDByIndex(ServerTechConfig.infeedOutletFirstCount,2,dnIndex+1,true);
	       			InfeedOutletOid[i][InfeedOutletOid[i].length-1] = i+1;
	        	}
	        	r = node.snmp.synGet(InfeedOutletOid);
				if (r.getErrorIndex() > 0 || r.getErrorStatus()>0){
			    	nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + r.getErrorStatus()));
			    	return;
				}
				int outletCount = 0;
				for (int i = 0; i < r.getVariableNumber(); i++){
					VariableBinding vb = r.getVariable(i);
					// Cord counts are summed into the tower's outlet total; for example, cords
					// reporting 8 and 12 give outletNumber 20. Bindings with exceptions or other
					// prefixes add nothing.
					if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.infeedOutletCount, 1, dnIndex+1))) && !vb.isException() )
						outletCount += vb.getVariable().toInt();
				}
				
	            info.sysInfo.outletNumber = outletCount;
	            nodeList[dnIndex++] = info;
			}
        	
	        // Only reached when every tower succeeded, so the caller never receives a partly
	        // filled array.
	        nceh.handleEvent(nodeList, null);
		} catch (Exception e) {
	    	// Any exception thrown in the try block is logged at debug level and reported with a
	    	// generic message.
	    	PluginLogger.debug("Failed to enumerate device(s). Error message :" + e.getMessage());
	    	nceh.handleEvent(null, new PluginOperationFailedException("Failed to enumerate device(s)"));
		}
	}
	
	/**
	 * Sentry4 counterpart of handleSentry3OID, using the unit, input-cord and product-serial OIDs.
	 * Firmware and MAC default to empty strings instead of null.
	 */
	private void handleSentry4OID(SnmpPayloadRespBase response, NodeCommEventHandler nceh, ServerTechPduNodeMgmt node) {
		try {
			int unitCount = -1;
			String firmware = "";
			String macAddress = "";
			for ( int i = 0; i < response.getVariableNumber(); i++){
				VariableBinding vb = response.getVariable(i);
				// Same fall-through rule as the Sentry3 count: an unread unit count stays -1, and
				// the allocation below fails.
				if (vb.getOid().startsWith(new OID(ServerTechConfig.st4SystemUnitCount)) && !vb.isException())
					unitCount = vb.getVariable().toInt();
				else if (vb.getOid().startsWith(new OID(ServerTechConfig.st4SystemFirmwareVersion)))
					firmware = vb.getVariable().toString();
				else if (vb.getOid().startsWith(new OID(ServerTechConfig.IfPhysAddress)))
					macAddress = vb.getVariable().toString();
				else{
					nceh.handleEvent(null, new PluginOperationFailedException("wrong OID is returned"));
					return;
				}
			}
			NodeInfo [] nodeList = new NodeInfo[unitCount];
			int dnIndex = 0;
			while(dnIndex < unitCount){
				int [][]oids = { 
					node.updateOIDByIndex(ServerTechConfig.st4UnitModelFirst, 1, dnIndex+1),
					node.updateOIDByIndex(ServerTechConfig.st4UnitInputCordCountFirst, 1, dnIndex+1),
					node.updateOIDByIndex(ServerTechConfig.st4UnitProductSNFirst, 1, dnIndex+1),
					node.updateOIDByIndex(ServerTechConfig.st4OutletCapabilitiesFirst, 3, dnIndex+1)
				};		
				SnmpPayloadRespBase r = node.snmp.synGet(oids);
				if (r.getErrorIndex() > 0 || r.getErrorStatus()>0){
			    	nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + r.getErrorStatus()));
			    	return;
				}
				
				// instantPower, realTimeMonitoring
				// outletMonitoring, outletControl
				NodeInfo info = new NodeInfo();
				info.sysInfo = new NodeSysInfo();
				info.caps = new NodeCapabilities();
				
				int infeedCount = -1;
				
				for ( int i = 0; i < r.getVariableNumber(); i++){
					VariableBinding vb = r.getVariable(i);
					if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.st4UnitModelFirst, 1, dnIndex+1))) && !vb.isException()) {
		    			info.sysInfo.deviceType = "PDU";
		    			info.sysInfo.deviceModel = "Server Technology " + vb.getVariable().toString() + " PDU";
					} else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.st4UnitInputCordCountFirst, 1, dnIndex+1)))) {
						infeedCount = vb.getVariable().toInt();
					} else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.st4UnitProductSNFirst, 1, dnIndex+1)))) {
						info.sysInfo.assetTag = vb.getVariable().toString();
					} else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.st4OutletCapabilitiesFirst, 3, dnIndex+1)))) {
						String capRaw = vb.getVariable().toString();
						String capabilities = ServerTechConfig.toBinaryString(capRaw);
						NodeCapabilities pduNodeCapabilities = new NodeCapabilities();
						pduNodeCapabilities.addCapability(ServerTechConfig.instantPower);
						pduNodeCapabilities.addCapability(ServerTechConfig.realTimeMonitoring);
						
						// The Sentry4 switched bit adds monitoring and on/off events but no
						// outletControl. The POPS bit alone adds realTimeOutletMonitoring.
						if (capabilities.charAt(ServerTechConfig.S4_BIT_ON_SWITCHED) == '1') {
							pduNodeCapabilities.addCapability(ServerTechConfig.outletMonitoring);
							pduNodeCapabilities.addCapability(ServerTechConfig.outletOnEvent);
							pduNodeCapabilities.addCapability(ServerTechConfig.outletOffEvent);
						}
						
						if (capabilities.charAt(ServerTechConfig.S4_BIT_ON_POPS) == '1')
							pduNodeCapabilities.addCapability(ServerTechConfig.realTimeOutletMonitoring);
						
						info.caps.addCapabilities(pduNodeCapabilities);
					}
				}
				
				if (dnIndex == 0) {
	    			info.sysInfo.nodeFirmwareVer = firmware;
	    			info.sysInfo.nodeMacAddress = macAddress;
	    			// Without a MAC binding, macAddress keeps its empty default, so the unit's
	    			// serial becomes the platform id instead.
	    			if (macAddress.length() == 0)
	    				info.sysInfo.nodePlatformId = info.sysInfo.assetTag;
	    			else
	    				info.sysInfo.nodePlatformId = macAddress;
				} else {
					info.sysInfo.nodePlatformId = ServerTechPduNodeMgmt.DN_PREFIX + info.sysInfo.assetTag;
					info.sysInfo.distinguishedName = info.sysInfo.nodePlatformId;
				}
				
				int [][]InfeedOutletOid = new int [infeedCount][];
	        	for (int i = 0; i < infeedCount; i++ ) {
	       			// Built as in the Sentry3 path, with the cord number written into the last
	       			// element.
	       			InfeedOutletOid[i] = node.updateOIDByIndex(ServerTechConfig.st4InputCordOutletCountFirst, 2, dnIndex+1,true);
	       			InfeedOutletOid[i][InfeedOutletOid[i].length-1] = i+1;
	        	}
	        	r = node.snmp.synGet(InfeedOutletOid);
				if (r.getErrorIndex() > 0 || r.getErrorStatus()>0){
			    	nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + r.getErrorStatus()));
			    	return;
				}
				int outletCount = 0;
				for (int i = 0; i < r.getVariableNumber(); i++){
					VariableBinding vb = r.getVariable(i);
					// The request holds only this unit's cords, so the column itself is the prefix.
					if (vb.getOid().startsWith(new OID(ServerTechConfig.st4InputCordOutletCount)) && !vb.isException() )
						outletCount += vb.getVariable().toInt();
				}
				
	            info.sysInfo.outletNumber = outletCount;
	            nodeList[dnIndex++] = info;
			}
        	
	        nceh.handleEvent(nodeList, null);
		} catch (Exception e) {
	    	PluginLogger.debug("Failed to enumerate device(s). Error message :" + e.getMessage());
	    	nceh.handleEvent(null, new PluginOperationFailedException("Failed to enumerate device(s)"));
		}
	}
	/**
	 * Entry point for the enumeration reply; it expects a CallbackContext as the transmit
	 * context's user object.
	 */
	public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
		CallbackContext context = (CallbackContext)ctx.userObj;
		NodeCommEventHandler nceh = context.callerCallback;
		ServerTechPduNodeMgmt node = context.node;
        if(ctx.error != null)
        {
            if(ctx.error instanceof SnmpCommunicationException)
            {
            	SnmpCommunicationException e = (SnmpCommunicationException)ctx.error;
            	// A timeout maps to PluginCommunicationException and every other transport error
            	// to PluginOperationFailedException, the same way ConnectCallback does.
            	if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT)
            		nceh.handleEvent(null,new PluginCommunicationException(ctx.error.getMessage()) );
            	else
            		nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
            }
            else
        	    nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
            return;
        }
        // A positive error index or status on the first reply stops here, before any per-unit
        // request is sent.
        if (response.getErrorIndex() > 0 || response.getErrorStatus()>0){
    	    nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + response.getErrorStatus()));    	    
        } else {
        	// The flag on the node, not the content of the reply, selects the OID family used for
        	// every later request.
        	if (node.bSentry4OID) {
        		handleSentry4OID(response, nceh, node);
        	} else {
        		handleSentry3OID(response, nceh, node);
        	}
		}
	}

}
