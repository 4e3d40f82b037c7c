// Stands in for the management host: the shortest host that loads the plug-in through OSGi and drives one node.
package host;

import belnetix.Activator;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.NodeProxy;
import com.intel.dcm.intf.plugin.PDUMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeInfo;
import com.intel.dcm.intf.plugin.helpers.PduRealTimeInfo;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Usage: HostExample SNMP_ADDRESS=127.0.0.2 SNMP_PROTOCOL=V2C SNMP_COMMUNITY_STRING=tower ...
 */
public class HostExample {

    /** Waits for the one answer that a node call hands to its handler. */
    static class Answer implements NodeCommEventHandler {
        private final CountDownLatch done = new CountDownLatch(1);
        Object data;
        Exception exception;

        @Override
        public void handleEvent(Object data, Exception exception) {
            this.data = data;
            this.exception = exception;
            done.countDown();
        }

        String await() throws InterruptedException {
            if (!done.await(60, TimeUnit.SECONDS)) {
                return "no answer";
            }
            return exception != null ? exception.toString() : describe(data);
        }
    }

    interface Call {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    static Answer call(String name, Call call) {
        Answer answer = new Answer();
        try {
            call.run(answer);
            System.out.println(name + ": " + answer.await());
        } catch (Exception e) {
            System.out.println(name + ": " + e);
        }
        return answer;
    }

    static String fields(Object o) throws IllegalAccessException {
        StringBuilder sb = new StringBuilder("{");
        for (Field f : o.getClass().getFields()) {
            sb.append(sb.length() > 1 ? ", " : "").append(f.getName()).append('=').append(f.get(o));
        }
        return sb.append('}').toString();
    }

    static String all(Object[] list) throws IllegalAccessException {
        StringBuilder sb = new StringBuilder();
        for (Object o : list == null ? new Object[0] : list) {
            sb.append("\n    ").append(fields(o));
        }
        return sb.toString();
    }

    static String describe(Object data) {
        try {
            if (data instanceof NodeCapabilities) {
                return ((NodeCapabilities) data).getCapabilities().toString();
            } else if (data instanceof String[]) {
                return Arrays.toString((String[]) data);
            } else if (data instanceof PduRealTimeInfo) {
                PduRealTimeInfo info = (PduRealTimeInfo) data;
                return "power=" + info.getPower() + "\n  phases:" + all(info.getPhaseData())
                        + "\n  outlets:" + all(info.getOutletData())
                        + "\n  temperature:" + all(info.getTemperature())
                        + "\n  humidity:" + all(info.getHumidity());
            } else if (data instanceof NodeInfo[]) {
                StringBuilder sb = new StringBuilder();
                for (NodeInfo node : (NodeInfo[]) data) {
                    sb.append("\n  ").append(fields(node.sysInfo)).append(' ')
                            .append(node.caps.getCapabilities());
                }
                return sb.toString();
            } else if (data == null || data instanceof Boolean || data instanceof Number) {
                return String.valueOf(data);
            }
            return fields(data);
        } catch (IllegalAccessException e) {
            return e.toString();
        }
    }

    /** An embedded Felix framework, started, with a new storage folder of its own. */
    public static Framework startFramework() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        return framework;
    }

    /** The node's properties from KEY=VALUE pairs. */
    public static Properties properties(String... pairs) {
        Properties properties = new Properties();
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            properties.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return properties;
    }

    public static void main(String[] args) throws Exception {
        Framework framework = startFramework();
        BundleContext context = framework.getBundleContext();
        // The host builds the plug-in's activator itself and starts it with the system bundle's
        // context, so the plug-in runs from the host's own class path. A real OSGi host installs
        // the plug-in as a bundle, and the framework then calls start with that bundle's own
        // context.
        Activator activator = new Activator();
        activator.start(context);

        PluginMgmt plugin = (PluginMgmt) context.getService(
                context.getServiceReference(PluginMgmt.class.getName()));
        NodeMgmt node = plugin.getNodeMgmtInstance(properties(args));
        PDUMgmt pdu = (PDUMgmt) node;

        call("connect", node::connect);
        call("getNodeCapabilities", node::getNodeCapabilities);
        call("getNodeSysInfo", node::getNodeSysInfo);
        call("getNodeInstantaneousPowerData", ((NodeMonitoring) node)::getNodeInstantaneousPowerData);
        Answer outlets = call("getOutletNumber", pdu::getOutletNumber);
        call("getOutletState", h -> pdu.getOutletState((Integer) outlets.data, h));
        call("getRealTimePduData", pdu::getRealTimePduData);
        call("getProxiedDevices", ((NodeProxy) node)::getProxiedDevices);
        call("disconnect", node::disconnect);

        // The activator is stopped by hand, as it was started, before the framework stops.
        // framework.stop would not call this activator, because it belongs to no installed bundle.
        activator.stop(context);
        framework.stop();
        framework.waitForStop(10000);
        System.exit(0);
    }
}
