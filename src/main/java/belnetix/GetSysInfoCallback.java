/*
 * Builds a NodeSysInfo from the device's identity response and records the outlet layout on the
 * node for later callbacks. It reads the serial number and outlet counts, using the Sentry4 or the
 * older OIDs depending on node.bSentry4OID. When node.distinguishedIndex is 1, it also makes
 * blocking SNMP requests for firmware version and MAC address and derives the platform id from
 * them. Otherwise the id is built from the serial number. Errors at any step go to the caller's
 * handler and stop processing.
 */
package belnetix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetSysInfoCallback implements SnmpGetResponseListener {

	@Override
	public void onResponse(SnmpPayloadRespBase responseBase, SnmpTransmitCtx ctx) {
		CallbackContext context = (CallbackContext) ctx.userObj;
		NodeCommEventHandler nceh = context.callerCallback;
		ServerTechPduNodeMgmt node = context.node;

		if (ctx.error != null) {
			if (ctx.error instanceof SnmpCommunicationException) {
				SnmpCommunicationException e = (SnmpCommunicationException) ctx.error;
				if (e.getReason() == SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT) {
					nceh.handleEvent(null,new PluginCommunicationException(ctx.error.getMessage()));
					return;
				}
			}
			nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
			return;
		}

		if (responseBase.getErrorIndex() > 0 || responseBase.getErrorStatus() > 0) {
			nceh.handleEvent(null,
					new PluginOperationFailedException("Response error:" + responseBase.getErrorStatus()));
			return;
		}
		
		NodeSysInfo info = new NodeSysInfo();
		info.deviceType = "PDU";
		info.deviceModel = "Server Technology " + node.model + " PDU";
		
		try {
			int outletCount = 0;
			for (int i = 0; i < responseBase.getVariableNumber(); i++) {
				VariableBinding vb = responseBase.getVariable(i);
				
				if (node.bSentry4OID) {
					if (vb.getOid().startsWith(new OID(ServerTechConfig.st4UnitProductSN))) {
						info.assetTag = vb.getVariable().toString();
					} else if (vb.getOid().startsWith(new OID(ServerTechConfig.st4InputCordOutletCount))) {
						// Each matching binding adds to the total, so a unit that reports several
						// counts gets their sum.
						outletCount += vb.getVariable().toInt();
					}
					
				} else {
					
					if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.serialNumberFirst, 1)))) {
						info.assetTag = vb.getVariable().toString();
					}
					else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.infeedOutletCount, 1)))) {
						outletCount += vb.getVariable().toInt();
					}
				}
			}
			
			if(node.distinguishedIndex != 1) {			
				// The serial number is read in the loop above, so it is available here for the
				// prefixed id.
				info.nodePlatformId = ServerTechPduNodeMgmt.DN_PREFIX + info.assetTag;
				info.distinguishedName = info.nodePlatformId;
			} else {
				SnmpPayloadRespBase sysInfoResponse;
				if (node.bSentry4OID) {
					// On Sentry4, firmware comes from its own request. The next request replaces
					// sysInfoResponse, so only that response's bindings reach the loop below.
					sysInfoResponse = node.snmp.synGet(new int[][] { ServerTechConfig.st4SystemFirmwareVersion });
					for (int i = 0; i < sysInfoResponse.getVariableNumber(); i++) {
						VariableBinding vb = sysInfoResponse.getVariable(i);
						if (vb.getOid().startsWith(new OID(ServerTechConfig.st4SystemFirmwareVersion))) {
							info.nodeFirmwareVer = vb.getVariable().toString();
						}
					}
					sysInfoResponse = node.snmp.synGet(new int[][] { 
						ServerTechConfig.IfPhysAddressFirst,
						ServerTechConfig.st4UnitProductSNFirst
					});					
				} else {
					// Get-next returns the bindings that follow these OIDs, and the loop below
					// matches them by prefix.
					sysInfoResponse = node.snmp.synGetNext(new int[][] { 
						ServerTechConfig.firmwareVer, 
						ServerTechConfig.IfPhysAddressFirst 
					});
				}
			
				// A response that carries an error status is reported as a failure, and no info is
				// delivered.
				if (sysInfoResponse.getErrorIndex() > 0 || sysInfoResponse.getErrorStatus() > 0) {
					nceh.handleEvent(null,new PluginOperationFailedException("Response error:" + sysInfoResponse.getErrorStatus()));
					return;
				}				
				
				for (int i = 0; i < sysInfoResponse.getVariableNumber(); i++) {
					VariableBinding vb = sysInfoResponse.getVariable(i);
					if (vb.getOid().startsWith(new OID(ServerTechConfig.IfPhysAddress))) {
						// An empty MAC string makes the serial number the platform id.
						if (!vb.getVariable().toString().toUpperCase().equals("")) {
							info.nodeMacAddress = vb.getVariable().toString().toUpperCase();
							if(info.nodeMacAddress.length() == 0){
								info.nodePlatformId = info.assetTag;
							}else{
								info.nodePlatformId = info.nodeMacAddress;
							}
						} else {
							info.nodePlatformId = info.assetTag;
						}
					} else if (vb.getOid().startsWith(new OID(ServerTechConfig.firmwareVer))) {
						info.nodeFirmwareVer = vb.getVariable().toString();
					} else if (vb.getOid().startsWith(new OID(ServerTechConfig.st4UnitProductSNFirst))) {
						// Prefers a MAC read earlier in this response and otherwise falls back to
						// the serial number.
						if (info.nodeMacAddress == null || info.nodeMacAddress.length() == 0) {
							info.nodePlatformId = info.assetTag;
						} else {
							info.nodePlatformId = info.nodeMacAddress;
						}
					} else if (vb.getOid().startsWith(new OID(ServerTechConfig.st4SystemFirmwareVersion))) {
						info.nodeFirmwareVer = vb.getVariable().toString();
					}
				}
			}
			
			info.outletNumber = outletCount;
			info.phaseNumber = node.phaseNumber;
			node.outletNumber = info.outletNumber;
			// Integer division. For example, 24 outlets over 3 phases gives 8 per phase, and over
			// 2 cords gives 12 per cord. These counts feed the index formula in
			// GetOutletStateCallback. A zero divisor throws ArithmeticException, which the catch
			// below reports.
			node.phaseOutletNum = node.outletNumber / node.phaseNumber;
			node.inputCordOutletNum = node.outletNumber / node.inputCordCount;
		} catch(Exception e) {
			nceh.handleEvent(null, new PluginOperationFailedException("Invalide response from device. Error message: "+e.getMessage()));
			return;
		}
		nceh.handleEvent(info, null);
	}

}
