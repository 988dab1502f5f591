/*
 * Every 2 seconds, checks the latest reading in ReceivedInfo and saves a track record when it
 * crosses a configured gamma or beta threshold: upward for the "exc" lists, downward for the "bel"
 * lists. start loads the lists for one radiation type into LinkedHashMaps that map each threshold
 * to a fired flag. The runnable rounds the reading and runs the two checks for that type, and each
 * check saves at most one record per tick. stopHandler cancels polling and empties the maps.
 */
package com.lordalin.apps.gsecotest.tracks;

import android.content.Context;
import android.os.Handler;

import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecordWithThresholdChanging
{
	private ReceivedInfo receiveInfo;
	public TrackManager trackManager;
	private String radiationType;
	private float receiveValue;

	private List<Float> excYList = new ArrayList<Float>();
	private List<Float> excBList = new ArrayList<Float>();
	private List<Float> belowYList = new ArrayList<Float>();
	private List<Float> belowBList = new ArrayList<Float>();

	private boolean isTimerActive = false;
	private int i;

	public Handler handler;
	private long milliseconds = 2000;

	private LinkedHashMap<Float, Boolean> excYHashMap, excBHashMap, belowYHashMap, belowBHashMap;

	public void start(Context mContext, String radiationType)
	{
		trackManager = TrackManager.getInstance();
		handler = new Handler();
		this.radiationType = radiationType;
		receiveInfo = ReceivedInfo.getInstance();
		excYHashMap = new LinkedHashMap<Float, Boolean>();
		excBHashMap = new LinkedHashMap<Float, Boolean>();
		belowYHashMap = new LinkedHashMap<Float, Boolean>();
		belowBHashMap = new LinkedHashMap<Float, Boolean>();

		// Any type other than "gamma" or "beta" loads nothing and leaves polling off.
		if (radiationType.equals("gamma"))
		{
			this.excYList = SettingsSupport.getThreshold("exc_threshold_y", mContext);
			if (this.excYList.size() != 0)
			{
				// Reversing sets the iteration order. When one reading crosses several exceed
				// thresholds, the one saved is the first in the reversed list, which is the last
				// one stored.
				Collections.reverse(excYList);
				setActiveList(this.excYList, this.excYHashMap, false);
				isTimerActive = true;
			}
			
			this.belowYList = SettingsSupport.getThreshold("bel_threshold_y", mContext);
			if (this.belowYList.size() != 0)
			{
				// Below thresholds start flagged true, so a threshold fires only after the reading
				// has first been at or above it and then falls under it.
				setActiveList(this.belowYList, this.belowYHashMap, true);
				isTimerActive = true;
			}
			
		}
		else if (radiationType.equals("beta"))
		{
			this.excBList = SettingsSupport.getThreshold("exc_threshold_b", mContext);
			if (this.excBList.size() != 0)
			{
				Collections.reverse(excBList);
				setActiveList(this.excBList, this.excBHashMap, false);
				isTimerActive = true;
			}
			
			this.belowBList = SettingsSupport.getThreshold("bel_threshold_b", mContext);
			if (this.belowBList.size() != 0)
			{
				setActiveList(this.belowBList, this.belowBHashMap, true);
				isTimerActive = true;
			}
			
		}	
		if (isTimerActive == true)
		{
			handler.postDelayed(runnable, milliseconds);
		}
	}

	private Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			receiveValue = (float)receiveInfo.pointValue;
			if (radiationType.equals("gamma"))
			{
				// Gamma readings are rounded to two decimals before the checks: 0.127 becomes
				// 12.7, rounds to 13, then 0.13. Beta readings are rounded to three decimals.
				receiveValue = Math.round(receiveValue * 100);
				receiveValue = receiveValue / 100;
				checkingExcY(receiveValue);
				checkingBelowY(receiveValue);
			}
			else if (radiationType.equals("beta"))
			{
				receiveValue = Math.round(receiveValue * 1000);
				receiveValue = receiveValue / 1000;
				checkingExcB();
				checkingBelowB();
			}
			handler.postDelayed(this, milliseconds);
		}
	};

	/**
	 * Copies each threshold into the map with the given starting flag and then empties the source
	 * list. Equal thresholds collapse into one key.
	 */
	public void setActiveList(List<Float> thresholdList, LinkedHashMap<Float, Boolean> thresholdMap, boolean boolValue)
	{
		for (int i = 0; i < thresholdList.size(); i++)
		{
			thresholdMap.put(thresholdList.get(i), boolValue);
		}
		thresholdList.clear();
	}

	private void checkingExcY(Float pointValue)
	{
		if (!excYHashMap.isEmpty())
		{
			boolean isSaved = false;
			for(Map.Entry<Float, Boolean> thresholdExcY : excYHashMap.entrySet())
			{
				// Fires only on an upward crossing; the flag stays set until the reading drops
				// below the threshold, which re-arms it. Every threshold crossed in the same tick
				// is flagged but only the first is saved, so the others are not reported later
				// either.
				if ((receiveValue >= thresholdExcY.getKey())&&(thresholdExcY.getValue() == false))
				{
					if (!isSaved)
					{
						savePoint("exc_threshold_y", thresholdExcY.getKey());
						isSaved = true;
					}
					thresholdExcY.setValue(true);
				}
				else if ((receiveValue < thresholdExcY.getKey()) && (thresholdExcY.getValue() == true))
				{
					thresholdExcY.setValue(false);
				}
			}
		}
	}

	private void checkingExcB()
	{
		if (!excBHashMap.isEmpty())
		{
			boolean isSaved = false;
			for(Map.Entry<Float, Boolean> thresholdExcB : excBHashMap.entrySet())
			{
				if ((receiveValue >= thresholdExcB.getKey())&&(thresholdExcB.getValue() == false))
				{
					if (!isSaved)
					{
						savePoint("exc_threshold_b", thresholdExcB.getKey());
						isSaved = true;
					}
					thresholdExcB.setValue(true);
				}
				else if ((receiveValue < thresholdExcB.getKey()) && (thresholdExcB.getValue() == true))
				{
					thresholdExcB.setValue(false);
				}
			}
		}
	}

	private void checkingBelowY(Float pointValue)
	{
		if (!belowYHashMap.isEmpty())
		{
			boolean isSaved = false;
			for(Map.Entry<Float, Boolean> thresholdBelY : belowYHashMap.entrySet())
			{
				// This mirrors the exceed check: it fires when the reading falls under the
				// threshold and re-arms when the reading reaches the threshold again.
				if ((receiveValue < thresholdBelY.getKey()) && (thresholdBelY.getValue() == false))
				{
					if (!isSaved)
					{
						savePoint("bel_threshold_y", thresholdBelY.getKey());
						isSaved = true;
					}
					thresholdBelY.setValue(true);
				}
				else if ((receiveValue >= thresholdBelY.getKey()) && (thresholdBelY.getValue() == true))
				{
					thresholdBelY.setValue(false); 
				}
			}
		}
	}

	private void checkingBelowB()
	{
		if (!belowBHashMap.isEmpty())
		{
			boolean isSaved = false;
			for(Map.Entry<Float, Boolean> thresholdBelB : belowBHashMap.entrySet())
			{
				if ((receiveValue < thresholdBelB.getKey()) && (thresholdBelB.getValue() == false))
				{
					if (!isSaved)
					{
						savePoint("bel_threshold_b", thresholdBelB.getKey());
						isSaved = true;
					}
					thresholdBelB.setValue(true);
				}
				else if ((receiveValue >= thresholdBelB.getKey()) && (thresholdBelB.getValue() == true))
				{
					thresholdBelB.setValue(false); 
				}
			}
		}
	}

	/**
	 * The record holds the threshold, not the reading, with two decimals for gamma and three
	 * otherwise, so 0.3 becomes "0.30". String.format uses the default Locale, so the decimal
	 * separator follows it.
	 */
	private void savePoint(String recordType, double value)
	{
		String format;
		if (radiationType.equals("gamma"))
			format = "%.2f";
		else
			format = "%.3f";
		
		String pointValue = String.format(format, value);
		trackManager.saveMeasurements(recordType, null, pointValue);
	}

	public void stopHandler()
	{
		// The maps are cleared only if polling had started; start creates fresh maps in any case.
		if (isTimerActive == true)
		{
			handler.removeCallbacks(runnable);
			this.excYHashMap.clear();
			this.excBHashMap.clear();
			this.belowYHashMap.clear();
			this.belowBHashMap.clear();
		}
		isTimerActive = false;
	}
}
