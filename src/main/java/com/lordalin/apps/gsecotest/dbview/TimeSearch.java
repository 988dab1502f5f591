/*
 * Callback through which a time range picker reports the chosen start and end dates.
 */
package com.lordalin.apps.gsecotest.dbview;

import java.util.Date;

public interface TimeSearch {

	public void timeSearchDone(Date startDate, Date endDate);
	
}
