package com.lordalin.apps.gsecotest.dbhelper;

import java.util.Date;

/**
 * Plain holder for one TrackData row. startDataTime and endDataTime carry the startDateTime and
 * endDateTime columns.
 */
public class TrackData {
	public int trackID;
	public String trackName;
	public Date startDataTime;	
	public Date endDataTime;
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
