/*
 * Starts the plugin under OSGi by initialising BelneTixMgmt and registering its instance as the
 * PluginMgmt service, then finalises it and withdraws the service on stop.
 */
package belnetix;

import com.intel.dcm.intf.plugin.PluginMgmt;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator{
	/**
	 * Set in start and used by stop to withdraw the service.
	 */
	private ServiceRegistration reg;
	public void start(BundleContext context) throws Exception {
		BelneTixMgmt.init();
		reg = context.registerService(PluginMgmt.class.getName(), BelneTixMgmt.getInstance(), null);
	}

	public void stop(BundleContext context) throws Exception {
		BelneTixMgmt.fina();
		reg.unregister();
	}
}
