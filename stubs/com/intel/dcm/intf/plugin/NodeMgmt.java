// Stand-in for the host's plug-in API, written from this plug-in's calls; the host program supplies the real one.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.*;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import java.net.InetAddress;
import java.util.Properties;

public interface NodeMgmt {
    void connect(NodeCommEventHandler handler) throws PluginIllegalArgumentException, PluginInitializationException;
    void disconnect(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException, PluginInitializationException;
    void getNodeCapabilities(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getNodeSysInfo(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getNodeSysInfoBottomHalf(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void getNodePowerOnOffState(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void setNodePowerOnOffState(NodeCommEventHandler handler, SystemOnStatusData status, boolean on) throws PluginIllegalArgumentException;
    void executeNodePowerControl(NodeCommEventHandler handler, PowerControlOption option) throws PluginIllegalArgumentException;
    void getNodeSelState(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    byte[] getNodeSNMPEngineID();
    PlatformEventData parsePlatformEvent(byte[] message) throws PluginIllegalArgumentException;
    void registerOnEvents(NodeCommEventHandler handler, NodeCapabilityType[] eventTypes) throws PluginIllegalArgumentException;
    void deregisterOnEvents(NodeCommEventHandler handler, NodeCapabilityType[] eventTypes) throws PluginIllegalArgumentException;
    void sendTestPlatformEvent(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void setNodeEventsDestinationAddress(NodeCommEventHandler handler, InetAddress destinationAddress) throws PluginIllegalArgumentException;
    void clearNodeEventsDestinationAddress(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void verifyEventRoute(NodeCommEventHandler handler, InetAddress localAddress) throws PluginIllegalArgumentException;
    void recycleNodeEventResource(NodeCommEventHandler handler, String resource) throws PluginIllegalArgumentException;
    void setNodeLocationInfo(NodeCommEventHandler handler, LocationInfo info) throws PluginIllegalArgumentException;
    void getHealthData(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    void snmpWalk(NodeCommEventHandler handler, String oid) throws PluginIllegalArgumentException;
}
