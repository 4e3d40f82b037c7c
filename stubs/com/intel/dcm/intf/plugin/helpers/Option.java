// Stand-in for the host's plug-in API, written from this plug-in's calls; the host program supplies the real one.
package com.intel.dcm.intf.plugin.helpers;

public class Option {
    private final OptionType type;
    private final String value;

    public Option(OptionType type, String value) { this.type = type; this.value = value; }
    public OptionType getType() { return type; }
    public String getValue() { return value; }
}
