/*
 * Drives a power distribution unit over SNMP for a node-management plugin host, answering its
 * management, monitoring, PDU and proxy calls through NodeCommEventHandler callbacks.
 * setProperties validates and stores the SNMP settings. connect then applies them to the
 * SnmpSession, probes which OID family the unit answers to (bSentry4OID) and, when a chain serial
 * number is configured, resolves it to distinguishedIndex. Later requests build OID arrays from
 * ServerTechConfig templates, write distinguishedIndex and table indices into them through
 * updateOIDByIndex, and issue asynchronous gets whose callbacks receive a CallbackContext holding
 * this node and the caller's handler. Because those requests depend on bSentry4OID,
 * distinguishedIndex and the unit counts, connect has to run before the data calls.
 */
package belnetix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.NodeProxy;
import com.intel.dcm.intf.plugin.PDUMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PduOutletInfo;
import com.intel.dcm.intf.plugin.helpers.PduPhaseInfo;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;
import com.intel.dcm.intf.plugin.helpers.SnmpAlgorithm;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTrapParser;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * One instance serves one unit address. State set by setProperties and connect is kept in fields
 * and read by every later request; the package-visible fields are also the place where per-unit
 * counts are kept.
 */
public class ServerTechPduNodeMgmt implements NodeMgmt, NodeMonitoring,
		PDUMgmt, NodeProxy {
	/**
	 * Set by DCM interface.
	 * */
	// snmp community name
	private String community;
	// snmp protocol
	private String protocol;
	// snmp user
	private String user;
	// snmp authentication password
	private String authPass;
	// snmp private password
	private String privPass;
	// snmp authentication algorithm
	private SnmpAlgorithm authAlg;
	// snmp private algorithm
	private SnmpAlgorithm privAlg;

	/**
	 * Set by plugin or unchanged through one plugin instance life cycle.
	 * */
	// firmware, model name
	String firmwareVersion;
	/**
	 * Unit model text; nothing in this class's methods assigns it.
	 */
	String model;
	/**
	 * Address that passed InetAddress resolution in setProperties; connect and getProxiedDevices
	 * hand it to the SNMP session.
	 */
	String address;
	/**
	 * Counts start at -1, meaning not yet known; request builders use them directly as array sizes
	 * and divisors, so they must hold the unit's real values first.
	 */
	int phaseNumber = -1;
	int outletNumber = -1;
	/**
	 * Defaults to 2 and is not changed by this class's methods.
	 */
	int sensorNumber = 2;
	int phaseOutletNum = -1;

	/**
	 * adding ways to enable and disable event registration for proxy nodes.
	 */
	boolean eventRegistered = false;

	// snmp timeout
	int snmpTimeout = 2;

	/**
	 * Created once in the constructor and reused. connect and several getters call start() on it,
	 * and error paths and disconnect call stop().
	 */
	SnmpSession snmp;

	/**
	 * Chooses between the two OID families for every request, from traps to outlet mapping.
	 * connect and getProxiedDevices set it from whether the unit answers the three system OIDs
	 * without error.
	 */
	boolean bSentry4OID = false;

	/**
	 * Cord count and outlets per cord for the newer OID family; getOutletState and getOutletPower
	 * split a flat outlet number into cord and outlet with inputCordOutletNum.
	 */
	int inputCordCount = -1;
	int inputCordOutletNum = -1;
	// whether the outlets are switched
	boolean switched = false;
	// whether to support POPS
	boolean pops = false;

	/**
	 * Per-outlet and per-phase result holders; this class's methods never read or assign them.
	 */
	PduOutletInfo[] outletInfo;
	PduPhaseInfo[] phaseInfo;
	/**
	 * Serial number of the chained unit to address. Empty means no lookup, so distinguishedIndex
	 * stays 1 and updateOIDByIndex hands OIDs back unchanged.
	 */
	String distinguishedName = "";
	/**
	 * Index of the selected unit, written into templates by updateOIDByIndex. connect takes it
	 * from the last component of the OID whose serial matched distinguishedName.
	 */
	int distinguishedIndex = 1;

	/**
	 * DN_PREFIX is not final, but chainPattern is built from it once at class load, so later
	 * changes to DN_PREFIX do not change what setProperties accepts.
	 */
	public static String DN_PREFIX = "ServerTech Chain PDU - ";
	/**
	 * Matches DN_PREFIX followed by any text; group 1 is that text, e.g. DN_PREFIX + "AB12" yields
	 * "AB12".
	 */
	public static final Pattern chainPattern = Pattern.compile(DN_PREFIX
			+ "(.*)");

	/*
	 * Mandatory properties in the setProperties function
	 */
	String[] mandatoryProperties = {
			EntityProperty.SNMP_ADDRESS.toString(),
			EntityProperty.SNMP_PROTOCOL.toString() };

	/**
	 * Validates the properties and copies them into the SNMP fields, returning true when any
	 * stored setting differs from before. Missing or empty address or protocol, an unresolvable
	 * address, an unknown protocol, a missing community (v2c) or user (v3), an encryption password
	 * without an authentication password, and a distinguished name without DN_PREFIX all throw
	 * PluginIllegalArgumentException. A non-numeric timeout lets Integer.parseInt's
	 * NumberFormatException propagate. Most fields are assigned only at the end, so a rejected
	 * call leaves them untouched, but snmpTimeout and distinguishedName are updated earlier and
	 * can already have changed.
	 */
	private boolean setProperties(Properties nodeProperties)
			throws PluginIllegalArgumentException {
		boolean ret = false;
		String newAddress = null;
		String newProtocol = null;
		String newCommunityName = null;
		String newUser = null;
		String newAuthPass = null;
		String newPrivPass = null;
		String newAuthProt = null;
		String newPrivProt = null;

		// mandatoryProperties holds the address key and then the protocol key, so each pass
		// handles exactly one of them. The protocol branch does all the credential work.
		for (String prop : mandatoryProperties) {
			if (nodeProperties.containsKey(prop) == false) {
				throw new PluginIllegalArgumentException(prop
						+ " cann't be empty");
			}
			String tmpProp = nodeProperties.getProperty(prop);
			if (tmpProp == null || tmpProp.isEmpty()) {
				throw new PluginIllegalArgumentException(prop
						+ " cann't be empty");
			}
			if (prop.equalsIgnoreCase(EntityProperty.SNMP_ADDRESS.toString())) {
				try {
					// Any exception from resolving the name becomes the generic invalid-address
					// error below.
					InetAddress host = InetAddress.getByName(tmpProp);
					if (host != null) {
						newAddress = tmpProp;
						if (!newAddress.equals(address)) {
							ret = true;
						}
					} else {
						newAddress = null;
					}
				} catch (Exception e) {
					throw new PluginIllegalArgumentException(
							"Invalid SNMP Address");
				}

			} else {
				// snmp protocol
				if (tmpProp.equalsIgnoreCase(SnmpVersion.V2C.name())) {
					newProtocol = SnmpVersion.V2C.name();
				} else if (tmpProp.equalsIgnoreCase(SnmpVersion.V3.name())) {
					newProtocol = SnmpVersion.V3.name();
				} else {
					throw new PluginIllegalArgumentException(
							"Snmp Protocol is invalid");
				}

				if (!newProtocol.equals(protocol)) {
					ret = true;
				}
				// can optionally supply authentication and encryption
				// passwords
				if (nodeProperties
						.containsKey(EntityProperty.SNMP_AUTHENTICATION_PASSWORD
								.toString())) {
					// An empty password is treated as absent. The three checks then cover each way
					// old and new can differ: set, cleared or changed.
					newAuthPass = nodeProperties
							.getProperty(EntityProperty.SNMP_AUTHENTICATION_PASSWORD
									.toString());
					if (newAuthPass != null && newAuthPass.length() == 0) {
						newAuthPass = null;
					}
					if ((newAuthPass != null) && (authPass == null)) {
						ret = true;
					}
					if ((newAuthPass == null) && (authPass != null)) {
						ret = true;
					}
					if ((newAuthPass != null) && (authPass != null)
							&& !newAuthPass.equals(authPass)) {
						ret = true;
					}
					if (nodeProperties
							.containsKey(EntityProperty.SNMP_AUTHENTICATION_PROTOCOL
									.toString())) {
						newAuthProt = nodeProperties
								.getProperty(EntityProperty.SNMP_AUTHENTICATION_PROTOCOL
										.toString());
						// Only checked when an authentication password key is present. Without
						// one, a supplied protocol is neither compared nor stored.
						if (SnmpAlgorithm.valueOf(newAuthProt) != authAlg) {
							ret = true;
						}
					}
				}
				if (nodeProperties.containsKey(EntityProperty.
							       SNMP_ENCRYPTION_PASSWORD.toString())) {
					newPrivPass = nodeProperties
							.getProperty(EntityProperty.SNMP_ENCRYPTION_PASSWORD
									.toString());
					if (newPrivPass != null && newPrivPass.length() == 0) {
						newPrivPass = null;
					}
					if ((newPrivPass != null) && (privPass == null)) {
						ret = true;
					}
					if ((newPrivPass == null) && (privPass != null)) {
						ret = true;
					}
					if ((newPrivPass != null) && (privPass != null)
							&& !newPrivPass.equals(privPass)) {
						ret = true;
					}
					if (nodeProperties
							.containsKey(EntityProperty.SNMP_ENCRYPTION_PROTOCOL
									.toString())) {
						newPrivProt = nodeProperties
								.getProperty(EntityProperty.SNMP_ENCRYPTION_PROTOCOL
										.toString());
						if (SnmpAlgorithm.valueOf(newPrivProt) != privAlg) {
							ret = true;
						}
					}
				}
				// The original text of tmpProp decides the branch; anything that is not V2C has
				// already been confirmed as V3 above.
				if (tmpProp.equalsIgnoreCase(SnmpVersion.V2C.name())) {
					// v2c: community name
					if (nodeProperties
							.containsKey(EntityProperty.SNMP_COMMUNITY_STRING
									.toString()) == false) {
						throw new PluginIllegalArgumentException(
								"SNMP V1: community name is missing");
					}
					tmpProp = nodeProperties
							.getProperty(EntityProperty.SNMP_COMMUNITY_STRING
									.toString());
					if (tmpProp == null || tmpProp.length() == 0) {
						throw new PluginIllegalArgumentException(
								"SNMP V1: community name is missing");
					}
					newCommunityName = tmpProp;
					if (!newCommunityName.equals(community)) {
						ret = true;
					}
				} else {
					if (nodeProperties.containsKey(EntityProperty.SNMP_USER
							.toString()) == false) {
						throw new PluginIllegalArgumentException(
								"SNMP V3: snmp user is missing");
					}
					tmpProp = nodeProperties
							.getProperty(EntityProperty.SNMP_USER.toString());
					if (tmpProp == null || tmpProp.length() == 0) {
						throw new PluginIllegalArgumentException(
								"SNMP V3: user name is missing");
					}
					newUser = tmpProp;
					if (!newUser.equals(user)) {
						ret = true;
					}
					// v3 allows authentication only, or authentication with encryption; encryption
					// alone is rejected. This runs before any field is assigned.
					if ((newPrivPass != null) && (newAuthPass == null)) {
						throw new PluginIllegalArgumentException(
								"SNMP V3: encryption without authentication is not required");
					}
				}
			}
		}
		if (nodeProperties
				.containsKey(EntityProperty.REQUESTED_TIMEOUT.toString())) {
			// Any numeric value is taken as given, including zero or negative, and a change counts
			// as changed settings.
			int newTimeout = Integer.parseInt(nodeProperties
					.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
			if (snmpTimeout != newTimeout) {
				snmpTimeout = newTimeout;
				ret = true;
			}
		}
		if (nodeProperties.containsKey(EntityProperty.DISTINGUISHED_NAME
				.toString())) {
			String distinguishedName = nodeProperties
					.getProperty(EntityProperty.DISTINGUISHED_NAME.toString());
			Matcher m = chainPattern.matcher(distinguishedName);
			if (!m.matches()) {
				throw new PluginIllegalArgumentException(
						"Invalid DISTINGUISHED_NAME");
			}
			String name = m.group(1);
			// The comparison ignores case, so a name differing only in case is neither stored nor
			// reported as a change.
			if (!this.distinguishedName.equalsIgnoreCase(name)) {
				this.distinguishedName = name;
				ret = true;
			}
		}
		// These fields are overwritten even for keys that were absent, so omitting an optional key
		// clears the stored value, and clearing a password counts as a change. The algorithms are
		// the exception, since they keep their old value when not supplied.
		if ((authPass != null && newAuthPass == null) || (privPass != null && newPrivPass == null)) {
			ret = true;
		}
		address = newAddress;
		protocol = newProtocol;
		community = newCommunityName;
		user = newUser;
		authPass = newAuthPass;
		privPass = newPrivPass;
		if (newAuthProt != null) {
			authAlg = SnmpAlgorithm.valueOf(newAuthProt);
		}
		if (newPrivProt != null) {
			privAlg = SnmpAlgorithm.valueOf(newPrivProt);
		}
		return ret;
	}

	/**
	 * setProperties runs before the session exists, and its change flag is ignored here. The
	 * session is created but not configured or started; connect does that.
	 */
	public ServerTechPduNodeMgmt(Properties nodeProperties)
			throws PluginIllegalArgumentException {
		setProperties(nodeProperties);

		// initialize snmp session
		snmp = new SnmpSession();
		eventRegistered = false;
	}

	/**
	 * Each method that only calls unSupportFunction rejects a null handler with an exception and
	 * otherwise answers through the handler with PluginUnsupportedOperationException.
	 */
	@Override
	public void clearNodeEventsDestinationAddress(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	/**
	 * Results reach the handler asynchronously via ConnectCallback on success. Failures found
	 * while still in this method are reported directly with PluginOperationFailedException, and
	 * the method returns without throwing.
	 */
	@Override
	public void connect(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException,
			PluginInitializationException {

		if (handler == null) {
			throw new PluginIllegalArgumentException();
		}

		try {
			// setProperties guarantees protocol is exactly V2C or V3, so one of these branches
			// applies.
			if (protocol.equalsIgnoreCase(SnmpVersion.V2C.name())) {
				snmp.setParam(address, community, snmpTimeout);
			} else if (protocol.equalsIgnoreCase(SnmpVersion.V3.name())) {
				snmp.setV3Param(address, user, authAlg, authPass, privAlg,
						privPass, snmpTimeout);
			}
		} catch (Exception e) {
			// The failure is reported and ends the connect.
			snmp.stop();
			handler.handleEvent(null,
					new PluginOperationFailedException(e.getMessage()));
			return;
		}

		// The context lets the shared callback classes find both this node and the caller's
		// handler.
		CallbackContext context = new CallbackContext();
		context.callerCallback = handler;
		context.node = this;
		snmp.start();

		// Stays 1 if the reply has no unit-count binding, so the serial search below then checks
		// only unit 1.
		int unitCount = 1;
		try {
			SnmpPayloadRespBase sysInfoResponse = snmp
					.synGet(new int[][] {
							ServerTechConfig.st4SystemProductName,
							ServerTechConfig.st4SystemFirmwareVersion,
							ServerTechConfig.st4SystemUnitCount });
			// Any error status, or any binding other than the three requested ones without an
			// exception, counts as "not the newer OID family" and falls into the legacy path
			// rather than failing.
			if (sysInfoResponse.getErrorIndex() > 0
					|| sysInfoResponse.getErrorStatus() > 0) {
				throw new Exception();
			}
			for (int i = 0; i < sysInfoResponse.getVariableNumber(); i++) {
				VariableBinding vb = sysInfoResponse.getVariable(i);
				if ((vb.getOid().startsWith(
						new OID(ServerTechConfig.st4SystemProductName)) && !vb
						.isException())
						|| (vb.getOid().startsWith(
								new OID(
										ServerTechConfig.st4SystemFirmwareVersion)) && !vb
								.isException())) {
					continue;
				} else if (vb.getOid().startsWith(
						new OID(ServerTechConfig.st4SystemUnitCount))
						&& (!vb.isException())) {
					unitCount = vb.getVariable().toInt();
				} else {
					throw new Exception();
				}
			}
			bSentry4OID = true;
		} catch (Exception e) {
			bSentry4OID = false;
		}

		if (bSentry4OID) {
			try {
				if (!distinguishedName.isEmpty()) {
					// One serial-number OID per unit, with the last component set to the unit
					// number; with unitCount 3 the last components are 1, 2 and 3.
					int[][] productSN = new int[unitCount][];
					for (int i = 0; i < unitCount; i++) {
						int[] oids = ServerTechConfig.st4UnitProductSNFirst
								.clone();
						oids[oids.length - 1] = i + 1;
						productSN[i] = oids;
					}
					SnmpPayloadRespBase serialResponse = snmp
							.synGet(productSN);
					if (serialResponse.getErrorIndex() > 0
							|| serialResponse.getErrorStatus() > 0) {
						handler.handleEvent(null,
								new PluginOperationFailedException(
										"Response error:"
												+ serialResponse
														.getErrorStatus()));
						return;
					}
					boolean detected = false;
					// The scan runs from the last binding down, so if two units report the same
					// serial, the higher unit number wins.
					for (int i = serialResponse.getVariableNumber() - 1; i >= 0; i--) {
						VariableBinding vb = serialResponse.getVariable(i);
						if (vb.getOid().startsWith(
								new OID(ServerTechConfig.st4UnitProductSN))
								&& !vb.isException()) {
							String s = vb.getVariable().toString();
							if (s.equalsIgnoreCase(distinguishedName)) {
								int[] oid = vb.getOid().toIntArray();
								// The trailing component of the matching OID is the unit number,
								// e.g. ...3 gives distinguishedIndex 3, which every later request
								// substitutes.
								distinguishedIndex = oid[oid.length - 1];
								detected = true;
								break;
							}
						}
					}
					// A configured serial that no unit reports fails the connect, so a request
					// never silently targets unit 1 instead.
					if (!detected) {
						handler.handleEvent(null,
								new PluginOperationFailedException(
										"Invalid serial number is assigned."));
						return;
					}
				}
				PluginLogger.info("Connect get "
						+ Arrays.toString(updateOIDByIndex(
								ServerTechConfig.st4UnitModelFirst, 1)));
				// Each template has a different position for the unit index: one from the end for
				// model and cord count, two from the end for phase count.
				snmp.get(new int[][] {
						updateOIDByIndex(ServerTechConfig.st4UnitModelFirst, 1),
						updateOIDByIndex(
								ServerTechConfig.st4InputCordPhaseCountFirst, 2),
						updateOIDByIndex(
								ServerTechConfig.st4UnitInputCordCountFirst, 1) },
						new ConnectCallback(), context);
			} catch (Exception e) {
				snmp.stop();
				handler.handleEvent(null,
						new PluginOperationFailedException(e.getMessage()));
			}
		} else {
			try {
				if ( !distinguishedName.isEmpty()) {
					int towerCount = -1;
					// GET-NEXT returns the object after the requested one, so the check below
					// requires each returned OID to still lie under towerCount.
					SnmpPayloadRespBase towerReponse = snmp.synGetNext(new int[][] {ServerTechConfig.towerCount});
					if (towerReponse.getErrorIndex() > 0
							|| towerReponse.getErrorStatus() > 0) {
						handler.handleEvent(
								null,
								new PluginOperationFailedException(
										"Response error:" +
										towerReponse.getErrorStatus()));
						return;
					}
					for (int i = 0; i < towerReponse.getVariableNumber();
					     i++) {
						VariableBinding vb = towerReponse.getVariable(i);
						if (!vb.getOid().startsWith(
									    new OID(ServerTechConfig.
										    towerCount)) ||
										    vb.isException()) {
							handler.handleEvent(null,
									    new PluginOperationFailedException(
										    "wrong OID is returned"));
							return;
						}
						// With several bindings the last one wins. If none arrives, towerCount
						// stays -1, the array creation below throws, and the catch reports the
						// failure.
						towerCount = vb.getVariable().toInt();
					}
					int[][] productSN = new int[towerCount][];
					for (int i = 0; i < towerCount; i++) {
						int[] oids = ServerTechConfig.serialNumberFirst.clone();
						oids[oids.length - 1] = i + 1;
						productSN[i] = oids;
					}
					SnmpPayloadRespBase serialResponse = snmp.synGet(productSN);
					if (serialResponse.getErrorIndex() > 0
							|| serialResponse.getErrorStatus() > 0) {
						handler.handleEvent(
								null,
								new PluginOperationFailedException(
										"Response error:"
												+ serialResponse
														.getErrorStatus()));
						return;
					}
					boolean detected = false;

					for (int i = serialResponse.getVariableNumber() - 1;
							i >= 0; i--) {
						VariableBinding vb = serialResponse.getVariable(i);
						if (vb.getOid().startsWith(
								new OID(ServerTechConfig.serialNumber))
								&& !vb.isException()) {
							String s = vb.getVariable().toString();
							if (s.equalsIgnoreCase(distinguishedName)) {
								int[] oid = vb.getOid().toIntArray();
								distinguishedIndex = oid[oid.length - 1];
								detected = true;
								break;
							}
						}
					}
					if (!detected) {
						handler.handleEvent(null,
								new PluginOperationFailedException(
										"Invalid serial number is assigned."));
						return;
					}
				}
				// Only model and infeed count are requested in this family, both with the unit
				// index one position from the end.
				snmp.get(new int[][] {
						updateOIDByIndex(ServerTechConfig.towerModelNumberFirst, 1),
						updateOIDByIndex(ServerTechConfig.towerInfeedCountFirst, 1 )
				}, new ConnectCallback(), context);
			} catch (Exception e) {
				snmp.stop();
				handler.handleEvent(null,
						new PluginOperationFailedException(e.getMessage()));
			}
		}
	}

	/**
	 * Checks the same three supported event types as registerOnEvents, then clears the single
	 * eventRegistered flag. The flag is not tracked per type, so deregistering any supported type
	 * clears it for all.
	 */
	@Override
	public void deregisterOnEvents(NodeCommEventHandler handler,
			NodeCapabilityType[] eventTypes)
			throws PluginIllegalArgumentException {

		if (handler == null) {
			throw new PluginIllegalArgumentException("callback handler is null");
		}

		if (eventTypes == null || eventTypes.length == 0) {
			throw new PluginIllegalArgumentException("node capability type is null");
		}
		for (int i = 0; i < eventTypes.length; i++) {
			if (eventTypes[i] != ServerTechConfig.highLoadEvent
					&& eventTypes[i] != ServerTechConfig.outletOnEvent
					&& eventTypes[i] != ServerTechConfig.outletOffEvent) {
				throw new PluginIllegalArgumentException(
						eventTypes[i].toString() + " is not supported");
			}
		}
		
		if (eventRegistered) {
			eventRegistered = false;
			handler.handleEvent(null, null);
		} else {
			// A deregister without a prior register is reported through the handler, not thrown.
			handler.handleEvent(null, new PluginIllegalArgumentException(
					"event is not registered"));
		}
	}

	/**
	 * Stops the session and always reports true; the session object is kept, so a later connect
	 * can start it again.
	 */
	@Override
	public void disconnect(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {

		if (handler == null) {
			throw new PluginIllegalArgumentException();
		}
		snmp.stop();
		handler.handleEvent(true, null);
	}

	/**
	 * The newer family reads one capabilities object with a GET, with the unit index three from
	 * the end. The legacy family uses GET-NEXT on its template. Both hand the reply to
	 * GetNodeCapabilitiesCallback.
	 */
	@Override
	public void getNodeCapabilities(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {

		if (handler == null) {
			throw new PluginIllegalArgumentException();
		}
		CallbackContext context = new CallbackContext();
		context.callerCallback = handler;
		context.node = this;
		snmp.start();
		if (bSentry4OID) {
			int[] outletCapabilities = updateOIDByIndex(ServerTechConfig.st4OutletCapabilitiesFirst, 3);
			try {
				snmp.get(new int[][] {outletCapabilities}, new GetNodeCapabilitiesCallback(), context);
			} catch (Exception e) {
				snmp.stop();
				handler.handleEvent(null,
						new PluginOperationFailedException(e.getMessage()));
			}
		} else {
			int[] outletCapabilities = updateOIDByIndex(ServerTechConfig.outletCapabilities, 1);
			try {
				snmp.getNext(new int[][] {outletCapabilities}, new GetNodeCapabilitiesCallback(), context);
			} catch (Exception e) {
				snmp.stop();
				handler.handleEvent(null,
						new PluginOperationFailedException(e.getMessage()));
			}
		}
	}

	@Override
	public void getNodePowerOnOffState(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	@Override
	public byte[] getNodeSNMPEngineID() {
		return null;
	}

	@Override
	public void getNodeSelState(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	/**
	 * Requests one outlet-count OID per cord (or per phase in the legacy family) and the unit
	 * serial number in the final slot. Precondition: inputCordCount or phaseNumber must hold the
	 * real count; at the initial -1 the array has length 0 and writing the last slot throws.
	 */
	@Override
	public void getNodeSysInfo(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {

		if (handler == null) {
			throw new PluginIllegalArgumentException();
		}
		CallbackContext context = new CallbackContext();
		context.callerCallback = handler;
		context.node = this;
		snmp.start();
		int[][] sysInfoOids = null;
		if (bSentry4OID) {
			sysInfoOids = new int[inputCordCount + 1][];
			for (int i = 0; i < inputCordCount; i ++) {
				// The cloning overload is needed because the last component is overwritten next;
				// with cord count 2, the entries end in 1 and 2 and the serial is entry 2.
				sysInfoOids[i] = updateOIDByIndex(ServerTechConfig.st4InputCordOutletCountFirst, 2,
						true);
				sysInfoOids[i][sysInfoOids[i].length - 1] = i + 1;
			}
		} else {
			sysInfoOids = new int[phaseNumber + 1][];
			for (int i = 0; i < phaseNumber; i++) {
				sysInfoOids[i] = updateOIDByIndex(ServerTechConfig.infeedOutletFirstCount, 2,
						true);
				sysInfoOids[i][sysInfoOids[i].length - 1] = i + 1;
			}
		}

		if (bSentry4OID) {
			sysInfoOids[inputCordCount] = updateOIDByIndex(ServerTechConfig.st4UnitProductSNFirst, 1);
		} else {
			sysInfoOids[phaseNumber] = updateOIDByIndex(ServerTechConfig.serialNumberFirst, 1);
		}
		
		try {
			snmp.get(sysInfoOids, new GetSysInfoCallback(), context);
		} catch (Exception e) {
			snmp.stop();
			handler.handleEvent(null,
					new PluginOperationFailedException(e.getMessage()));
		}
	}

	/**
	 * There is nothing more to fetch after getNodeSysInfo, so this completes at once with no data
	 * and no error.
	 */
	@Override
	public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {

		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}

		nceh.handleEvent(null, null);
	}

	/**
	 * Decodes a raw trap into a PlatformEventData or returns null. Only enterprise-specific traps
	 * from one of the two enterprise OIDs are accepted. Binding 1 carries the phase, cord or
	 * outlet ID, binding 2 the outlet name, and binding 3 the status. Any exception, including a
	 * missing binding, also yields null, so callers must treat null as "not an event of interest".
	 */
	@Override
	public PlatformEventData parsePlatformEvent(byte[] message)
			throws PluginIllegalArgumentException {
		if (message == null) {
			throw new PluginIllegalArgumentException("event message is null");
		}
		try {
			SnmpTrapParser parse = new SnmpTrapParser(message);
			int trap = parse.getGenericTrap();
			int specTrap = parse.getSpecificTrap();
			OID enterpriseOID = parse.getEnterpriseID();

			if ((trap == ServerTechConfig.enterpriseSpecific) && (enterpriseOID.equals(new OID(
					ServerTechConfig.enterprise)))) {
				PlatformEventData data = null;

				switch (specTrap) {
				case ServerTechConfig.powerTrap: {
					String infeedID = parse.getVariable(1).getVariable()
							.toString();
					int loadStatus = parse.getVariable(3).getVariable().toInt();
					NodeCapabilityType type;
					// Legacy load status: 3 is low, 4 high and 5 overload. Any other value
					// produces no event.
					switch (loadStatus) {
					case 3:
						type = NodeCapabilityType.PDU_LOW_LOAD_EVENT;
						break;
					case 4:
						type = NodeCapabilityType.PDU_HIGH_LOAD_EVENT;
						break;
					case 5:
						type = NodeCapabilityType.PDU_OVERLOAD_EVENT;
						break;
					default:
						return null;
					}

					data = new PlatformEventData(
							type,
							new Date(),
							SeverityLevel.CUSTOM,
							InetAddress.getByName(parse.getAgentAddr()),
							"PDU Phase:" + infeedID);
					break;
				}
				case ServerTechConfig.outletTrap: {
					String outletID = parse.getVariable(1).getVariable()
							.toString();
					String outletName = parse.getVariable(2).getVariable()
							.toString();
					int outletStatus = parse.getVariable(3).getVariable()
							.toInt();

					// Legacy outlet status 0 is off and 1 is on. Other values leave data null, and
					// that null is returned.
					if (outletStatus == 0) {
						data = new PlatformEventData(
								NodeCapabilityType.PDU_OUTLET_OFF_EVENT,
								new Date(),
								SeverityLevel.CUSTOM,
								InetAddress.getByName(parse.getAgentAddr()),
								"Outlet Index:" + outletID + ", Outlet Name:"
										+ outletName);
					} else if (outletStatus == 1) {
						data = new PlatformEventData(
								NodeCapabilityType.PDU_OUTLET_ON_EVENT,
								new Date(),
								SeverityLevel.CUSTOM,
								InetAddress.getByName(parse.getAgentAddr()),
								"Outlet Index:" + outletID + ", Outlet Name:"
										+ outletName);
					}
					break;
				}
				default: {
					return null;
				}
				}
				return data;
			} else if ((trap == ServerTechConfig.enterpriseSpecific) && (enterpriseOID.equals(new OID(
					ServerTechConfig.st4Notifications)))) {
				PlatformEventData data = null;
				switch (specTrap) {
				case ServerTechConfig.st4powerTrap: {
					String inputCordID = parse.getVariable(1).getVariable()
							.toString();
					int loadStatus = parse.getVariable(3).getVariable().toInt();
					NodeCapabilityType type;
					// The newer family maps two codes each to low and high load (14/15 and 16/17)
					// and 20 to overload. Every other code returns null.
					switch (loadStatus) {
					case 14:
						// fall through
					case 15:
						type = NodeCapabilityType.PDU_LOW_LOAD_EVENT;
						break;
					case 16:
						// fall through
					case 17:
						type = NodeCapabilityType.PDU_HIGH_LOAD_EVENT;
						break;
					case 20:
						type = NodeCapabilityType.PDU_OVERLOAD_EVENT;
						break;
					default:
						return null;
					}

					data = new PlatformEventData(
							type,
							new Date(),
							SeverityLevel.CUSTOM,
							InetAddress.getByName(parse.getAgentAddr()),
							"PDU InputCord:" + inputCordID);
					break;
				}
				case ServerTechConfig.st4outletTrap: {
					String outletID = parse.getVariable(1).getVariable()
							.toString();
					String outletName = parse.getVariable(2).getVariable()
							.toString();
					int outletState = parse.getVariable(3).getVariable()
							.toInt();

					// In this family 2 means off and 1 means on, the reverse numbering of the
					// legacy trap; other states return null.
					if (outletState == 2) {
						data = new PlatformEventData(
								NodeCapabilityType.PDU_OUTLET_OFF_EVENT,
								new Date(),
								SeverityLevel.CUSTOM,
								InetAddress.getByName(parse.getAgentAddr()),
								"Outlet Index:" + outletID + ", Outlet Name:"
										+ outletName);
					} else if (outletState == 1) {
						data = new PlatformEventData(
								NodeCapabilityType.PDU_OUTLET_ON_EVENT,
								new Date(),
								SeverityLevel.CUSTOM,
								InetAddress.getByName(parse.getAgentAddr()),
								"Outlet Index:" + outletID + ", Outlet Name:"
										+ outletName);
					} else {
						return null;
					}
					break;
				}
				default: {
					return null;
				}
				}
				return data;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Validates every requested type against the three supported ones before changing anything, so
	 * one bad entry rejects the whole call. It then sets the single flag and reports success with
	 * (null, null). Repeated registration is accepted.
	 */
	@Override
	public void registerOnEvents(NodeCommEventHandler handler,
			NodeCapabilityType[] eventTypes)
			throws PluginIllegalArgumentException {
		if (handler == null) {
			throw new PluginIllegalArgumentException("callback handler is null");
		}

		if (eventTypes == null || eventTypes.length == 0) {
			throw new PluginIllegalArgumentException(
					"node capability type is null");
		}
		for (int i = 0; i < eventTypes.length; i++) {
			if (eventTypes[i] != ServerTechConfig.highLoadEvent
					&& eventTypes[i] != ServerTechConfig.outletOnEvent
					&& eventTypes[i] != ServerTechConfig.outletOffEvent) {
				throw new PluginIllegalArgumentException(
						eventTypes[i].toString() + " is not supported");
			}
		}

		eventRegistered = true;
		handler.handleEvent(null,null);
	}

	@Override
	public void sendTestPlatformEvent(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	@Override
	public void setNodeEventsDestinationAddress(NodeCommEventHandler handler,
			InetAddress destinationAddress)
			throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	/**
	 * Returns setProperties' change flag; the session is not reconfigured until connect runs
	 * again.
	 */
	@Override
	public boolean setNodeProperties(Properties nodeProperties)
			throws PluginIllegalArgumentException,
			PluginInitializationException {
		return setProperties(nodeProperties);
	}

	/**
	 * Answers synchronously with one range between ServerTechConfig.minPeriod and maxPeriod.
	 */
	@Override
	public void getAvailablePowerSamplingPeriods(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {
		if (handler == null) {
			throw new PluginIllegalArgumentException("callback handler is null");
		}
		SamplingPeriod[] periods = new SamplingPeriod[1];
		periods[0] = new SamplingPeriod();
		periods[0].minVal = ServerTechConfig.minPeriod;
		periods[0].maxVal = ServerTechConfig.maxPeriod;

		handler.handleEvent(periods, null);
	}

	@Override
	public void getAvailableThermalSamplingPeriods(
			NodeCommEventHandler handler) throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	/**
	 * Reads active power per cord (or per phase in the legacy family), with the index in the last
	 * component, in a single GET. Unlike the other getters it does not call snmp.start(), and a
	 * send failure is reported without stopping the session.
	 */
	@Override
	public void getNodeInstantaneousPowerData(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {
		if (handler == null) {
			throw new PluginIllegalArgumentException();
		}
		CallbackContext context = new CallbackContext();
		context.node = this;
		context.callerCallback = handler;
		int[][] powerInfo = null;
		if (bSentry4OID) {
			powerInfo = new int[inputCordCount][];
			for (int i = 0; i < inputCordCount; i++) {
				powerInfo[i] = updateOIDByIndex(ServerTechConfig.st4InputCordActivePowerFirst, 2, true);
				powerInfo[i][powerInfo[i].length - 1] = i + 1;
			}
		} else {
			powerInfo = new int[phaseNumber][];
			for (int i = 0; i < phaseNumber; i++) {
				powerInfo[i] = updateOIDByIndex(ServerTechConfig.infeedPowerFirst, 2, true);
				powerInfo[i][powerInfo[i].length - 1] = i + 1;
			}
		}
		try {
			snmp.get(powerInfo, new GetInstantaneousPowerCallback(), context);
		} catch (Exception e) {
			handler.handleEvent(null,
					new PluginOperationFailedException(e.getMessage()));
		}
	}

	@Override
	public void getNodePowerMeasurement(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	@Override
	public void getNodePowerMeasurementInCorrectionTime(
			NodeCommEventHandler handler) throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	@Override
	public void getNodeThermalMeasurement(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	@Override
	public void removePowerSamplingPeriod(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	@Override
	public void removeThermalSamplingPeriod(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	@Override
	public void setPowerSamplingPeriod(NodeCommEventHandler handler,
			int samplingPeriod) throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	@Override
	public void setThermalSamplingPeriod(NodeCommEventHandler handler,
			int samplingPeriod) throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	/*
	 * unsupported function call back
	 */
	private void unSupportFunction(NodeCommEventHandler handler)
			throws PluginIllegalArgumentException {
		if (handler == null) {
			throw new PluginIllegalArgumentException("callback handler is null");
		}
		handler.handleEvent(null,
				new PluginUnsupportedOperationException());
	}

	/**
	 * Nothing is held per resource here, so this just reports success.
	 */
	@Override
	public void recycleNodeEventResource(NodeCommEventHandler handler,
			String resource) throws PluginIllegalArgumentException {
		if (handler == null) {
			throw new PluginIllegalArgumentException("callback handler is null");
		}
		handler.handleEvent(null, null);
	}

	@Override
	public void setNodePowerOnOffState(NodeCommEventHandler handler,
			SystemOnStatusData status, boolean on)
			throws PluginIllegalArgumentException {
		unSupportFunction(handler);
	}

	/**
	 * Answers from the stored field without SNMP traffic; this is -1 until the count has been
	 * assigned.
	 */
	@Override
	public void getOutletNumber(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException,
			PluginInitializationException {

		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		nceh.handleEvent(outletNumber, null);
	}

	/**
	 * Builds one state OID per outlet across all cords (or phases), splits them into batches and
	 * requests the first batch. The whole batch list goes to GetOutletStateCallback.
	 */
	@Override
	public void getOutletState(int outletNumber, NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException,
			PluginInitializationException {

		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}

		CallbackContext context = new CallbackContext();
		context.node = this;
		context.callerCallback = nceh;
		ArrayList<int[]> outletState = new ArrayList<int[]>();
		LinkedList<int[][]> outletStateOids = new LinkedList<int[][]>();

		if (bSentry4OID) {
			for (int i = 0; i < outletNumber; i ++) {
				int[] oid = updateOIDByIndex(ServerTechConfig.st4OutletStateFirst, 3, true);
				// Flat outlet i becomes cord and outlet numbers; with 8 outlets per cord, i = 10
				// gives cord 2, outlet 3.
				oid[oid.length - 2] = i / inputCordOutletNum + 1;
				oid[oid.length - 1] = i % inputCordOutletNum + 1;
				outletState.add(oid);
			}		
		} else {
			for (int i = 0; i < outletNumber; i ++) {
				int[] oid = updateOIDByIndex(ServerTechConfig.outletStateFirst, 3, true);
				oid[oid.length - 2] = i / phaseOutletNum + 1;
				oid[oid.length - 1] = i % phaseOutletNum + 1;
				outletState.add(oid);
			}
		}

		// With zero outlets no batch is produced, getFirst throws, and the catch below reports it
		// through the handler.
		splitToSmallRange(outletState, outletStateOids);

		try {
			snmp.get(outletStateOids.getFirst(), new GetOutletStateCallback(
					outletStateOids, this), context);
		} catch (Exception e) {
			nceh.handleEvent(null,
					new PluginOperationFailedException(e.getMessage()));		
		}
	}

	/**
	 * Port is 1-based and mapped the same way as in getOutletState, so with 8 outlets per phase
	 * port 11 gives 2 and 3. Any state other than exactly "on" sends 2. Only the legacy family is
	 * handled; with bSentry4OID set the method returns without touching the handler.
	 */
	@Override
	public void setOutletState(int port, String state, NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException,
			PluginInitializationException {

		CallbackContext context = new CallbackContext();
		context.node = this;
		context.callerCallback = nceh;
		if (!bSentry4OID) {
			int secondLast = (port - 1) / phaseOutletNum + 1;
			int last = (port - 1) % phaseOutletNum + 1;

			if (nceh == null) {
				throw new PluginIllegalArgumentException();
			}
			// The OID is built from text with distinguishedIndex and the two outlet indices
			// appended, rather than from a ServerTechConfig template.
			String Oid = "1.3.6.1.4.1.1718.3.2.3.1.11." + distinguishedIndex
					+ "." + secondLast + "." + last;
			int control;
			if (state.equals("on")) {
				control = 1;
			} else {
				control = 2;
			}

			try {
				VariableBinding vb = new VariableBinding(new OID(
						Oid), new Integer32(control));
				snmp.set(vb, new SetOutletStateCallback(), context);
			} catch (Exception e) {
				nceh.handleEvent(
						null,
						new PluginOperationFailedException(e
								.getMessage()));
			}
		}
	}

	/**
	 * Gathers current, voltage and power readings plus sensor and optional outlet data into one
	 * ordered OID list, splits it into batches and requests the first.
	 * GetInstantaneousDataCallback receives all the batches and this node, so the order in which
	 * entries are added is the order their values arrive in.
	 */
	@Override
	public void getRealTimePduData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException,
			PluginInitializationException {

		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}

		CallbackContext context = new CallbackContext();
		context.node = this;
		context.callerCallback = nceh;

		ArrayList<int[]> PowerInfo = new ArrayList<int[]>();
		LinkedList<int[][]> powerInfoOids = new LinkedList<int[][]>();

		if (bSentry4OID) {
			ArrayList<int[]> realTimeInfo = new ArrayList<int[]>();
			LinkedList<int[][]> realTimeInfoOIDs = new LinkedList<int[][]>();

			try {
				// Three OIDs per cord and phase pair, with the phase in the last component and the
				// cord in the second last; 2 cords with 3 phases give 18 entries.
				for (int j = 0; j < inputCordCount; j++) {
					for (int i = 0; i < phaseNumber; i ++) {
						int[] currentOid = updateOIDByIndex(ServerTechConfig.st4PhaseCurrentFirst,
								3, true);
						currentOid[currentOid.length - 1] = i + 1;
						currentOid[currentOid.length - 2] = j + 1;
						realTimeInfo.add(currentOid);

						int[] voltageOid = updateOIDByIndex(ServerTechConfig.st4PhaseVoltageFirst,
								3, true);
						voltageOid[voltageOid.length - 1] = i + 1;
						voltageOid[voltageOid.length - 2] = j + 1;
						realTimeInfo.add(voltageOid);

						int[] powerOid = updateOIDByIndex(ServerTechConfig.st4PhaseActivePowerFirst,
								3, true);
						powerOid[powerOid.length - 1] = i + 1;
						powerOid[powerOid.length - 2] = j + 1;
						realTimeInfo.add(powerOid);
					}
				}

				if (switched == true) {
					for (int j = 0; j < inputCordCount; j++) {
						for (int i = 0; i < inputCordOutletNum; i++) {
							int[] oid = updateOIDByIndex(ServerTechConfig.st4OutletStateFirst, 3, true);
							oid[oid.length - 1] = i + 1;
							oid[oid.length - 2] = j + 1;
							
							realTimeInfo.add(oid);
						}
					}		
				}

				if (pops == true) {
					for (int j = 0; j < inputCordCount; j++) {
						for (int i = 0; i < inputCordOutletNum; i ++) {
							// Reuses the outlet-state template with the component four from the
							// end replaced by the current, voltage or power selector, so each
							// outlet contributes three consecutive entries.
							int[] currentOid = updateOIDByIndex(ServerTechConfig.st4OutletStateFirst,
									 3, true);
							currentOid[currentOid.length - 1] = i + 1;
							currentOid[currentOid.length - 2] = j + 1;
							currentOid[currentOid.length - 4] = ServerTechConfig.st4current;
							realTimeInfo.add(currentOid);

							int[] voltageOid = updateOIDByIndex(ServerTechConfig.st4OutletStateFirst,
									 3, true);
							voltageOid[voltageOid.length - 1] = i + 1;
							voltageOid[voltageOid.length - 2] = j + 1;
							voltageOid[voltageOid.length - 4] = ServerTechConfig.st4voltage;
							realTimeInfo.add(voltageOid);

							int[] powerOid = updateOIDByIndex(ServerTechConfig.st4OutletStateFirst,
									 3, true);
							powerOid[powerOid.length - 1] = i + 1;
							powerOid[powerOid.length - 2] = j + 1;
							powerOid[powerOid.length - 4] = ServerTechConfig.st4power;
							realTimeInfo.add(powerOid);
						}
					}
				}

				// The sensor-count objects are read last, with only the unit index substituted.
				int[] tempSensorCountOid = updateOIDByIndex(ServerTechConfig.st4UnitTempSensorCountFirst,
						 1, true);
				realTimeInfo.add(tempSensorCountOid);

				int[] humidSensorCountOid = updateOIDByIndex(ServerTechConfig.st4UnitHumidSensorCountFirst,
						 1, true);
				realTimeInfo.add(humidSensorCountOid);

				splitToSmallRange(realTimeInfo, realTimeInfoOIDs);
				snmp.get(realTimeInfoOIDs.getFirst(),
						 new GetInstantaneousDataCallback(realTimeInfoOIDs, this),
						 context);
			} catch (Exception e) {
				nceh.handleEvent(null,
						 new PluginOperationFailedException(e.getMessage()));
			}
		} else {
			try {
				for (int i = 0; i < phaseNumber; i ++) {
					int[] currentOid = updateOIDByIndex(ServerTechConfig.infeedCurrentFirst,
							 2, true);
					currentOid[currentOid.length - 1] = i + 1;
					PowerInfo.add(currentOid);

					int[] voltageOid = updateOIDByIndex(ServerTechConfig.infeedVoltageFirst,
							 2, true);
					voltageOid[voltageOid.length - 1] = i + 1;
					PowerInfo.add(voltageOid);

					int[] powerOid = updateOIDByIndex(ServerTechConfig.infeedPowerFirst,
							 2, true);
					powerOid[powerOid.length - 1] = i + 1;
					PowerInfo.add(powerOid);
				}
					
				// The four sensor OIDs are added as shared constants without index substitution,
				// so they always address the same objects whatever distinguishedIndex is.
				PowerInfo.add(ServerTechConfig.themperatureSensor1);
				PowerInfo.add(ServerTechConfig.themperatureSensor2);
				PowerInfo.add(ServerTechConfig.themperatureSensorName1);
				PowerInfo.add(ServerTechConfig.themperatureSensorName2);

				if (switched == true) {
					for (int i = 0; i < outletNumber; i++) {
						int[] oid = updateOIDByIndex(
								ServerTechConfig.outletStateFirst, 3, true);
						oid[oid.length - 2] = i / phaseOutletNum + 1;
						oid[oid.length - 1] = i % phaseOutletNum + 1;
						PowerInfo.add(oid);
					}
				}
				if (pops == true) {
					for (int i = 0; i < outletNumber; i ++) {
						int[] currentOid = updateOIDByIndex(ServerTechConfig.outletStateFirst,
								 3, true);
						currentOid[currentOid.length - 4] = ServerTechConfig.current;
						currentOid[currentOid.length - 2] = i / phaseOutletNum + 1;
						currentOid[currentOid.length - 1] = i % phaseOutletNum + 1;
						PowerInfo.add(currentOid);

						int[] voltageOid = updateOIDByIndex(ServerTechConfig.outletStateFirst,
								 3, true);
						voltageOid[voltageOid.length - 4] = ServerTechConfig.voltage;
						voltageOid[voltageOid.length - 2] = i / phaseOutletNum + 1;
						voltageOid[voltageOid.length - 1] = i % phaseOutletNum + 1;
						PowerInfo.add(voltageOid);

						int[] powerOid = updateOIDByIndex(ServerTechConfig.outletStateFirst,
								 3, true);
						powerOid[powerOid.length - 4] = ServerTechConfig.power;
						powerOid[powerOid.length - 2] = i / phaseOutletNum + 1;
						powerOid[powerOid.length - 1] = i % phaseOutletNum + 1;
						PowerInfo.add(powerOid);
					}		
				}
				splitToSmallRange(PowerInfo, powerInfoOids);
				snmp.get(powerInfoOids.getFirst(), new GetInstantaneousDataCallback(
						powerInfoOids, this), context);
			} catch (Exception e) {
				nceh.handleEvent(null,
						new PluginOperationFailedException(e.getMessage()));
			}
		}
	}

	/**
	 * Cuts the list, in order, into arrays of at most DEFINED_SIZE_ON_SNMPGET OIDs and appends
	 * them to batches. With a size of 10 and 23 OIDs, ceil(2.3) = 3 batches of 10, 10 and 3. An
	 * exact multiple gives only full batches, and an empty list adds none.
	 */
	private void splitToSmallRange(ArrayList<int[]> oids,
			LinkedList<int[][]> batches) {
		int index = 0;
		for (int i = 0; i < (int) Math.ceil(1.0 * oids.size() / ServerTechConfig.DEFINED_SIZE_ON_SNMPGET); i++) {
			int[][] requestOids = null;
			if ((i + 1) * ServerTechConfig.DEFINED_SIZE_ON_SNMPGET <= oids.size()) {
				requestOids = new int[ServerTechConfig.DEFINED_SIZE_ON_SNMPGET][];
			} else {
				requestOids = new int[oids.size() % ServerTechConfig.DEFINED_SIZE_ON_SNMPGET][];
			}
			for (int j = 0; j < requestOids.length; j++) {
				requestOids[j] = oids.get(index ++);
			}
			batches.add(requestOids);
		}
	}

	@Override
	public void verifyEventRoute(NodeCommEventHandler nceh,
			InetAddress localAddress) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void setNodeLocationInfo(NodeCommEventHandler nceh,
			LocationInfo info) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh,
			int samplingPeriod, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getStaticCUPSData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getLoadfactors(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void setLoadfactors(NodeCommEventHandler nceh, Loadfactors loadfactors)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * Blocking read of one outlet's power, using the same 1-based outlet mapping as
	 * setOutletState. Returns NO_VALUE when POPS is off, on any error, or when no returned binding
	 * matches the request.
	 */
	@Override
	public int getOutletPower(int outletIndex)
			throws PluginIllegalArgumentException,
			PluginInitializationException {
		// Uses the same flat-to-cord mapping as getOutletState, but from a 1-based index: with 8
		// outlets per cord, outlet 9 gives cord 2, outlet 1.
		if (pops == true) {
			int[] powerOid = null;
			if (bSentry4OID) {
				powerOid = updateOIDByIndex(ServerTechConfig.st4OutletStateFirst,
						 3, true);

				powerOid[powerOid.length - 4] = ServerTechConfig.st4power;
				powerOid[powerOid.length - 2] = (outletIndex - 1) / inputCordOutletNum + 1;
				powerOid[powerOid.length - 1] = (outletIndex - 1) % inputCordOutletNum + 1;
			} else {
				powerOid = updateOIDByIndex(ServerTechConfig.outletStateFirst,
						 3, true);
				
				powerOid[powerOid.length - 4] = ServerTechConfig.power;
				powerOid[powerOid.length - 2] = (outletIndex - 1) / phaseOutletNum + 1;
				powerOid[powerOid.length - 1] = (outletIndex - 1) % phaseOutletNum + 1;
			}

			try {
				SnmpPayloadRespBase response = snmp.synGet(new int[][]{powerOid});
				if (response.getErrorIndex() > 0 ||
						response.getErrorStatus() > 0) {
					PluginLogger.error("Fail to get outlet power for index " + outletIndex +
							", failed with " + response.getErrorText());
					return ServerTechConfig.NO_VALUE;
				}
				
				for (int i = 0; i < response.getVariableNumber(); i++) {
					VariableBinding vb = response.getVariable(i);
					// Matches by prefix against the requested OID, so only a binding for this
					// outlet's power is returned; an exception binding is not filtered out before
					// toInt.
					if (vb.getOid().startsWith(new OID(powerOid))) {
						return vb.getVariable().toInt();
					}
				}
			} catch (Exception e) {
				PluginLogger.error("Fail to get outlet power for index " + outletIndex +
						", failed with " + e.toString());
				return ServerTechConfig.NO_VALUE;
			}
		}
		return ServerTechConfig.NO_VALUE;
	}

	@Override
	public void getNodeSensorMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getPSUPowerData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void executeNodePowerControl(NodeCommEventHandler nceh,
			PowerControlOption option) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * This node always reports itself as not a slave.
	 */
	@Override
	public boolean isSlave() {
		return false;
	}

	@Override
	public void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * Accepts any distinguished name, including one without DN_PREFIX; setProperties is where the
	 * format is enforced.
	 */
	@Override
	public boolean recognize(String dn) {
		return true;
	}

	/**
	 * Writes the unit index into the position index places from the end. For unit 1 it returns the
	 * shared template itself, so callers must not modify the result; with distinguishedIndex 3 and
	 * index 2, the second-to-last component becomes 3 in a copy.
	 */
	public int[] updateOIDByIndex(int[] oid, int index,
			int distinguishedIndex) {
		if (distinguishedIndex != 1) {
			int[] slaveOID = oid.clone();
			slaveOID[slaveOID.length - index] = distinguishedIndex;
			return slaveOID;
		}
		return oid;
	}

	/**
	 * Unlike the three-argument form, this one returns a fresh array in both branches, which is
	 * why callers that overwrite trailing components afterwards use it.
	 */
	public int[] updateOIDByIndex(int[] oid, int index,
			int distinguishedIndex, boolean toChange) {
		if (distinguishedIndex != 1) {
			int[] slaveOID = oid.clone();
			slaveOID[slaveOID.length - index] = distinguishedIndex;
			return slaveOID;
		}
		return oid.clone();
	}

	public int[] updateOIDByIndex(int[] oid, int index, boolean toChange) {
		return updateOIDByIndex(oid, index, distinguishedIndex, toChange);
	}

	public int[] updateOIDByIndex(int[] oid, int index) {
		return updateOIDByIndex(oid, index, distinguishedIndex);
	}

	/**
	 * Reapplies the SNMP settings and probes the newer OID family, here requiring all three
	 * bindings to be present and clean. On success it requests unit count, interface physical
	 * address and firmware with a GET. Otherwise it requests the legacy equivalents with GET-NEXT.
	 * EnumerationDevicesCallback receives the result either way.
	 */
	@Override
	public void getProxiedDevices(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}

		CallbackContext context = new CallbackContext();
		context.node = this;

		context.callerCallback = nceh;
		try {
			if (protocol.equalsIgnoreCase(SnmpVersion.V2C.name())) {
				snmp.setParam(address, community, snmpTimeout);
			} else if (protocol.equalsIgnoreCase(SnmpVersion.V3.name())) {
				snmp.setV3Param(address, user, authAlg, authPass, privAlg,
						privPass, snmpTimeout);
			}

			try {
				SnmpPayloadRespBase sysInfoResponse = snmp
						.synGet(new int[][] {
								ServerTechConfig.st4SystemProductName,
								ServerTechConfig.st4SystemFirmwareVersion,
								ServerTechConfig.st4SystemUnitCount });
				if (sysInfoResponse.getErrorIndex() > 0
						|| sysInfoResponse.getErrorStatus() > 0) {
					throw new Exception();
				}
				for (int i = 0; i < sysInfoResponse.getVariableNumber(); i++) {
					VariableBinding vb = sysInfoResponse.getVariable(i);
					if ((vb.getOid().startsWith(
							new OID(ServerTechConfig.st4SystemProductName)) && !vb
							.isException())
							|| (vb.getOid()
									.startsWith(
											new OID(
													ServerTechConfig.st4SystemFirmwareVersion)) && !vb
									.isException())
							|| (vb.getOid().startsWith(
									new OID(ServerTechConfig.st4SystemUnitCount)) && !vb
									.isException())) {
						continue;
					} else {
						throw new Exception();
					}
				}
				bSentry4OID = true;
				snmp.get(new int[][] {ServerTechConfig.st4SystemUnitCount,
						ServerTechConfig.IfPhysAddressFirst,
						ServerTechConfig.st4SystemFirmwareVersion},
						new EnumerationDevicesCallback(), context);
			} catch (Exception e) {
				// A failure of the asynchronous get above also lands here, so the legacy request
				// is then tried instead of reporting an error.
				bSentry4OID = false;
			}

			if (bSentry4OID) {
				return;
			}
			snmp.getNext(new int[][] {ServerTechConfig.towerCount,
										  ServerTechConfig.
										  IfPhysAddressFirst,
										  ServerTechConfig.
										  firmwareVer},
				     new EnumerationDevicesCallback(), context);
		} catch (Exception e) {
			PluginLogger.debug("Failed in connect operation " + address
					+ " : " + e.getMessage());
			nceh.handleEvent(null,
					new PluginOperationFailedException(e.getMessage()));
		}
	}

	@Override
	public void getFanFailureMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getHealthData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	/**
	 * Walks from the given dotted OID and hands results straight to nceh; only a failure to start
	 * the walk is reported here.
	 */
	@Override
	public void snmpWalk(NodeCommEventHandler nceh, String oid)
			throws PluginIllegalArgumentException {
		OID startOid = new OID(oid);
		VariableBinding vb = new VariableBinding();
		vb.setOid(startOid);

		try {
			snmp.walk(vb, nceh);
		} catch (Exception e) {
			PluginLogger.error("Fail to snmp walk with " + e.toString());
			nceh.handleEvent(null,
					new PluginOperationFailedException(e.getMessage()));
		}
	}

	/**
	 * Humidity is not offered through this call; getRealTimePduData requests the humidity sensor
	 * count only for the newer family.
	 */
	@Override
	public void getPDUHumidity(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}
}
