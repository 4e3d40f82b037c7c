// Stand-in for the host's plug-in API, written from this plug-in's calls; the host program supplies the real one.
package com.intel.dcm.intf.plugin.helpers;

import java.util.LinkedHashSet;
import java.util.Set;

public class NodeCapabilities {
    private final Set<NodeCapabilityType> capabilities = new LinkedHashSet<NodeCapabilityType>();

    public void addCapability(NodeCapabilityType type) { capabilities.add(type); }
    public void addCapabilities(NodeCapabilities other) { capabilities.addAll(other.capabilities); }
    public Set<NodeCapabilityType> getCapabilities() { return capabilities; }
}
