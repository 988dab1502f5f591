/*
 * Shows one stored point as a seven-row list: name, coordinates, text comment, measured value with
 * threshold, measurement time, statistical error and record type. Point rows come from the first
 * record of a PointDataControl cursor and measurement rows from the first record of a
 * MeasurementControl cursor, both queried by pointID in onActivityCreated and held open until
 * onDestroy. Tapping the comment row opens a TextCommentFragment that reports text back through
 * the CommentDelegate methods, which only change the in-memory comment. Leaving edit mode from the
 * options menu writes that comment to the database through updatePoint. The map menu item either
 * hands the point to the map directly or redraws every point of its track there.
 */
package com.lordalin.apps.gsecotest.dbview;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class TrackPointInfoFragment extends SherlockListFragment implements CommentDelegate
{
    private CustomAdapter mAdapter;
    /**
     * Point record for pointID, positioned on its first row; getView, showOnMap and the name and
     * comment defaults all read from it.
     */
    private Cursor pointData;
    /**
     * Seven rows, positions 0 to 6; the index constants below are the switch labels in getView and
     * must stay in step with getItemViewType.
     */
    private final int NUMBER_OF_ROWS = 7;
    private final int POINT_NAME_INDEX = 0;
    private final int POINT_COORDS_INDEX = 1;
    private final int POINT_COMMENT_INDEX = 2;
    private final int POINT_VALUE_INDEX = 3;
    private final int POINT_DATE_TIME_INDEX = 4;
    private final int POINT_STATISTICAL_ERROR_INDEX = 5;
    private final int POINT_RECORD_TYPE_INDEX = 6;
    /**
     * Measurement records for pointID; only the first record is shown (value, threshold, time,
     * error).
     */
    private Cursor measurementData;

    private MeasurementControl measurementController;
    private PointDataControl pointController;
    private int pointID;
    private String pointName;
    /**
     * Comment being shown or edited, and what updatePoint writes; it is null only until
     * onActivityCreated loads it or saved state restores it.
     */
    private String pointTextComment;
    private String trackName;
    /**
     * Edit mode: passed to the comment editor and decides the edit item's title; switching it off
     * from the menu triggers the save.
     */
    public boolean isEdit = false; 

    public TrackPointInfoFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both controllers are opened here, before onActivityCreated queries them, and closed in
        // onDestroy.
        pointController = new PointDataControl(getActivity());
        pointController.open();

        measurementController = new MeasurementControl(getActivity());
        measurementController.open();

        if (savedInstanceState != null)
        {
            pointID = savedInstanceState.getInt("pointID");
            pointName = savedInstanceState.getString("pointName");
            trackName = savedInstanceState.getString("trackName");
            pointTextComment = savedInstanceState.getString("pointTextComment");
            isEdit = savedInstanceState.getBoolean("isEdit");

            // After recreation a TextCommentFragment may already sit in the database container. It
            // is pointed back at this new instance so that entered text reaches it. The class test
            // is exact, so a subclass is not reconnected.
            SherlockFragment f = null;

            if (getFragmentManager().findFragmentById(R.id.database_container) instanceof SherlockFragment)
            {
                f = (SherlockFragment) getFragmentManager().findFragmentById(R.id.database_container);
            }

            if (f != null && f.getClass() == TextCommentFragment.class) 
            {
                ((TextCommentFragment)f).setDelegate(this);
            }
        }
        
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.list_view_fragment, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Every row is read from the first record of each cursor. Both cursors stay open for
        // getView and are closed in onDestroy, or here when a new view replaces them.
        if (pointData != null)
        {
            pointData.close();
        }

        if (measurementData != null)
        {
            measurementData.close();
        }

        pointData = pointController.fetchItems(this.pointID);
        pointData.moveToFirst();

        // A name restored from saved state is kept; otherwise it is taken from the point record.
        if (pointName == null)
        {
            pointName = pointData.getString(pointData
                .getColumnIndex("pointName"));
        }

        measurementData = measurementController.fetchItems(this.pointID);
        measurementData.moveToFirst();

        // A comment restored from saved state takes precedence over the database value. A null
        // column becomes "" because getView calls length() on it.
        if (pointTextComment == null)
        {
            pointTextComment = pointData
                .getString(pointData.getColumnIndex("textComment"));

            if (pointTextComment == null)
            {
                pointTextComment = "";
            }
        }

        mAdapter = new CustomAdapter();

        // The item strings only give the adapter seven entries; getView chooses each row's content
        // from its position.
        for (int i = 0; i < NUMBER_OF_ROWS; i++)
        {
            mAdapter.addItem("" + i);
        }

        setListAdapter(mAdapter);

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving the comment and edit flag keeps an unsaved edit across recreation;
        // onActivityCreated then prefers the restored comment over the database value.
        outState.putInt("pointID", pointID);
        outState.putString("pointName", pointName);
        outState.putString("trackName", trackName);
        outState.putString("pointTextComment", pointTextComment);
        outState.putBoolean("isEdit", isEdit);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Each cursor is closed before its controller. The cursors are null if onActivityCreated
        // never ran, while onCreate always sets both controllers.
        if (pointData != null)
        {
            pointData.close();
        }

        pointController.close();
        
        if (measurementData != null)
        {
            measurementData.close();
        }

        measurementController.close();
        super.onDestroy();
    }

    public void setPointID(int pointID)
    {
        this.pointID = pointID;
    }

    public void setTrackName(String trackName)
    {
        this.trackName = trackName;
    }
    
    /**
     * The index argument is ignored; the text just replaces the in-memory comment, as
     * textCommentEntered does.
     */
    public void setTextComment(String text, int index)
    {
        pointTextComment = text;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) 
    {
        // Only the comment row responds to taps.
        if (position == POINT_COMMENT_INDEX)
        {
            // The editor gets this fragment as delegate, the current edit flag and the full,
            // unshortened comment.
            TextCommentFragment textComment = new TextCommentFragment();
            textComment.setDelegate(this); 
            textComment.setForEdit(isEdit);
            textComment.setStartText(pointTextComment);
            
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);

            // Replacing the container content and adding the transaction to the "db" back stack
            // lets Back return to this list. Its view is then rebuilt through onActivityCreated,
            // which shows the comment set by the delegate.
            ft.replace(R.id.database_container, textComment, "TextCommentFragment");
            ft.addToBackStack("db");

            ft.commit();
        }
    }
    
    @Override
    /** 
     * Добавление актионбарного меню
     */
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater)
    {
        // The menu appears only when the host is exactly LordalinActivity and navigation item 2 is
        // selected.
        if (getActivity().getClass().equals(LordalinActivity.class))
        {
            LordalinActivity lordalin = (LordalinActivity) getActivity();
            
            if (lordalin.getSupportActionBar().getSelectedNavigationIndex() == LordalinActivity.DATABASE_TAB_INDEX)
            {
                inflater.inflate(R.menu.point_info_menu, menu);
                
                // The title is set for edit mode first and switched to the save title while isEdit
                // is true, so the item names the action a tap will take.
                MenuItem menuItem = menu.findItem(R.id.edit_item);
                menuItem.setTitle(R.string.edit_title);
                
                if (!isEdit)
                {
                    menuItem.setTitle(R.string.edit_title);
                }
                else
                {
                    menuItem.setTitle(R.string.save_title);
                    
                }
                
                super.onCreateOptionsMenu(menu, inflater);
            }
        } 
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        
        // A tap in edit mode means Save: the flag is cleared and the comment is written through
        // updatePoint. A tap outside edit mode only turns editing on. Example: isEdit false
        // becomes true with the save title, and the next tap sets it to false and updates the
        // database.
        if (item.getItemId() == R.id.edit_item)
        {
            if (isEdit)
            {
                isEdit = false;
                item.setTitle(R.string.edit_title);
                
                updatePoint();
            }
            else
            {
                isEdit = true;
                item.setTitle(R.string.save_title);
            }
            
            // Redraws the rows after the mode change.
            mAdapter.notifyDataSetChanged();
        }
        else if (item.getItemId() == R.id.show_on_map)
        {
            showOnMap();
        }
        else
        {
            // Items not handled here go to the superclass, whose answer is returned.
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    private void showOnMap()
    {
        // The host must be LordalinActivity, which supplies the map fragment and showMap.
        LordalinActivity mainActivity = (LordalinActivity) getActivity();
        MapFragmentAPI2 mapFragment = mainActivity.getMapFragmentAPI2();
        
        // The point's track is read from the first record of pointData and compared with the track
        // ID held by SettingsSupport. On a match the map is asked for this point by ID, and no
        // coordinates are read here.
        int trackID = pointData.getInt(pointData.getColumnIndex("trackID"));
        int currentTrackID = SettingsSupport.getTrackID(getActivity());

        if (trackID == currentTrackID)
        {
            mapFragment.showRecordingTrackPointInfo(pointID);
            mainActivity.showMap();
        }
        else
        {
            double coordsLatitude = pointData.getDouble(pointData.getColumnIndex("coordsLatitude"));
            double coordsLongitude = pointData.getDouble(pointData.getColumnIndex("coordsLongitude"));
            
            // Latitude and longitude both exactly 0 count as no coordinates, so nothing is drawn
            // and a toast says so; any other pair, even one with a single zero, proceeds.
            if (coordsLatitude == 0 && coordsLongitude == 0)
            {
                Toast.makeText(getActivity(), R.string.point_has_no_coords, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // For another track every point of that track is redrawn, so the selected point
                // appears among its neighbours.
                Cursor data = pointController.fetchItemsByTrackID(trackID);
                data.moveToFirst();

                if (data.getCount() == 0)
                {
                    Toast.makeText(getActivity(), R.string.point_has_no_coords, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // A separate controller only for this loop, opened and closed here; it shadows
                    // the field of the same name.
                    MeasurementControl measurementController = new MeasurementControl(getActivity());
                    measurementController.open();

                    boolean needToAddMarker = false;

                    data.moveToFirst();

                    while (!data.isAfterLast())
                    {
                        coordsLatitude = data.getDouble(data.getColumnIndex("coordsLatitude"));
                        coordsLongitude = data.getDouble(data.getColumnIndex("coordsLongitude"));

                        int numberOnTrack = data.getInt(data
                            .getColumnIndex("numberOnTrack"));

                        String recordType = data.getString(data
                            .getColumnIndex("recordType"));
                        
                        String recordParam = data.getString(data
                            .getColumnIndex("recordParam"));
                        
                        // Clears the existing markers once, before the first point of the track is
                        // drawn; later rows only add markers.
                        if (!needToAddMarker)
                        {
                            mapFragment.deleteAllMarkers();
                            needToAddMarker = true;
                        }
                        
                        // These locals shadow the fields; this.pointID below still passes the
                        // point this fragment shows, as distinct from the loop's current point.
                        int pointID = data.getInt(data
                            .getColumnIndex("pointID"));

                        String pointName = data.getString(data
                            .getColumnIndex("pointName"));

                        String textComment = data.getString(data
                            .getColumnIndex("textComment"));

                        if (textComment == null)
                        {
                            textComment = "";
                        }

                        // Each marker uses the last measurement of its own point.
                        MeasurementData measData = measurementController.getLastMeasurement(pointID);

                        // data.isLast() tells the map which row is the final point of the track.
                        mapFragment.showPoint(pointID, pointName,
                            measData.pointValue.doubleValue(), measData.radiationType, measData.pointDateTime,
                            coordsLatitude, coordsLongitude, measData.statisticalError.intValue(), 
                            recordType, recordParam, textComment, numberOnTrack, data.isLast(), this.pointID, 
                            trackID, trackName, 0);

                        data.moveToNext();
                    }

                    measurementController.close();
                    data.close();

                    // The flag is set on the first loop pass, so a track with points reaches
                    // showMap.
                    if (needToAddMarker)
                    {
                        mainActivity.showMap();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.point_has_no_coords, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    
    public void updatePoint()
    {
        // A null comment is stored as an empty string.
        if (pointTextComment == null)
        {
            pointTextComment = "";
        }
        
        // Only pointID, pointName and the comment are supplied; every other argument is null.
        pointController.updateItem(pointID, pointName, null, null, 
            pointTextComment, null, null, null, null);
    }
    
    @Override
    public void textCommentEntered(String text) 
    {
        // Only the in-memory comment changes. Because it is now non-null, onActivityCreated keeps
        // it instead of rereading the database, and it is written out only when updatePoint runs.
        pointTextComment = text;
    }

    private class CustomAdapter extends CustomTableAdapter
    {
        private LayoutInflater mInflater;

        public CustomAdapter()
        {
            mInflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Rows 3 (value and threshold) and 6 (record type and parameter) use the
            // two-detail-line cell because they fill detailText and detailValueText. Every other
            // position, including any outside 0 to 6, uses one-detail-line.
            int result = TableHelper.TYPE_ONE_DETAIL_LINE;

            if (position == 0)
            {
                return TableHelper.TYPE_ONE_DETAIL_LINE;
            }

            if (position == 1)
            {
                return TableHelper.TYPE_ONE_DETAIL_LINE;
            }

            if (position == 2)
            {
                return TableHelper.TYPE_ONE_DETAIL_LINE;
            }

            if (position == 3)
            {
                return TableHelper.TYPE_TWO_DETAIL_LINE;
            }

            if (position == 4)
            {
                return TableHelper.TYPE_ONE_DETAIL_LINE;
            }
            
            if (position == 5)
            {
                return TableHelper.TYPE_ONE_DETAIL_LINE;
            }
             
            if (position == 6)
            {
                return TableHelper.TYPE_TWO_DETAIL_LINE;
            }
            return result;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent)
        {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls to findViewById() on each row.
            TableHelper.ViewHolder holder;
            int rowType = getItemViewType(position);

            // A new row inflates its type's layout and stores the child views in a holder tag; a
            // recycled row reuses that holder, so each case sets all the text it uses.
            if (convertView == null)
            {
                holder = new TableHelper.ViewHolder();

                convertView = TableHelper.getConvertView(rowType, mInflater);
                holder = TableHelper.setupHolder(holder, convertView, rowType);

                // Tag View
                convertView.setTag(holder);
            }
            else
            {
                holder = (TableHelper.ViewHolder) convertView.getTag();
            }
            
            switch (position)
            {
                case POINT_NAME_INDEX:
                    holder.mainText.setText(R.string.point_name);

                    // Reads the name from the cursor, not from the pointName field.
                    holder.mainValueText.setText(pointData.getString(pointData
                            .getColumnIndex("pointName")));

                    break;
                case POINT_COORDS_INDEX:
                    holder.mainText.setText(R.string.coords_title);

                    double coordsLatitude = pointData.getDouble(pointData
                            .getColumnIndex("coordsLatitude"));
                    double coordsLongitude = pointData.getDouble(pointData
                            .getColumnIndex("coordsLongitude"));

                    // Four decimals each, e.g. 55.751234 and 37.617891 give "55.7512, 37.6179";
                    // String.format uses the default locale, so the decimal separator can differ.
                    holder.mainValueText.setText(String.format("%.4f, %.4f",
                            coordsLatitude, coordsLongitude));

                    break;
                case POINT_COMMENT_INDEX:
                    holder.mainText.setText(R.string.text_comment_title);
                    
                    String text = "";

                    // Comments longer than six characters are shortened, e.g. "Near the river"
                    // shows as "Near t...". A comment of six or fewer characters is shown whole,
                    // and an empty one shows nothing.
                    if (pointTextComment.length() > 6)
                    {
                        text = pointTextComment.substring(0, 6) + "...";
                    }
                    else
                    {
                        text = pointTextComment;
                    }
                    
                    holder.mainValueText.setText(text);

                    break;
                    
                case POINT_VALUE_INDEX:
                    String radiationType = measurementData.getString(measurementData
                            .getColumnIndex("radiationType"));

                    boolean isGamma = false;

                    // Only the exact string "gamma" counts as gamma; any other type is labelled
                    // beta.
                    if (radiationType.equals("gamma"))
                    {
                        isGamma = true;
                    }

                    holder.mainText.setText((isGamma) ? R.string.gamma_title
                            : R.string.beta_title);
                    
                    holder.detailText.setText(R.string.threshold_level);

                    double pointValue = measurementData.getDouble(measurementData
                            .getColumnIndex("pointValue"));
                    
                    String pointValueString = "";
                    
                    // Gamma values get two decimals and beta values three, e.g. 0.1234 shows as
                    // "0.12" or "0.123"; the threshold below uses the same precision.
                    if (isGamma)
                    {
                        pointValueString = String.format("%.2f", pointValue);
                    }
                    else
                    {
                        pointValueString = String.format("%.3f", pointValue);
                    }
                    
                    holder.mainValueText.setText(pointValueString);
                    
                    double thresholdValue = measurementData.getDouble(measurementData
                            .getColumnIndex("thresholdValue"));
                    
                    String thresholdValueString = "";
                    
                    if (isGamma)
                    {
                        thresholdValueString = String.format("%.2f", thresholdValue);
                    }
                    else
                    {
                        thresholdValueString = String.format("%.3f", thresholdValue);
                    }
                    
                    holder.detailValueText.setText(thresholdValueString);

                    break;
                    
                case POINT_DATE_TIME_INDEX:
                    holder.mainText.setText(R.string.measured);

                    String pointDateTime = measurementData.getString(measurementData
                            .getColumnIndex("pointDateTime"));

                    holder.mainValueText.setText(pointDateTime);

                    break;
                    
                case POINT_STATISTICAL_ERROR_INDEX:
                    holder.mainText.setText(R.string.statistical_error_title);

                    // The stored integer gets a percent sign, e.g. 15 shows as "15 %".
                    holder.mainValueText.setText(String.valueOf(measurementData.getInt(
                            measurementData.getColumnIndex("statisticalError"))) + " %");

                    break;
                    
                case POINT_RECORD_TYPE_INDEX:
                    holder.mainText.setText(R.string.point_record_type);

                    String recordType = pointData.getString(pointData
                            .getColumnIndex("recordType"));

                    String recordParam = pointData.getString(pointData
                            .getColumnIndex("recordParam"));
                    
                    // A missing parameter becomes "" so the concatenation below doesn't print
                    // "null".
                    if (recordParam == null)
                    {
                        recordParam = "";
                    }
                    
                    // Each of the seven known record types sets its label and detail caption; an
                    // unknown type leaves both texts as they were in the reused row.
                    if (recordType.equals("TimeInterval"))
                    {
                        holder.mainValueText.setText(R.string.record_type_time_interval);
                        holder.detailText.setText(R.string.interval_title);
                    }
                    else if (recordType.equals("ChangedLocation"))
                    {
                        holder.mainValueText.setText(R.string.record_type_changing_location);
                        holder.detailText.setText(R.string.distance_title);
                    }
                    else if (recordType.equals("exc_threshold_y"))
                    {
                        holder.mainValueText.setText(R.string.record_type_exc_threshold_y);
                        holder.detailText.setText(R.string.threshold_title);
                    }
                    else if (recordType.equals("exc_threshold_b"))
                    {
                        holder.mainValueText.setText(R.string.record_type_exc_threshold_b);
                        holder.detailText.setText(R.string.threshold_title);
                    }
                    else if (recordType.equals("bel_threshold_y"))
                    {
                        holder.mainValueText.setText(R.string.record_type_bel_threshold_y);
                        holder.detailText.setText(R.string.threshold_title);
                    }
                    else if (recordType.equals("bel_threshold_b"))
                    {
                        holder.mainValueText.setText(R.string.record_type_bel_threshold_b);
                        holder.detailText.setText(R.string.threshold_title);
                    }
                    else if (recordType.equals("ManualRecord"))
                    {
                        holder.mainValueText.setText(R.string.record_type_manual);
                        holder.detailText.setText("");
                    }

                    // Only ChangedLocation appends the distance unit, e.g. "50" gives "50 "
                    // followed by distance_text.
                    holder.detailValueText.setText(recordParam + ((recordType.equals("ChangedLocation")) ? " " + 
                        getResources().getString(R.string.distance_text) : ""));

                    break;
            }

            return convertView;
        }
    }
}
