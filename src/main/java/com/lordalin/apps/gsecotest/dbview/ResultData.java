/*
 * Lets a holder ask a result view to reload its database rows.
 */
package com.lordalin.apps.gsecotest.dbview;

public interface ResultData {
	public void refreshData();
}
