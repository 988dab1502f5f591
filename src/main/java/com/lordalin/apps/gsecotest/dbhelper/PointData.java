/*
 * Plain holder for one PointData row; trackID and numberOnTrack are primitive ints, so they cannot
 * hold null.
 */
package com.lordalin.apps.gsecotest.dbhelper;

public class  PointData
{
	
	public int pointID; 
	public String pointName;
	public Double coordsLatitude; 
	public Double coordsLongitude; 
	public String textComment;
	public int trackID;
	public int numberOnTrack; 
	public String recordType;
	public String recordParam;
	public String photoComment;
	public String soundComment;

}
