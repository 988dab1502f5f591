package com.lordalin.apps.gsecotest.dbhelper;

import java.util.Date;

/**
 * Plain holder for one TrackData row. startDateTime and endDateTime hold the columns of the same
 * name, parsed to dates.
 */
public class TrackData {
	public int trackID;
	public String trackName;
	public Date startDateTime;	
	public Date endDateTime;
	public String textComment;
	public String timeParam;
	public String locationParam;
	public String excYParam;
	public String excBParam;
	public String belYParam;
	public String belBParam;

    public TrackData(){
        super();
    }
}
