/*
 * Shows the saved tracks from the local database as a list and lets the user narrow it by name, by
 * a date range or by a gamma value range, then open one track's details or put the listed tracks'
 * points on the map. The rows on screen come from one shared cursor, data: each fetch helper
 * closes the old cursor before returning a new one, and the list adapter holds only row positions,
 * reading columns from data when a row is drawn. The active filter is kept in idArray and the two
 * searched flags. These are saved to the instance state bundle and rerun on restore. The value
 * filter compares against trackValueList, which onCreate builds once from each track's first gamma
 * measurement.
 */
package com.lordalin.apps.gsecotest.dbview;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementControl;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementData;
import com.lordalin.apps.gsecotest.dbhelper.PointDataControl;
import com.lordalin.apps.gsecotest.dbhelper.TrackDataControl;
import com.lordalin.apps.gsecotest.views.CustomSearchView;
import com.lordalin.apps.gsecotest.views.TimeSearchView;
import com.lordalin.apps.gsecotest.views.ValueSearchView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * refreshData, timeSearchDone and valueSearchDone are overrides that outside code calls to reload
 * the list or apply a filter.
 */
public class TrackResultFragment extends SherlockListFragment implements ResultData, TimeSearch, ValueSearch {

	private final static String TAG = "TrackResultFragment";
	/**
	 * Each map holds one entry, from a track id to that track's first gamma value. Only tracks
	 * with at least one gamma measurement get an entry, and the list is built only in onCreate.
	 */
	private ArrayList<HashMap<Integer, Double>> trackValueList;
	/**
	 * fetchByDate and fetchByValue each set their own flag and clear the other, so at most one of
	 * these two flags is true.
	 */
	private boolean isDateSearched = false;
	private boolean isValueSearched = false;
	/**
	 * beforeTextChanged sets this. It is true when the field was empty before an edit while
	 * idArray held ids.
	 */
	private boolean isSearch = false; // to detect that search is activate
	/**
	 * Null means no name filter. fetchByDate and fetchByValue reset it to null, so value results
	 * are never kept here.
	 */
	private int[] idArray; // stores track ids after search
	/**
	 * Set by timeSearchDone, or read back from timeSearchView when state is saved. Saved as
	 * "yyyy/MM/dd HH:mm:ss" strings.
	 */
	private Date startDate, endDate;
	/**
	 * When no value search is active, maxValueForFilter sets endValue to the largest stored gamma
	 * value.
	 */
	private double startValue, endValue;
	private TimeSearchView timeSearchView;
	private ValueSearchView valueSearchView;
	/**
	 * The single cursor behind the list. Every fetch replaces it, and it becomes null when
	 * fetchTracksByID gets a null or empty id array.
	 */
	private Cursor data;
	private TrackDataControl trackController;
	private PointDataControl pointController;
	private MeasurementControl measurementController;
	/**
	 * Holds one string per cursor row, the row's position. getView moves data to that position to
	 * fill the row.
	 */
	private CustomAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built here because its constructor needs getActivity() for the inflater,
		// and the fragment is already attached by now.
		mAdapter = new CustomAdapter();
		trackValueList = new ArrayList<HashMap<Integer, Double>>();
		
		// The three controllers stay open until onDestroy. createHashMapForTrack queries through
		// them, so it has to come after these open calls.
		trackController = new TrackDataControl(getActivity());
		trackController.open();
		pointController = new PointDataControl(getActivity());
		pointController.open();
		measurementController = new MeasurementControl(getActivity());
		measurementController.open();
		
		createHashMapForTrack();

		// On recreation the saved filter is rerun in this priority: id list first, then date
		// range, then value range, otherwise all tracks. On first creation data stays null here
		// and onActivityCreated fetches instead.
		if (savedInstanceState != null) {
			// restore idArray for displaying tracks
			idArray = savedInstanceState.getIntArray("idArray");
			isDateSearched = savedInstanceState.getBoolean("isDateSearched");
			isValueSearched = savedInstanceState.getBoolean("isValueSearched");
			// if there are some data in idArray fetch by id this tracks
			if (idArray != null) {
				data = fetchTracksByID(idArray);
			} else if (isDateSearched) {
				// This pattern must match the formatter in onSaveInstanceState, or parsing fails.
				SimpleDateFormat dateFormatter = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss");
				try {
					startDate = dateFormatter.parse(savedInstanceState
							.getString("startDate"));
					endDate = dateFormatter.parse(savedInstanceState
							.getString("endDate"));
					data = fetchByDate(startDate, endDate);
				} catch (ParseException e) {
					e.printStackTrace();
					data = fetchTracks();
				} catch (NullPointerException e) {
					data = fetchTracks();
				}
			} else if (isValueSearched) {
				startValue = savedInstanceState.getDouble("startValue");
				endValue = savedInstanceState.getDouble("endValue");
				data = fetchByValue(startValue, endValue);
			} else {
				data = fetchTracks();
			}
		}
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
		// this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View viewToReturn;
		viewToReturn = inflater.inflate(R.layout.time_value_list_view_fragment,
				container, false);
		// The search views are found by tag, so fragments tagged "TimeSearchView" and
		// "ValueSearchView" must already be in the fragment manager. setContext receives this
		// fragment, which implements TimeSearch and ValueSearch.
		timeSearchView = (TimeSearchView) getFragmentManager()
				.findFragmentByTag("TimeSearchView");
		timeSearchView.setContext(this);
		// Both panels start hidden. Restored dates are pushed back into the time view so it shows
		// the active range.
		timeSearchView.hideTimeSearch();
		if (startDate != null && endDate != null) {
			timeSearchView.setStartDate(startDate);
			timeSearchView.setEndDate(endDate);
		}
		valueSearchView = (ValueSearchView) getFragmentManager()
				.findFragmentByTag("ValueSearchView");
		valueSearchView.setContext(this);
		valueSearchView.hideValueSearch();
		// The selected range is restored only when a value search was active. Otherwise the view
		// keeps the maximum set just below.
		if (savedInstanceState != null) {
			if (isValueSearched) {
				valueSearchView.setSelectedValues(startValue, endValue);
			}
		}
		// Needs valueSearchView, which was assigned just above, and trackValueList, which onCreate
		// built.
		maxValueForFilter();
		return viewToReturn;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no bundle, the filter fields pick the query in the same order as onCreate's
		// restore. With a bundle, onCreate has already fetched.
		if (savedInstanceState == null) {
			if (idArray != null) {
				data = fetchTracksByID(idArray);
			} else if (isDateSearched) {
				data = fetchByDate(startDate, endDate);
			} else if (isValueSearched) {
				data = fetchByValue(startValue, endValue);
			} else {
				data = fetchTracks();
			}
		} 
		// The adapter is rebuilt from scratch. Each row adds the string of its position, so a
		// cursor with 3 rows gives items "0", "1" and "2".
		mAdapter.clearItems();
		if (data != null) {
			data.moveToFirst();
			while (!data.isAfterLast()) {
				mAdapter.addItem("" + data.getPosition());
				data.moveToNext();
			}
		}
		
		setListAdapter(mAdapter);
	}

	@Override
	public void onDestroy() {
		// Closes the current cursor and the three controllers opened in onCreate. A
		// RuntimeException from any close is logged and not rethrown.
		try {
			data.close();
			trackController.close();
			pointController.close();
			measurementController.close();
		} catch (RuntimeException e) {
			Log.e(TAG, "Unable to close Database !!!!");
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// On screens smaller than large, the two search fragments are removed along with this
		// view. On large and xlarge screens they stay, and exceptions from the transaction are
		// ignored.
		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE)
				&& ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			try {
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.remove(timeSearchView);
				transaction.remove(valueSearchView);
				transaction.commit();
			} catch (Exception e) {
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// put in outState array of ids to display all searched tracks
		// after restoring activity
		outState.putIntArray("idArray", idArray);
		// Both flags are saved so onCreate can rerun a date or value search after recreation.
		outState.putBoolean("isDateSearched", isDateSearched);
		outState.putBoolean("isValueSearched", isValueSearched);
		// The dates are taken from the time view, so the bundle holds what that view currently
		// shows.
		if (timeSearchView != null) {
			startDate = timeSearchView.getStartDate();
			endDate = timeSearchView.getEndDate();
		}
		// If either date is missing, both keys are stored as null, and restoring then falls back
		// to all tracks.
		if (startDate != null && endDate != null) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			outState.putString("startDate", dateFormatter.format(startDate));
			outState.putString("endDate", dateFormatter.format(endDate));
		} else {
			outState.putString("startDate", null);
			outState.putString("endDate", null);
		}
		// The range is saved only during an active value search, which is the only case in which
		// onCreate reads it back.
		if (valueSearchView != null && isValueSearched) {
			outState.putDouble("startValue", startValue);
			outState.putDouble("endValue", endValue);
		}
	}

	@Override
	public void refreshData() {
		// Reloads only when no name, date or value filter is active, so an outside refresh never
		// drops the user's filter.
		if (idArray == null && !isDateSearched && !isValueSearched) {
			data = fetchTracks();
			mAdapter.clearItems();
		
				data.moveToFirst();
				while (!data.isAfterLast()) {
					mAdapter.addItem("" + data.getPosition());
					data.moveToNext();
				}
			
			// Reapplies the value view's maximum from trackValueList.
			maxValueForFilter();
		}
	}

	@Override
	public void onStop() {
		// if time search view is visible, when activity is paused
		// or stopped, for example locked and then application starts,
		// the view will disappear
		if (timeSearchView != null && timeSearchView.isRootVisible()) {
			// The else-if is enough because onOptionsItemSelected hides one panel before showing
			// the other, so at most one is open.
			timeSearchView.hideTimeSearch();
		} else if (valueSearchView != null && valueSearchView.isRootVisible()) {
			valueSearchView.hideValueSearch();
		}
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LordalinActivity lordalin = (LordalinActivity) getActivity();
		// The track menu is inflated only while the database tab is selected in the action bar's
		// navigation.
		if (lordalin.getSupportActionBar().getSelectedNavigationIndex() == LordalinActivity.DATABASE_TAB_INDEX) {
			inflater.inflate(R.menu.track_menu, menu);
			MenuItem menuItem = menu
					.findItem(R.id.search_item);
			CustomSearchView searchView = (CustomSearchView) menuItem
					.getActionView();
			EditText searchField = searchView.getSearchField();
			searchField.setHint(R.string.search_by_name);
			// change color of action bar text
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				// Below Honeycomb, the show-on-map title is wrapped in a white ForegroundColorSpan
				// covering its full length.
				SpannableStringBuilder aboutText = new SpannableStringBuilder();
				aboutText.append(getString(R.string.show_on_map));
				aboutText.setSpan(new ForegroundColorSpan(android.graphics.Color.WHITE), 0,
						aboutText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				MenuItem aboutItem = menu
						.findItem(R.id.show_on_map);
				aboutItem.setTitle(aboutText);
			}
			// The search field drives the live name filter through searchTextWatcher.
			searchField.addTextChangedListener(searchTextWatcher);
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	/**
	 * Turns every edit of the search field into a new id list and a rebuilt list.
	 */
	TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {
			// Records whether the field was already empty while ids were set. onTextChanged reads
			// this flag to decide what an empty field means.
			if ((s.toString().length() == 0) && (idArray != null)) {
				isSearch = true;
			} else {
				isSearch = false;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.d(TAG, "onTextChange");
			// For non-empty text, getTracksId returns the ids of the tracks fetchItems(String)
			// finds, or null when none match, which leaves data null and the list empty.
			if (s.length() > 0) {
				idArray = getTracksId(s.toString());
				data = fetchTracksByID(idArray);

			} else {
				// An empty field keeps the current ids only when it was already empty with ids
				// set. Clearing typed text drops the filter and shows all tracks.
				if (isSearch) {
					data = fetchTracksByID(idArray);
				} else {
					idArray = null;
					data = fetchTracks();
				}
			}
			mAdapter.clearItems();
			if (data != null) {
				data.moveToFirst();
					while (!data.isAfterLast()) {
						mAdapter.addItem("" + data.getPosition());
						data.moveToNext();
					}
			}
			// The list adapter is already set, so the change has to be announced for the list to
			// redraw.
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;
		EditText searchField;
		// Search focuses the field, time and value toggle their panels, and show_on_map starts the
		// map transfer. Other items go to the superclass.
		if (item.getItemId() == R.id.search_item) {
			View menuItemSearchActionView = item.getActionView();
			searchField = (EditText) menuItemSearchActionView
					.findViewById(R.id.search_field);
			// runnable that will focus the text box
			setKeyboardFocus(searchField);
			selected = true;
		} else if (item.getItemId() == R.id.time_item) {
			// Opening one panel closes the other first, so only one panel is ever visible from
			// this menu.
			if (timeSearchView.isRootVisible()) {
				timeSearchView.hideTimeSearch();
				selected = true;
			} else {
				if (valueSearchView.isRootVisible()) {
					valueSearchView.hideValueSearch();
				}
				timeSearchView.showTimeSearch();
				selected = true;
			}
		} else if (item.getItemId() == R.id.value_item) {
			if (valueSearchView.isRootVisible()) {
				valueSearchView.hideValueSearch();
				selected = true;
			} else {
				if (timeSearchView.isRootVisible()) {
					timeSearchView.hideTimeSearch();
				}
				valueSearchView.showValueSearch();
				// The value view's maximum is reapplied every time the panel opens.
				maxValueForFilter();
				selected = true;
			}
		} else if (item.getItemId() == R.id.show_on_map) {
			showOnMap();
			selected = true;
		} else {
			selected = super.onOptionsItemSelected(item);
		}
		return selected;
	}

	private static void setKeyboardFocus(final EditText primaryTextField) {
		// After 100 ms, a synthetic down touch and then an up touch at (0,0) are sent to the field
		// so it reacts as if tapped. new Handler() binds to the calling thread's Looper, so this
		// must run on a thread that has one.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				MotionEvent touch = MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0);
				primaryTextField.dispatchTouchEvent(touch);
				touch = MotionEvent.obtain(SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0,
						0, 0);
				primaryTextField.dispatchTouchEvent(touch);
			}
		}, 100);
	}

	/**
	 * Works in two passes over data. The first pass looks for any point whose latitude and
	 * longitude are both non-zero, and shows a toast if none exists. The second pass adds markers
	 * for every listed track except the current one, then switches to the map.
	 */
	public void showOnMap() {
		boolean hasDataToShow = false;
		// A separate point controller is opened here, apart from the field pointController.
		PointDataControl pointControler = new PointDataControl(getActivity());
		pointControler.open();
		if (data != null && data.getCount() != 0) {
			if (data.getCount() != 0) {
				data.moveToFirst();
				while (!data.isAfterLast()) {
					Cursor pointData = pointControler
							.fetchItemsByTrackID(data.getInt(data
									.getColumnIndex("trackID")));
					pointData.moveToFirst();
					while (!pointData.isAfterLast()) {
						if ((pointData.getDouble(pointData
								.getColumnIndex("coordsLatitude")) != 0.0)
								&& (pointData.getDouble(pointData
										.getColumnIndex("coordsLongitude")) != 0.0)) {
							hasDataToShow = true;
							break;
						} else {
							pointData.moveToNext();
						}
					}
					pointData.close();
					if (hasDataToShow) {
						break;
					} else {
						data.moveToNext();
					}
				}
			}
			if (!hasDataToShow) {
				Toast.makeText(getActivity(), R.string.point_has_no_coords,
						Toast.LENGTH_SHORT).show();
			} else {
				// get main activity and map fragment
				LordalinActivity mainActivity = (LordalinActivity) getActivity();
				MapFragmentAPI2 mapFragment = mainActivity.getMapFragmentAPI2();

				MeasurementControl measurementController = new MeasurementControl(getActivity());
				measurementController.open();
				
				data.moveToFirst();
				while (!data.isAfterLast()) {
					int trackID = data.getInt(data.getColumnIndex("trackID"));
					
					// The track whose id equals SettingsSupport.getTrackID is skipped. The list
					// labels that track with the current_track string.
					if(SettingsSupport.getTrackID(getActivity())!=trackID){
						String trackName = data.getString(data.getColumnIndex("trackName"));
						Cursor pointData = pointControler.fetchItemsByTrackID(trackID);
						pointData.moveToFirst();
						while (!pointData.isAfterLast()) {
							// get coords from database and set them to marker
							double coordsLatitude = pointData.getDouble(pointData
									.getColumnIndex("coordsLatitude"));
							double coordsLongitude = pointData.getDouble(pointData
									.getColumnIndex("coordsLongitude"));
	
							int numberOnTrack = pointData.getInt(pointData
									.getColumnIndex("numberOnTrack"));
	
							String recordType = pointData.getString(pointData
									.getColumnIndex("recordType"));
							String recordParam = pointData.getString(pointData
									.getColumnIndex("recordParam"));
	
							// if point has no coords don't show it on map
							if (((coordsLatitude != 0.0) || (coordsLongitude != 0.0) || (pointData
									.getCount() != 1))) {
								// if there is some data to show on map
								if (hasDataToShow) {
									// delete marker from previous use of this
									// method
									mapFragment.deleteAllMarkers();
									hasDataToShow = false;
								}
								// get other data from database from correct column
								int pointID = pointData.getInt(pointData
										.getColumnIndex("pointID"));
								String pointName = pointData.getString(pointData
										.getColumnIndex("pointName"));
								String textComment = pointData.getString(pointData
										.getColumnIndex("textComment"));
								if (textComment == null) {
									textComment = "";
								}
								
								// Each marker shows the point's last measurement value, type, time
								// and statistical error.
								MeasurementData measurement = measurementController.getLastMeasurement(pointID);
								// add marker to map
								mapFragment.showPoint(pointID, pointName,
										measurement.pointValue.doubleValue(), measurement.radiationType,
										measurement.pointDateTime, coordsLatitude,
										coordsLongitude, measurement.statisticalError.intValue(), recordType,
										recordParam, textComment, numberOnTrack,
										pointData.isLast(), 0, trackID , trackName , 0);
							}
							pointData.moveToNext();
						}
						pointData.close();
					}
					data.moveToNext();
				}
				measurementController.close();
				pointControler.close();
				// Shown only after all tracks are processed and both controllers are closed.
				mainActivity.showMap();
			}
		} else {
			Toast.makeText(getActivity(), R.string.point_has_no_coords,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Items are only row positions, so every row is drawn from data. After each fetch replaces
	 * data, the items must be rebuilt, which every caller of a fetch does.
	 */
	private class CustomAdapter extends CustomTableAdapter {

		private LayoutInflater mInflater;

		@Override
		public int getItemViewType(int position) {
			return TableHelper.TYPE_TRACK_CELL;
		}

		public CustomAdapter() {
			super();
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reads the row data is positioned on. The current track gets the current_track string,
		 * and a null name becomes "".
		 */
		private String getTrackName() {
			return data.getInt(data.getColumnIndex("trackID")) == 
					SettingsSupport.getTrackID(getActivity()) 
					? getResources().getString(R.string.current_track) 
					: data.getString(data.getColumnIndex("trackName")) != null
						? data.getString(data.getColumnIndex("trackName"))
						: "";
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			TableHelper.ViewHolder holder;
			// New views get a holder stored as their tag. Recycled views reuse that holder instead
			// of searching for child views again.
			if (convertView == null) {
				holder = new TableHelper.ViewHolder();
				convertView = TableHelper.getConvertView(type, mInflater);
				holder = TableHelper.setupHolder(holder, convertView, type);
				convertView.setTag(holder);
			} else {
				holder = (TableHelper.ViewHolder) convertView.getTag();
			}
			if (data != null) {
			// Each row runs four more measurement queries: two counts and two first values.
			if (data.moveToPosition(position)) {
					holder.mainText.setText(getTrackName());
					// %06d pads the id, so track 42 is shown as "<track_number>: 000042".
					holder.trackId.setText(String.format("%s: %06d", getActivity().getResources().getString(R.string.track_number), data.getInt(data.getColumnIndex("trackID"))));
					holder.gammaPointsCount.setText(getActivity().getResources().getString(R.string.track_point_count_gamma) + ": " + String.valueOf(getGammaPointsCountFromTrack()));
					holder.mainGammaValueText.setText(getMaxGammaTrackMeasurement(data.getInt(data.getColumnIndex("trackID"))));
					holder.betaPointsCount.setText(getActivity().getResources().getString(R.string.track_point_count_beta) + ": " + String.valueOf(getBetaPointsCountFromTrack()));
					holder.mainBetaValueText.setText(getMaxBetaTrackMeasurement(data.getInt(data.getColumnIndex("trackID"))));
					holder.startTimeText.setText(getActivity().getResources().getString(R.string.track_start_time) + ": " + data.getString(data.getColumnIndex("startDateTime")));
					String endDateStr = data.getString(data.getColumnIndex("endDateTime"));
					// A null end time is shown as "-".
					holder.endTimeText.setText(getActivity().getResources().getString(R.string.track_end_time) + ": " + (endDateStr==null?"-":endDateStr));
				}
			}
			return convertView;
		}
	}
	
	/**
	 * stores the first gamma value of every track that has gamma measurements
	 */
	private void createHashMapForTrack(){
		// Only the first row of each track's gamma query is stored. For example, track 3 whose
		// first gamma row has pointValue 0.12 adds {3=0.12}, and tracks with no gamma rows add
		// nothing.
		Cursor trackData = trackController.fetchItems();
		double value;
		if(trackData.getCount()!=0){
			trackData.moveToFirst();
			for(int i = 0;i<trackData.getCount();i++){
				int trackID = trackData.getInt(trackData.getColumnIndex("trackID"));
				Cursor trackMeasurement = measurementController.fetchItemsForTrackGamma(trackID);
				if (trackMeasurement.getCount() != 0) {
					trackMeasurement.moveToFirst();
					value = trackMeasurement
							.getDouble(trackMeasurement.getColumnIndex("pointValue"));
					
					HashMap<Integer, Double> trackValue = new HashMap<Integer, Double>();
					trackValue.put(trackID, value);
					trackValueList.add(trackValue);
				}
				trackMeasurement.close();
				trackData.moveToNext();
			}
		}
		trackData.close();
	}
	
	private void maxValueForFilter() {
		// value array for getting max value
		double maxValue = 0;
		ArrayList<Double> values = new ArrayList<Double>();
		for (HashMap<Integer, Double> value : trackValueList) {
			for (Map.Entry<Integer, Double> valueEntry : value.entrySet()) {
				values.add(valueEntry.getValue());
			}
		}
		if (values.size() != 0) {
			// get max value
			Collections.sort(values);
			maxValue = values.get(values.size() - 1);
		}
		// An active value range keeps its end. Otherwise endValue follows the maximum.
		if (!isValueSearched) {
			endValue = maxValue;
		}
		// Uses valueSearchView, so this method can run only after onCreateView has looked it up.
		valueSearchView.setTypeNumber(2, 0.0055);
		valueSearchView.setMaxValue(0, maxValue);
	}
	
	// Each fetch replaces data, so the cursor it held is closed first.
	private Cursor fetchTracks() {
		if (data != null) data.close();
		return trackController.fetchItems();
	}

	/**
	 * Closes the old cursor first. A null or empty array returns null without a query, so data
	 * ends up null.
	 */
	private Cursor fetchTracksByID(int[] idArray) {
		if (data != null) data.close();
		Cursor trackData = null;
		String idList = "";
		if (idArray != null) {
			if (idArray.length != 0) {
				// Joins the ids with ", " into one string that becomes a single selection
				// argument. For example, {4, 9, 15} gives "4, 9, 15".
				for (int i = 0; i < idArray.length; i++) {
					if (idList.length() != 0) {
						idList += ", ";
					}
					idList += Integer.toString(idArray[i]);
				}
				trackData = trackController.fetchItems(new String[] { idList });
			}
		}
		return trackData;
	}

	/**
	 * Uses data's current row, so the caller must position data first, as getView does. The result
	 * is the row count of the track's gamma query.
	 */
	private int getGammaPointsCountFromTrack() {
		int pointsCount = 0;
		Cursor fetchPoints = measurementController.fetchItemsForTrackGamma(data
				.getInt(data.getColumnIndex("trackID")));
		fetchPoints.moveToFirst();
		if (fetchPoints.getCount() != 0) {
			pointsCount = fetchPoints.getCount();
		}
		fetchPoints.close();
		return pointsCount;
	}

	/**
	 * Same as the gamma count, but using the track's beta query.
	 */
	private int getBetaPointsCountFromTrack() {
		int pointsCount = 0;
		Cursor fetchPoints = measurementController.fetchItemsForTrackBeta(data
				.getInt(data.getColumnIndex("trackID")));
		fetchPoints.moveToFirst();
		if (fetchPoints.getCount() != 0) {
			pointsCount = fetchPoints.getCount();
		}
		fetchPoints.close();
		return pointsCount;
	}
	
	/**
	 * get max measurement from track
	 */
	public String getMaxGammaTrackMeasurement(int trackID) {
		// Returns the first gamma row's pointValue with two decimals, so 0.1234 gives "0.12", or
		// "-" when the track has no gamma rows. String.format uses the default locale, so the
		// decimal separator can differ.
		String fetchMaxValueFromTrack;
		double value = 0;
		Cursor trackMeasurement = measurementController.fetchItemsForTrackGamma(trackID);
		trackMeasurement.moveToFirst();
		if (trackMeasurement.getCount() != 0) {
			value = trackMeasurement.getDouble(trackMeasurement
					.getColumnIndex("pointValue"));
			fetchMaxValueFromTrack = String.format("%.2f", value);
		} else {
			fetchMaxValueFromTrack = "-";
		}
		trackMeasurement.close();
		return fetchMaxValueFromTrack;
	}
	
	/**
	 * get max measurement from track
	 */
	public String getMaxBetaTrackMeasurement(int trackID) {
		// Same as the gamma method, but with three decimals: 0.1234 gives "0.123".
		String fetchMaxValueFromTrack;
		double value = 0;
		Cursor trackMeasurement = measurementController.fetchItemsForTrackBeta(trackID);
		trackMeasurement.moveToFirst();
		if (trackMeasurement.getCount() != 0) {
			value = trackMeasurement.getDouble(trackMeasurement
					.getColumnIndex("pointValue"));
			fetchMaxValueFromTrack = String.format("%.3f", value);
		} else {
			fetchMaxValueFromTrack = "-";
		}
		trackMeasurement.close();
		return fetchMaxValueFromTrack;
	}

	private int[] getTracksId(String name) {
		int[] idArray;
		try {
			Integer.parseInt(name);
		} catch (NumberFormatException nfe) {

		}
		// The text goes to the fetchItems(String) overload. Ids are stored at each row's cursor
		// position, so their order follows the query.
		Cursor tracks = trackController.fetchItems(name);
		tracks.moveToFirst();
		// No match returns null instead of an empty array, which fetchTracksByID turns into a null
		// cursor.
		if (tracks.getCount() == 0) {
			idArray = null;
		} else {
			idArray = new int[tracks.getCount()];
			tracks.moveToFirst();
			while (!tracks.isAfterLast()) {
				idArray[tracks.getPosition()] = tracks.getInt(tracks
						.getColumnIndex("trackID"));
				tracks.moveToNext();
			}
		}
		tracks.close();
		return idArray;
	}
	
	

	@Override
	public void timeSearchDone(Date startDate, Date endDate) {
		// The dates are stored so onCreateView and onSaveInstanceState can put them back.
		this.startDate = startDate;
		this.endDate = endDate;
		// fetchByDate makes the date range the only active filter before querying.
		data = fetchByDate(startDate, endDate);
		mAdapter.clearItems();
		if (data != null) {

			data.moveToFirst();
				while (!data.isAfterLast()) {
					mAdapter.addItem("" + data.getPosition());
					data.moveToNext();
				}
		}
		mAdapter.notifyDataSetChanged();
		
	}

	private Cursor fetchByDate(Date startDate, Date endDate) {
		if (data != null) data.close();
		// Clears the value flag, isSearch and idArray, so refreshData and restore both treat this
		// as a date search.
		isDateSearched = true;
		isValueSearched = false;
		isSearch = false;
		idArray = null;
		return trackController.fetchItems(startDate, endDate);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		TrackInfoFragment trackInfo = new TrackInfoFragment();
		// The clicked list position is also the cursor row, because adapter items map one-to-one
		// to rows.
		data.moveToPosition(position);
		trackInfo.setTrackID(data.getInt(data.getColumnIndex("trackID")));

		// Closes whichever search panel is open before the details replace this list.
		if (timeSearchView != null && timeSearchView.isRootVisible()) {
			timeSearchView.hideTimeSearch();
		} else if (valueSearchView != null && valueSearchView.isRootVisible()) {
			valueSearchView.hideValueSearch();
		}

		// In landscape, the activity's action bar home button is switched on.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((LordalinActivity) getActivity()).setActionBarHomeButton(true);
		}
		// get fragment manager and replace fragment with new component
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		// Sets the enter and exit animations plus the reverse pair played when the back stack
		// pops.
		transaction.setCustomAnimations(R.anim.slide_in_right,
				R.anim.slide_out_left, android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		transaction.replace(R.id.database_container, trackInfo,
				"TrackInfoFragment");
		// Putting the transaction on the back stack lets Back return to this list.
		transaction.addToBackStack("db");
		transaction.commit();
	}

	/**
	 * @return Integer Array with track ID 
	 */
	private int[] getTrackIDList(double startValue, double endValue) {
		// The array is sized to every stored track and filled from the front with ids whose value
		// lies in [startValue, endValue], both ends included. Slots left unfilled stay 0. With
		// {3=0.12}, {5=0.40}, {8=0.05} and a range of 0.1 to 0.5, the result is [3, 5, 0].
		int i=0;
		int[] trackIDList=new int [trackValueList.size()];
		for (HashMap<Integer, Double> value : trackValueList) {
			for (Map.Entry<Integer, Double> valueEntry : value.entrySet()) {
				if(valueEntry.getValue()>=startValue && valueEntry.getValue()<=endValue){
					trackIDList[i]=valueEntry.getKey();
					i++;
				}
			}
		}
		return trackIDList;
	}
	/**
	 * fetch all tracks whose stored gamma value is in specified range
	 * 
	 * @return Cursor
	 */
	private Cursor fetchByValue(double startValue, double endValue) {
		// The matching ids go straight to fetchTracksByID and are not stored in idArray. A restore
		// therefore reaches the value branch and reruns the range.
		isValueSearched = true;
		isDateSearched = false;
		isSearch = false;
		idArray = null;
		return fetchTracksByID(getTrackIDList(startValue, endValue));
	}

	@Override
	public void valueSearchDone(double startValue, double endValue) {
		// Storing the range lets onSaveInstanceState save it, and with isValueSearched set,
		// maxValueForFilter leaves endValue alone.
		this.startValue = startValue;
		this.endValue = endValue;
		data = fetchByValue(startValue, endValue);
		mAdapter.clearItems();
		if (data != null) {

			data.moveToFirst();
				while (!data.isAfterLast()) {
					mAdapter.addItem("" + data.getPosition());
					data.moveToNext();
				}

		}
		mAdapter.notifyDataSetChanged();
		
	}

}
