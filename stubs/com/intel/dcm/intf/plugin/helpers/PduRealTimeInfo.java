// Stand-in for the host's plug-in API, written from this plug-in's calls; the host program supplies the real one.
package com.intel.dcm.intf.plugin.helpers;

import java.util.Date;

public class PduRealTimeInfo {
    private Date time;
    private int outletNumber;
    private int power;
    private int powerUnitDivisor;
    private PduPhaseInfo[] phaseData;
    private PduOutletInfo[] outletData;
    private CommonSensorInfo[] temperature;
    private CommonSensorInfo[] humidity;

    public void setTime(Date time) { this.time = time; }
    public void setOutletNumber(int outletNumber) { this.outletNumber = outletNumber; }
    public void setPower(int power) { this.power = power; }
    public int getPower() { return power; }
    public void setPowerUnitDivisor(int powerUnitDivisor) { this.powerUnitDivisor = powerUnitDivisor; }
    public void setPhaseData(PduPhaseInfo[] phaseData) { this.phaseData = phaseData; }
    public PduPhaseInfo[] getPhaseData() { return phaseData; }
    public void setOutletData(PduOutletInfo[] outletData) { this.outletData = outletData; }
    public PduOutletInfo[] getOutletData() { return outletData; }
    public void setTemperature(CommonSensorInfo[] temperature) { this.temperature = temperature; }
    public CommonSensorInfo[] getTemperature() { return temperature; }
    public void setHumidity(CommonSensorInfo[] humidity) { this.humidity = humidity; }
    public CommonSensorInfo[] getHumidity() { return humidity; }
}
