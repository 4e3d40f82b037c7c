package belnetix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.io.IOException;
import java.util.Properties;

import ni.snmplib.SnmpBaseImpl;

/**
 * Entry point of the plugin. The SNMP library must go through init before node instances talk to
 * devices.
 */
public class BelneTixMgmt implements PluginMgmt{
    //a local variable that holds the only plugin instance, implemented as a singleton
    private final static BelneTixMgmt pluginInstance = new BelneTixMgmt();
    //the SNMP library requires initialization
    private static boolean SnmpInitialized = false;
 
    //a private constructor, making sure that no other instance can be created
    private BelneTixMgmt(){}    
    
    //returns the single instance of BelneTixMgmt, satisfying the singleton
     public static BelneTixMgmt getInstance(){
        return pluginInstance;
    }
    
    /**
     * Repeat calls do nothing once the library is up. The flag is set only after a successful
     * start, so a failed start can be retried. The check is not synchronized.
     */
    public static void init() throws IOException{
        if (!SnmpInitialized){
            try{
                SnmpBaseImpl.init();
                SnmpInitialized = true;
            }catch(IOException e){
                PluginLogger.error("faile to initialize SNMP :"+e.getMessage());
                
                throw e;
            }
        }//if (!SnmpInitialized)                
    }//public static void init() throws IOException{
    
    /**
     * Does nothing if init never succeeded. Clearing the flag lets a later init start the library
     * again.
     */
    public static void fina() throws IOException{
        if (SnmpInitialized){
            SnmpBaseImpl.fina();
            SnmpInitialized = false;
        }
    }//public static void fina() throws IOException{
    
    
    @Override
    public NodeMgmt getNodeMgmtInstance(Properties properties) throws PluginIllegalArgumentException, PluginInitializationException {
        ServerTechPduNodeMgmt instance = new ServerTechPduNodeMgmt(properties);
          return instance;
    }

    @Override
    public NodeCapabilities getPluginCapabilities() {
       return ServerTechConfig.pluginCapability;
    }

    @Override
    public PropertyEx[] getPluginProperties() {
        return ServerTechConfig.serverTechPduProperties;
    }

    @Override
    public ServerMgmt getServerMgmtInstance(Properties properties) throws PluginIllegalArgumentException, PluginInitializationException {
        return null;
    }
    
}
