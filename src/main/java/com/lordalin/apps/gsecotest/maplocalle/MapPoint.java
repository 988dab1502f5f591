/*
 * Holds one measurement point on the map and turns it into an HTML description for a KML
 * placemark. getKmzDescription joins the optional pieces (track name, time, record type,
 * parameters, comment) into one format string. It then fills in the value, the coordinates and the
 * statistical error under localized labels. The class is Parcelable so points can be passed
 * between Android components. setMarkerStyle maps a level from 1 to 4 to one of the four style ids
 * that the export registers.
 */
package com.lordalin.apps.gsecotest.maplocalle;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.lordalin.apps.gsecotest.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MapPoint implements Parcelable {

    /**
     * Drawable resource ids that the export decodes into the PNG icon files.
     */
    public static final int MARKER_ID_GREEN = R.drawable.export_annotation_green;
    public static final int MARKER_ID_YELLOW = R.drawable.export_annotation_yellow;
    public static final int MARKER_ID_ORANGE = R.drawable.export_annotation_orange;
    public static final int MARKER_ID_RED = R.drawable.export_annotation_red;

    /**
     * These must equal the style ids given to KmlBuilder.addIconStyle, because a placemark's
     * styleUrl is "#" plus markerStyle.
     */
    public static final String MARKER_STYLE_GREEN = "greenIcon";
    public static final String MARKER_STYLE_YELLOW = "yellowIcon";
    public static final String MARKER_STYLE_ORANGE = "orangeIcon";
    public static final String MARKER_STYLE_RED = "redIcon";


    public int pointID;
    public String name;
    public double value;
    public String radiationType;
    public String unitType;
    public int statisticalError;
    public Date measuredTime;
    public String trackName;
    public double latitude;
    public double longitude;
    public String textComment;
    public Drawable markerIcon;
    public String markerStyle;
    public String recordType;
    public String recordParam;
    /**
     * Position of the point on its track; the track export uses it as the marker name.
     */
    public int numberOnTrack;

    public MapPoint() {

    }

    /**
     * Each optional piece is added only when its field is not null, so a point with only a value
     * and coordinates still gets a full description. The %s placeholders print a null unitType as
     * "null".
     */
    public String getKmzDescription(Context context) {

        String trackNameParam = "";
        String measuredTimeParam = "";
        String textCommentParam = "";
        String decimalPlaces = "2";

        // This piece ends with its own <br>, so the next piece starts on a new line.
        if (trackName != null) {
            trackNameParam = String.format(
                    "<font color=\"black\"><b>%s</b> %s</font> <br>", context
                            .getResources().getString(R.string.exp_point_track_name),
                    trackName);
        }

        // HH gives a 24-hour clock.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        if (measuredTime != null) {
            measuredTimeParam = String.format("<b>%s</b> %s", context
                            .getResources().getString(R.string.exp_point_measured),
                    dateFormatter.format(measuredTime));
        }

        String recordTypeDescr = "";
        if (recordType != null) {
            recordTypeDescr = String.format("<b>%s</b> %s <br>", context
                            .getResources().getString(R.string.exp_point_record_type),
                    recordType);

        }

        String recordParamDescr = "";
        if (recordParam != null) {
            // Copied as is, with no label and no line break, so any HTML in it goes straight into
            // the description.
            recordParamDescr = recordParam;
        }

        if (textComment != null) {
            textCommentParam = String.format("<b>%s</b> %s", context
                            .getResources().getString(R.string.exp_track_comments),
                    textComment);
        }


        // Any other radiation type keeps the default of two decimals. The arguments below follow
        // the placeholders in order: label, value and unit; then label and longitude, label and
        // latitude; then label and statisticalError for the %d.
        if (radiationType.equals("gamma"))
            decimalPlaces = "2";
        else if (radiationType.equals("beta"))
            decimalPlaces = "3";

        // "%.0" + "2" yields "%.02f", which means precision 2. So value 0.1234 prints "0.12" for
        // gamma and "0.123" for beta. The optional pieces are joined into the format string
        // itself, so the "%" of the user's texts in them is doubled to print as it is. Numbers
        // follow the default locale, and %f prints six decimals, e.g. "30.500000".
        String kmlDescription = String.format("<big><b>%s %.0" + decimalPlaces + "f %s</b></big><br>"
                        + trackNameParam.replace("%", "%%")
                        + "<p><font color=\"black\"><nobr><b>   %s</b> %f</nobr><br>"
                        + "<nobr><b>   %s</b> %f</nobr><br>"
                        + measuredTimeParam
                        + "<br><b>%s</b> %d%%<br>"
                        + recordTypeDescr
                        + recordParamDescr.replace("%", "%%")
                        + textCommentParam.replace("%", "%%")
                        + "</font></p>",
                context.getResources().getString(R.string.exp_point_measured), value, unitType,
                context.getResources().getString(R.string.exp_point_longitude), longitude,
                context.getResources().getString(R.string.exp_point_latitude), latitude,
                context.getResources().getString(R.string.exp_point_statistical_error), statisticalError);

        return kmlDescription;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The write order must match readFromParcel exactly. markerIcon is not written, so it comes
     * back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pointID);
        dest.writeString(name);
        dest.writeDouble(value);
        dest.writeString(radiationType);
        dest.writeString(unitType);
        dest.writeInt(statisticalError);
        // writeSerializable also handles a null measuredTime, which comes back as null.
        dest.writeSerializable(measuredTime);
        dest.writeString(trackName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(textComment);
        dest.writeString(markerStyle);
        dest.writeString(recordType);
        dest.writeString(recordParam);
        dest.writeInt(numberOnTrack);
    }

    private void readFromParcel(Parcel in) {
        pointID = in.readInt();
        name = in.readString();
        value = in.readDouble();
        radiationType = in.readString();
        unitType = in.readString();
        statisticalError = in.readInt();
        measuredTime = (Date) in.readSerializable();
        trackName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        textComment = in.readString();
        markerStyle = in.readString();
        recordType = in.readString();
        recordParam = in.readString();
        numberOnTrack = in.readInt();
    }

    /**
     * Required by Parcelable. It creates an empty point and fills it in the order the fields were
     * written.
     */
    public static final Parcelable.Creator<MapPoint> CREATOR = new Parcelable.Creator<MapPoint>() {
        @Override
        public MapPoint createFromParcel(Parcel in) {
            MapPoint mapPoint = new MapPoint();
            mapPoint.readFromParcel(in);

            return mapPoint;

        }

        @Override
        public MapPoint[] newArray(int size) {
            return new MapPoint[size];
        }
    };

    /**
     * Values 1 to 4 map to green, yellow, orange and red. Any other value leaves markerStyle as it
     * was, which is null for a new point.
     */
    public void setMarkerStyle(int value) {
        switch (value) {

            case 1:
                markerStyle = MARKER_STYLE_GREEN;
                break;
            case 2:
                markerStyle = MARKER_STYLE_YELLOW;
                break;
            case 3:
                markerStyle = MARKER_STYLE_ORANGE;
                break;
            case 4:
                markerStyle = MARKER_STYLE_RED;
                break;
        }
    }

}
