/*
 * Plain holder for one Measurement row; reliableInformation holds the 0 or 1 integer read back
 * from the table, not a Boolean.
 */
package com.lordalin.apps.gsecotest.dbhelper;

import java.util.Date;

public class MeasurementData {
	public Integer measurementID;
	public Double coordsLatitude;
	public Double coordsLongitude;
	public String deviceType;
	public Date pointDateTime;
	public Integer pointID;
	public Double pointValue;
	public String radiationType;
	public Integer reliableInformation;
	public String serialNumber;
	public Float statisticalError;
	public String textComment;
	public Double thresholdValue;
}
