// Stand-in for the host's plug-in API, written from this plug-in's calls; the host program supplies the real one.
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
    public String deviceType;
    public String deviceModel;
    public String assetTag;
    public String nodeFirmwareVer;
    public String nodeMacAddress;
    public String nodePlatformId;
    public String distinguishedName;
    public int outletNumber;
    public int phaseNumber;
}
