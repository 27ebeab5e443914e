/*
 * Receives current and target temperatures as whole numbers for two extruders and the bed, either
 * all three at once or one at a time.
 */
package com.welridor.creatr.control;

public interface TemperatureListener {
	public void setTemperature(int ext1, int ext2, int bed);
	public void setTemperatureExt1(int temp);
	public void setTemperatureExt2(int temp);
	public void setTemperatureBed(int temp);
	public void setTargetTemperature(int ext1, int ext2, int bed);
	public void setTargetTempExt1(int temp);
	public void setTargetTempExt2(int temp);
	public void setTargetTempBed(int temp);
}
