// Stand-in for the host's plug-in API, written from this plug-in's calls; the host program supplies the real one.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import java.util.Properties;

public interface PluginMgmt {
    NodeMgmt getNodeMgmtInstance(Properties properties) throws PluginIllegalArgumentException, PluginInitializationException;
    NodeCapabilities getPluginCapabilities();
    PropertyEx[] getPluginProperties();
    ServerMgmt getServerMgmtInstance(Properties properties) throws PluginIllegalArgumentException, PluginInitializationException;
}
