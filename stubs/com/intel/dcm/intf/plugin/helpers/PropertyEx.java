// Stand-in for the host's plug-in API, written from this plug-in's calls; the host program supplies the real one.
package com.intel.dcm.intf.plugin.helpers;

public class PropertyEx {
    private final String name;
    private final Option[] options;

    public PropertyEx(String name, Option[] options) { this.name = name; this.options = options; }
    public String getName() { return name; }
    public Option[] getOptions() { return options; }
}
