// Stand-in for the host's plug-in API, written from this plug-in's calls; the host program supplies the real one.
package com.intel.dcm.intf.plugin.helpers;

import java.net.InetAddress;
import java.util.Date;

public class PlatformEventData {
    private final NodeCapabilityType type;
    private final Date time;
    private final SeverityLevel severity;
    private final InetAddress source;
    private final String description;

    public PlatformEventData(NodeCapabilityType type, Date time, SeverityLevel severity, InetAddress source, String description) {
        this.type = type;
        this.time = time;
        this.severity = severity;
        this.source = source;
        this.description = description;
    }

    public NodeCapabilityType getType() { return type; }
    public String getDescription() { return description; }
}
