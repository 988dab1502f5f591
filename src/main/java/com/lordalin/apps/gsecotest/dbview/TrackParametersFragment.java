/*
 * Shows the recording settings of one track as a six-row list. The track ID comes from setTrackID
 * before the fragment is shown, or from saved state after recreation. onActivityCreated opens a
 * TrackDataControl, loads that track's TrackData once and installs an adapter whose rows are
 * chosen by position, not by the placeholder strings added to it. Rows 0 and 1 show the time and
 * location parameters in the main value line, rows 2 to 5 show threshold parameters in the detail
 * line, and a missing parameter shows "-". The controller opened in onActivityCreated is closed in
 * onDestroy.
 */
package com.lordalin.apps.gsecotest.dbview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.dbhelper.TrackData;
import com.lordalin.apps.gsecotest.dbhelper.TrackDataControl;

public class TrackParametersFragment extends SherlockListFragment
{
    private CustomAdapter mAdapter;
    /**
     * getView and getItemViewType handle positions 0 to 5, matching the six index constants below;
     * rows 0 and 1 fill mainValueText and rows 2 to 5 fill detailText.
     */
    private final int NUMBER_OF_ROWS = 6;
    private final int TIME_INDEX = 0;
    private final int LOCATION_INDEX = 1;
    private final int EXC_Y_INDEX = 2;
    private final int EXC_B_INDEX = 3;
    private final int BEL_Y_INDEX = 4;
    private final int BEL_B_INDEX = 5;

    /**
     * Loaded once per onActivityCreated and read by every getView call, so later changes to the
     * track show only after the view is rebuilt.
     */
    private TrackData trackData ;

    /**
     * Stays 0 unless setTrackID or saved state provides it, so it must be set before
     * onActivityCreated reads it.
     */
    private int trackID;
    private TrackDataControl trackController;


    public TrackParametersFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Only a recreated fragment restores the ID; a new one relies on setTrackID having been
        // called first.
        if (savedInstanceState != null) 
        {
            trackID = savedInstanceState.getInt("trackID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        return inflater.inflate(R.layout.list_view_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        trackController = new TrackDataControl(getActivity());
        trackController.open();

        trackData = trackController.getTrackData(trackID);

        mAdapter = new CustomAdapter();

        // The strings "0" to "5" only give the adapter six entries; getView ignores them and picks
        // the content from the position.
        for (int i= 0; i < NUMBER_OF_ROWS; i++)
        {
            mAdapter.addItem("" + i);
        }

        setListAdapter(mAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the same track after the system recreates the fragment.
        outState.putInt("trackID", trackID);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Closes the controller opened in onActivityCreated.
        trackController.close();
        super.onDestroy();
    }

    public void setTrackID(int trackID)
    {
        this.trackID = trackID;
    }

    private class CustomAdapter extends CustomTableAdapter
    {
        private LayoutInflater mInflater;

        public CustomAdapter()
        {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Positions up to 1 (negatives included by the first test) get a one-detail-line cell
            // and 2 to 5 a point cell; only a position above 5 falls through to the
            // two-detail-line default.
            int result = TableHelper.TYPE_TWO_DETAIL_LINE;

            if (position <= 0)
            {
                return TableHelper.TYPE_ONE_DETAIL_LINE;
            }

            if (position == 1)
            {
                return TableHelper.TYPE_ONE_DETAIL_LINE;
            }

            if (position == 2)
            {
                return TableHelper.TYPE_POINT_CELL;
            }

            if (position == 3)
            {
                return TableHelper.TYPE_POINT_CELL;
            }

            if (position == 4)
            {
                return TableHelper.TYPE_POINT_CELL;
            }

            if (position == 5)
            {
                return TableHelper.TYPE_POINT_CELL;
            }

            return result;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
            TableHelper.ViewHolder holder;
            int rowType = getItemViewType(position);

            // A new row inflates the layout for its type and caches its child views in a holder
            // stored as the tag; a recycled row reuses that holder, so each case below must set
            // the text it shows.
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

            switch(position)
            {
                case TIME_INDEX:
                    holder.mainText.setText(R.string.record_type_time_interval);
                    // A null parameter shows "-"; otherwise the stored string is shown as is.
                    holder.mainValueText.setText( (trackData.timeParam != null) ? trackData.timeParam : "-");
                    break;
                case LOCATION_INDEX:
                    holder.mainText.setText(R.string.record_type_changing_location);
                    // The distance unit is appended to the stored value, e.g. "100" becomes "100 "
                    // followed by the distance_text string.
                    holder.mainValueText.setText( (trackData.locationParam != null) ? trackData.locationParam + " " + 
                        getResources().getString(R.string.distance_text) : "-");
                    break;
                case EXC_Y_INDEX:
                    holder.mainText.setText(R.string.record_type_exc_threshold_y);
                    // Threshold rows write detailText as label, colon, value and unit, e.g.
                    // excYParam "0.3" gives the DER_thresholds label, ": 0.3 " and the micro-gamma
                    // unit. The two Y rows use the gamma unit and the two B rows the beta unit.
                    holder.detailText.setText( (trackData.excYParam != null) ? getResources().getString(R.string.DER_thresholds) + ": " + 
                        trackData.excYParam + " " + getResources().getString(R.string.unit_type_gamma_micro) : "-");
                    break;
                case EXC_B_INDEX:
                    holder.mainText.setText(R.string.record_type_exc_threshold_b);
                    holder.detailText.setText( (trackData.excBParam != null) ? getResources().getString(R.string.PSCHPB_thresholds) + ": " + 
                        trackData.excBParam + " " + getResources().getString(R.string.unit_type_beta) : "-");
                    break;
                case BEL_Y_INDEX:
                    holder.mainText.setText(R.string.record_type_bel_threshold_y);
                    holder.detailText.setText( (trackData.belYParam != null) ? getResources().getString(R.string.DER_thresholds) + ": " + 
                        trackData.belYParam + " " + getResources().getString(R.string.unit_type_gamma_micro) : "-");
                    break;
                case BEL_B_INDEX:
                    holder.mainText.setText(R.string.record_type_bel_threshold_b);
                    holder.detailText.setText( (trackData.belBParam != null) ? getResources().getString(R.string.PSCHPB_thresholds) + ": " + 
                        trackData.belBParam + " " + getResources().getString(R.string.unit_type_beta) : "-");
                    break;
            }
            return convertView;
        }
    }
}
