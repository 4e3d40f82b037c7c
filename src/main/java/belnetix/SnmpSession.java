/*
 * Sends SNMP requests for one node through snmp4j. setParam or setV3Param builds the Target that
 * every later request goes to, and request reads that target's version, so one of them has to run
 * first; start then opens the Snmp instance on first use. Blocking requests go straight through
 * send, while get, getNext, set and walk run the same work on a static daemon pool shared by all
 * sessions and report through a listener or handler.
 */
package belnetix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SnmpAlgorithm;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ni.snmplib.SnmpCommunicationException;
import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * One node's SNMP session: setParam or setV3Param picks the device and the credentials, start
 * opens the UDP transport and stop closes it. A request on a session that is not started starts
 * it. Asynchronous requests run on worker threads, so a listener may make blocking requests of
 * its own from inside onResponse.
 */
public class SnmpSession {
	/**
	 * A cached pool adds a thread whenever all are busy, so a listener blocking on a nested
	 * request never waits for its own thread; daemon threads let the JVM exit with requests still
	 * pending.
	 */
	private static final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "snmp-session");
		t.setDaemon(true);
		return t;
	});

	private Snmp snmp;
	private Target<Address> target;

	/**
	 * Builds a v2c target for the agent at UDP port 161; timeout is in seconds, widened to long
	 * before the multiply, so 2 becomes a 2000 ms target timeout.
	 */
	public void setParam(String address, String community, int timeout) {
		CommunityTarget<Address> t = new CommunityTarget<Address>(
				agentAddress(address), new OctetString(community));
		t.setVersion(SnmpConstants.version2c);
		target = withTimeout(t, timeout);
	}

	/**
	 * The security level follows the passwords given. Where the node names no algorithm, the
	 * selectors in SnmpConfig decide: 1 is MD5 or DES, any other value SHA or AES.
	 */
	public void setV3Param(String address, String user, SnmpAlgorithm authAlg, String authPass,
			SnmpAlgorithm privAlg, String privPass, int timeout) {
		int level = SecurityLevel.NOAUTH_NOPRIV;
		OID authProtocol = null;
		OID privProtocol = null;
		if (authPass != null) {
			level = SecurityLevel.AUTH_NOPRIV;
			// A given algorithm other than SHA, not only MD5, selects MD5; the SnmpConfig selector
			// is read only when authAlg is null, and the privacy choice below works the same way
			// with AES and DES.
			boolean sha = authAlg != null ? authAlg == SnmpAlgorithm.SHA : SnmpConfig.AuthAlg != 1;
			authProtocol = sha ? AuthSHA.ID : AuthMD5.ID;
		}
		if (privPass != null) {
			level = SecurityLevel.AUTH_PRIV;
			boolean aes = privAlg != null ? privAlg == SnmpAlgorithm.AES : SnmpConfig.PrivAlg != 1;
			privProtocol = aes ? PrivAES128.ID : PrivDES.ID;
		}
		// The USM is looked up in snmp4j's process-wide SecurityModels, so the user added here is
		// seen by every session; PluginLifecycleTest shows this lookup gives null once the
		// Activator has stopped.
		USM usm = (USM) SecurityModels.getInstance().getSecurityModel(
				new Integer32(USM.SECURITY_MODEL_USM));
		usm.addUser(new UsmUser(new OctetString(user), authProtocol,
				authPass == null ? null : new OctetString(authPass), privProtocol,
				privPass == null ? null : new OctetString(privPass)));
		UserTarget<Address> t = new UserTarget<Address>();
		t.setAddress(agentAddress(address));
		t.setSecurityName(new OctetString(user));
		t.setSecurityLevel(level);
		t.setVersion(SnmpConstants.version3);
		target = withTimeout(t, timeout);
	}

	private static Address agentAddress(String address) {
		return GenericAddress.parse("udp:" + address + "/161");
	}

	private static Target<Address> withTimeout(AbstractTarget<Address> t, int timeout) {
		t.setTimeout(timeout * 1000L);
		return t;
	}

	/**
	 * Synchronized so that worker threads starting together open only one transport; the field is
	 * set only after listen succeeds, so a failed start leaves snmp null and the next request
	 * tries again.
	 */
	public synchronized void start() {
		if (snmp == null) {
			try {
				Snmp s = new Snmp(new DefaultUdpTransportMapping());
				s.listen();
				snmp = s;
			} catch (IOException e) {
				// Unchecked, so the asynchronous paths see it as an ordinary Exception: sendAsync
				// hands it to the listener in ctx.error and walk reports it as
				// PluginOperationFailedException.
				throw new UncheckedIOException(e);
			}
		}
	}

	public synchronized void stop() {
		if (snmp != null) {
			try {
				snmp.close();
			} catch (IOException e) {
				// the transport is dropped all the same
			}
			snmp = null;
		}
	}

	private PDU request(int type, int[][] oids) {
		PDU pdu = target.getVersion() == SnmpConstants.version3 ? new ScopedPDU() : new PDU();
		pdu.setType(type);
		// Each OID gets a binding with an SNMP Null value, as GET and GETNEXT need.
		for (int[] oid : oids) {
			pdu.add(new VariableBinding(new OID(oid)));
		}
		return pdu;
	}

	private SnmpPayloadRespBase send(PDU pdu) throws IOException, SnmpCommunicationException {
		start();
		// Blocks until a response arrives or the target's timeout runs out; snmp4j reports a
		// timeout as an event with a null response and no error.
		ResponseEvent<Address> event = snmp.send(pdu, target);
		if (event.getError() != null) {
			throw new IOException(event.getError());
		}
		if (event.getResponse() == null) {
			throw new SnmpCommunicationException(
					SnmpCommunicationException.SnmpCommunicationExceptionReason.TIME_OUT,
					"no response from " + target.getAddress());
		}
		return new SnmpPayloadRespBase(event.getResponse());
	}

	private void sendAsync(PDU pdu, SnmpGetResponseListener listener, Object context) {
		SnmpTransmitCtx ctx = new SnmpTransmitCtx();
		ctx.userObj = context;
		workers.execute(() -> {
			SnmpPayloadRespBase response = null;
			try {
				response = send(pdu);
			} catch (Exception e) {
				ctx.error = e;
			}
			listener.onResponse(response, ctx);
		});
	}

	public SnmpPayloadRespBase synGet(int[][] oids) throws IOException, SnmpCommunicationException {
		return send(request(PDU.GET, oids));
	}

	public SnmpPayloadRespBase synGetNext(int[][] oids) throws IOException, SnmpCommunicationException {
		return send(request(PDU.GETNEXT, oids));
	}

	public void get(int[][] oids, SnmpGetResponseListener listener, Object context) {
		sendAsync(request(PDU.GET, oids), listener, context);
	}

	public void getNext(int[][] oids, SnmpGetResponseListener listener, Object context) {
		sendAsync(request(PDU.GETNEXT, oids), listener, context);
	}

	public void set(VariableBinding vb, SnmpGetResponseListener listener, Object context) {
		// The empty OID array gives a PDU of the right class and type with no bindings, so the
		// caller's binding, value included, is the only one sent.
		PDU pdu = request(PDU.SET, new int[0][]);
		pdu.add(vb);
		sendAsync(pdu, listener, context);
	}

	/**
	 * Hands the handler every binding under the given OID, as a VariableBinding array.
	 */
	public void walk(VariableBinding vb, NodeCommEventHandler handler) {
		// Taken now so that a later setParam does not change a walk already queued; snmp itself is
		// still read when the task runs.
		Target<Address> walkTarget = target;
		workers.execute(() -> {
			ArrayList<VariableBinding> found = new ArrayList<VariableBinding>();
			Exception error = null;
			try {
				start();
				TreeUtils tree = new TreeUtils(snmp, new DefaultPDUFactory());
				for (TreeEvent event : tree.getSubtree(walkTarget, vb.getOid())) {
					// A timeout also counts as an error in TreeEvent, so it is tested first to
					// come out as PluginCommunicationException; a later event's error replaces an
					// earlier one.
					if (event.getStatus() == TreeEvent.STATUS_TIMEOUT) {
						error = new PluginCommunicationException(event.getErrorMessage());
					} else if (event.isError()) {
						error = new PluginOperationFailedException(event.getErrorMessage());
					} else if (event.getVariableBindings() != null) {
						found.addAll(Arrays.asList(event.getVariableBindings()));
					}
				}
			} catch (Exception e) {
				error = new PluginOperationFailedException(e.getMessage());
			}
			// The handler is called once: an error, if any occurred, wins and the bindings
			// gathered before it are dropped; with no error an empty subtree gives an empty array,
			// not null.
			if (error != null) {
				handler.handleEvent(null, error);
			} else {
				handler.handleEvent(found.toArray(new VariableBinding[0]), null);
			}
		});
	}
}
