package com.lordalin.apps.gsecotest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Settings support class. To work with SharedPrefrences routine methods are
 * implemented there.
 */
public abstract class SettingsSupport {
    /**
     * Every getter and setter here uses this file with mode 0. The "language" key is read from the
     * default preferences instead, not from this file.
     */
    private static final String PREFS_NAME = "Settings";
    
    
    /** Get flag of first application starting.
     * @param context Context of caller activity.
     * @return True if started first, False either
     */
    public static boolean isFirstStart(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // Defaults to true, so a fresh install reports a first start until setFirstStart(false) is
        // stored.
        boolean isFirstStart = settings.getBoolean("FirstStart", true);
        return isFirstStart;
    }
    
    
    /** Set flag of first application starting.
     * @param isFirstStart True if first, False either
     * @param context Context of caller activity.
     */
    public static void setFirstStart(boolean isFirstStart, Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("FirstStart", isFirstStart);
        // commit writes synchronously and returns only after the change is stored. Every setter in
        // this class does the same.
        editor.commit();
    }
    
    
    /** Get flag of first application map starting.
     * @param context Context of caller activity.
     * @return True if started first, False either
     */
    public static boolean isFirstStartMap(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        boolean isFirstStartMap = settings.getBoolean("FirstStartMap", true);
        return isFirstStartMap;
    }
    
    
    /** Set flag of first application map starting.
     * @param isFirstStartMap True if first, False either
     * @param context Context of caller activity.
     */
    public static void setFirstStartMap(boolean isFirstStartMap, Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("FirstStartMap", isFirstStartMap);
        editor.commit();
    }
    
    
    /** Check possibility of showing help
     * @param context Context of caller activity.
     * @return True if help may be shown, False by default
     */
    public static boolean isCanHelpShow(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // Unlike the first-start flags, this one defaults to false until it is set.
        boolean canHelpShow = settings.getBoolean("ShowHelp", false);
        return canHelpShow;
    }
    
    
    /** Set possibility of showing help
     * @param isCan True if help may be shown
     * @param context Context of caller activity.
     */
    public static void setCanHelpShow(boolean isCan, Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("ShowHelp", isCan);
        editor.commit();
    }

    
    /** Get name of device.
     * @param context Context of caller activity.
     * @return Device name
     */
    public static String getDeviceName(Context context){
    	 SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    	 // Returns an empty string, not null, when no device was saved.
    	 String device = settings.getString("Device", "");
    	 return device;
    }
    
    
    /** Set name of device.
     * @param name Name of device.
     * @param context Context of caller activity.
     */
    public static void setDeviceName(String name, Context context){
    	 SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
         SharedPreferences.Editor editor = settings.edit();
         editor.putString("Device", name);
         editor.commit();
    }
    
    
    /** Get ID of current session.
     * @param context Context of caller activity.
     * @return Session ID.
     */
    public static int getSessionID(Context context){
   	     SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
   	     // Returns 0 when no session ID was ever stored. getTrackID behaves the same way.
   	     int session_id = settings.getInt("SessionID", 0);
   	     return session_id;
   }
    
    
    /** Set ID of current session.
     * @param session_id Session ID
     * @param context Context of caller activity.
     */
    public static void setSessionID(int session_id, Context context){
   	     SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
         SharedPreferences.Editor editor = settings.edit();
         editor.putInt("SessionID", session_id);
         editor.commit();
    }
    
    /** Set whether disconnecting is allowed
     * @param isAllow True if disconnecting is allowed
     * @param context Context of caller activity.
     */
    public static void setIsAllowDisconnect(boolean isAllow, Context context){
   	     SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
         SharedPreferences.Editor editor = settings.edit();
         editor.putBoolean("isAllowDisconnect", isAllow);
         editor.commit();
    }
    
    /**
     * Returns whether disconnecting is allowed. Unlike most flags here, it defaults to true when
     * never set.
     */
    public static boolean isAllowDisconnect(Context context){
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		return settings.getBoolean("isAllowDisconnect", true);
   }
    
    
    /** Set serial number of device to which connected
     * @param deviceSerialNumber Serial number.
     * @param context Context of caller activity.
     */
    public static void setDeviceSerialNumber(String deviceSerialNumber, Context context){
    	 SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
         SharedPreferences.Editor editor = settings.edit();
         editor.putString("deviceSerialNumber", deviceSerialNumber);
         editor.commit();
    }
    
    
    /** Get serial number of device to which connected
     * @param context Context of caller activity.
     */
    public static String getDeviceSerialNumber(Context context){
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    	String deviceSerialNumber = settings.getString("deviceSerialNumber", "");
    	 // Callers always get a non-null string, even if a null comes back from the store.
    	 if (deviceSerialNumber == null) {
			deviceSerialNumber = "";
		}
    	 return deviceSerialNumber;
    }
    
    
    /** Set MAC of device to which connected
     * @param address MAC.
     * @param context Context of caller activity.
     */
    public static void setDeviceAddress(String address, Context context){
    	 SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
         SharedPreferences.Editor editor = settings.edit();
         editor.putString("deviceAddress", address);
         editor.commit();
    }
    
    
    /** Get MAC of device to which connected
     * @param context Context of caller activity.
     */
    public static String getDeviceAddress(Context context){
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    	String deviceAddress = settings.getString("deviceAddress", "");
    	 if (deviceAddress == null) {
			deviceAddress = "";
		}
    	 return deviceAddress;
    }
    
    
    /** Set time of application shutdown
     * @param context Context of caller activity.
     * @param shutdownTime Time of last shutdown
     */
    public static void setShutdownTime(Date shutdownTime, Context context){
   	     SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
         SharedPreferences.Editor editor = settings.edit();
         
         if (shutdownTime != null) {
        	 // Only the minute is kept; seconds and milliseconds are lost, so the value read back
        	 // is truncated to the minute. getShutdownTime must parse with this same pattern.
        	 editor.putString("shutdownTime", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(shutdownTime));
		} else{
			// In SharedPreferences, putting null removes the key, so the getter then finds no
			// value and returns null.
			editor.putString("shutdownTime", null);
		}
         editor.commit();
   }
   
   /** Get time of application shutdown
    * @param context Context of caller activity.
    * @return Time of last shutdown, or null if not set
    */
	public static Date getShutdownTime(Context context){
     SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
     Date shutdownTime = null;
	// A stored string that does not match the pattern is printed as a stack trace, and the method
	// returns null.
	try {
		if (settings.getString("shutdownTime", "") != "") {
			shutdownTime = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(settings.getString("shutdownTime", ""));
	    }
	} catch (ParseException e) {
			e.printStackTrace();
	}
          
     return shutdownTime;
}

	/** Set allow signalizing about shutdown option
    * @param context Context of caller activity.
    * @param isSignalization Allowing
    */
   	public static void setShutdownSignalization(boolean isSignalization, Context context){
  	     SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isShutdownSignalization", isSignalization);
        editor.commit();
  }
  
  /** Get allow signalizing about shutdown option
   * @param context Context of caller activity.
   */
  	public static boolean isShutdownSignalization(Context context){
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    return settings.getBoolean("isShutdownSignalization", false);
}

  /** Set norma value to compare with current in graphic
   * @param value Norma value (in current type of dose units!)
   * @param context Context of caller activity.
   */
  	public static void setDoseNormaValue(float value, Context context){
  	     SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
       SharedPreferences.Editor editor = settings.edit();
       editor.putFloat("dose_value_norma", value);
       editor.commit();
  }
  
  /** Get norma value to compare with current in graphic
   * @param context Context of caller activity.
   */
  	public static float getDoseNormaValue(Context context){
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    // Returns 0 when no norm was stored. getDoseRateNormaValue behaves the same way.
    return settings.getFloat("dose_value_norma", 0);
}
  	
	  /** Set norma value to compare with current in graphic
	   * @param value Norma value (in current type of dose units!)
	   * @param context Context of caller activity.
	   */
  	public static void setDoseRateNormaValue(float value, Context context){
  	     SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
       SharedPreferences.Editor editor = settings.edit();
       editor.putFloat("dose_rate_norma", value);
       editor.commit();
  }
  
  /** Get norma value to compare with current in graphic
   * @param context Context of caller activity.
   */
  	public static float getDoseRateNormaValue(Context context){
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    return settings.getFloat("dose_rate_norma", 0);
}

	/**
	 * Reads "language" from the default preferences, falling back to "en". It sets both the JVM
	 * default locale and the resources of the given context. Views inflated before this call keep
	 * the old language.
	 */
	public static void changeLocalization(Context baseContext){
	    String lang = PreferenceManager.getDefaultSharedPreferences(baseContext).
	        getString("language", "en");
	    Locale locale = new Locale(lang);
	    Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		baseContext.getResources().updateConfiguration(config, baseContext.getResources().getDisplayMetrics());
	}
    
    /** Get ID of current track.
     * @param context Context of caller activity.
     * @return Track ID.
     */
    public static int getTrackID(Context context){
   	     SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
   	     int track_id = settings.getInt("TrackID", 0);
   	     return track_id;
   }
    
    
    /** Set ID of current track.
     * @param track_id Track ID.
     * @param context Context of caller activity.
     */
    public static void setTrackID(int track_id, Context context){
   	     SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
         SharedPreferences.Editor editor = settings.edit();
         editor.putInt("TrackID", track_id);
         editor.commit();
    }
    
  /** Set name of current track.
   * @param name Name of track
   * @param context Context of caller activity.
   */
  	public static void setTrackName(String name, Context context){
  	     SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
       SharedPreferences.Editor editor = settings.edit();
       editor.putString("track_name", name);
       editor.commit();
  }
  	
	/** Get time interval for automatic saving in tracks.
	 * {@code 0} means the case not set
	 * @param context Context of caller activity.
	 * @return If interval not set - return 0
	 */
	public static long getAutoSaveTimeInterval(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// 0 comes back both when nothing was stored and when 0 was stored. Either way it means the
		// interval is not set.
		return settings.getLong("savedTimeInterval", 0);
	}
	
	/** Set time interval for automatic saving in tracks.
	 * {@code 0} means the case not set
	 * @param timeInSeconds Interval in seconds
	 * @param context Context of caller activity.
	 */
	public static void setAutoSaveTimeInterval(long timeInSeconds, Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		 SharedPreferences.Editor editor = settings.edit();
		 
		 if (timeInSeconds != 0) {
			 editor.putLong("savedTimeInterval", timeInSeconds);
		} else{
			editor.putLong("savedTimeInterval", 0);
		}
         editor.commit();
	}
    
    
  	/** Set threshold. Method is universal for both: dose
  	 * and dose rate. For dose - measure: micro-sieverts, for 
  	 * rates: micro-sieverts per hours
     * @param arrayName Name of SharedPreference variable (to store list).
     * @param array Threshold values to store
     * @param context Context of caller activity
     */
    public static void setThreshold(String arrayName, List<Float> array, Context context) {
    	// The old size is read first so that entries left over from a longer list can be removed.
    	// For example, replacing 5 stored values with 3 writes keys _0 to _2, removes _3 and _4,
    	// and stores size 3.
    	int oldSize = getThreshold(arrayName, context).size();
    	
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    int newSize = array.size();
	    // The loop runs to the larger of the two sizes so that every old index is either
	    // overwritten or removed.
	    int iterSize = (newSize >= oldSize) ? newSize : oldSize; 
	    for(int i=0;i<iterSize;i++){
	    	if (i < newSize) {
	    		editor.putFloat(arrayName + "_" + i, array.get(i));	
			}else{ //  entries beyond the new size are removed
				editor.remove(arrayName + "_" + i);
			}	
	    } 
	    // The list is stored as one float per key arrayName_i plus its length under
	    // arrayName_size. getThreshold depends on this layout.
	    editor.putInt(arrayName +"_size", newSize); //  for array size
	    // The values, removals and size are saved in one commit, so readers see either the old
	    // list or the new list, never a mix.
	    editor.commit();
    }

  	/** Get threshold. Method is universal for both: dose
  	 * and dose rate. For dose - measure: micro-sieverts, for 
  	 * rates: micro-sieverts per hours
     * @param arrayName Name of SharedPreference variable (to store list)
     * @param context Context of caller activity
     */
    public static List<Float> getThreshold(String arrayName, Context context) {
    	SharedPreferences settings = 
	            context.getSharedPreferences(PREFS_NAME, 0);
	        
    	// With no stored size the result is an empty list. A missing element within the size reads
    	// as 0.
    	int size = settings.getInt(arrayName + "_size", 0);

    	List<Float> array = new ArrayList<Float>(size);  
    	for(int i=0;i<size;i++)
    		array.add(settings.getFloat(arrayName + "_" + i, 0));
    		
	    return array;
    }
  	
	/**
	 * Stores the distance. A null argument throws NullPointerException when it is unboxed for
	 * putInt.
	 */
	public static void setDistance(Integer distance, Context context) {
		 SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	     SharedPreferences.Editor editor = settings.edit();
	     editor.putInt("savedDistance", distance);
	     editor.commit();
	}
  	
	
	public static Integer getDistance(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// Returns 0 when no distance was stored, so the result is never null.
		Integer distance = settings.getInt("savedDistance", 0);
  	     return distance;
	}
	
}
