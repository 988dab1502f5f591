/*
 * Keeps one shared track recorder. startRecordTrack gives the track a random id that is not yet in
 * the track table and stores that id through SettingsSupport. It then writes the track row with
 * its autosave interval, distance and threshold lists, starts the time, location and threshold
 * recorders, and broadcasts the start. Each saveMeasurements or saveManualMeasurements call reads
 * the stored id back, writes a point row and a measurement row linked to it, and advances the
 * point counter. endRecordTrack stops the recorders, stamps the end time, resets the stored id to
 * 0 and the counter to 1, and broadcasts the close; all work goes through the static context.
 */
package com.lordalin.apps.gsecotest.tracks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.ThresholdController;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementControl;
import com.lordalin.apps.gsecotest.dbhelper.PointDataControl;
import com.lordalin.apps.gsecotest.dbhelper.TrackDataControl;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class TrackManager implements Cloneable
{
	/**
	 * Single shared instance, created lazily by either getInstance overload while holding the
	 * class lock.
	 */
	private static TrackManager instance;
	/**
	 * Context used for every database helper, settings call and broadcast; each
	 * getInstance(Context) call replaces it.
	 */
	public static Context mContext;
	
	public static final String TAG = "RecordTrackActivity";

	
	public static final String CHANGED_LOCATION = "ChangedLocation";
	public static final String TIME_INTERVAL = "TimeInterval";
	public static final String EXCEEDED_THRESHOLD_Y = "exc_threshold_y";
	public static final String EXCEEDED_THRESHOLD_B = "exc_threshold_b";
	public static final String BELOW_THRESHOLD_Y = "bel_threshold_y";
	public static final String BELOW_THRESHOLD_B = "bel_threshold_b";
	public static final String MANUAL_RECORD = "ManualRecord";
	
	/**
	 * Set by setFirstSave and cleared when a track starts or ends; this class only stores and
	 * returns it.
	 */
	private boolean firstPrioritySave = false;
	/**
	 * Sequence number of the next point in the track; points are named trackName#number, and
	 * endRecordTrack resets it to 1.
	 */
	private int number = 1;


	private double coordsLatitude = 0;
	private double coordsLongitude = 0;
	private String trackName;
	private Date startDateTime;
	private Date endDateTime;
	private Date pointDateTime;
	private String radiationType;
	private String pointName;
	private String pointTextComment;
	private String measurementTextComment;
	private int measurementID;
	private int pointID;
	private int trackID;
	private RecordWithTimeInterval recWithTimeInterval = new RecordWithTimeInterval();
	private RecordWithChangingLocation recWithChangingLocation = new RecordWithChangingLocation();
	private RecordWithThresholdChanging recWithThresholdChanging = new RecordWithThresholdChanging();
	private ReceivedInfo receivedInfo = ReceivedInfo.getInstance();
	private ThresholdController thresholdController = new ThresholdController();


	
	private TrackManager(){}
	
	public static synchronized TrackManager getInstance(Context context)
	{
		mContext = context;
		
		if((instance == null))
		{
			instance = new TrackManager();
		}
		return instance;
	}
	
	/**
	 * Leaves mContext unchanged, so it relies on a context already set through
	 * getInstance(Context).
	 */
	public static synchronized TrackManager getInstance(){
		if(instance == null)
		{
			instance = new TrackManager();
		}
		return instance;
	}
	
	// Picks a random non-zero track id that is not yet used in the database
	private void getID()
	{
		Random rand = new Random();
		
		int rndId = rand.nextInt(1000000);
		
		// Zero is redrawn, because endRecordTrack stores 0 as the track id once a track ends.
		if(rndId == 0) { getID(); return; }
		
		TrackDataControl dbControl = new TrackDataControl(mContext);
		dbControl.open();
		
		Cursor cursor = dbControl.fetchItems(rndId);
		cursor.moveToFirst();
		// An empty cursor means no track row has this id; otherwise the helper is closed and
		// another id is drawn recursively until a free one turns up.
		if(cursor.getCount() == 0) { trackID = rndId; dbControl.close(); }
		else { dbControl.close(); getID(); }
	}

	public void startRecordTrack(String name, String textComment)
	{
		firstPrioritySave = false;
		trackName = name;
		getID();
		
		// Persisted so that the save and end methods, which read the id back from settings, work
		// on this same track.
		SettingsSupport.setTrackID(trackID, mContext);
		
		startDateTime = new Date();
		SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String startDT = SDF.format(startDateTime);
		
		String timeInterval = null;
		
		// Seconds become hh:mm:ss, e.g. 3725 gives 1 hour with 125 left, then 2 minutes with 5
		// left, so "01:02:05"; 0 stores no interval (null).
		long allSeconds = SettingsSupport.getAutoSaveTimeInterval(mContext);
        int hours = 0;
        int min = 0;
        int sec = 0;
        
        if(allSeconds != 0)
        {
            // The cast binds to allSeconds before the division, so this is plain integer division.
            hours = (int) allSeconds/(60*60);
            allSeconds = allSeconds - hours*60*60;
            min = (int) allSeconds/60;
            allSeconds = allSeconds - min*60;
            sec = (int) allSeconds;
            
            timeInterval = String.format("%02d:%02d:%02d",
            							  hours,
            		                      min,
            		                      sec);
        }
        
        String distance = null;
        
        int distToSave = SettingsSupport.getDistance(mContext);
        
        // A distance of 0 counts as unset and is stored as null.
        if(distToSave != 0)
        {
        	distance = String.valueOf(distToSave);
        }

        // Each threshold list becomes comma-separated text, or null when the list is empty.
        String thresholdExcY = getThresholdText(EXCEEDED_THRESHOLD_Y);
        String thresholdExcB = getThresholdText(EXCEEDED_THRESHOLD_B);
        String thresholdBelY = getThresholdText(BELOW_THRESHOLD_Y);
        String thresholdBelB = getThresholdText(BELOW_THRESHOLD_B);



        TrackDataControl dataControl = new TrackDataControl(mContext);
		dataControl.open();
		// The end time is passed as null here; endRecordTrack writes it later.
		dataControl.addItem(trackID, trackName, startDT, null, textComment, timeInterval, distance, thresholdExcY, thresholdExcB, thresholdBelY, thresholdBelB);
		dataControl.close();

				
		// Read before the recorders start, because the threshold recorder is started with this
		// type.
		radiationType = receivedInfo.radiationType;
        
		activateAutoParams();
		
		// Two broadcasts go out in this order: first the start notice, then the request to start
		// recording.
		Intent intent2 = new Intent();
		intent2.setAction("track_was_started");
		mContext.sendBroadcast(intent2);
		
		Intent intent3 = new Intent();
		intent3.setAction("start_recording_track");
		mContext.sendBroadcast(intent3);
	}

 
    /**
     * Starts the time-interval, location-change and threshold recorders; the threshold one takes
     * radiationType, so that field must be set first, as startRecordTrack does.
     */
    public void activateAutoParams() // for starting recording
    {
		recWithTimeInterval.start(mContext);
		recWithChangingLocation.start(mContext);
		recWithThresholdChanging.start(mContext, radiationType);
    }
 
    /**
     * Restarts the threshold recorder with the type opposite to the one in receivedInfo: gamma
     * becomes beta, beta becomes gamma, and any other type passes through unchanged.
     */
    public void activateParamsAfterChangingRadiationType() 
    {
    	recWithThresholdChanging.stopHandler();
    	    	
    	radiationType = receivedInfo.radiationType;
    	
    	if(radiationType.equals("gamma")){ radiationType = "beta"; }
    	else if(radiationType.equals("beta")){ radiationType = "gamma"; }
 
		recWithThresholdChanging.start(mContext, radiationType);
    }
    
    public void setFirstSave(boolean ch)
    {
    	firstPrioritySave = ch;
    }
    
    public boolean getFirstSave()
    {
    	return this.firstPrioritySave;
    }
    
	/**
	 * Saves one point from live receiver data. It writes a point row named trackName#number at the
	 * received coordinates, then a measurement row linked to it by pointID, then broadcasts
	 * track_was_changed.
	 */
	public void saveMeasurements(String recType, String userInputComment, String recordParam)
	{		
		trackID = SettingsSupport.getTrackID(mContext);
		
		PointDataControl pointDataControl = new PointDataControl(mContext);
		pointDataControl.open();
				
		this.pointName = this.trackName + '#' + number;
		coordsLatitude = receivedInfo.coordsLatitude;
		coordsLongitude = receivedInfo.coordsLongitude;

		// A non-null comment replaces the stored one; a null argument keeps the previous point's
		// comment, and only a never-set comment becomes empty.
		if(userInputComment != null)
		{
			pointTextComment = userInputComment;
		}
		if(pointTextComment == null)
		{
			pointTextComment = "";
		}

		Random rand = new Random();
	
		// Point and measurement ids are drawn from 0 to 999999.
		pointID = rand.nextInt(1000000);
		
		pointDataControl.addItem(coordsLatitude, coordsLongitude, this.pointID, this.pointName, this.pointTextComment, null, null, this.trackID, this.number, recType, recordParam);		
		pointDataControl.close();		
		
		number++;
				
		measurementID = rand.nextInt(1000000);
		
		MeasurementControl measurementControl = new MeasurementControl(mContext);
		measurementControl.open();
		
		pointDateTime = new Date();

		if (this.measurementTextComment == null)
		{
			this.measurementTextComment = "";
		}

        SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String pointDT = SDF.format(pointDateTime);

		double needThreshold = 0.0;

		// The threshold value is stored only when the reading reaches the controller's minimum and
		// a current threshold exists; otherwise 0.0 is stored.
		thresholdController.refreshThresholds();
		if (receivedInfo.pointValue >= thresholdController.minPointThreshold && thresholdController.currentPointThreshold != null)
		{
			needThreshold = thresholdController.currentPointThreshold.value;
		}

		measurementControl.addItem(measurementID, coordsLatitude, coordsLongitude, receivedInfo.deviceType, pointDT, pointID, receivedInfo.pointValue, receivedInfo.radiationType, receivedInfo.reliableInformation, receivedInfo.serialNumber, (float) receivedInfo.statisticalError, measurementTextComment, needThreshold);
		measurementControl.close();
		
		sendNewMeas("track_was_changed");	
	}

	/**
	 * Does the same two-row save as saveMeasurements, but the coordinates, comment, date, values
	 * and threshold all come from the caller instead of receivedInfo, and no record parameter is
	 * stored.
	 */
	public void saveManualMeasurements(String recType, Double latitude, Double longitude, String userInputComment, String receivedDeviceName, Date receivedPointDateTime, Double receivedPointValue, String receivedRadiationType, Boolean receivedIsTrue, String receivedDeviceSerialNum, Float receivedStatisticError, Double receivedThresholdValue)
	{
		trackID = SettingsSupport.getTrackID(mContext);

		PointDataControl pointDataControl = new PointDataControl(mContext);
		pointDataControl.open();

		this.pointName = this.trackName + '#' + this.number;
		Random rand = new Random();

		pointID = rand.nextInt(1000000);

		pointDataControl.addItem(latitude, longitude, this.pointID, this.pointName, userInputComment, null, null, this.trackID, this.number, recType, null);
		pointDataControl.close();

		number++;

		measurementID = rand.nextInt(1000000);

		MeasurementControl measurementControl = new MeasurementControl(mContext);
		measurementControl.open();

		if (measurementTextComment == null)
		{
			measurementTextComment = "";
		}

		SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String pointDT = SDF.format(receivedPointDateTime);



		measurementControl.addItem(measurementID, latitude, longitude, receivedDeviceName, pointDT, pointID, receivedPointValue, receivedRadiationType, receivedIsTrue, receivedDeviceSerialNum, receivedStatisticError, measurementTextComment, receivedThresholdValue);
		measurementControl.close();

		sendNewMeas("track_was_changed");
	}

	/**
	 * Always sends track_was_changed; the argument does not change the action.
	 */
	private void sendNewMeas(String answerString)
	{
		Intent intent = new Intent();
		intent.setAction("track_was_changed");
		mContext.sendBroadcast(intent);
	}
	   
    public String getRadiationType()
    {
    	return this.radiationType;
    }
    
    /**
     * Stops all three recorders first, then stamps the end time on the track row found through the
     * stored id.
     */
    public void endRecordTrack()
    {
    	firstPrioritySave = false;
    	recWithTimeInterval.stopHandler();
		recWithThresholdChanging.stopHandler();
		recWithChangingLocation.stopHandler();
		
		int trackID = SettingsSupport.getTrackID(mContext);
		
		TrackDataControl trackDataControl = new TrackDataControl(mContext);
		trackDataControl.open();
		
		endDateTime = new Date();
		SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String endDT = SDF.format(endDateTime);
        
        // Only the end time is given; every other field is passed as null.
        trackDataControl.updateItem(trackID, endDT, null, null, null, null, null, null, null, null);
        trackDataControl.close();
        
        // 0 marks that no track is open; getID never hands out 0.
        SettingsSupport.setTrackID(0, mContext);
        number = 1;
		
		Intent intent = new Intent();
		intent.setAction("track_was_closed");
		mContext.sendBroadcast(intent);
		
		Intent intent2 = new Intent();
		intent2.setAction("end_recording_track");
		mContext.sendBroadcast(intent2);
    }
    
	/**
	 * Gamma bands: up to 1 gives 1, between 1 and 100 gives 2, from 100 up to 1000 gives 3, 1000
	 * and above gives 4. Beta uses 0.1, 1 and 10 as limits. Other types give 1.
	 */
	public int getValueRange(double value, String rType)
	{
		// Stays 1 for types other than gamma or beta and for NaN, since every comparison on NaN is
		// false; a null rType throws NullPointerException.
		int range = 1;

		if (rType.equals("gamma"))
		{
			if (value <= 1.0)
			{
				range = 1;
			}
			else if(value > 1.0 && value < 100.0)
	        {
	        	range = 2;
	        }
	        else if(value >= 100.0 && value < 1000.0)
	        {
	        	range = 3;
	        }
	        else if(value >= 1000.0)
	        {
	        	range = 4;
	        }
		}
		else if (rType.equals("beta"))
		{
			if (value <= 0.1)
			{
				range = 1;
			}
			else if (value > 0.1 && value < 1)
			{
				range = 2;
			}
			else if (value >= 1 && value < 10)
			{
				range = 3;
			}
			else if (value >= 10)
			{
				range = 4;
			}
		}

		return range;
	}
    
    /**
     * Y lists get two decimals and the other lists three, so a Y list of 0.3 and 1.25 gives "0.30,
     * 1.25"; String.format uses the default locale's decimal separator.
     */
    public String getThresholdText(String chosenArray)
    {
    	String thresholdText = "";
    	int floatFormat = 3;
    	
    	if(chosenArray.equals(EXCEEDED_THRESHOLD_Y) || chosenArray.equals(BELOW_THRESHOLD_Y))
    	{
    		floatFormat=2;
    	}
    	
    	List<Float> thresholdArray = SettingsSupport.getThreshold(chosenArray, mContext);
    	
    	if(thresholdArray.size() != 0)
    	{
	        for (int i = 0; i < thresholdArray.size(); i ++)
	        {
	        	thresholdText += String.format("%.0" + floatFormat + "f", thresholdArray.get(i));
	        	
	        	if(i != (thresholdArray.size()-1))
	        	{
	        		thresholdText += ", ";
	        	}
	        	
	        }
    	}
    	else
    	{
    		// An empty list yields null rather than empty text.
    		thresholdText = null;
    	}
    	
    	return thresholdText;
    }

}
