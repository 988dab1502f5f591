/*
 * Plain holder for one Session row, with start and end times as Date.
 */
package com.lordalin.apps.gsecotest.dbhelper;

import java.util.Date;

public class SessionData {
	public int sessionID;
	public String sessionName;
	public Date startDateTime;	
	public Date endDateTime;
	public String textComment;

	public SessionData() {
		super();
	}
}
