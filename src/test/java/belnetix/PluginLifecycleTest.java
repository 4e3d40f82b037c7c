/*
 * Checks the Activator on its own OSGi framework, without the simulator: start registers the
 * BelneTixMgmt singleton as the PluginMgmt service and puts a USM into snmp4j's process-wide
 * SecurityModels, and stop removes both, so v3 sessions find their security model only while the
 * plug-in is started.
 */
package belnetix;

import static host.HostExample.startFramework;
import static org.junit.Assert.*;

import com.intel.dcm.intf.plugin.PluginMgmt;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Integer32;

public class PluginLifecycleTest {

	@Test
	public void startRegistersAndStopUnregisters() throws Exception {
		Framework framework = startFramework();
		BundleContext context = framework.getBundleContext();
		Integer32 usm = new Integer32(USM.SECURITY_MODEL_USM);
		Activator activator = new Activator();
		activator.start(context);
		assertSame(BelneTixMgmt.getInstance(),
				context.getService(context.getServiceReference(PluginMgmt.class.getName())));
		assertNotNull(SecurityModels.getInstance().getSecurityModel(usm));
		activator.stop(context);
		assertNull(context.getServiceReference(PluginMgmt.class.getName()));
		assertNull(SecurityModels.getInstance().getSecurityModel(usm));
		framework.stop();
	}
}
