/*
 * Holds one recorded track: its map points, line color, ID, gamma and beta point counts, and
 * display strings such as min and max values, recording options, thresholds, comment and device
 * data. getKmzDescription turns the non-null strings and the two dates into an HTML fragment, with
 * labels taken from the app's string resources, for use as a KMZ description. Parcelling carries
 * only the line color, the point list and the track ID, so a restored track has every other field
 * at its default.
 */
package com.lordalin.apps.gsecotest.maplocalle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lordalin.apps.gsecotest.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class MapTrack implements Parcelable {
    /**
     * Created empty up front so that readFromParcel can fill this same list through readTypedList.
     */
    public ArrayList<MapPoint> pointsList = new ArrayList<MapPoint>();
    public int lineColor;
    public int trackID;
    /**
     * The two counts go to the %d placeholders of the description and print as 0 when never set.
     */
    public int gammaPointNumber;
    public int betaPointNumber;
    public String maxValueBetaText;
    public String maxValueGammaText;
    public String minValueBetaText;
    public String minValueGammaText;
    /**
     * The option and threshold strings below are null when unset, and each null one is left out of
     * the description.
     */
    public String timeIntervalParam;
    public String changingLocationParam;
    public String exc_Y_Param;
    public String exc_B_Param;
    public String bel_Y_Param;
    public String bel_B_Param;
    public String trackComment;
    public String trackName;
    public String deviceType;
    public String serialNumber;
    public Date startTime;
    public Date endTime;

    /**
     * Every label comes from mContext's resources, so mContext must not be null. Each optional
     * line starts as an empty string and is filled only when its field is non-null, so an unset
     * field adds nothing rather than the word null.
     */
    public String getKmzDescription(Context mContext){
        String startTimeLine = "";
        String endTimeLine = "";
        String maxGammaLine = "";
        String minGammaLine = "";
        String maxBetaLine = "";
        String minBetaLine = "";
        String timeParamLine = "";
        String locationParamLine = "";
        String excCommentLine = "";
        String belCommentLine = "";
        String excYParamLine = "";
        String belYParamLine = "";
        String excBParamLine = "";
        String belBParamLine = "";
        String textCommentLine = "";

        // A new formatter is built on each call; the pattern gives zero-padded fields and a
        // 24-hour clock.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        if(startTime != null){
            startTimeLine = String.format("<b>%s</b> %s",mContext.getResources().getString(R.string.exp_track_start_time), dateFormatter.format(startTime));
        }
        if(endTime != null){
            endTimeLine = String.format("<b>%s</b> %s",mContext.getResources().getString(R.string.exp_track_end_time), dateFormatter.format(endTime));
        }
        if(maxValueGammaText != null){
            maxGammaLine = String.format("<b> %s</b> %s <br>",mContext.getResources().getString(R.string.exp_track_max_gamma), maxValueGammaText);
        }
        if(minValueGammaText != null){
            minGammaLine = String.format("<b> %s</b> %s <br>",mContext.getResources().getString(R.string.exp_track_min_gamma), minValueGammaText);
        }
        if(maxValueBetaText != null){
            maxBetaLine = String.format("<b> %s</b> %s <br>",mContext.getResources().getString(R.string.exp_track_max_beta), maxValueBetaText);
        }
        if(minValueBetaText != null){
            minBetaLine = String.format("<b> %s</b> %s <br>",mContext.getResources().getString(R.string.exp_track_min_beta), minValueBetaText);
        }
        if(timeIntervalParam != null){
            timeParamLine = String.format("<b> %s</b> %s <br>",mContext.getResources().getString(R.string.exp_track_options_time_interval), timeIntervalParam);
        }
        if(changingLocationParam != null){
            // The distance value is followed by the resource's distance unit text.
            locationParamLine = String.format("<b> %s</b> %s %s<br>",mContext.getResources().getString(R.string.exp_track_options_distance), changingLocationParam, mContext.getResources().getString(R.string.distance_text));
        }
        // The threshold heading appears only when at least one of the pair is set; with
        // exc_Y_Param "0.3" and exc_B_Param null, excCommentLine holds the heading, a <br> and the
        // gamma line with its micro unit, and excBParamLine stays empty.
        if(exc_Y_Param != null || exc_B_Param != null){
            if(exc_Y_Param != null){
                excYParamLine = String.format(" %s %s %s <br>",mContext.getResources().getString(R.string.exp_track_options_y_thresholds), exc_Y_Param, mContext.getResources().getString(R.string.unit_type_gamma_micro));
            }
            if(exc_B_Param != null){
                excBParamLine = String.format(" %s %s %s <br>",mContext.getResources().getString(R.string.exp_track_options_b_thresholds), exc_B_Param, mContext.getResources().getString(R.string.unit_type_beta));
            }
            excCommentLine = String.format("<b> %s</b><br> %s %s", mContext.getResources().getString(R.string.exp_track_options_exc_thresholds), excYParamLine, excBParamLine);
        }
        if(bel_Y_Param != null || bel_B_Param != null){
            if(bel_Y_Param != null){
                belYParamLine = String.format(" %s %s %s <br>",mContext.getResources().getString(R.string.exp_track_options_y_thresholds), bel_Y_Param, mContext.getResources().getString(R.string.unit_type_gamma_micro));
            }
            if(bel_B_Param != null){
                belBParamLine = String.format(" %s %s %s <br>",mContext.getResources().getString(R.string.exp_track_options_b_thresholds), bel_B_Param, mContext.getResources().getString(R.string.unit_type_beta));
            }
            belCommentLine = String.format("<b> %s</b><br> %s %s", mContext.getResources().getString(R.string.exp_track_options_fall_thresholds), belYParamLine, belBParamLine);
        }
        // When none of the six option fields is set, the time line becomes "-", so the options
        // heading is followed by a dash instead of nothing.
        if(exc_Y_Param != null || exc_B_Param != null || bel_Y_Param != null || bel_B_Param != null || timeIntervalParam != null || changingLocationParam != null){
        }else{
            timeParamLine = "-";
        }
        if(trackComment != null){
            textCommentLine = String.format("<b>%s</b> %s <br>",mContext.getResources().getString(R.string.exp_track_comments), trackComment);
        }

        // The placeholders take, in order: the gamma label and count, the beta label and count,
        // the device label and type, the serial label and number, and then the options heading.
        // Both %d need int values. The start and end lines are followed by <br> even when empty.
        // The comment and option lines are joined into the pattern, so their "%" is doubled.
        String description = String.format(
                "<p>" + //start html data
                        //track date start time
                        //track date end time
                        startTimeLine + "<br>" + endTimeLine + "<br>" +
                        "<font color=\"black\">" +
                        "<nobr><b>%s</b> %d</nobr>" + "<br>" +
                        "<nobr><b>%s</b> %d</nobr>" + "<br>" +
                        maxGammaLine + minGammaLine + maxBetaLine + minBetaLine +
                        "<nobr><b>   %s</b> %s</nobr>" + "<br>" +
                        "<nobr><b>   %s</b> %s</nobr>" + "<br>" +
                        textCommentLine.replace("%", "%%") +
                        "<b><big>%s</big></b><br>" +
                        (timeParamLine + locationParamLine + excCommentLine + belCommentLine).replace("%", "%%") +
                        "</font>" +
                        "</p>", //end html data
                mContext.getResources().getString(R.string.exp_track_gamma_count), gammaPointNumber,
                mContext.getResources().getString(R.string.exp_track_beta_count), betaPointNumber,
                mContext.getResources().getString(R.string.exp_track_device_type), deviceType == null ? "" : deviceType,
                mContext.getResources().getString(R.string.exp_track_serial_number), serialNumber,
                mContext.getResources().getString(R.string.exp_track_options));
        // The result is a single <p> element. deviceType is swapped for "" when null, but a null
        // serialNumber is formatted by %s as the text null.
        return description;
    }

    @Override
    public int describeContents() {
        // Returns 0 as the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match readFromParcel: lineColor first, then the point list and the
        // track ID, by which a restored map reads the track's other fields again.
        out.writeInt(lineColor);
        out.writeTypedList(pointsList);
        out.writeInt(trackID);
    }

    /**
     * Reads the three values back in the same order writeToParcel wrote them; names, dates, counts
     * and thresholds stay null or 0 on a track built this way.
     */
    private void readFromParcel(Parcel in) {
        lineColor = in.readInt();
        in.readTypedList(pointsList, MapPoint.CREATOR);
        trackID = in.readInt();
    }

    /**
     * createFromParcel starts from a new MapTrack, so the field initializer supplies the empty
     * list that readFromParcel fills.
     */
    public static final Parcelable.Creator<MapTrack> CREATOR = new Parcelable.Creator<MapTrack>() {
        public MapTrack createFromParcel(Parcel in) {
            MapTrack mapTrack = new MapTrack();
            mapTrack.readFromParcel(in);
            return mapTrack;
        }

        // The returned array holds only nulls.
        public MapTrack[] newArray(int size) {
            return new MapTrack[size];
        }
    };
}
