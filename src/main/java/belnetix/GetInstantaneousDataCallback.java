/*
 * Collects a real-time PDU snapshot through a chain of SNMP gets that share one callback instance
 * and one PduRealTimeInfo. The constructor sizes that snapshot from the node's phase and outlet
 * counts. Each onResponse fills it from the bindings of the OID set at the head of powerInfoOids,
 * removes that head, and sends the next set with itself as listener and the same context. When the
 * list empties, packageSensors adds the legacy temperature readings and the snapshot goes to the
 * caller's handler; any error goes there instead as a plugin exception. Each response removes the
 * head, so the first get must be sent for powerInfoOids.getFirst().
 */
package belnetix;

import com.intel.dcm.intf.plugin.helpers.CommonSensorInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PduOutletInfo;
import com.intel.dcm.intf.plugin.helpers.PduPhaseInfo;
import com.intel.dcm.intf.plugin.helpers.PduRealTimeInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class GetInstantaneousDataCallback implements SnmpGetResponseListener {

    LinkedList<int[][]> powerInfoOids; //oid sets requested one after another
    /**
     * Snapshot filled across every response of the chain and created only in the constructor, so
     * one instance serves exactly one chain.
     */
    PduRealTimeInfo realTimeData;
    /**
     * Names stay null until a matching binding arrives; packageSensors then leaves the record's
     * name unset.
     */
    String sensorName1 = null;
    String sensorName2 = null;
    /**
     * NO_VALUE means not read; packageSensors skips a sensor while its value is negative.
     */
    int sensor1 = ServerTechConfig.NO_VALUE;
    int sensor2 = ServerTechConfig.NO_VALUE;

    /**
     * The list is kept by reference, so the caller's list shrinks as onResponse removes each
     * answered set.
     */
    public GetInstantaneousDataCallback(LinkedList<int[][]> powerInfoOids, ServerTechPduNodeMgmt node) {
        this.powerInfoOids = powerInfoOids;
        initRealTimeInfo(node);
    }

    /**
     * The timestamp is taken here, when the callback is built, not when the responses arrive.
     * Every phase and outlet entry is created up front, so responses can set fields by array index
     * without null checks. Outlet entries carry 1-based numbers: array slot 0 is outlet 1.
     */
    private void initRealTimeInfo(ServerTechPduNodeMgmt node) {
        realTimeData = new PduRealTimeInfo();
        realTimeData.setTime(new Date());
        realTimeData.setOutletNumber(node.outletNumber);
        realTimeData.setPowerUnitDivisor(ServerTechConfig.powerUnitDivisor);

        PduPhaseInfo[] phaseInfo = new PduPhaseInfo[node.phaseNumber];
        for (int i = 0; i < node.phaseNumber; i++) {
            phaseInfo[i] = new PduPhaseInfo();
            phaseInfo[i].loadUnitDivisor = ServerTechConfig.loadUnitDivisor;
            phaseInfo[i].voltageUnitDivisor = ServerTechConfig.voltageUnitDivisor;
        }
        realTimeData.setPhaseData(phaseInfo);

        PduOutletInfo[] outletInfo = new PduOutletInfo[node.outletNumber];
        for (int i = 0; i < node.outletNumber; i++) {
            outletInfo[i] = new PduOutletInfo();
            outletInfo[i].index = i + 1;
            outletInfo[i].loadUnitDivisor = ServerTechConfig.loadUnitDivisor;
            outletInfo[i].voltageUnitDivisor = ServerTechConfig.voltageUnitDivisor;
            outletInfo[i].powerUnitDivisor = ServerTechConfig.powerUnitDivisor;
        }
        realTimeData.setOutletData(outletInfo);
    }

    /**
     * Legacy sensor values are raw integers reported with divisor 10, so a raw 235 means 23.5. The
     * temperature array is set only when at least one value is non-negative. It then replaces any
     * array that the Sentry4 path stored earlier.
     */
    private void packageSensors() {
        ArrayList<CommonSensorInfo> sensors = new ArrayList<CommonSensorInfo>();
        if (sensor1 >= 0) {
            CommonSensorInfo record = new CommonSensorInfo();
            record.value = sensor1;
            record.valueUnitDivisor = 10;
            if (sensorName1 != null) {
                record.name = sensorName1;
            }
            sensors.add(record);
        }
        if (sensor2 >= 0) {
            CommonSensorInfo record = new CommonSensorInfo();
            record.value = sensor2;
            record.valueUnitDivisor = 10;
            if (sensorName2 != null) {
                record.name = sensorName2;
            }
            sensors.add(record);
        }
        if (sensors.size() > 0) {
            realTimeData.setTemperature(sensors.toArray(new CommonSensorInfo[0]));
        }

    }

    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        CallbackContext context = (CallbackContext) ctx.userObj;
        NodeCommEventHandler nceh = context.callerCallback;
        ServerTechPduNodeMgmt node = context.node;
        // A transport error ends the chain here: no further get is sent and the list keeps its
        // head. A timeout is reported as a communication failure and anything else as an operation
        // failure.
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
            // A non-zero SNMP error index or status skips all parsing and is reported at the else
            // branch below.
            if (response.getErrorIndex() <= 0 && response.getErrorStatus() <= 0) {
                int totalPower = 0;
                boolean hasPower = false;
                boolean failed = false;
                try {
                    // Each binding is matched by OID prefix, and the first branch that matches
                    // wins, so the order of these tests matters if two prefixes overlap.
                    for (int i = 0; i < response.getVariableNumber(); i++) {
                        VariableBinding vb = response.getVariable(i);
                        if (vb.isException()) {
                            // skip bindings without a value
                        } else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.infeedCurrent, 1)))) {
                            int[] tmpOidArray = vb.getOid().toIntArray();
                            int index = tmpOidArray[tmpOidArray.length - 1] - 1;
                            realTimeData.getPhaseData()[index].load = vb.getVariable().toInt();
                        } else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.infeedVoltage, 1)))) {
                            int[] tmpOidArray = vb.getOid().toIntArray();
                            int index = tmpOidArray[tmpOidArray.length - 1] - 1;
                            realTimeData.getPhaseData()[index].voltage = vb.getVariable().toInt();
                        } else if (vb.getOid().startsWith(new OID(node.updateOIDByIndex(ServerTechConfig.infeedPower, 1)))) {
                            hasPower = true;
                            totalPower += vb.getVariable().toInt();
                        } else if (vb.getOid().startsWith(new OID(ServerTechConfig.outletEntry))) {
                            int[] tmpOidArray = vb.getOid().toIntArray();
                            if (tmpOidArray[tmpOidArray.length - 3] == node.distinguishedIndex) {
                                int index = (node.phaseOutletNum * (tmpOidArray[tmpOidArray.length - 2] - 1) + tmpOidArray[tmpOidArray.length - 1]) - 1;
                                int val = vb.getVariable().toInt();
                                int leaf = tmpOidArray[tmpOidArray.length - 4];
                                switch (leaf) {
                                    case ServerTechConfig.voltage:
                                        realTimeData.getOutletData()[index].voltage = val;
                                        break;
                                    case ServerTechConfig.current:
                                        realTimeData.getOutletData()[index].load = val;
                                        break;
                                    case ServerTechConfig.power:
                                        realTimeData.getOutletData()[index].power = val;
                                        break;
                                    case ServerTechConfig.state:
                                        // Only raw states 1 or 9 map to "On" and 0 or 8 map to
                                        // "Off". Any other value leaves the state as it was.
                                        if ((val == 1) || (val == 9)) {
                                            realTimeData.getOutletData()[index].state = "On";
                                        } else if ((val == 0) || (val == 8)) {
                                            realTimeData.getOutletData()[index].state = "Off";
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (vb.getOid().startsWith(new OID(ServerTechConfig.themperatureSensor1))) {
                            sensor1 = vb.getVariable().toInt();
                        } else if (vb.getOid().startsWith(new OID(ServerTechConfig.themperatureSensor2))) {
                            sensor2 = vb.getVariable().toInt();
                        } else if (vb.getOid().startsWith(new OID(ServerTechConfig.themperatureSensorName1))) {
                            sensorName1 = vb.getVariable().toString();
                        } else if (vb.getOid().startsWith(new OID(ServerTechConfig.themperatureSensorName2))) {
                            sensorName2 = vb.getVariable().toString();
                        } else if (vb.getOid().startsWith(new OID(ServerTechConfig.st4PhaseCurrent))) {
                            int[] tmpOidArray = vb.getOid().toIntArray();
                            if (tmpOidArray[tmpOidArray.length - 3] == node.distinguishedIndex) {
                                int index = tmpOidArray[tmpOidArray.length - 1] - 1;
                                realTimeData.getPhaseData()[index].load = vb.getVariable().toInt();
                            }
                        } else if (vb.getOid().startsWith(new OID(ServerTechConfig.st4PhaseVoltage))) {
                            int[] tmpOidArray = vb.getOid().toIntArray();
                            if (tmpOidArray[tmpOidArray.length - 3] == node.distinguishedIndex) {
                                int index = tmpOidArray[tmpOidArray.length - 1] - 1;
                                realTimeData.getPhaseData()[index].voltage = vb.getVariable().toInt();
                            }
                        } else if (vb.getOid().startsWith(new OID(ServerTechConfig.st4PhaseActivePower))) {
                            int[] tmpOidArray = vb.getOid().toIntArray();
                            if (tmpOidArray[tmpOidArray.length - 3] == node.distinguishedIndex) {
                                hasPower = true;
                                totalPower += vb.getVariable().toInt();
                            }
                        } else if (vb.getOid().startsWith(new OID(ServerTechConfig.st4OutletMonitorEntry))) {
                            int[] tmpOidArray = vb.getOid().toIntArray();
                            if (tmpOidArray[tmpOidArray.length - 3] == node.distinguishedIndex) {
                                int index = (node.inputCordOutletNum * (tmpOidArray[tmpOidArray.length - 2] - 1) + tmpOidArray[tmpOidArray.length - 1]) - 1;
                                int val = vb.getVariable().toInt();
                                int leaf = tmpOidArray[tmpOidArray.length - 4];
                                switch (leaf) {
                                    case ServerTechConfig.st4voltage:
                                        realTimeData.getOutletData()[index].voltage = val;
                                        break;
                                    case ServerTechConfig.st4current:
                                        realTimeData.getOutletData()[index].load = val;
                                        break;
                                    case ServerTechConfig.st4power:
                                        realTimeData.getOutletData()[index].power = val;
                                        break;
                                    case ServerTechConfig.st4state:
                                        // Sentry4 states use 1 for "On" and 2 for "Off"; other
                                        // values leave the state unchanged.
                                        if (val == 1) {
                                            realTimeData.getOutletData()[index].state = "On";
                                        } else if (val == 2) {
                                            realTimeData.getOutletData()[index].state = "Off";
                                        }
                                        break;
                                }
                            }
                        } else if (vb.getOid().startsWith(new OID(ServerTechConfig.st4UnitTempSensorCount))) {
                            int tempSensorCount = vb.getVariable().toInt();
                            SnmpPayloadRespBase sensorSnmpResponse = null;
                            int scale = -1;
                            try {
                                sensorSnmpResponse = node.snmp.synGet(new int[][]{ServerTechConfig.st4TempSensorScale});
                                for (int k = 0; k < sensorSnmpResponse.getVariableNumber(); k++) {
                                    VariableBinding sensorVb = sensorSnmpResponse.getVariable(k);
                                    if (sensorVb.getOid().startsWith(new OID(ServerTechConfig.st4TempSensorScale))) {
                                        scale = sensorVb.getVariable().toInt();
                                    }
                                }
                            } catch (Exception e) {
                                // A scale of -1 matches neither branch below, so values fall back
                                // to plain division by 10.
                                scale = -1; // when exception occurs, the scale is set as an invalid value
                            }
                            ArrayList<CommonSensorInfo> temperatureSensorList = new ArrayList<CommonSensorInfo>();
                            for (int j = 0; j < tempSensorCount; j++) {
                                // Each sensor's OIDs come from the template with this node's index
                                // applied, then the last component is replaced by the 1-based
                                // sensor number.
                                int[] nameOID = node.updateOIDByIndex(ServerTechConfig.st4TempSensorName, 2);
                                nameOID[nameOID.length - 1] = j + 1;
                                int[] valueOID = node.updateOIDByIndex(ServerTechConfig.st4TempSensorValue, 2);
                                valueOID[valueOID.length - 1] = j + 1;
                                try {
                                    sensorSnmpResponse = node.snmp.synGet(new int[][]{nameOID, valueOID});
                                    CommonSensorInfo sensor = new CommonSensorInfo();

                                    for (int k = 0; k < sensorSnmpResponse.getVariableNumber(); k++) {
                                        VariableBinding sensorVb = sensorSnmpResponse.getVariable(k);
                                        if (sensorVb.getOid().startsWith(new OID(nameOID))) {
                                            sensor.name = sensorVb.getVariable().toString();
                                        } else if (sensorVb.getOid().startsWith(new OID(valueOID))) {
                                            sensor.value = sensorVb.getVariable().toInt();
                                        }
                                        // The break leaves the binding loop, but the sensor is
                                        // still added to the list with the unconverted value.
                                        if (sensor.value == -410) { // sentinel value, left unconverted
                                            break;
                                        } else {
                                            if (scale == 1) {// tenths of a degree Fahrenheit to Celsius
                                                // Divided in floating point before rounding, for
                                                // example (780-320)/18.0 = 25.6 gives 26.
                                                sensor.value = (int)Math.round((sensor.value - 320) / 18.0);
                                            } else {
                                                // Integer division truncates toward zero: 256
                                                // becomes 25 and -15 becomes -1.
                                                sensor.value /= 10;
                                            }

                                        }
                                    }
                                    temperatureSensorList.add(sensor);

                                } catch (SnmpCommunicationException e) {
                                    // A transport failure ends the whole callback with an error,
                                    // and the finally block then leaves the chain where it is.
                                    failed = true;
                                    nceh.handleEvent(null, new PluginCommunicationException());
                                    return;
                                } catch (Exception e) {
                                    // Any other failure stops reading further sensors; the ones
                                    // already read are still stored below.
                                    break;
                                }
                            }
                            // Replaces any earlier temperature array. A count of 0 stores an empty
                            // array.
                            realTimeData.setTemperature(temperatureSensorList.toArray(new CommonSensorInfo[0]));
                        } else if (vb.getOid().startsWith(new OID(ServerTechConfig.st4UnitHumidSensorCount))) {
                            int humidSensorCount = vb.getVariable().toInt();
                            ArrayList<CommonSensorInfo> humiditySensorList = new ArrayList<CommonSensorInfo>();
                            for (int j = 0; j < humidSensorCount; j++) {
                                int[] nameOID = node.updateOIDByIndex(ServerTechConfig.st4HumidSensorName, 2);
                                nameOID[nameOID.length - 1] = j + 1;
                                int[] valueOID = node.updateOIDByIndex(ServerTechConfig.st4HumidSensorValue, 2);
                                valueOID[valueOID.length - 1] = j + 1;
                                SnmpPayloadRespBase snmpResponse;
                                try {
                                    snmpResponse = node.snmp.synGet(new int[][]{nameOID, valueOID});
                                } catch (SnmpCommunicationException e) {
                                    failed = true;
                                    nceh.handleEvent(null, new PluginCommunicationException());
                                    return;
                                } catch (Exception e) {
                                    // Stops at the first failing sensor, keeping those already
                                    // read.
                                    break;
                                }
                                CommonSensorInfo sensor = new CommonSensorInfo();

                                for (int k = 0; k < snmpResponse.getVariableNumber(); k++) {
                                    VariableBinding sensorVb = snmpResponse.getVariable(k);
                                    if (sensorVb.getOid().startsWith(new OID(nameOID))) {
                                        sensor.name = sensorVb.getVariable().toString();
                                    } else if (sensorVb.getOid().startsWith(new OID(valueOID))) {
                                        sensor.value = sensorVb.getVariable().toInt();
                                    }
                                }
                                humiditySensorList.add(sensor);
                            }
                            realTimeData.setHumidity(humiditySensorList.toArray(new CommonSensorInfo[0]));
                        }
                    }

                    if (hasPower) {
                        realTimeData.setPower(totalPower);
                    }

                } finally {

                    // This runs on any exception too, so the chain advances past the current set
                    // unless an error was already reported above. The result is delivered only
                    // after the final set.
                    if (!failed) {
                        // Drops the set this response answered, so the head of the list is always
                        // the set in flight.
                        powerInfoOids.removeFirst();

                        if (powerInfoOids.isEmpty()) {
                            // Legacy temperatures are packaged only once, at the end of the chain,
                            // so readings from every set are included.
                            packageSensors();
                            nceh.handleEvent(realTimeData, null);
                        } else {
                            try {
                                // The next response comes back to this same instance, so the
                                // snapshot and the sensor fields carry over.
                                node.snmp.get(powerInfoOids.getFirst(), this, context);
                            } catch (Exception e) {
                                // If the next get cannot be sent, the chain ends with an error and
                                // the partial snapshot is dropped.
                                nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
                            }
                        }
                    }
                }

            } else {
                // This path skips the finally block, so the list keeps its head.
                nceh.handleEvent(null, new PluginOperationFailedException("Response error:" + response.getErrorStatus()));
            }
        }
    }
}
