// Stand-in for the host's plug-in API, written from this plug-in's calls; the host program supplies the real one.
package com.intel.dcm.core;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PluginLogger {
    private static final Logger log = Logger.getLogger("plugin");

    public static void error(String message) { log.log(Level.SEVERE, message); }
    public static void info(String message) { log.log(Level.INFO, message); }
    public static void debug(String message) { log.log(Level.FINE, message); }
}
