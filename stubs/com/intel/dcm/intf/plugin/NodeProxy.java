// Stand-in for the host's plug-in API, written from this plug-in's calls; the host program supplies the real one.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.*;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

public interface NodeProxy {
    void getProxiedDevices(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
    boolean isSlave();
    boolean recognize(String dn);
}
