/*
 * Holds the tests' shared fixtures in static fields: start launches snmpsimd and waits for it,
 * then starts the framework and Activator and looks up the plug-in; node and ready need start to
 * have run, and stop shuts all three down in reverse order. Answer, answer and ok turn handler
 * callbacks into values a test can assert on.
 */
package belnetix;

import static host.HostExample.properties;
import static host.HostExample.startFramework;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.launch.Framework;

/**
 * Runs the PDU stand-in (snmpsimd on loopback addresses of the tests' own) and reaches the
 * plug-in as the host does: Felix started, Activator started with its BundleContext, PluginMgmt
 * looked up, answers awaited from the handler.
 */
class TestHost {
	static final String TOWER = "SNMP_ADDRESS=127.0.0.12";
	static final String ST4 = "SNMP_ADDRESS=127.0.0.13";
	/**
	 * Property pairs as key=value strings, which node passes through HostExample.properties.
	 */
	static final String[] V2C_TOWER = {TOWER, "SNMP_PROTOCOL=V2C", "SNMP_COMMUNITY_STRING=tower"};
	static final String[] V2C_ST4 = {ST4, "SNMP_PROTOCOL=V2C", "SNMP_COMMUNITY_STRING=st4"};
	static final String[] V3 = {"SNMP_PROTOCOL=V3", "SNMP_USER=pduadmin",
			"SNMP_AUTHENTICATION_PASSWORD=authpass123", "SNMP_AUTHENTICATION_PROTOCOL=SHA",
			"SNMP_ENCRYPTION_PASSWORD=privpass123", "SNMP_ENCRYPTION_PROTOCOL=AES"};

	static Process snmpsimd;
	static Framework framework;
	static Activator activator;
	static PluginMgmt plugin;

	static void start() throws Exception {
		Path dir = Files.createTempDirectory("snmpsim");
		File log = dir.resolve("log").toFile();
		String user = System.getProperty("user.name");
		// The st4 chain again as community st4slow, with its first temperature reading held 1.5 s.
		Path slow = Files.createDirectories(dir.resolve("slow"));
		// Copies st4.snmprec with one record rewritten into snmpsimd's delayed form; if that
		// record text ever changes, replace finds nothing and st4slow answers without delay.
		Files.writeString(slow.resolve("st4slow.snmprec"), Files.readString(Path.of("stubs/pdu/st4.snmprec"))
				.replace("1.9.3.1.1.1.1|2|780", "1.9.3.1.1.1.1|2:delay|value=780,wait=1500"));
		// The v3 user and keys here must match those in V3, or the v3 tests fail authentication.
		snmpsimd = new ProcessBuilder("snmpsimd", "--data-dir=" + new File("stubs/pdu").getAbsolutePath(),
				"--data-dir=" + slow,
				"--cache-dir=" + dir, "--agent-udpv4-endpoint=127.0.0.12:161",
				"--agent-udpv4-endpoint=127.0.0.13:161", "--v3-user=pduadmin",
				"--v3-auth-key=authpass123", "--v3-auth-proto=SHA", "--v3-priv-key=privpass123",
				"--v3-priv-proto=AES", "--process-user=" + user, "--process-group=" + user)
				.redirectErrorStream(true).redirectOutput(log).start();
		// Polls the log up to 300 times every 100 ms, about 30 s, until the second endpoint is
		// reported; if that never happens the loop ends and start carries on.
		for (int i = 0; i < 300 && !Files.readString(log.toPath()).contains("127.0.0.13:161, transport ID"); i++) {
			assertTrue("snmpsimd ended: " + Files.readString(log.toPath()), snmpsimd.isAlive());
			Thread.sleep(100);
		}
		framework = startFramework();
		activator = new Activator();
		activator.start(framework.getBundleContext());
		plugin = (PluginMgmt) framework.getBundleContext().getService(
				framework.getBundleContext().getServiceReference(PluginMgmt.class.getName()));
	}

	static void stop() throws Exception {
		activator.stop(framework.getBundleContext());
		framework.stop();
		snmpsimd.destroy();
	}

	static ServerTechPduNodeMgmt node(String... pairs) throws Exception {
		return (ServerTechPduNodeMgmt) plugin.getNodeMgmtInstance(properties(pairs));
	}

	static String[] with(String[] pairs, String... more) {
		String[] all = java.util.Arrays.copyOf(pairs, pairs.length + more.length);
		System.arraycopy(more, 0, all, pairs.length, more.length);
		return all;
	}

	interface Call {
		void run(NodeCommEventHandler handler) throws Exception;
	}

	/** The first answer that a call hands to its handler, and how many answers it gave. */
	static class Answer implements NodeCommEventHandler {
		/**
		 * Released by the first answer only, which answer waits on.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		Object data;
		Exception exception;
		/**
		 * Counts every call, later ones included, so a test can sleep and check that no second
		 * answer came.
		 */
		volatile int answers;

		@Override
		public synchronized void handleEvent(Object data, Exception exception) {
			if (answers++ == 0) {
				this.data = data;
				this.exception = exception;
				done.countDown();
			}
		}
	}

	static Answer answer(Call call) throws Exception {
		Answer answer = new Answer();
		call.run(answer);
		assertTrue("no answer", answer.done.await(30, TimeUnit.SECONDS));
		return answer;
	}

	@SuppressWarnings("unchecked")
	static <T> T ok(Call call) throws Exception {
		Answer answer = answer(call);
		// Any exception fails the test; the data is cast without a check, so a wrong type surfaces
		// as ClassCastException where the caller uses it.
		assertNull(answer.exception);
		return (T) answer.data;
	}

	/** A node connected, with capabilities and system info read, as the host prepares one. */
	static ServerTechPduNodeMgmt ready(String... pairs) throws Exception {
		ServerTechPduNodeMgmt node = node(pairs);
		ok(node::connect);
		ok(node::getNodeCapabilities);
		ok(node::getNodeSysInfo);
		return node;
	}
}
