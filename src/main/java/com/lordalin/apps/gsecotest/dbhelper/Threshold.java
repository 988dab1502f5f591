/*
 * Plain holder for one threshold row, with an empty name and all four alert flags off by default.
 */
package com.lordalin.apps.gsecotest.dbhelper;

public class Threshold {
	public String name = "";
	public int id;
	public double value;
	public boolean isSound = false;
	public boolean isVibration = false;
	public boolean soundContinuous = false;
	public boolean vibrationContinuous = false;
	
	public Threshold() {
		super();
	}
}
