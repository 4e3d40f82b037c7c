/*
 * Reduces one SNMP response with up to two temperature readings to a ThermalMeasurementData
 * holding min, max and average in whole degrees. Transport or SNMP errors, and any binding outside
 * the two sensor OIDs, are reported to the caller's handler as failures.
 */
package belnetix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetTemperatureCallback implements SnmpGetResponseListener {

	@Override
	public void onResponse(SnmpPayloadRespBase responseBase, SnmpTransmitCtx ctx) {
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
		}

		if (responseBase.getErrorIndex() > 0 || responseBase.getErrorStatus() > 0) {
			nceh.handleEvent(null,
					new PluginOperationFailedException("Response error:" + responseBase.getErrorStatus()));
			return;
		}
		
		// NO_VALUE marks a sensor that was not reported. Readings are in tenths of a degree.
		float sensor1 = ServerTechConfig.NO_VALUE;	
		float sensor2 = ServerTechConfig.NO_VALUE;

		for (int i = 0; i < responseBase.getVariableNumber(); i++) {
			VariableBinding vb = responseBase.getVariable(i);
			if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.themperatureSensor1, 1)))) {
				sensor1 = vb.getVariable().toInt();
			} else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.themperatureSensor2, 1)))) {
				sensor2 = vb.getVariable().toInt();
			} else {
				// A single unexpected OID discards any readings already parsed.
				nceh.handleEvent(null, new PluginOperationFailedException("wrong OID " + vb.getOid().toString() + " is returned"));
				return;
			}
		}
		int min;
		int max;
		int avg;
		// Only non-negative readings count as present. The sensors are floats, so division happens
		// before rounding. For readings of 235 and 251 tenths, min is round(23.5)=24, max is
		// round(25.1)=25 and avg is round(486/20=24.3)=24.
		if (sensor1 >= 0) {
			if (sensor2 >= 0) {
				min = Math.round(Math.min(sensor1, sensor2) / 10);
				max = Math.round(Math.max(sensor1, sensor2) / 10);
				avg = Math.round((sensor1 + sensor2) / 20);
			} else {
				// With a single sensor, min, max and average all equal its reading.
				avg = min = max = Math.round(sensor1 / 10);
			}
		} else {
			if (sensor2 >= 0) {
				avg = min = max = Math.round(sensor2 / 10);
			} else {
				// With no sensor present, all values are reported as NO_VALUE rather than as an error.
				avg = min = max = ServerTechConfig.NO_VALUE;
			}
		}		

		ThermalMeasurementData thermal = new ThermalMeasurementData();
		thermal.minValue = min;
		thermal.maxValue = max;
		thermal.currentValue = avg;
		// The current value is set to the average of the sensors.
		thermal.avgValue = avg;
		nceh.handleEvent(thermal, null);
	}

}
