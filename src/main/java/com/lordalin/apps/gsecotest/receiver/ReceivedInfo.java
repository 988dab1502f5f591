/*
 * Keeps one shared object with the latest readings, device identity and coordinates, together with
 * threshold lists holding sound and vibration settings loaded from the database. Both getInstance
 * methods create the object on first use, but only the Context variant sets the Context that
 * database reads need. Each threshold list is fetched once and then served from its cache until
 * its public changed flag is set true. The current-threshold lookups compare the live dose rate or
 * dose against those lists, and the minimum lookups return the lowest configured value.
 */
package com.lordalin.apps.gsecotest.receiver;

import android.content.Context;
import android.database.Cursor;

import com.lordalin.apps.gsecotest.dbhelper.PoroguControl;
import com.lordalin.apps.gsecotest.dbhelper.Threshold;

import java.util.ArrayList;

public class ReceivedInfo implements Cloneable {
    public static final String TAG = "ReceivedInfo";

    private static ReceivedInfo receivedInfo;
    private static Context mContext;
    public static final String DOSE_TYPE = "dose";
    public static final String BETA_TYPE = "beta";
    public static final String GAMMA_TYPE = "gamma";

    public static final String TERRA_DEVICE = "TERRA";
    public static final String STORA_DEVICE = "STORA";
    public static final String SAPIENS_DEVICE = "Sapiens";

    public double pointValue;
    public String radiationType;
    public double statisticalError;
    public int range;
    public double thresholdValue;
    public double doseValue;
    public int doseAccumulationTime;
    public String deviceType;
    public String serialNumber;
    public float batteryAccumulator;
    public double coordsLongitude, coordsLatitude;
    public boolean reliableInformation;
    public String languageName;

    /**
     * Starting gap in getCurrentThreshold, so a threshold lying further than this below the value
     * is never chosen.
     */
    private final double MAX_THRESHOLD_VALUE = 10000.0;

    private ArrayList<Threshold> doseThresholds;
    private ArrayList<Threshold> gammaThresholds;
    private ArrayList<Threshold> betaThresholds;
    /**
     * When true, the next getter reloads that list from the database; the constructor sets all
     * three so the first call loads.
     */
    public boolean gammaThresholdChanged;
    public boolean betaThresholdChanged;
    public boolean doseThresholdChanged;
    public double currentPointThreshold;
    public boolean batterySettingsChanged;
    // singleton
    private ReceivedInfo() {
        resetToDefault();
        gammaThresholdChanged = true;
        betaThresholdChanged = true;
        doseThresholdChanged = true;
        currentPointThreshold = 0;
        batterySettingsChanged = true;
    }

    // singleton
    public static synchronized ReceivedInfo getInstance(Context context) {
        if (receivedInfo == null) {
            receivedInfo = new ReceivedInfo();
        }
        // The latest context replaces any earlier one and is used for every later database read.
        mContext = context;
        return receivedInfo;
    }

    // singleton
    public static synchronized ReceivedInfo getInstance() {
        if (receivedInfo == null) {
            receivedInfo = new ReceivedInfo();
        }
        return receivedInfo;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Refuses copies so the single instance stays the only one.
        throw new CloneNotSupportedException("I'm a singleton!");
    }

    /**
     * Clears readings and identity only; threshold caches, flags and languageName are left as they
     * are.
     */
    public void resetToDefault() {
        pointValue = 0;
        radiationType = GAMMA_TYPE;
        statisticalError = 0;
        range = 1;
        thresholdValue = 0;
        doseValue = 0;
        doseAccumulationTime = 0;
        deviceType = "";
        serialNumber = "";
        batteryAccumulator = 0;
        coordsLatitude = 0;
        coordsLongitude = 0;
        reliableInformation = true;
    }

    public ArrayList<Threshold> getGammaThresholds() {
        // The cached list is returned as is until gammaThresholdChanged is set again.
        if (!gammaThresholdChanged) {
            return gammaThresholds;
        }
        gammaThresholdChanged = false;
        gammaThresholds = getThresholdFromDB(GAMMA_TYPE);
        return gammaThresholds;
    }

    public ArrayList<Threshold> getBetaThresholds() {
        if (!betaThresholdChanged) {
            return betaThresholds;
        }
        betaThresholdChanged = false;
        betaThresholds = getThresholdFromDB(BETA_TYPE);
        return betaThresholds;
    }

    public ArrayList<Threshold> getDoseThresholds() {
        if (!doseThresholdChanged) {
            return doseThresholds;
        }
        doseThresholdChanged = false;
        doseThresholds = getThresholdFromDB(DOSE_TYPE);
        return doseThresholds;
    }

    private ArrayList<Threshold> getThresholdFromDB(String type) {
        PoroguControl db = new PoroguControl(mContext);
        db.open();
        Cursor tValues = db.fetchItems(type);
        ArrayList<Threshold> vThresholds = new ArrayList<Threshold>();

        // On an empty cursor moveToFirst leaves it after the last row, so an empty list comes
        // back.
        tValues.moveToFirst();
        while (!tValues.isAfterLast()) {
            Threshold tmp = new Threshold();
            tmp.value = tValues.getDouble(tValues.getColumnIndex("doze_value"));
            tmp.name = tValues.getString(tValues.getColumnIndex("name"));
            // Flag columns hold integers, and only 1 counts as true.
            tmp.isSound = (tValues.getInt(tValues.getColumnIndex("sound_on")) == 1) ? true : false;
            tmp.isVibration = (tValues.getInt(tValues.getColumnIndex("vibration_on")) == 1) ? true : false;
            tmp.soundContinuous = (tValues.getInt(tValues.getColumnIndex("sound_continuous")) == 1) ? true : false;
            tmp.vibrationContinuous = (tValues.getInt(tValues.getColumnIndex("vibration_continuous")) == 1) ? true : false;
            vThresholds.add(tmp);
            tValues.moveToNext();
        }
        tValues.close();
        db.close();
        return vThresholds;
    }

    public Threshold getCurrentGammaThreshold () {
        return getCurrentThreshold(getGammaThresholds(), pointValue, GAMMA_TYPE);
    }

    public Threshold getCurrentBetaThreshold () {
        return getCurrentThreshold(getBetaThresholds(), pointValue, BETA_TYPE);
    }

    public Threshold getCurrentDoseThreshold () {
        return getCurrentThreshold(getDoseThresholds(), doseValue, DOSE_TYPE);
    }

    /**
     * Rounds the value to 2 decimals for gamma and 3 otherwise, then keeps the threshold with the
     * smallest gap at or below it. For gamma, 0.456 rounds to 0.46, and thresholds 0.1, 0.3 and
     * 0.5 yield 0.3. Returns null when the list is empty or every threshold lies above the value;
     * among equal gaps the first wins.
     */
    private Threshold getCurrentThreshold(ArrayList<Threshold> thresholdArray, double indexValue, String type) {
        int index = -1;
        double difference = MAX_THRESHOLD_VALUE;
        double multiplier = (type.equals(GAMMA_TYPE)) ? 100.0 : 1000.0;
        indexValue = Math.round(indexValue * multiplier) / multiplier;
        for (Threshold thr : thresholdArray) {
            if (thr.value <= indexValue && indexValue - thr.value < difference ) {
                difference = indexValue - thr.value;
                index = thresholdArray.indexOf(thr);
            }
        }
        if (index == -1) return null;
        return thresholdArray.get(index);
    }

    public double getMinGammaThreshold() {
        return getMinThreshold(getGammaThresholds());
    }

    public double getMinBetaThreshold() {
        return getMinThreshold(getBetaThresholds());
    }

    public double getMinDoseThreshold() {
        return getMinThreshold(getDoseThresholds());
    }

    private double getMinThreshold(ArrayList<Threshold> thresholdArray) {
        double min;
        // An empty list gives 0 rather than a threshold value.
        if (thresholdArray.size() == 0) return 0;
        min = thresholdArray.get(0).value;
        for (Threshold t : thresholdArray) {
            if (t.value < min) min = t.value;
        }
        return min;
    }
}
