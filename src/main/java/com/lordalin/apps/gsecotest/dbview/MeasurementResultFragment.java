/*
 * Lists the measurements of one type from the database and lets the user filter them by a
 * point-name search or by a date range picked in a separate TimeSearchView fragment. The active
 * filter is held in the cursor `data` and the fields idArray, isSearch, isDateSearched, startDate
 * and endDate. Each fetch helper closes the old cursor and resets those flags itself, so the flags
 * always match the query behind the cursor. The adapter's items only count the rows, and getView
 * reads each row from the shared cursor by position, so after every fetch the items are rebuilt.
 * Filter state goes into the bundle on save and is re-queried in onCreate; a fresh start queries
 * in onActivityCreated instead.
 */
package com.lordalin.apps.gsecotest.dbview;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.MapFragmentAPI2;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementControl;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementData;
import com.lordalin.apps.gsecotest.dbhelper.PointData;
import com.lordalin.apps.gsecotest.dbhelper.PointDataControl;
import com.lordalin.apps.gsecotest.views.CustomSearchView;
import com.lordalin.apps.gsecotest.views.TimeSearchView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MeasurementResultFragment extends SherlockListFragment implements TimeSearch, ResultData {

    private final static String TAG = "MeasurementResultFragment";
    /**
     * Holds one string per cursor row, that row's position (three rows give "0", "1", "2"), not
     * the row's content.
     */
    private CustomAdapter mAdapter;
    private TimeSearchView timeSearchView;
    /**
     * Cursor shown by the list; each fetch helper closes the previous one before replacing it, and
     * onDestroy closes the last one.
     */
    private Cursor data;
    private MeasurementControl measurementController;
    /**
     * Point IDs matched by the name search; null while the list is unfiltered or date-filtered,
     * since fetchRecords and fetchByDate clear it.
     */
    private int[] idArray;
    /**
     * Passed as the last parameter of every measurement query and compared with "gamma" and "beta"
     * in getView; set through setMeasurementType or restored from the bundle.
     */
    private String measurementType;
    /**
     * True while the list is filtered by point IDs; the text watcher reads it to decide whether an
     * empty search box keeps that filter.
     */
    private boolean isSearch = false;
    private Date startDate, endDate;
    private boolean isDateSearched = false;

    public MeasurementResultFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new CustomAdapter();
        measurementController = new MeasurementControl(getActivity());
        measurementController.open();

        // On restore the query runs here, and onActivityCreated skips its own fetch because
        // savedInstanceState is then non-null.
        if (savedInstanceState != null) {

            //get measurement type
            measurementType = savedInstanceState.getString("measurementType");

            //Get idArray parsed array from bundle
            //idArray and search flag
            idArray = savedInstanceState.getIntArray("idArray");
            isDateSearched = savedInstanceState.getBoolean("isDateSearched");
            // An ID filter wins over a date filter; fetchByPointsID also clears isDateSearched.
            if (idArray != null) {
                data = fetchByPointsID(idArray);
            } else if (isDateSearched) {
                // Same pattern as onSaveInstanceState uses to write the dates. When they were
                // saved as null, getString returns null, parsing throws, and the catch below falls
                // back to the unfiltered list.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                try {
                    startDate = dateFormatter.parse(savedInstanceState.getString("startDate"));
                    endDate = dateFormatter.parse(savedInstanceState.getString("endDate"));
                    data = fetchByDate(startDate, endDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    data = fetchRecords();
                } catch (NullPointerException e) {
                    data = fetchRecords();
                }
            } else {
                //Retrieve data without filter
                data = fetchRecords();
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.time_list_view_fragment, container, false);

        // Expects a fragment already added under the tag "TimeSearchView" and hands it this
        // fragment, which implements TimeSearch and receives timeSearchDone.
        timeSearchView = (TimeSearchView) getFragmentManager().findFragmentByTag("TimeSearchView");
        timeSearchView.setContext(this);
        timeSearchView.hideTimeSearch();

        // Dates restored in onCreate are pushed back into the view so its fields match the active
        // date filter.
        if (startDate != null && endDate != null) {
            timeSearchView.setStartDate(startDate);
            timeSearchView.setEndDate(endDate);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the view is rebuilt on the same instance, for example on return from the back
        // stack, the fields still hold the last filter, so the same filter is queried again.
        if (savedInstanceState == null) {
            if (idArray != null) {
                data = fetchByPointsID(idArray);
            } else {
                if (isDateSearched) {
                    data = fetchByDate(startDate, endDate);
                } else {
                    //Retrieve data without filter
                    data = fetchRecords();
                }
            }
        }

        //set data
        mAdapter.clearItems();
        // Walks the cursor once, adding one item per row in cursor order; onListItemClick and
        // getView depend on item position equal to row position.
        data.moveToFirst();
        while (data.isAfterLast() == false) {
            mAdapter.addItem("" + data.getPosition());
            data.moveToNext();
        }

        setListAdapter(mAdapter);
    }

    //Reload unfiltered data
    public void refreshData() {
        // Reloads only when no name or date filter is active, so an active filter is left as it
        // is.
        if (idArray == null && !isDateSearched) {
            data = fetchRecords();
            mAdapter.clearItems();
            data.moveToFirst();
            while (data.isAfterLast() == false) {
                mAdapter.addItem("" + data.getPosition());
                data.moveToNext();
            }
        }
    }

    public void setMeasurementType(String type) {
        measurementType = type;
    }

    @Override
    public void onStop() {
		//If time search is showing on screen when fragment is stopped,
        //hide it
        if (timeSearchView != null) {
            // Hides the time search panel so it is not left open over another screen.
            if (timeSearchView.isRootVisible()) {
                timeSearchView.hideTimeSearch();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        //remove time search fragment on screens smaller than large
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE
                && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // On small and normal screens the time search fragment is removed together with this
            // view; on large and xlarge it is kept. Any exception from the transaction is ignored,
            // so teardown continues.
            try {
                FragmentTransaction mTransaction = getFragmentManager().beginTransaction();
                mTransaction.remove(timeSearchView);
                mTransaction.commit();
            } catch (Exception e) {
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        //close database
        try {
            // Closes the cursor before its controller; a RuntimeException from either is only
            // logged, and super.onDestroy still runs.
            if (data != null) data.close();
            measurementController.close();
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to close Database !!!!");
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        //Save measurement type
        outState.putString("measurementType", measurementType);

        //Save idArray and search flag
        outState.putIntArray("idArray", idArray);
        outState.putBoolean("isDateSearched", isDateSearched);

        //SaveStartDate and EndDate parsed TimeSearch
        if (timeSearchView != null) {
            // Dates currently in the time search view replace the fields, so what is saved is what
            // the view shows.
            startDate = timeSearchView.getStartDate();
            endDate = timeSearchView.getEndDate();
        }

        // Written with the pattern that onCreate parses; null strings make the restore fall back
        // to the unfiltered list.
        if (startDate != null && endDate != null) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            outState.putString("startDate", dateFormatter.format(startDate));
            outState.putString("endDate", dateFormatter.format(endDate));
        } else {
            outState.putString("startDate", null);
            outState.putString("endDate", null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LordalinActivity lordalin = (LordalinActivity) getActivity();
        // Items are added only while the database tab is selected; on other tabs this fragment
        // contributes no menu.
        if (lordalin.getSupportActionBar().getSelectedNavigationIndex() == LordalinActivity.DATABASE_TAB_INDEX) {
            inflater.inflate(R.menu.measurement_result_menu, menu);

            //Set listener for textChange on search View
            MenuItem searchItem = menu.findItem(R.id.search_item);
            CustomSearchView searchView = (CustomSearchView) searchItem.getActionView();

            //Set hint and text listener for search view text.
            EditText searchField = searchView.getSearchField();
            searchField.setHint(R.string.search_by_point);
            // From now on every edit of the search text re-queries the list through
            // searchTextWatcher.
            searchField.addTextChangedListener(searchTextWatcher);

            //Set custom style for show on map button when API version < 11.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Below API 11 the "show on map" title gets a white foreground span over its whole
                // text.
                SpannableStringBuilder aboutText = new SpannableStringBuilder();
                aboutText.append(getString(R.string.show_on_map));
                aboutText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, aboutText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                MenuItem aboutItem = menu.findItem(R.id.show_on_map);
                aboutItem.setTitle(aboutText);
            }

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionWasTaken = true;

        //Handle clicks on search icon
        if (item.getItemId() == R.id.search_item) {
            View actionBarView = item.getActionView();

            //Get a reference to the search view and give focus to it
            EditText searchField = (EditText) actionBarView.findViewById(R.id.search_field);
            // Focuses the field by sending it a simulated tap; see setKeyboardFocus.
            setKeyboardFocus(searchField);

        } else if (item.getItemId() == R.id.time_item) {
            // The time item toggles the panel between shown and hidden.
            if (timeSearchView.isRootVisible()) {
                timeSearchView.hideTimeSearch();
            } else {
                timeSearchView.showTimeSearch();
            }
        } else if (item.getItemId() == R.id.show_on_map) {
            showOnMap();
        } else {
            //other item were selected. let the superclass handle it
            actionWasTaken = super.onOptionsItemSelected(item);
        }

        return actionWasTaken;
    }

    //show the listed points that have coordinates on the map
    public void showOnMap() {
        // data is null after a name search matched no points, because fetchByPointsID returns null
        // then.
        if (data == null) {
            Toast.makeText(getActivity(), R.string.point_has_no_coords, Toast.LENGTH_SHORT).show();
        } else {

            LordalinActivity mainActivity = (LordalinActivity) getActivity();
            MapFragmentAPI2 mapFragment = mainActivity.getMapFragmentAPI2();
            PointDataControl pointController = new PointDataControl(getActivity());
            pointController.open();

            // hasDataToShow makes the map clear its markers once, just before the first point is
            // shown. checkedID skips rows whose pointID repeats the previous row (IDs 5, 5, 7 show
            // 5 and 7). Only adjacent repeats are caught, and a first row with pointID 0 is
            // treated as a repeat.
            boolean hasDataToShow = false;
            int checkedID = 0;

            data.moveToFirst();
            while (data.isAfterLast() == false) {

                int pointID = data.getInt(data.getColumnIndex("pointID"));
                if (pointID == checkedID) {
                    // When the final row is a skipped duplicate, an empty showPoint call with the
                    // last flag set still tells the map the batch is over, once a point is shown.
                    if(hasDataToShow && data.isLast()) {
                        mapFragment.showPoint(0, "", 0, "", null, 0, 0, 0, "", true);
                    }
                    data.moveToNext();
                    continue;
                } else {
                    checkedID = pointID;
                }

                // Point details are loaded once for each distinct point, after the duplicate
                // check.
                PointData point = pointController.getPoint(pointID);

                //check if point has coordinates; once one is shown, the last row closes the batch
                if (point.coordsLatitude.doubleValue() != 0.0 ||
                        point.coordsLongitude.doubleValue() != 0.0 || (hasDataToShow && data.isLast())) {

                    // Runs only for the first point that gets shown, so markers from an earlier
                    // call are removed before the new batch.
                    if(hasDataToShow == false) {
                        //delete all markers
                        mapFragment.deleteAllMarkers();
                        hasDataToShow = true;
                    }

                    //get last point measurement with given type
                    MeasurementData measurement = measurementController.getLastMeasurementByType(pointID, measurementType);

                    // Shows the point's latest measurement of this type from
                    // measurementController, not the listed row's own values; the final argument
                    // is true only on the cursor's last row.
                    mapFragment.showPoint(pointID,
                            point.pointName,
                            measurement.pointValue.doubleValue(),
                            measurement.radiationType,
                            measurement.pointDateTime,
                            point.coordsLatitude.doubleValue(),
                            point.coordsLongitude.doubleValue(),
                            measurement.statisticalError.intValue(),
                            point.textComment,
                            data.isLast());
                }

                data.moveToNext();
            }

            // The point controller is closed after the loop; the data cursor is left past its last
            // row, which is harmless because getView moves it by position.
            pointController.close();

            // The map is opened only if at least one point had coordinates; otherwise the same
            // toast as for an empty list appears.
            if (hasDataToShow) {
                //show map
                mainActivity.showMap();
            } else {
                Toast.makeText(getActivity(), R.string.point_has_no_coords, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * After 100 ms on the calling thread's looper, sends the field a synthetic ACTION_DOWN and
     * then ACTION_UP at (0, 0), so the field reacts as if the user had tapped it.
     */
    private static void setKeyboardFocus(final EditText primaryTextField) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                float x = 0.0f;
                float y = 0.0f;
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis();

                int metaState = 0;
                MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, metaState);

                // Dispatch touch event to view
                primaryTextField.dispatchTouchEvent(motionEvent);

                downTime = SystemClock.uptimeMillis();
                eventTime = SystemClock.uptimeMillis();
                motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, metaState);

                // Dispatch touch event to view
                primaryTextField.dispatchTouchEvent(motionEvent);
            }
        }, 100);
    }

    @Override
    public void timeSearchDone(Date startDate, Date endDate) {
        // A date search clears idArray and isSearch inside fetchByDate, so it replaces any name
        // filter, though the search box text stays.
        this.startDate = startDate;
        this.endDate = endDate;
        data = fetchByDate(startDate, endDate);

        //set data
        mAdapter.clearItems();
        if (data != null) {
            data.moveToFirst();
            while (data.isAfterLast() == false) {
                mAdapter.addItem("" + data.getPosition());
                data.moveToNext();
            }
        }
        // Needed because the item list was replaced while the adapter was already attached to the
        // list.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Called on every edit of the search box. Clearing typed text, for example deleting "ab" one
     * character at a time, finds text before each change, sets isSearch false and ends in
     * fetchRecords. While a date filter is active, clearing the box leaves the cursor as it is.
     */
    TextWatcher searchTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            // isSearch turns true only when the box was already empty before the change and an ID
            // filter exists, so an empty box keeps that ID filter.
            if (isDateSearched == false) {
                if (s.toString().length() == 0 && idArray != null) {
                    isSearch = true;
                } else {
                    isSearch = false;
                }
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.length() > 0) {
                // getPointsId returns null when no name matches; fetchByPointsID then closes the
                // old cursor and returns null, and the list empties. Typing also drops a date
                // filter, because fetchByPointsID clears isDateSearched.
                idArray = getPointsId(s.toString());
                data = fetchByPointsID(idArray);
            } else {
                if (isSearch) {
                    data = fetchByPointsID(idArray);
                } else if (isDateSearched == false) {
                    data = fetchRecords();
                }
            }

            mAdapter.clearItems();
            if (data != null) {
                data.moveToFirst();
                while (data.isAfterLast() == false) {
                    mAdapter.addItem("" + data.getPosition());
                    data.moveToNext();
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Query kind 1 takes only the measurement type. Closing the old cursor and clearing every
     * filter flag first keeps the flags consistent with the new cursor.
     */
    private Cursor fetchRecords() {
        if (data != null) data.close();
        isSearch = false;
        idArray = null;
        isDateSearched = false;
        return measurementController.fetchItems(1, new String[]{measurementType});
    }

    /**
     * Joins the idArray field with ", " ({4, 9, 12} gives "4, 9, 12") for query kind 2; every
     * caller passes that same field. A null or empty array returns null but still sets isSearch.
     */
    private Cursor fetchByPointsID(int[] pointsID) {
        if (data != null) data.close();
        isSearch = true;
        isDateSearched = false;
        Cursor fetchData = null;
        if (idArray != null && idArray.length != 0) {
            String params = "";

            for (int i = 0; i < idArray.length; i++) {
                if (params.length() != 0) {
                    params += ", ";
                }
                params += Integer.toString(idArray[i]);
            }

            fetchData = measurementController.fetchItems(2, new String[]{params, measurementType});
        }
        return fetchData;
    }

    /**
     * Query kind 3 takes both dates in the same "yyyy/MM/dd HH:mm:ss" form used for the bundle,
     * plus the type.
     */
    private Cursor fetchByDate(Date startDate, Date endDate) {
        if (data != null) data.close();
        isDateSearched = true;
        isSearch = false;
        idArray = null;

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return measurementController.fetchItems(3,
                    new String[]{dateFormatter.format(startDate), dateFormatter.format(endDate), measurementType});
    }

    /**
     * Looks up points whose name matches the text (point query kind 2) and copies their pointID
     * values into an array indexed by cursor position. Returns null when nothing matches; the
     * local idArray hides the field of the same name.
     */
    private int[] getPointsId(String name) {
        PointDataControl pointController = new PointDataControl(getActivity());
        pointController.open();

        Cursor points = pointController.fetchItems(2, new String[]{name});
        points.moveToFirst();

        int[] idArray;

        if (points.getCount() == 0) {
            idArray = null;
            pointController.close();
        } else {
            idArray = new int[points.getCount()];

            points.moveToFirst();

            while (points.isAfterLast() == false) {
                idArray[points.getPosition()] = points.getInt(points.getColumnIndex("pointID"));
                points.moveToNext();
            }
            pointController.close();
        }
        points.close();

        return idArray;
    }

    /**
     * Point query kind 1 by ID; returns "" when no row exists. It opens and closes its own
     * controller on each call, and getView calls it for every bound row.
     */
    private String getPointName(int point_ID) {
        PointDataControl pointController = new PointDataControl(getActivity());
        pointController.open();

        Cursor data = pointController.fetchItems(1, new String[]{Integer.toString(point_ID)});
        data.moveToFirst();

        String pointName = "";

        if (data.getCount() != 0) {
            pointName = data.getString(data.getColumnIndex("pointName"));
        }

        data.close();
        pointController.close();

        return pointName;
    }

    //Define what happens when list item clicked
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Row position equals cursor position because the items were added in cursor order; the
        // two IDs are set directly on the new fragment's fields.
        MeasurementInfoFragment measurementInfo =  new MeasurementInfoFragment();
        data.moveToPosition(position);
        measurementInfo.pointID = data.getInt(data.getColumnIndex("pointID"));
        measurementInfo.measurementID = data.getInt(data.getColumnIndex("measurementID"));

        //If search is Showing on screen when item is clicked,
        //hide it
        if (timeSearchView != null) {
            if (timeSearchView.isRootVisible()) {
                timeSearchView.hideTimeSearch();
            }
        }

        // In landscape the action bar home button is enabled for the detail screen.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((LordalinActivity)this.getActivity()).setActionBarHomeButton(true);
        }

        // Replaces the list in database_container and adds the change to the back stack under
        // "db", so Back returns here. The four animations are for entering, exiting, and the
        // reverse pair on pop.
        FragmentTransaction mTransaction = getFragmentManager().beginTransaction();
        mTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        mTransaction.replace(R.id.database_container, measurementInfo, "MeasurementInfoFragment");
        mTransaction.addToBackStack("db");
        mTransaction.commit();
    }

    /**
     * Binds rows straight from the outer fragment's cursor; its items serve only to give the list
     * its row count.
     */
    private class CustomAdapter extends CustomTableAdapter {

        private LayoutInflater mInflater;

        public CustomAdapter() {
            super();
            // Uses getActivity, so the adapter must be built while the fragment is attached, as it
            // is in onCreate.
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int row) {
            // One cell type for every row, so any recycled view fits any position.
            return TableHelper.TYPE_MEASUREMENT_CELL;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            TableHelper.ViewHolder holder;
            // A new cell gets a ViewHolder stored in its tag; a recycled cell reuses the holder
            // from its tag instead of looking its views up again.
            if (convertView == null) {
                holder = new TableHelper.ViewHolder();
                convertView = TableHelper.getConvertView(type, mInflater);
                holder = TableHelper.setupHolder(holder, convertView, type);
                convertView.setTag(holder);
            } else {
                holder = (TableHelper.ViewHolder) convertView.getTag();
            }

            //Set this information only when the cursor position is valid
            if(data.moveToPosition(position)) {

                // Gamma values are shown with two decimals and the micro unit, beta values with
                // three; for any other type neither text is set.
                double value = data.getDouble(data.getColumnIndex("pointValue"));
                double thresholdValue = data.getDouble(data.getColumnIndex("thresholdValue"));

                //set radiation type and point dose rate
                if (measurementType.equals("gamma")) {
                    holder.mainText.setText(String.format("%.2f %s", value, getActivity().getResources().getString(R.string.unit_type_gamma_micro)));
                    holder.thresholdText.setText(String.format("%s: %.2f %s",
                            getActivity().getResources().getString(R.string.threshold_level),
                            thresholdValue, getActivity().getResources().getString(R.string.unit_type_gamma_micro)));
                } else if (measurementType.equals("beta")) {
                    holder.mainText.setText(String.format("%.3f %s", value, getActivity().getResources().getString(R.string.unit_type_beta)));
                    holder.thresholdText.setText(String.format("%s: %.3f %s",
                            getActivity().getResources().getString(R.string.threshold_level),
                            thresholdValue, getActivity().getResources().getString(R.string.unit_type_beta)));
                }

                //set point name
                int point_ID = data.getInt(data.getColumnIndex("pointID"));
                // The name comes from a separate point query on each bind, because this row gives
                // only the pointID.
                String pointName = getPointName(point_ID);
                holder.mainValueText.setText(pointName);

                // Shown as a whole percentage; "%%" prints a literal percent sign, so 5 becomes
                // "label 5 %".
                int statisticalError = data.getInt(data.getColumnIndex("statisticalError"));

                //set statistical error
                holder.statisticalErrorText.setText(String.format("%s %d %%",
                        getActivity().getResources().getString(R.string.statistical_error_label),
                        statisticalError));

                //set time
                holder.timeText.setText(data.getString(data.getColumnIndex("pointDateTime")));
            }
            return convertView;
        }
    }
}
