// Stand-in for the host's plug-in API, written from this plug-in's calls; the host program supplies the real one.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.*;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

public interface NodeMonitoring {
    void getNodeInstantaneousPowerData(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getNodePowerMeasurement(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getNodePowerMeasurementEx(NodeCommEventHandler handler, StatisticsDomainId domainId) throws PluginIllegalArgumentException;
    void getNodeThermalMeasurement(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getNodeOutletThermalMeasurement(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getNodeAirflowMeasurement(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getNodeSensorMeasurement(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getNodeTempHealthSensorMeasurement(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getFanFailureMeasurement(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getPSUPowerData(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getStaticCUPSData(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getLoadfactors(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void setLoadfactors(NodeCommEventHandler handler, Loadfactors loadfactors) throws PluginIllegalArgumentException;
    void getAvailablePowerSamplingPeriods(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler handler, StatisticsDomainId domainId) throws PluginIllegalArgumentException;
    void getAvailableThermalSamplingPeriods(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void setPowerSamplingPeriod(NodeCommEventHandler handler, int samplingPeriod) throws PluginIllegalArgumentException;
    void setPowerSamplingPeriodEx(NodeCommEventHandler handler, int samplingPeriod, StatisticsDomainId domainId) throws PluginIllegalArgumentException;
    void setThermalSamplingPeriod(NodeCommEventHandler handler, int samplingPeriod) throws PluginIllegalArgumentException;
    void removePowerSamplingPeriod(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void removePowerSamplingPeriodEx(NodeCommEventHandler handler, StatisticsDomainId domainId) throws PluginIllegalArgumentException;
    void removeThermalSamplingPeriod(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
}
