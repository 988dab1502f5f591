/*
 * Plain holder for one dose reading: where and when it was taken, its value, threshold, comment
 * and device details.
 */
package com.lordalin.apps.gsecotest.dbhelper;

import java.util.Date;

public class DoseData {
	public int doseID;
	public int sessionID;
	public double coordsLatitude;
	public double coordsLongitude;
	public Date doseDateTime;
	public double doseValue;
	public double thresholdValue;
	public double doseAccumulationTime;
	public String textComment;
	public String serialNumber;
	public String deviceType;
}
