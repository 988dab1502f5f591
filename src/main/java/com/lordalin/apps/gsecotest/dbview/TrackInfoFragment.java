/*
 * Shows one stored track as a list: ten fixed rows of track details followed by one row per point
 * of the track, filled from database cursors opened through three controllers. Lifecycle methods
 * open the controllers, load the track and point cursors and build the adapter, and onDestroy
 * closes them again. The edit menu item switches an edit mode in which the name row becomes a text
 * field; saving writes the name and text comment back and rebuilds the rows. Row taps open the
 * comment, parameter or point fragments in the shared database container, and a menu item plots
 * the points on the map.
 */
package com.lordalin.apps.gsecotest.dbview;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.MapFragmentAPI2;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.comments.CommentDelegate;
import com.lordalin.apps.gsecotest.comments.TextCommentFragment;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementControl;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementData;
import com.lordalin.apps.gsecotest.dbhelper.PointDataControl;
import com.lordalin.apps.gsecotest.dbhelper.TrackDataControl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * List fragment for a single track; also acts as the comment delegate, so a comment typed in the
 * comment fragment comes back here through textCommentEntered.
 */
public class TrackInfoFragment extends SherlockListFragment implements CommentDelegate {
    // Controllers
    private TrackDataControl trackDataController;
    /**
     * Each of the three controllers is opened in onCreate and closed in onDestroy, so it stays
     * usable for the whole life of the fragment.
     */
    private PointDataControl pointController;
    private MeasurementControl measurementController;

    /**
     * Count of fixed rows above the point rows; list position 10 shows the first point, position
     * 11 the second and so on.
     */
    private final int TRACK_NUMBER_OF_ROWS = 10;
    /**
     * List positions of the fixed rows. getItemViewType, getView and onListItemClick all switch on
     * these, so changing one moves the row in all three places.
     */
    private final int TRACK_NAME_INDEX = 0;
    private final int TRACK_TEXT_COMMENT_INDEX = 1;
    private final int TRACK_START_TIME_INDEX = 2;
    private final int TRACK_END_TIME_INDEX = 3;
    private final int TRACK_POINT_COUNT_GAMMA_INDEX = 4;
    private final int TRACK_POINT_COUNT_BETA_INDEX = 5;
    private final int TRACK_MAX_MEASUREMENT_GAMMA_INDEX = 6;
    private final int TRACK_MAX_MEASUREMENT_BETA_INDEX = 7;
    private final int TRACK_PARAMS_INDEX = 8;
    private final int SEPARATOR_INDEX = 9;

    /**
     * Must be set through setTrackID before onActivityCreated runs, unless it is restored from the
     * saved state.
     */
    private int trackID;
    /**
     * Held in memory while editing: the name text field writes here through nameTextWatcher, and
     * updateTrack saves it.
     */
    private String trackName;
    private String trackTextComment;
    private int countOfPoints;
    private float maxMeasurement;
    /**
     * Cursor over the track's points; its row order gives the order of the point rows, so list
     * position p shows cursor row p - 10.
     */
    private Cursor pointData;
    /**
     * Cursor over the track's own record; getView and updateTrack read columns from its first row.
     */
    private Cursor trackData;
    private Cursor measurementData;
    private Date startDateTime;
    private Date endDateTime;
    private CustomAdapter mAdapter;
    /**
     * True while the track is being edited; it picks the menu title, the layout of the name row
     * and whether the comment fragment opens for editing.
     */
    public boolean isEdit = false;

    /**
     * Scratch value overwritten by getView for each point row it draws.
     */
    private int pointID;
    /**
     * Holds the most recently created text field row, which has nameTextWatcher attached.
     */
    private EditText nameField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens each controller right after creating it, before onActivityCreated fetches cursors
        // through them.
        trackDataController = new TrackDataControl(getActivity());
        trackDataController.open();
        pointController = new PointDataControl(getActivity());
        pointController.open();
        measurementController = new MeasurementControl(getActivity());
        measurementController.open();

        // On recreation the name and comment come from the saved state, so unsaved edits survive a
        // rotation and onActivityCreated does not reload them from the database.
        if (savedInstanceState != null) {
            trackID = savedInstanceState.getInt("trackID");
            trackName = savedInstanceState.getString("trackName");
            trackTextComment = savedInstanceState.getString("trackTextComment");
            countOfPoints = savedInstanceState.getInt("countOfPoints");
            maxMeasurement = savedInstanceState.getFloat("maxMeasurement");

            // The comment fragment may still be showing in the container after recreation; handing
            // it this new instance as delegate lets an entered comment reach the live fragment.
            SherlockFragment dbFragment = null;
            if (getFragmentManager().findFragmentById(R.id.database_container) instanceof SherlockFragment)
                dbFragment = (SherlockFragment) getFragmentManager().findFragmentById(R.id.database_container);

            // The exact class is compared, so a subclass of TextCommentFragment would not get the
            // delegate.
            if(dbFragment != null && dbFragment.getClass() == TextCommentFragment.class) {
                ((TextCommentFragment)dbFragment).setDelegate(this);
            }
        }

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_view_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // trackID must have been set through setTrackID or restored from saved state before this
        // runs. The reads below assume the cursor has a first row. The cursors of an earlier view
        // are closed first.
        if (trackData != null)
            trackData.close();
        if (pointData != null)
            pointData.close();
        trackData = trackDataController.fetchItems(trackID);
        // Moves to the first row; if the track ID matches no row, the later column reads have no
        // row to read.
        trackData.moveToFirst();

        // The database name is used only when none was restored or edited, so an edited name is
        // not overwritten on recreation.
        if (trackName == null)
            trackName = trackData.getString(trackData.getColumnIndex("trackName"));

        if (trackTextComment == null)
            trackTextComment = trackData.getString(trackData.getColumnIndex("textComment"));

        pointData = pointController.fetchItemsByTrackID(trackID);
        pointData.moveToFirst();

        // Both dates are stored as text in this pattern, for example 2000/01/31 14:05:09.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            startDateTime = formatter.parse(trackData.getString(trackData.getColumnIndex("startDateTime")));

            String endDateString = trackData.getString(trackData.getColumnIndex("endDateTime"));

            // A null or empty end time leaves endDateTime null, and the end time row then shows
            // "-".
            if (endDateString != null && endDateString.length() != 0)
                endDateTime = formatter.parse(endDateString);

        } catch (ParseException e) {
            // A start time that cannot be parsed leaves this screen through the activity's back
            // handling.
            e.printStackTrace();
            getActivity().onBackPressed();
        }

        mAdapter = new CustomAdapter();
        // One adapter entry per row: ten fixed rows plus one per point, so a track with 3 points
        // gives 13 rows. The entry strings are only placeholders; getView draws each row from its
        // position.
        for (int i = 0; i < TRACK_NUMBER_OF_ROWS + pointData.getCount() * 1; i++)
            mAdapter.addItem("" + i);

        setListAdapter(mAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are the ones onCreate reads back. isEdit is not saved, so a recreated
        // fragment starts out of edit mode.
        outState.putInt("trackID", trackID);
        outState.putString("trackName", trackName);
        outState.putString("trackTextComment", trackTextComment);
        outState.putInt("countOfPoints", countOfPoints);
        outState.putFloat("maxMeasurement", maxMeasurement);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Closes each cursor before the controller it came from.
        if (measurementData != null)
            measurementData.close();
        measurementController.close();

        if (pointData != null)
            pointData.close();
        pointController.close();

        if (trackData != null)
            trackData.close();
        trackDataController.close();

        super.onDestroy();
    }

    /**
     * Requeries the points and rebuilds the rows so added or removed points change the row count;
     * onActivityCreated must have run first, since this uses pointData and mAdapter.
     */
    public void refreshData() {
        pointData.close();
        pointData = pointController.fetchItemsByTrackID(trackID);
        pointData.moveToFirst();

        mAdapter.clearItems();
        for (int i = 0; i < TRACK_NUMBER_OF_ROWS + pointData.getCount() * 1; i++)
            mAdapter.addItem("" + i);

        setListAdapter(mAdapter);
    }

    public void setTrackID(int trackID) {
        this.trackID = trackID;
    }

    /**
     * Only index -1 stands for the track-level comment; any other index is ignored.
     */
    public void setTextComment(String textComment, int index) {
        if (index == -1){
            this.trackTextComment = textComment;
        }
    }

    /**
     * Returns the number of rows the gamma measurement query gives for the track, or 0 when it
     * gives none.
     */
    public int getPointCountGamma(int trackID) {
        int countOfPoints = 0;

        // The cursor is closed before returning, so each call runs a fresh query.
        Cursor pointInTrackData = measurementController.fetchItemsForTrackGamma(trackID);
        pointInTrackData.moveToFirst();

        if (pointInTrackData.getCount() != 0) {
            countOfPoints = pointInTrackData.getCount();
        }
        pointInTrackData.close();

        return countOfPoints;
    }

    /**
     * Same as getPointCountGamma, but counts rows from the beta measurement query.
     */
    public int getPointCountBeta(int trackID) {
        int countOfPoints = 0;

        Cursor pointInTrackData = measurementController.fetchItemsForTrackBeta(trackID);
        pointInTrackData.moveToFirst();

        if (pointInTrackData.getCount() != 0) {
            countOfPoints = pointInTrackData.getCount();
        }
        pointInTrackData.close();

        return countOfPoints;
    }


    /**
     * Reads pointValue from the first row the gamma query returns and formats it with two
     * decimals, for example 0.1234 gives "0.12"; no comparison is done here, so the row order of
     * the query decides the value. With no rows it returns "-".
     */
    public String getMaxTrackMeasurementGamma() {
        String maxTrackMeasurement = "-";
        double pointMeasurement = 0;

        Cursor measurementData = measurementController.fetchItemsForTrackGamma(trackID);
        measurementData.moveToFirst();

        if(measurementData.getCount() != 0) {
            pointMeasurement = measurementData.getDouble(measurementData.getColumnIndex("pointValue"));
            maxTrackMeasurement = String.format("%.2f", pointMeasurement);
        }
        measurementData.close();

        return maxTrackMeasurement;
    }

    /**
     * Same as getMaxTrackMeasurementGamma for the beta query, with three decimals, for example
     * 0.1234 gives "0.123".
     */
    public String getMaxTrackMeasurementBeta() {
        String maxTrackMeasurement = "-";
        double pointMeasurement;

        Cursor measurementData = measurementController.fetchItemsForTrackBeta(trackID);
        measurementData.moveToFirst();

        if(measurementData.getCount() != 0) {
            pointMeasurement = measurementData.getDouble(measurementData.getColumnIndex("pointValue"));
            maxTrackMeasurement = String.format("%.3f", pointMeasurement);
        }
        measurementData.close();

        return maxTrackMeasurement;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only while the database tab is selected, so this fragment adds no
        // items under the other tabs.
        LordalinActivity lordalin = (LordalinActivity) getActivity();
        // Show menu only for navigation index 2
        if (lordalin.getSupportActionBar().getSelectedNavigationIndex() == LordalinActivity.DATABASE_TAB_INDEX){
            inflater.inflate(R.menu.point_info_menu, menu);

            MenuItem itemEdit = menu.findItem(R.id.edit_item);
            itemEdit.setTitle(R.string.edit_title);
            // The title follows isEdit so that a rebuilt menu shows Save while editing.
            if (!isEdit)
                itemEdit.setTitle(R.string.edit_title);
            else
                itemEdit.setTitle(R.string.save_title);

            // Deny edit for the track that is being recorded
            if (trackID == SettingsSupport.getTrackID(getActivity()))
                itemEdit.setVisible(false);

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Accepts the name if no track carries the trimmed name or the track found is this one.
     * Example: renaming track 3 to the name of track 5 shows the error toast and returns false.
     */
    private boolean checkTrackName() {
        // Check for possibility of change track name
        boolean isValid = true;

        TrackDataControl trackControl = new TrackDataControl(getActivity());
        trackControl.open();
        Cursor trackData = trackControl.fetchItemsByFullName(trackName.trim());
        trackData.moveToFirst();
        trackControl.close();

        // Only the first matching row is compared against this track's ID.
        if (trackData.getCount() != 0){
            if (trackData.getInt(trackData.getColumnIndex("trackID")) != trackID){
                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.error_name_rec_track_toast), Toast.LENGTH_LONG);
                toast.show();
                isValid = false;
            }
        }

        return isValid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.edit_item:
                // A save happens only when editing and the name check passes. If the check fails
                // the else branch runs, so the fragment stays in edit mode and the toast from
                // checkTrackName explains why.
                if (isEdit && checkTrackName()) {
                    isEdit = false;
                    item.setTitle(R.string.edit_title);

                    updateTrack();
                }else{
                    isEdit = true;
                    item.setTitle(R.string.save_title);
                }
                // Redraws the rows so the name row switches between its plain and text field
                // layouts.
                mAdapter.notifyDataSetChanged();
                return true;

            case R.id.show_on_map:
                showOnMap();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Plots the track's points on the map and switches to it, or shows a toast when no point can
     * be placed.
     */
    private void showOnMap() {
        Cursor tempData = pointController.fetchItemsByTrackID(trackID);
        tempData.moveToFirst();

        // Check if there are any points
        if (tempData.getCount() != 0) {
            // Check if there are any not null coordinates
            boolean isCompleted = true;

            tempData.moveToFirst();
            while (!tempData.isAfterLast()) {
                if (tempData.getDouble(tempData.getColumnIndex("coordsLatitude")) != 0 &&
                        tempData.getDouble(tempData.getColumnIndex("coordsLongitude")) != 0){
                    isCompleted = false;
                    break;
                }
                tempData.moveToNext();
            }

            LordalinActivity mainActivity = (LordalinActivity) getActivity();
            MapFragmentAPI2 mapFragmentGoogleAPI2 = mainActivity.getMapFragmentAPI2();

            // The track that is being recorded is shown by its own bounds
            if (trackID == SettingsSupport.getTrackID(getActivity())){
                mapFragmentGoogleAPI2.setBoundsRecTrack();
                mainActivity.showMap();
                return;
            }

            // Reached when each point has at least one zero coordinate; nothing is drawn and the
            // map is not shown.
            if (isCompleted) {
                Toast toast = Toast.makeText(getActivity(), R.string.point_has_no_coords, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }else{
                // A second measurement controller is opened just for this loop and closed after
                // it.
                MeasurementControl measurementController = new MeasurementControl(getActivity());
                measurementController.open();

                // Rewinds the cursor, which the check loop above may have left in the middle of
                // the rows.
                tempData.moveToFirst();

                double pointCoordsLatitude;
                double pointCoordsLongitude;
                MeasurementData pointMeasurementData;
                String pointName;
                String textComment;

                int pointID;
                int pointNumber;
                String recordType;
                String recordParam;
                while (!tempData.isAfterLast()) {
                    // Skip a single point with 0 coords
                    pointCoordsLatitude = tempData.getDouble(tempData.getColumnIndex("coordsLatitude"));
                    pointCoordsLongitude = tempData.getDouble(tempData.getColumnIndex("coordsLongitude"));
                    pointNumber = tempData.getInt(tempData.getColumnIndex("numberOnTrack"));

                    recordType = tempData.getString(tempData.getColumnIndex("recordType"));
                    recordParam = tempData.getString(tempData.getColumnIndex("recordParam"));

                    // With more than one point every row is drawn, even one at 0,0; with a single
                    // point it is drawn only if one coordinate is non-zero.
                    if ((pointCoordsLatitude != 0) || (pointCoordsLongitude != 0) || (tempData.getCount() > 1)) {
                        // Clear old markers before the first shown point
                        if (!isCompleted) {
                            mapFragmentGoogleAPI2.deleteAllMarkers();
                            isCompleted = true;
                        }

                        pointID = tempData.getInt(tempData.getColumnIndex("pointID"));
                        // Get name from main record
                        pointName = tempData.getString(tempData.getColumnIndex("pointName"));
                        textComment = tempData.getString(tempData.getColumnIndex("textComment"));
                        // Return empty string if text comment is null
                        if (textComment == null) {
                            textComment = "";
                        }
                        // The marker shows the point's last measurement: its value, radiation
                        // type, time and statistical error.
                        pointMeasurementData = measurementController.getLastMeasurement(pointID);
                        // Show point on the map
                        mapFragmentGoogleAPI2.showPoint(pointID, pointName,
                                pointMeasurementData.pointValue.doubleValue(),
                                pointMeasurementData.radiationType, pointMeasurementData.pointDateTime,
                                pointCoordsLatitude, pointCoordsLongitude,
                                pointMeasurementData.statisticalError.intValue(),
                                recordType, recordParam, textComment, pointNumber, tempData.isLast(),
                                0, trackID, trackName, 0);
                    }

                    tempData.moveToNext();
                }

                measurementController.close();

                mainActivity.showMap();
            }
        }else{
            Toast toast = Toast.makeText(getActivity(), R.string.point_has_no_coords, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
    }

    /**
     * Saves the edited name and comment. Every other column is passed back as read from the track
     * cursor, so only those two values change.
     */
    private void updateTrack() {
        // An emptied name field falls back to the stored name instead of saving an empty one.
        if (trackName.length() == 0)
            trackName = trackData.getString(trackData.getColumnIndex("trackName"));
        // A missing comment is saved as an empty string.
        if (trackTextComment == null)
            trackTextComment = "";

        trackDataController.updateItem(trackID,
                trackData.getString(trackData.getColumnIndex("endDateTime")),
                trackName, trackTextComment,
                trackData.getString(trackData.getColumnIndex("timeParam")),
                trackData.getString(trackData.getColumnIndex("locationParam")),
                trackData.getString(trackData.getColumnIndex("excYParam")),
                trackData.getString(trackData.getColumnIndex("excBParam")),
                trackData.getString(trackData.getColumnIndex("belYParam")),
                trackData.getString(trackData.getColumnIndex("belBParam")));

        pointController.updateAllItem(trackID);

        // Requeries the points and rebuilds the rows after the update.
        refreshData();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Func for edit text comment
        if (position == TRACK_TEXT_COMMENT_INDEX) {
            TextCommentFragment textCommentFragment = new TextCommentFragment();
            textCommentFragment.setDelegate(this);
            textCommentFragment.setForEdit(isEdit);
            if (position == TRACK_TEXT_COMMENT_INDEX) {
                textCommentFragment.setStartText(trackTextComment);
            }

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            ft.replace(R.id.database_container, textCommentFragment, "TextCommentFragment");
            // Each screen opened from here goes on the back stack, so Back returns to this track
            // list.
            ft.addToBackStack("db");
            ft.commit();
        }

        // The parameters row opens TrackParametersFragment for this track.
        if (position == TRACK_PARAMS_INDEX) {
            TrackParametersFragment trackParamsFragment = new TrackParametersFragment();
            trackParamsFragment.setTrackID(trackID);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            ft.replace(R.id.database_container, trackParamsFragment, "TrackParametersFragment");
            ft.addToBackStack("db");
            ft.commit();
        }

        // Point rows open the point's detail fragment, with the pointID taken from cursor row
        // position - 10; for example position 12 reads cursor row 2.
        if (position >= TRACK_NUMBER_OF_ROWS) {
            TrackPointInfoFragment pointInfo = new TrackPointInfoFragment();

            pointData.moveToPosition(position - TRACK_NUMBER_OF_ROWS);
            int pointID = pointData.getInt(pointData.getColumnIndex("pointID"));

            pointInfo.setPointID(pointID);
            pointInfo.setTrackName(trackName);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            ft.replace(R.id.database_container, pointInfo, "TrackInfoFragment");
            ft.addToBackStack("db");
            ft.commit();
        }
    }

    /**
     * The comment is only held in memory here; updateTrack writes it to the database when the edit
     * is saved.
     */
    @Override
    public void textCommentEntered(String comment) {
        // Store the comment entered in the comment fragment
        trackTextComment = comment;
    }

    /**
     * Copies each change of the name text field into trackName once the edit is applied.
     */
    TextWatcher nameTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            trackName = s.toString();
        }
    };

    // List adapter for track rows and its points
    private class CustomAdapter extends CustomTableAdapter {
        private LayoutInflater mInflater;

        public CustomAdapter() {
            // Needs an attached activity, so the adapter is created only in onActivityCreated and
            // refreshData.
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Traced by position: 0 is a detail line normally and a text field in edit mode; 1 to 7
         * are always detail lines; 8 is a one-line row; 9 is the separator; 10 and above are point
         * cells. So only the name row in edit mode uses the text field layout.
         */
        @Override
        public int getItemViewType(int position) {
            // Row layout type for each position
            int type = TableHelper.TYPE_ONE_DETAIL_LINE;

            if (! ((position > 0) || (isEdit))) type = TableHelper.TYPE_ONE_DETAIL_LINE;
            else if ((position > 0) || (isEdit)) type = TableHelper.TYPE_TEXT_FIELD;

            if ((position == TRACK_TEXT_COMMENT_INDEX) ||
                    (position == TRACK_START_TIME_INDEX) ||
                    (position == TRACK_END_TIME_INDEX) ||
                    (position == TRACK_POINT_COUNT_GAMMA_INDEX) ||
                    (position == TRACK_POINT_COUNT_BETA_INDEX) ||
                    (position == TRACK_MAX_MEASUREMENT_GAMMA_INDEX) ||
                    (position == TRACK_MAX_MEASUREMENT_BETA_INDEX)) type = TableHelper.TYPE_ONE_DETAIL_LINE;
            if ((position < TRACK_NUMBER_OF_ROWS) && (position == TRACK_PARAMS_INDEX)) type = TableHelper.TYPE_ONE_LINE;
            if ((position < TRACK_NUMBER_OF_ROWS) && (position == SEPARATOR_INDEX)) type = TableHelper.TYPE_SEPARATOR;
            if (position >= TRACK_NUMBER_OF_ROWS) type = TableHelper.TYPE_TRACK_POINT_CELL;

            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Set up layout variants
            int decimalPlaces = 3; // Decimal places of the value; gamma uses 2

            int type = getItemViewType(position);
            TableHelper.ViewHolder holder;

            // Views are reused only for rows of the same type, so a new holder is set up just when
            // no view is given.
            if (convertView == null) {
                holder = new TableHelper.ViewHolder();

                convertView = TableHelper.getConvertView(type, mInflater);
                holder = TableHelper.setupHolder(holder, convertView, type);

                // Only a newly created text field gets the watcher; a reused one already has it.
                if (type == TableHelper.TYPE_TEXT_FIELD) {
                    nameField = holder.textField;
                    nameField.addTextChangedListener(nameTextWatcher);
                }

                convertView.setTag(holder);
            }else{
                holder = (TableHelper.ViewHolder) convertView.getTag();
            }

            // Set values for each item of ListView
            if (position < TRACK_NUMBER_OF_ROWS) {
                switch (position) {
                    case TRACK_NAME_INDEX:
                        if (!isEdit) {
                            holder.mainText.setText(R.string.track_name_title);
                            holder.mainValueText.setText(trackName);
                        }else{
                            holder.textField.setText(trackName);
                        }
                        break;

                    case TRACK_TEXT_COMMENT_INDEX:
                        holder.mainText.setText(R.string.text_comment_title);

                        String textComment;
                        // Long comments are cut to their first six characters, for example
                        // "abcdefghij" shows as "abcdef...".
                        if (trackTextComment == null)
                            textComment = "";
                        else if (trackTextComment.length() > 6)
                            textComment = trackTextComment.substring(0,6)+"...";
                        else
                            textComment = trackTextComment;
                        holder.mainValueText.setText(textComment);
                        break;

                    case TRACK_START_TIME_INDEX:
                        holder.mainText.setText(R.string.track_start_time);
                        holder.mainValueText.setText(trackData.getString(trackData.getColumnIndex("startDateTime")));
                        break;

                    case TRACK_END_TIME_INDEX:
                        holder.mainText.setText(R.string.track_end_time);
                        // Shows the raw end time text only when it parsed in onActivityCreated.
                        if (endDateTime != null)
                            holder.mainValueText.setText(trackData.getString(trackData.getColumnIndex("endDateTime")));
                        else
                            holder.mainValueText.setText("-");
                        break;

                    case TRACK_POINT_COUNT_GAMMA_INDEX:
                        holder.mainText.setText(R.string.track_point_count_gamma);
                        // The counts and values of rows 4 to 7 are queried again each time the row
                        // is drawn.
                        holder.mainValueText.setText(String.valueOf(getPointCountGamma(trackID)));
                        break;

                    case TRACK_POINT_COUNT_BETA_INDEX:
                        holder.mainText.setText(R.string.track_point_count_beta);
                        holder.mainValueText.setText(String.valueOf(getPointCountBeta(trackID)));
                        break;

                    case TRACK_MAX_MEASUREMENT_GAMMA_INDEX:
                        holder.mainText.setText(R.string.track_max_measurement_gamma);
                        holder.mainValueText.setText(getMaxTrackMeasurementGamma());
                        break;

                    case TRACK_MAX_MEASUREMENT_BETA_INDEX:
                        holder.mainText.setText(R.string.track_max_measurement_beta);
                        holder.mainValueText.setText(getMaxTrackMeasurementBeta());
                        break;

                    case TRACK_PARAMS_INDEX:
                        holder.mainText.setText(R.string.record_types_title);
                        break;

                    case SEPARATOR_INDEX:
                        holder.mainText.setText(R.string.points_db_title);
                        break;

                    default:
                        break;
                }
            }else{
                // moveToPosition returns false past the last point, so a row beyond the cursor
                // keeps whatever the reused view showed.
                if (pointData != null && pointData.moveToPosition(position - TRACK_NUMBER_OF_ROWS)) {
                    // Set text of point name
                    holder.mainText.setText(pointData.getString(pointData.getColumnIndex("pointName")));

                    pointID = pointData.getInt(pointData.getColumnIndex("pointID"));

                    // Find measurements for specific point
                    Cursor measurementData = measurementController.fetchItems(pointID);
                    measurementData.moveToFirst();
                    if (measurementData.getString(measurementData.getColumnIndex("radiationType")).equals("gamma"))
                        decimalPlaces = 2;

                    // Set point value
                    holder.mainValueText.setText(String.format("%." + decimalPlaces +
                            "f", measurementData.getFloat(measurementData.getColumnIndex("pointValue"))));

                    // Set pointID
                    holder.pointID.setText(String.format("%s: %06d", getActivity().getResources().getString(R.string.point_number), pointID));

                    // Set date
                    holder.dateTimeText.setText(getActivity().getResources().getString(R.string.measured) + ": " +
                            measurementData.getString(measurementData.getColumnIndex("pointDateTime")));
                    measurementData.close();
                }
            }

            return convertView;
        }
    }
}
