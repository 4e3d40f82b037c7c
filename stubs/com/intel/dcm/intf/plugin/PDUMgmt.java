// Stand-in for the host's plug-in API, written from this plug-in's calls; the host program supplies the real one.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.*;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

public interface PDUMgmt {
    void getOutletNumber(NodeCommEventHandler handler) throws PluginIllegalArgumentException, PluginInitializationException;
    void getOutletState(int outletNumber, NodeCommEventHandler handler) throws PluginIllegalArgumentException, PluginInitializationException;
    void setOutletState(int port, String state, NodeCommEventHandler handler) throws PluginIllegalArgumentException, PluginInitializationException;
    void getRealTimePduData(NodeCommEventHandler handler) throws PluginIllegalArgumentException, PluginInitializationException;
    int getOutletPower(int outletIndex) throws PluginIllegalArgumentException, PluginInitializationException;
    void getPDUHumidity(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
}
