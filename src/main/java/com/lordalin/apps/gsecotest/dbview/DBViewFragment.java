/*
 * Shows a fixed eight-row list of database sections: two section titles and six selectable
 * entries. A click replaces the content of the database container with the matching result
 * fragment and pushes that change onto the back stack. selectedItem and isVisible survive
 * recreation through the saved-instance bundle. In onStart, isVisible decides whether the list's
 * parent view is shown or hidden on screens that are not normal size. A click clears isVisible,
 * and on large and xlarge screens the adapter highlights the row at selectedItem.
 */
package com.lordalin.apps.gsecotest.dbview;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;

/**
 * This fragment displays the list of database sections; selecting one
 * shows its results in the database container.
 */
public class DBViewFragment extends SherlockListFragment {
	
	private CustomAdapter mAdapter;
	/**
	 * Row count must match the positions 0 to 7 named below; the adapter gets one placeholder item
	 * per row.
	 */
	private final int NUMBER_OF_ROWS = 8;
	/**
	 * Positions 0 and 3 are section titles; they draw as separators and open nothing.
	 */
	private final int SECTION_TITLE_1 = 0;
	private final int DOSE_INDEX = 1;
	private final int SESSION_INDEX = 2;
	private final int SECTION_TITLE_2 = 3;
	private final int GAMMA_INDEX = 4;
	private final int BETA_INDEX = 5;
	private final int POINT_INDEX = 6;
	private final int TRACK_INDEX = 7;
	/**
	 * Starts on the dose row, so large screens highlight it before any click.
	 */
	private int selectedItem = DOSE_INDEX;
	public boolean isVisible = true;

	public DBViewFragment() {}

	/* SherlockListFragment lifecycle */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			selectedItem = savedInstanceState.getInt("selectedItem");
			isVisible = savedInstanceState.getBoolean("visibility");
		}
		
		// On xlarge screens the list is always shown, overriding any restored visibility.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			isVisible = true;
		}
		
		mAdapter = new CustomAdapter();
        // Items are just the strings "0" to "7"; getView draws each row by its position, not by
        // item content.
        for (int index = 0; index < NUMBER_OF_ROWS; ++index) {
        	mAdapter.addItem("" + index);
        }
        setListAdapter(mAdapter);
        
        setHasOptionsMenu(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.db_list_fragment, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public void onStart() {
		super.onStart();
		View v = getView();
		// The parent is the container whose visibility is switched below, not the fragment's own
		// view.
		View v2 = (View) v.getParent();
		
		// In landscape the container is forced visible here, then isVisible is cleared again after
		// the check.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isVisible = true;
		}
		
		if (v2 != null) {
			// Normal-size screens leave the container's visibility untouched.
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				if (isVisible) {
					v2.setVisibility(View.VISIBLE);
				} else {
					v2.setVisibility(View.GONE);
				}
			}
		}
		
		// Clearing the flag after showing means a later save in landscape records the list as
		// hidden.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isVisible = false;
		}
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read back in onCreate.
		outState.putInt("selectedItem", selectedItem);
		outState.putBoolean("visibility", isVisible);
	}
	/* SherlockListFragment lifecycle */
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		chooseNewDetailFragment(position);
		
		// On a large screen in portrait the list's container is hidden after a pick, leaving room
		// for the result.
		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) 
				&& (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
			View v2 = getView();
			((View) v2.getParent()).setVisibility(View.GONE);
		}
		
		// Assumes the host is LordalinActivity; any other host makes this cast throw
		// ClassCastException.
		LordalinActivity ownerActivity = (LordalinActivity) getActivity();
		
		// Portrait always enables the home button; in landscape it follows what the activity
		// reports for its container.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			ownerActivity.setActionBarHomeButton(true);
		} else {
			if (ownerActivity.checkContainerVisible(false)) {
				ownerActivity.setActionBarHomeButton(true);
			} else {
				ownerActivity.setActionBarHomeButton(false);
			}
		}
		
		// The next onStart on a non-normal screen in portrait hides the container.
		isVisible = false;
	}

	/**
	 * Only the six entry positions match a branch. For 0 or 3 the transaction has no replace and
	 * selectedItem stays the same, but the transaction is still added to the back stack and
	 * committed.
	 */
	private void chooseNewDetailFragment(int index) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		// Slide animations only for display types 0, 1 and 2
		if ((LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_HDPI) 
				|| (LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_MDPI)
				|| (LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_XHDPI)) {
			// Arguments are enter, exit, pop-enter and pop-exit, so Back slides the other way.
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, 
					android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
		
		if (index == DOSE_INDEX) {
			DoseResultFragment doseResultFragment = new DoseResultFragment();
	    	ft.replace(R.id.database_container, doseResultFragment, "DoseResultFragment");
	    	selectedItem = DOSE_INDEX;
		} else if (index == SESSION_INDEX) {
			SessionResultFragment sessionResultFragment = new SessionResultFragment();
			ft.replace(R.id.database_container, sessionResultFragment, "SessionResultFragment");
			selectedItem = SESSION_INDEX;
		} else if (index == GAMMA_INDEX) {
			MeasurementResultFragment measurementResultFragment = new MeasurementResultFragment();
			// Gamma and beta share one fragment class and tag, differing only in the type string.
			measurementResultFragment.setMeasurementType("gamma");
			ft.replace(R.id.database_container, measurementResultFragment, "MeasurementResultFragment");
			selectedItem = GAMMA_INDEX;
		} else if (index == BETA_INDEX) {
			MeasurementResultFragment measurementResultFragment = new MeasurementResultFragment();
			measurementResultFragment.setMeasurementType("beta");
			ft.replace(R.id.database_container, measurementResultFragment, "MeasurementResultFragment");
			selectedItem = BETA_INDEX;
		} else if (index == POINT_INDEX) {
			PointResultFragment pointResultFragment = new PointResultFragment();
			ft.replace(R.id.database_container, pointResultFragment, "PointResultFragment");
			selectedItem = POINT_INDEX;
		} else if (index == TRACK_INDEX) {
			TrackResultFragment trackResultFragment = new TrackResultFragment();
			ft.replace(R.id.database_container, trackResultFragment, "TrackResultFragment");
			selectedItem = TRACK_INDEX;
		}
		
		// The back stack entry lets Back pop the result fragment off the container.
		ft.addToBackStack("db");
		ft.commit();
		// Redraws rows so the green highlight moves to the new selectedItem.
		mAdapter.notifyDataSetChanged();
	}
	
	private class CustomAdapter extends CustomTableAdapter {
		private LayoutInflater mInflater;

        public CustomAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getItemViewType(int position) {
        	// Every row except the two section titles uses the one-line layout.
        	int type = TableHelper.TYPE_ONE_LINE;
        	
        	// Section titles use the title row layout
        	if ((position == SECTION_TITLE_1) 
        			|| (position == SECTION_TITLE_2)) {
        		type = TableHelper.TYPE_SEPARATOR;
        	}
        	
        	return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	int type = getItemViewType(position);
        	TableHelper.ViewHolder holder = null;
        	
        	// A new row view stores its holder in the tag; a recycled view reuses that holder.
        	if (convertView == null) {
        		holder = new TableHelper.ViewHolder();
        		convertView = TableHelper.getConvertView(type, mInflater);
        		holder = TableHelper.setupHolder(holder, convertView, type);
        		convertView.setTag(holder);
        	} else {
        		holder = (TableHelper.ViewHolder) convertView.getTag();
        	}
        	
        	// Highlighting applies only on large and xlarge screens.
        	if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) 
        			|| ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)){
        		if (position == selectedItem) {
        			convertView.setBackgroundColor(getResources().getColor(R.color.list_item_background_green));
        		} else {
        			// Reset is needed because a recycled view may still carry the green
        			// background.
        			convertView.setBackgroundColor(getResources().getColor(R.color.full_transparent));
        		}
        	}
        	
        	switch (position) {
        	case SECTION_TITLE_1:
        		holder.mainText.setText(R.string.accumulated_dose_title);
        		break;
        	case DOSE_INDEX:
        		holder.mainText.setText(R.string.accumulated_dose_db_title);
        		break;
        	case SESSION_INDEX:
        		holder.mainText.setText(R.string.session_title);
        		break;
        	case SECTION_TITLE_2:
        		holder.mainText.setText(R.string.dose_power);
        		break;
        	case GAMMA_INDEX:
        		holder.mainText.setText(R.string.gamma_db_title);
        		break;
        	case BETA_INDEX:
        		holder.mainText.setText(R.string.beta_db_title);
        		break;
        	case POINT_INDEX:
        		holder.mainText.setText(R.string.points_db_title);
        		break;
        	case TRACK_INDEX:
        		holder.mainText.setText(R.string.tracks_db_title);
        		break;
        	}
        	
        	return convertView;	
    	}
	}
}
