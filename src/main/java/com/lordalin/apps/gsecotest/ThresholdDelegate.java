/*
 * Callbacks the controller uses to report whether point and dose thresholds currently apply.
 */
package com.lordalin.apps.gsecotest;

public interface ThresholdDelegate {
	public void updateToNoPointThreshold();
	public void updateToHasPointThreshold();
	public void updateToNoDoseThreshold();
	public void updateToHasDoseThreshold();
}
