package belnetix;

import static belnetix.TestHost.*;
import static host.HostExample.properties;
import static org.junit.Assert.*;

import com.intel.dcm.intf.plugin.helpers.CommonSensorInfo;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeInfo;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PduRealTimeInfo;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BEROutputStream;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class PluginJobsTest {
	/**
	 * The shared v3 credentials with the tower address appended; V3_ST4 does the same for the ST4
	 * chain.
	 */
	static final String[] V3_TOWER = with(V3, TOWER);
	static final String[] V3_ST4 = with(V3, ST4);
	/**
	 * Prefix of a DISTINGUISHED_NAME property; tests append a chained unit's name, giving the full
	 * name the node then reports as its platform id.
	 */
	static final String DN = "DISTINGUISHED_NAME=ServerTech Chain PDU - ";

	/**
	 * One simulator and one plug-in instance serve every test in the class, so all tests share the
	 * devices' state.
	 */
	@BeforeClass
	public static void startHost() throws Exception {
		start();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		stop();
	}

	/**
	 * Maps each item to a string with String.valueOf, so a null value shows as "null", as in the
	 * tower's real-time outlet states.
	 */
	static <T> String[] each(T[] items, Function<T, Object> value) {
		String[] out = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			out[i] = String.valueOf(value.apply(items[i]));
		}
		return out;
	}

	@Test
	public void pluginDescription() {
		assertEquals(EnumSet.of(NodeCapabilityType.INSTANT_POWER, NodeCapabilityType.REAL_TIME_MONITORING),
				plugin.getPluginCapabilities().getCapabilities());
		// Index 3 of the plug-in properties must be SNMP_PROTOCOL, and its second option lists the
		// SnmpVersion values joined by a bar.
		PropertyEx protocol = plugin.getPluginProperties()[3];
		assertEquals("SNMP_PROTOCOL", protocol.getName());
		Option selection = protocol.getOptions()[1];
		assertEquals(OptionType.SELECTION, selection.getType());
		assertEquals("V2C|V3", selection.getValue());
	}

	@Test
	public void nodePropertyChecks() throws Exception {
		// Each property set pairs with the message at the same index, so the two arrays must stay
		// aligned. The tower address with V2C but no community gives the V1 message, and a bare
		// chained-unit name is refused while the same name behind the DN prefix is accepted in
		// chainedUnitPickedByDistinguishedName.
		String[][] bad = {
				{"SNMP_PROTOCOL=V2C", "SNMP_COMMUNITY_STRING=tower"},
				{TOWER},
				{TOWER, "SNMP_PROTOCOL=V1"},
				{TOWER, "SNMP_PROTOCOL=V2C"},
				{TOWER, "SNMP_PROTOCOL=V3"},
				{TOWER, "SNMP_PROTOCOL=V3", "SNMP_USER=u", "SNMP_ENCRYPTION_PASSWORD=privpass123"},
				with(V2C_TOWER, "DISTINGUISHED_NAME=TWR20002")};
		String[] messages = {"SNMP_ADDRESS cann't be empty", "SNMP_PROTOCOL cann't be empty",
				"Snmp Protocol is invalid", "SNMP V1: community name is missing",
				"SNMP V3: snmp user is missing",
				"SNMP V3: encryption without authentication is not required",
				"Invalid DISTINGUISHED_NAME"};
		for (int i = 0; i < bad.length; i++) {
			try {
				// fail throws AssertionError, which the catch below does not take, so a set that
				// is accepted ends the test.
				node(bad[i]);
				fail("accepted " + String.join(" ", bad[i]));
			} catch (PluginIllegalArgumentException e) {
				assertEquals(messages[i], e.getMessage());
			}
		}
		ServerTechPduNodeMgmt node = node(V2C_TOWER);
		// Reapplying identical properties gives false; switching to the ST4 address and community
		// gives true.
		assertFalse(node.setNodeProperties(properties(V2C_TOWER)));
		assertTrue(node.setNodeProperties(properties(V2C_ST4)));
	}

	@Test
	public void connectOverBothVersionsToBothTrees() throws Exception {
		for (String[] tower : new String[][] {V2C_TOWER, V3_TOWER}) {
			ServerTechPduNodeMgmt node = node(tower);
			assertEquals(true, ok(node::connect));
			// bSentry4OID is expected false for the tower address and true for the ST4 address.
			assertFalse(node.bSentry4OID);
			assertEquals("CW-16V2", node.model);
			assertEquals(2, node.phaseNumber);
		}
		for (String[] st4 : new String[][] {V2C_ST4, V3_ST4}) {
			ServerTechPduNodeMgmt node = node(st4);
			assertEquals(true, ok(node::connect));
			assertTrue(node.bSentry4OID);
			assertEquals("PRO2-3P", node.model);
			assertEquals(3, node.phaseNumber);
			assertEquals(1, node.inputCordCount);
		}
	}

	@Test
	public void chainedUnitPickedByDistinguishedName() throws Exception {
		ServerTechPduNodeMgmt tower = ready(with(V3_TOWER, DN + "TWR20002"));
		// TWR20002 is the second unit of the tower chain, and its model replaces the first unit's.
		assertEquals(2, tower.distinguishedIndex);
		assertEquals("CX-8V1", tower.model);
		NodeSysInfo info = ok(tower::getNodeSysInfo);
		assertEquals("ServerTech Chain PDU - TWR20002", info.nodePlatformId);
		assertEquals(4, info.outletNumber);
		assertArrayEquals(new String[] {"On", "On", "Off", "On"},
				ok(h -> tower.getOutletState(4, h)));

		ServerTechPduNodeMgmt st4 = ready(with(V2C_ST4, DN + "st4b0002"));
		assertEquals("PRO1-EXP", st4.model);
		assertEquals(2, st4.inputCordCount);
		assertEquals(500, ((InstantaneousPowerData) ok(st4::getNodeInstantaneousPowerData)).data);
		// getOutletPower returns its value directly rather than through a handler; for this
		// chained ST4 unit it is -1.
		assertEquals(-1, st4.getOutletPower(1));

		for (String[] device : new String[][] {V2C_TOWER, V2C_ST4}) {
			ServerTechPduNodeMgmt node = node(with(device, DN + "NOSUCH"));
			Answer unknown = answer(node::connect);
			// Waits so that a late second answer would be counted; answers must still be 1, so an
			// unknown name gives exactly one failure and leaves model unset.
			Thread.sleep(1000);
			assertEquals("Invalid serial number is assigned.", unknown.exception.getMessage());
			assertEquals(1, unknown.answers);
			assertNull(node.model);
		}
	}

	@Test
	public void disconnect() throws Exception {
		ServerTechPduNodeMgmt node = node(V2C_TOWER);
		ok(node::connect);
		assertEquals(true, ok(node::disconnect));
	}

	@Test
	public void nodeCapabilities() throws Exception {
		ServerTechPduNodeMgmt tower = node(V2C_TOWER);
		ok(tower::connect);
		NodeCapabilities caps = ok(tower::getNodeCapabilities);
		assertTrue(caps.getCapabilities().contains(NodeCapabilityType.OUTLET_STATE_CONTROL));
		assertTrue(tower.switched && tower.pops);

		ServerTechPduNodeMgmt st4 = node(V3_ST4);
		ok(st4::connect);
		caps = ok(st4::getNodeCapabilities);
		// EnumSet.copyOf turns whatever collection the node returns into a set comparable with
		// equals.
		assertEquals(EnumSet.of(NodeCapabilityType.INSTANT_POWER, NodeCapabilityType.REAL_TIME_MONITORING,
				NodeCapabilityType.OUTLET_STATE_MONITORING, NodeCapabilityType.PDU_OUTLET_ON_EVENT,
				NodeCapabilityType.PDU_OUTLET_OFF_EVENT, NodeCapabilityType.REAL_TIME_OUTLET_MONITORING),
				EnumSet.copyOf(caps.getCapabilities()));
	}

	@Test
	public void systemInfo() throws Exception {
		NodeSysInfo info = ok(ready(V2C_TOWER)::getNodeSysInfo);
		assertEquals("Server Technology CW-16V2 PDU", info.deviceModel);
		assertEquals("TWR10001", info.assetTag);
		assertEquals("7.1c", info.nodeFirmwareVer);
		// The tower's platform id is its MAC address in upper case; getProxiedDevices reports the
		// same address in lower case.
		assertEquals("00:0A:A1:B2:C3:D4", info.nodePlatformId);
		assertEquals(8, info.outletNumber);
		assertEquals(2, info.phaseNumber);

		info = ok(ready(V3_ST4)::getNodeSysInfo);
		assertEquals("Server Technology PRO2-3P PDU", info.deviceModel);
		assertEquals("ST4A0001", info.assetTag);
		assertEquals("8.0p", info.nodeFirmwareVer);
		assertEquals("00:05:F8:A1:B2:C3", info.nodeMacAddress);
		assertEquals(6, info.outletNumber);
		assertEquals(3, info.phaseNumber);
	}

	@Test
	public void instantaneousPower() throws Exception {
		ServerTechPduNodeMgmt tower = node(V2C_TOWER);
		ok(tower::connect);
		// Power is still read after disconnect; 820 + 610 = 1430, the same total that
		// realTimeDataTower reads as the tower's power.
		ok(tower::disconnect);
		assertEquals(820 + 610, ((InstantaneousPowerData) ok(tower::getNodeInstantaneousPowerData)).data);
		ServerTechPduNodeMgmt st4 = node(V3_ST4);
		ok(st4::connect);
		assertEquals(1500, ((InstantaneousPowerData) ok(st4::getNodeInstantaneousPowerData)).data);
	}

	@Test
	public void outletCount() throws Exception {
		assertEquals(6, (int) ok(ready(V2C_ST4)::getOutletNumber));
	}

	@Test
	public void outletStates() throws Exception {
		ServerTechPduNodeMgmt tower = ready(V2C_TOWER);
		// An outlet whose state is not known comes back as null from the tower but as the string
		// "unknown" from the ST4 unit.
		assertArrayEquals(new String[] {"On", "Off", "On", "On", "Off", "On", null, "Off"},
				ok(h -> tower.getOutletState(8, h)));
		ServerTechPduNodeMgmt st4 = ready(V3_ST4);
		assertArrayEquals(new String[] {"On", "Off", "On", "Off", "unknown", "On"},
				ok(h -> st4.getOutletState(6, h)));
	}

	@Test
	public void switchOutletOnTower() throws Exception {
		ServerTechPduNodeMgmt tower = ready(V2C_TOWER);
		int[] control = {1, 3, 6, 1, 4, 1, 1718, 3, 2, 3, 1, 11, 1, 2, 3};
		for (String state : new String[] {"on", "off"}) {
			Answer answer = answer(h -> tower.setOutletState(7, state, h));
			// Success is an answer with neither data nor exception.
			assertNull(answer.data);
			assertNull(answer.exception);
			// tower.snmp is the node's SnmpSession, read here with a blocking GET to see the
			// device's new value: 1 after on, 2 after off.
			assertEquals(state.equals("on") ? 1 : 2,
					tower.snmp.synGet(new int[][] {control}).getVariable(0).getVariable().toInt());
		}
	}

	@Test
	public void realTimeDataTower() throws Exception {
		PduRealTimeInfo data = ok(ready(V2C_TOWER)::getRealTimePduData);
		assertEquals(1430, data.getPower());
		// Phase values are numbers and are compared in string form through each.
		assertArrayEquals(new String[] {"420", "310"}, each(data.getPhaseData(), p -> p.load));
		assertArrayEquals(new String[] {"2080", "2090"}, each(data.getPhaseData(), p -> p.voltage));
		assertArrayEquals(new String[] {"On", "Off", "On", "On", "Off", "On", "null", "Off"},
				each(data.getOutletData(), o -> o.state));
		assertArrayEquals(new String[] {"120", "0", "95", "80", "0", "60", "40", "0"},
				each(data.getOutletData(), o -> o.load));
		assertArrayEquals(new String[] {"25", "0", "20", "17", "0", "12", "8", "0"},
				each(data.getOutletData(), o -> o.power));
		// Outlet 8's voltage equals the second phase voltage, 2090.
		assertEquals(2090, data.getOutletData()[7].voltage);
		assertArrayEquals(new String[] {"TempA=235", "TempB=241"},
				each(data.getTemperature(), (CommonSensorInfo s) -> s.name + "=" + s.value));
	}

	@Test
	public void realTimeDataSt4() throws Exception {
		PduRealTimeInfo data = ok(ready(V3_ST4)::getRealTimePduData);
		assertEquals(1500, data.getPower());
		assertArrayEquals(new String[] {"250", "300", "150"}, each(data.getPhaseData(), p -> p.load));
		assertArrayEquals(new String[] {"2080", "2090", "2100"}, each(data.getPhaseData(), p -> p.voltage));
		// In the real-time data the ST4's unknown fifth outlet state is null, not the "unknown"
		// string that getOutletState gives.
		assertArrayEquals(new String[] {"On", "Off", "On", "Off", "null", "On"},
				each(data.getOutletData(), o -> o.state));
		assertArrayEquals(new String[] {"25", "0", "17", "0", "0", "20"},
				each(data.getOutletData(), o -> o.power));
		assertArrayEquals(new String[] {"120", "0", "80", "0", "0", "95"},
				each(data.getOutletData(), o -> o.load));
		// Outlet 6's voltage equals the third phase voltage, 2100.
		assertEquals(2100, data.getOutletData()[5].voltage);
		// 78.0 and 86.0 degrees Fahrenheit
		assertArrayEquals(new String[] {"Inlet=26", "Outlet=30"},
				each(data.getTemperature(), (CommonSensorInfo s) -> s.name + "=" + s.value));
		assertArrayEquals(new String[] {"Rack RH=45"},
				each(data.getHumidity(), (CommonSensorInfo s) -> s.name + "=" + s.value));

		// Community st4slow serves the ST4 data with its first temperature reading delayed 1.5 s
		// by TestHost, longer than the one-second REQUESTED_TIMEOUT, so the real-time read times
		// out.
		ServerTechPduNodeMgmt slow = ready(ST4, "SNMP_PROTOCOL=V2C", "SNMP_COMMUNITY_STRING=st4slow",
				"REQUESTED_TIMEOUT=1");
		Answer timedOut = answer(slow::getRealTimePduData);
		// Waits for any late second answer before counting; the timeout must be reported once.
		Thread.sleep(1000);
		assertTrue(timedOut.exception instanceof PluginCommunicationException);
		assertEquals(1, timedOut.answers);
	}

	@Test
	public void outletPower() throws Exception {
		// Matches the real-time lists: tower outlet 6 is index 5 there, 12, and ST4 outlet 3 is
		// index 2, 17.
		assertEquals(12, ready(V2C_TOWER).getOutletPower(6));
		assertEquals(17, ready(V3_ST4).getOutletPower(3));
	}

	@Test
	public void proxiedDevices() throws Exception {
		// getProxiedDevices works without connect; the first entry is the addressed unit with its
		// MAC in lower case, the second the chained unit by name.
		NodeInfo[] towers = ok(node(V3_TOWER)::getProxiedDevices);
		assertArrayEquals(new String[] {"00:0a:a1:b2:c3:d4", "ServerTech Chain PDU - TWR20002"},
				each(towers, n -> n.sysInfo.nodePlatformId));
		assertArrayEquals(new String[] {"8", "4"}, each(towers, n -> n.sysInfo.outletNumber));
		assertTrue(towers[1].caps.getCapabilities().contains(NodeCapabilityType.OUTLET_STATE_CONTROL));
		// The chained tower unit can switch outlets but lacks real-time outlet monitoring.
		assertFalse(towers[1].caps.getCapabilities().contains(NodeCapabilityType.REAL_TIME_OUTLET_MONITORING));

		NodeInfo[] units = ok(node(V2C_ST4)::getProxiedDevices);
		// The chained name is reported in upper case, though chainedUnitPickedByDistinguishedName
		// selects the same unit with "st4b0002".
		assertArrayEquals(new String[] {"00:05:f8:a1:b2:c3", "ServerTech Chain PDU - ST4B0002"},
				each(units, n -> n.sysInfo.nodePlatformId));
		assertArrayEquals(new String[] {"Server Technology PRO2-3P PDU", "Server Technology PRO1-EXP PDU"},
				each(units, n -> n.sysInfo.deviceModel));
		assertArrayEquals(new String[] {"6", "4"}, each(units, n -> n.sysInfo.outletNumber));
	}

	/**
	 * Encodes an SNMPv1 enterprise-specific trap by hand: an outer SEQUENCE header, version 0 for
	 * v1, the community, then the trap PDU. Binding i gets the OID enterprise.(i + 1), so four
	 * values sit at enterprise.1 to enterprise.4. The eight spare bytes hold the header's tag and
	 * length; array returns the whole buffer, so spare bytes not used stay as trailing zeros.
	 */
	static byte[] trap(int[] enterprise, int specific, Variable... values) throws Exception {
		PDUv1 pdu = new PDUv1();
		pdu.setType(PDU.V1TRAP);
		pdu.setEnterprise(new OID(enterprise));
		pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
		pdu.setSpecificTrap(specific);
		// Same address as the simulated tower.
		pdu.setAgentAddress(new IpAddress("127.0.0.12"));
		for (int i = 0; i < values.length; i++) {
			pdu.add(new VariableBinding(new OID(enterprise).append(i + 1), values[i]));
		}
		Integer32 version = new Integer32(0);
		OctetString community = new OctetString("public");
		int length = version.getBERLength() + community.getBERLength() + pdu.getBERLength();
		BEROutputStream out = new BEROutputStream(ByteBuffer.allocate(length + 8));
		BER.encodeHeader(out, BER.SEQUENCE, length);
		version.encodeBER(out);
		community.encodeBER(out);
		pdu.encodeBER(out);
		return out.getBuffer().array();
	}

	/**
	 * Sends a trap whose fourth value is the status and returns the parsed event as "TYPE
	 * description", or null when parsePlatformEvent returns null.
	 */
	static String event(ServerTechPduNodeMgmt node, int[] enterprise, int specific, int status) throws Exception {
		PlatformEventData data = node.parsePlatformEvent(trap(enterprise, specific,
				new OctetString("PDU"), new OctetString("AA1"), new OctetString("Rack outlet"), new Integer32(status)));
		return data == null ? null : data.getType() + " " + data.getDescription();
	}

	@Test
	public void trapParsing() throws Exception {
		ServerTechPduNodeMgmt node = node(V2C_TOWER);
		int[] tower = ServerTechConfig.enterprise;
		int[] st4 = ServerTechConfig.st4Notifications;
		// The type depends on enterprise, specific number and status: tower specific 3 with status
		// 4 is high load but with status 1 gives no event, ST4 specific 16 gives on for status 1
		// and off for status 2, and an unknown enterprise gives null.
		assertEquals("PDU_HIGH_LOAD_EVENT PDU Phase:AA1", event(node, tower, 3, 4));
		assertEquals("PDU_OUTLET_OFF_EVENT Outlet Index:AA1, Outlet Name:Rack outlet", event(node, tower, 6, 0));
		assertEquals("PDU_OVERLOAD_EVENT PDU InputCord:AA1", event(node, st4, 3, 20));
		assertEquals("PDU_OUTLET_OFF_EVENT Outlet Index:AA1, Outlet Name:Rack outlet", event(node, st4, 16, 2));
		assertEquals("PDU_OUTLET_ON_EVENT Outlet Index:AA1, Outlet Name:Rack outlet", event(node, st4, 16, 1));
		assertNull(event(node, tower, 3, 1));
		assertNull(event(node, new int[] {1, 3, 6, 1, 4, 1, 9999, 100}, 3, 4));
	}

	@Test
	public void eventRegistration() throws Exception {
		ServerTechPduNodeMgmt node = node(V2C_TOWER);
		NodeCapabilityType[] events = {NodeCapabilityType.PDU_HIGH_LOAD_EVENT, NodeCapabilityType.PDU_OUTLET_ON_EVENT};
		// Success answers with null data; deregistering the same events twice fails through the
		// handler, while an unsupported type is thrown directly.
		assertNull(ok(h -> node.registerOnEvents(h, events)));
		assertNull(ok(h -> node.deregisterOnEvents(h, events)));
		Answer again = answer(h -> node.deregisterOnEvents(h, events));
		assertEquals("event is not registered", again.exception.getMessage());
		try {
			node.registerOnEvents(new Answer(), new NodeCapabilityType[] {NodeCapabilityType.THERMAL});
			fail();
		} catch (PluginIllegalArgumentException e) {
			assertEquals("THERMAL is not supported", e.getMessage());
		}
	}

	@Test
	public void samplingPeriods() throws Exception {
		SamplingPeriod[] periods = ok(node(V2C_TOWER)::getAvailablePowerSamplingPeriods);
		assertEquals(1, periods.length);
		assertEquals(1, periods[0].minVal);
		assertEquals(32767, periods[0].maxVal);
	}

	@Test
	public void snmpWalk() throws Exception {
		ServerTechPduNodeMgmt node = node(V3_ST4);
		ok(node::connect);
		// snmpWalk takes the OID as a dotted string.
		VariableBinding[] found = ok(h -> node.snmpWalk(h, "1.3.6.1.4.1.1718.4.1.9.3.1.1"));
		// Raw readings 780 and 860, which realTimeDataSt4 shows as 26 and 30: (78 − 32) × 5 / 9 is
		// about 25.6, expected as 26, and (86 − 32) × 5 / 9 is 30.
		assertArrayEquals(new String[] {"780", "860"}, each(found, vb -> vb.getVariable()));
	}

	@Test
	public void unsupportedCalls() throws Exception {
		ServerTechPduNodeMgmt node = node(V2C_TOWER);
		// An unsupported call is reported as an exception through the handler, not thrown.
		assertTrue(answer(node::getNodeThermalMeasurement).exception instanceof PluginUnsupportedOperationException);
	}

	@Test
	public void timeOutReachesHandler() throws Exception {
		ServerTechPduNodeMgmt node = node("SNMP_ADDRESS=127.0.0.14", "SNMP_PROTOCOL=V2C",
				"SNMP_COMMUNITY_STRING=tower", "REQUESTED_TIMEOUT=1");
		assertTrue(answer(node::connect).exception instanceof PluginCommunicationException);
		Answer walk = answer(h -> node.snmpWalk(h, "1.3.6.1.4.1.1718.3"));
		assertTrue(walk.exception instanceof PluginCommunicationException);
		assertTrue(answer(node::getProxiedDevices).exception instanceof PluginCommunicationException);
	}
}
