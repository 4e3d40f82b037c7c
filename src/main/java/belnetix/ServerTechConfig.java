/*
 * Collects the static constants of an SNMP-based PDU plugin: OID arrays for the 1718.4 tree and
 * the older 1718.3 tree, trap prefixes, column and bit numbers, unit divisors, a period range, the
 * property list and capability set the plugin advertises, and one helper that turns a hex
 * capability value into a bit string. Many tables come as a pair: a column OID without an instance
 * index, and a First variant with the first row's index appended. The static initializer fills
 * pluginCapability once, when the class loads, so the getters in BelneTixMgmt see it populated.
 */
package belnetix;

import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;

import org.snmp4j.smi.OctetString;

public class ServerTechConfig {

    //server tech traps oid
    public static final int[] st4Notifications = {1,3,6,1,4,1,1718,4,100};
    public static final int st4powerTrap = 3;
    public static final int st4outletTrap = 16;
    public static final int st4state = 1;
    public static final int st4current = 3;
    public static final int st4voltage = 6;
    public static final int st4power = 7;
    
    //server tech database oid
    
    public static final int[] st4SystemFirmwareVersion = {1,3,6,1,4,1,1718,4,1,1,1,3,0};
    public static final int[] st4SystemUnitCount = {1,3,6,1,4,1,1718,4,1,1,1,21,0};
    public static final int[] st4SystemProductName = {1,3,6,1,4,1,1718,4,1,1,1,1,0};
    /**
     * Unit table column without an index; st4UnitProductSNFirst below is the same 13
     * sub-identifiers plus 1, which selects the row of the first unit.
     */
    public static final int[] st4UnitProductSN = {1,3,6,1,4,1,1718,4,1,2,2,1,4};  
    public static final int[] st4UnitProductSNFirst = {1,3,6,1,4,1,1718,4,1,2,2,1,4,1};
    public static final int[] st4UnitModel = {1,3,6,1,4,1,1718,4,1,2,2,1,5};
    public static final int[] st4UnitModelFirst = {1,3,6,1,4,1,1718,4,1,2,2,1,5,1};
    /**
     * Input cord tables take a two-part index, so the First variant appends 1,1 and grows from 13
     * to 15 sub-identifiers, while unit columns append only a single 1.
     */
    public static final int[] st4InputCordPhaseCount = {1,3,6,1,4,1,1718,4,1,3,2,1,21};
    public static final int[] st4InputCordPhaseCountFirst = {1,3,6,1,4,1,1718,4,1,3,2,1,21,1,1};
    public static final int[] st4InputCordOutletCount = {1,3,6,1,4,1,1718,4,1,3,2,1,24};
    public static final int[] st4InputCordOutletCountFirst = {1,3,6,1,4,1,1718,4,1,3,2,1,24,1,1};
    /**
     * Holds the same sub-identifiers as st4OutletState below, so either array addresses the same
     * outlet column.
     */
    public static final int[] st4OutletStatus = {1,3,6,1,4,1,1718,4,1,8,3,1,1};
      
    /**
     * Unit columns again take a one-part index: each First variant here appends just the unit
     * number 1.
     */
    public static final int[] st4UnitInputCordCount = {1,3,6,1,4,1,1718,4,1,2,2,1,30};
    public static final int[] st4UnitInputCordCountFirst = {1,3,6,1,4,1,1718,4,1,2,2,1,30,1};
    public static final int[] st4UnitCapabilities = {1,3,6,1,4,1,1718,4,1,2,2,1,8};
    public static final int[] st4UnitCapabilitiesFirst = {1,3,6,1,4,1,1718,4,1,2,2,1,8,1};
    public static final int[] st4InputCordActivePower = {1,3,6,1,4,1,1718,4,1,3,3,1,3};
    public static final int[] st4InputCordActivePowerFirst = {1,3,6,1,4,1,1718,4,1,3,3,1,3,1,1};
    /**
     * Unlike the other st4 column arrays, this base already carries a leading index 1, and the
     * First variant appends 1,1 more, giving 16 sub-identifiers.
     */
    public static final int[] st4OutletCapabilities = {1,3,6,1,4,1,1718,4,1,8,2,1,5,1};
    public static final int[] st4OutletCapabilitiesFirst = {1,3,6,1,4,1,1718,4,1,8,2,1,5,1,1,1};    
    /**
     * Character positions in the string that toBinaryString returns: position 0 is the most
     * significant bit of the first byte, position 1 the bit after it.
     */
    public static int S4_BIT_ON_SWITCHED = 0;
    public static int S4_BIT_ON_POPS = 1;
    /**
     * Outlet tables take a three-part index, so the First variant appends 1,1,1; this column is
     * st4OutletMonitorEntry with one more sub-identifier 1.
     */
    public static final int[] st4OutletState = { 1,3,6,1,4,1,1718,4,1,8,3,1,1  };
    public static final int[] st4OutletStateFirst = { 1,3,6,1,4,1,1718,4,1,8,3,1,1,1,1,1  };
    /**
     * Phase columns use the same three-part index as outlets, each First variant ending in 1,1,1.
     */
    public static final int[] st4PhaseVoltage = { 1,3,6,1,4,1,1718,4,1,5,3,1,3  };
    public static final int[] st4PhaseVoltageFirst = { 1,3,6,1,4,1,1718,4,1,5,3,1,3,1,1,1  };
    public static final int[] st4PhaseCurrent = { 1,3,6,1,4,1,1718,4,1,5,3,1,6  };
    public static final int[] st4PhaseCurrentFirst = { 1,3,6,1,4,1,1718,4,1,5,3,1,6,1,1,1  };
    public static final int[] st4PhaseActivePower = { 1,3,6,1,4,1,1718,4,1,5,3,1,8  };
    public static final int[] st4PhaseActivePowerFirst = { 1,3,6,1,4,1,1718,4,1,5,3,1,8,1,1,1  };
    /**
     * Entry prefix of the outlet monitor table, one level above st4OutletState, usable as the root
     * when walking every column of that table.
     */
    public static final int[]  st4OutletMonitorEntry = { 1,3,6,1,4,1,1718,4,1,8,3,1  };
   
    public static final int[] st4TempSensorScale = {1,3,6,1,4,1,1718,4,1,9,1,10,0};
    public static final int[] st4UnitTempSensorCount = {1,3,6,1,4,1,1718,4,1,2,2,1,31};
    public static final int[] st4UnitTempSensorCountFirst = {1,3,6,1,4,1,1718,4,1,2,2,1,31,1};
    /**
     * Sensor name and value arrays already end in the index 1,1 and have no bare column form, so
     * they reach only the first sensor.
     */
    public static final int[] st4TempSensorName  = {1,3,6,1,4,1,1718,4,1,9,2,1,3,1,1};
    public static final int[] st4TempSensorValue = {1,3,6,1,4,1,1718,4,1,9,3,1,1,1,1};

    public static final int[] st4UnitHumidSensorCount = {1,3,6,1,4,1,1718,4,1,2,2,1,32};
    public static final int[] st4UnitHumidSensorCountFirst = {1,3,6,1,4,1,1718,4,1,2,2,1,32,1};
    public static final int[] st4HumidSensorName  = {1,3,6,1,4,1,1718,4,1,10,2,1,3,1,1};
    public static final int[] st4HumidSensorValue = {1,3,6,1,4,1,1718,4,1,10,3,1,1,1,1};    
    
    //older (1718.3) pdu database oid
    public static final int[] towerCount = {1,3,6,1,4,1,1718,3,1,4};
    public static final int[] firmwareVer = {1,3,6,1,4,1,1718,3,1,1};
    /**
     * Older-tree column and its first row: serialNumberFirst is serialNumber with the row index 1
     * appended.
     */
    public static final int[] serialNumber = {1,3,6,1,4,1,1718,3,2,1,1,6};  //pdu serial number
    public static final int[] serialNumberFirst = {1,3,6,1,4,1,1718,3,2,1,1,6,1};
    /**
     * Standard interface table column, not part of the vendor tree; IfPhysAddressFirst selects
     * interface 1.
     */
    public static final int[] IfPhysAddress = {1,3,6,1,2,1,2,2,1,6};   //mac address
    public static final int[] IfPhysAddressFirst = {1,3,6,1,2,1,2,2,1,6,1};   //mac address
    public static final int[] towerModelNumberFirst = {1,3,6,1,4,1,1718,3,2,1,1,7,1};
    public static final int[] towerInfeedCountFirst = {1,3,6,1,4,1,1718,3,2,1,1,5,1};        
    /**
     * Infeed arrays carry the index 1 in the base array itself, and each First variant appends a
     * trailing 0, e.g. infeedCurrentFirst is infeedCurrent plus 0.
     */
    public static final int[] infeedCurrent = {1,3,6,1,4,1,1718,3,2,2,1,7,1};
    public static final int[] infeedCurrentFirst = {1,3,6,1,4,1,1718,3,2,2,1,7,1,0};
    public static final int[] infeedVoltage = {1,3,6,1,4,1,1718,3,2,2,1,11,1};
    public static final int[] infeedVoltageFirst = {1,3,6,1,4,1,1718,3,2,2,1,11,1,0};
    public static final int[] infeedPower = {1,3,6,1,4,1,1718,3,2,2,1,12,1};
    public static final int[] infeedPowerFirst = {1,3,6,1,4,1,1718,3,2,2,1,12,1,0};
    public static final int[] infeedOutletCount = {1,3,6,1,4,1,1718,3,2,2,1,9,1};
    public static final int[] infeedOutletFirstCount = {1,3,6,1,4,1,1718,3,2,2,1,9,1,0};     
    /**
     * Entry prefix of the older outlet table: outletCapabilities is this prefix plus 4,1 and
     * outletState is this prefix plus 5,1, matching the capabilities (4) and state (5) constants
     * below.
     */
    public static final int[] outletEntry = {1,3,6,1,4,1,1718,3,2,3,1};
    public static final int[] outletCapabilities = {1,3,6,1,4,1,1718,3,2,3,1,4,1};
    public static final int[] outletCapabilitiesFirst = {1,3,6,1,4,1,1718,3,2,3,1,4,1,1,1};
    public static final int[] outletState = {1,3,6,1,4,1,1718,3,2,3,1,5,1};
    public static final int[] outletStateFirst = {1,3,6,1,4,1,1718,3,2,3,1,5,1,1,0};
    /**
     * Two sensors told apart by the last sub-identifier, 1 or 2; the value arrays use column 6 and
     * the name arrays column 3 of the same table.
     */
    public static final int[] themperatureSensor1 = {1,3,6,1,4,1,1718,3,2,5,1,6,1,1};
    public static final int[] themperatureSensor2 = {1,3,6,1,4,1,1718,3,2,5,1,6,1,2};
    public static final int[] themperatureSensorName1 = {1,3,6,1,4,1,1718,3,2,5,1,3,1,1};
    public static final int[] themperatureSensorName2 = {1,3,6,1,4,1,1718,3,2,5,1,3,1,2};
    public static final int NO_VALUE = -1;
    public static final int capabilities = 4; 
    public static final int state = 5;
    public static final int current = 7;
    public static final int voltage = 13;
    public static final int power = 14;
    public static int BIT_ON_SENSE = 0;
    public static int POWER_CONTROL = 2;
    public static int OUTLET_LOAD = 1;
    public static int OUTLET_VOLTAGE = 7;
    public static int OUTLET_POWER = 8;
    
    //older (1718.3) pdu constant
    public static final int[] enterprise = {1,3,6,1,4,1,1718,3,100};
    public static final int powerTrap = 3;
    public static final int outletTrap = 6;
    /**
     * Equals the SNMPv1 generic-trap code 6, which marks a trap as enterprise-specific so that its
     * specific-trap number carries the meaning.
     */
    public static final int enterpriseSpecific = 6;
    public static final int voltageFactor = 10;
    /**
     * Bounds of the accepted period range, 1 to 32767, the largest value a Java short holds.
     */
    public static final int maxPeriod = Short.MAX_VALUE;
    public static final int minPeriod = 1;
    /**
     * Most OIDs sent in one SNMP get; longer lists are split into batches of this size.
     */
    public static final int DEFINED_SIZE_ON_SNMPGET = 9;

    

    //converts a ':'-separated hex string into a string of bits, 8 per byte
    public static String toBinaryString(String cap){
        // The ':' separator means input such as 80:01 parses to the two bytes 0x80 and 0x01.
        OctetString bits = OctetString.fromHexString(cap,':');
        byte[] b = bits.getValue();
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < b.length; i++ )
        {
            // Masking is needed because Java bytes are signed: 0x80 is -128, which toBinaryString
            // would render as 32 bits, while b[i] & 0xFF gives 128 and the string 10000000.
            String bs = Integer.toBinaryString( b[i] & 0xFF );
            // toBinaryString drops leading zeros, so 0x01 yields 1 and gets 7 zeros prepended;
            // with 0x80 before it the whole result is 1000000000000001, always 8 characters per
            // byte.
            int prefixLength = 8 - bs.length();
            for( int j = 0; j < prefixLength; j++ )
                sb.append('0');
            sb.append( bs );
        }
        return sb.toString();        
    }
    
    // capabilities known to the plugin
    public static final NodeCapabilityType instantPower = NodeCapabilityType.INSTANT_POWER;
    public static final NodeCapabilityType ambiantTemperature = NodeCapabilityType.THERMAL;
    public static final NodeCapabilityType highLoadEvent = NodeCapabilityType.PDU_HIGH_LOAD_EVENT;
    public static final NodeCapabilityType outletOnEvent = NodeCapabilityType.PDU_OUTLET_ON_EVENT;
    public static final NodeCapabilityType outletOffEvent = NodeCapabilityType.PDU_OUTLET_OFF_EVENT;
    public static final NodeCapabilityType outletControl = NodeCapabilityType.OUTLET_STATE_CONTROL;    
    public static final NodeCapabilityType outletMonitoring = NodeCapabilityType.OUTLET_STATE_MONITORING;    
    public static final NodeCapabilityType realTimeMonitoring = NodeCapabilityType.REAL_TIME_MONITORING;
    public static final NodeCapabilityType realTimeOutletMonitoring = NodeCapabilityType.REAL_TIME_OUTLET_MONITORING;
    
    
    /**
     * Returned as is by BelneTixMgmt.getPluginProperties. Only SNMP_ADDRESS and SNMP_PROTOCOL
     * carry MANDATORY, SNMP_PROTOCOL offers the choices V2C or V3, both passwords are marked
     * WRITE_ONLY and HIDDEN, and REQUESTED_TIMEOUT defaults to the string 2.
     */
    public static final PropertyEx[] serverTechPduProperties = {
    	//snmp properties
        new PropertyEx("SNMP_COMMUNITY_STRING",new Option[]{}),
       	new PropertyEx("SNMP_USER",new Option[]{}),
        new PropertyEx("SNMP_ADDRESS",new Option[]{new Option(OptionType.MANDATORY,"True")}),
        new PropertyEx("SNMP_PROTOCOL",new Option[]{new Option(OptionType.MANDATORY, "True"),new Option(OptionType.SELECTION,"V2C|V3")}),
        new PropertyEx("SNMP_AUTHENTICATION_PASSWORD",new Option[]{new Option(OptionType.ACCESS_MODE,"WRITE_ONLY"),new Option(OptionType.HIDDEN,"True")}),
        new PropertyEx("SNMP_ENCRYPTION_PASSWORD",new Option[]{new Option(OptionType.ACCESS_MODE,"WRITE_ONLY"),new Option(OptionType.HIDDEN,"True")}),
        new PropertyEx("SNMP_AUTHENTICATION_PROTOCOL",new Option[]{new Option(OptionType.ACCESS_MODE,"READ_WRITE")}),
        new PropertyEx("SNMP_ENCRYPTION_PROTOCOL",new Option[]{new Option(OptionType.ACCESS_MODE,"READ_WRITE")}),
        //node properties
        new PropertyEx("PLATFORM_ID", new Option[]{new Option(OptionType.ACCESS_MODE,"WRITE_ONCE"),new Option(OptionType.UNIQUE,"True")}),
        new PropertyEx("DEVICE_TYPE", new Option[]{new Option(OptionType.ACCESS_MODE,"READ_ONLY"),new Option(OptionType.DEFAULT,"PDU")}),
        new PropertyEx("DEVICE_MODEL", new Option[]{new Option(OptionType.ACCESS_MODE,"READ_ONLY"),new Option(OptionType.DEFAULT,"Unknown")}),
        new PropertyEx("REQUESTED_TIMEOUT", new Option[]{new Option(OptionType.ACCESS_MODE,"READ_WRITE"),new Option(OptionType.DEFAULT,"2")}),
        new PropertyEx(EntityProperty.NODE_IDRAC_TYPE.toString(), new Option[]{new Option(OptionType.ACCESS_MODE,"READ_ONLY")}),
        new PropertyEx(EntityProperty.BLADE_FORM_FACTOR.toString(), new Option[]{new Option(OptionType.ACCESS_MODE,"READ_ONLY")}),
        new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option[]{new Option(OptionType.ACCESS_MODE,"READ_ONLY")}),
        new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(), new Option[]{new Option(OptionType.ACCESS_MODE,"READ_ONLY")}),
        new PropertyEx(EntityProperty.IDRAC_TAG.toString(), new Option[]{new Option(OptionType.ACCESS_MODE,"READ_ONLY")}),   
        new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(), new Option[]{new Option(OptionType.ACCESS_MODE,"READ_ONLY")}),   
        
        new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(), new Option[]{new Option(OptionType.ACCESS_MODE,"READ_ONLY")}),
        new PropertyEx(EntityProperty.BMC_GUID.toString(), new Option[]{new Option(OptionType.ACCESS_MODE,"READ_ONLY")}),
        new PropertyEx(EntityProperty.OUTLET_NUM.toString(), new Option[]{new Option(OptionType.ACCESS_MODE,"READ_ONLY")}),
        new PropertyEx(EntityProperty.DISTINGUISHED_NAME.toString(), new Option[]{new Option(OptionType.ACCESS_MODE,"READ_WRITE")}),
        new PropertyEx(EntityProperty.PHASE_NUM.toString(), new Option[]{new Option(OptionType.ACCESS_MODE,"READ_ONLY")}),        
    };
   
    /**
     * BelneTixMgmt.getPluginCapabilities returns this same object rather than a copy, so anything
     * added to it later changes what the plugin reports.
     */
    public static NodeCapabilities pluginCapability = new NodeCapabilities();
    //set nodeCapabilities
    static{
        pluginCapability.addCapability(instantPower);
        pluginCapability.addCapability(realTimeMonitoring);
    }
    
    /**
     * Divisors per reading kind: power 1, load 100, voltage 10; the voltage divisor has the same
     * value as voltageFactor above.
     */
    public static int  powerUnitDivisor = 1;
    public static int loadUnitDivisor = 100;
    public static int voltageUnitDivisor = 10;            
    
    /**
     * Same text as the V2C choice offered for SNMP_PROTOCOL in serverTechPduProperties.
     */
    public static final String SnmpV2C = "V2C";

    
}
