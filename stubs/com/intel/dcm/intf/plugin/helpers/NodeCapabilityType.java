// Stand-in for the host's plug-in API, written from this plug-in's calls; the host program supplies the real one.
package com.intel.dcm.intf.plugin.helpers;

public enum NodeCapabilityType {
    INSTANT_POWER, THERMAL, REAL_TIME_MONITORING, REAL_TIME_OUTLET_MONITORING, OUTLET_STATE_MONITORING, OUTLET_STATE_CONTROL, PDU_LOW_LOAD_EVENT, PDU_HIGH_LOAD_EVENT, PDU_OVERLOAD_EVENT, PDU_OUTLET_ON_EVENT, PDU_OUTLET_OFF_EVENT
}
