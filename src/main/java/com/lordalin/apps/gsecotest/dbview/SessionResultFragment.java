/*
 * Shows stored measurement sessions as a list in one of three modes: all sessions, sessions
 * matching a typed name (idArray set), or sessions within a date range (isDateSearched set), where
 * four header rows for dose, start, end and a separator come before the sessions. Each fetch
 * method closes the previous cursor and resets the mode flags, so data matches the current mode.
 * updateListView then fills the adapter with one placeholder per row, and getView reads the real
 * values from the cursor by position. The mode and range survive recreation through
 * onSaveInstanceState and onCreate, while onActivityCreated does the first fetch on a fresh start,
 * and the time picker reports back through timeSearchDone.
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
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbhelper.DoseDataControl;
import com.lordalin.apps.gsecotest.dbhelper.SessionControl;
import com.lordalin.apps.gsecotest.views.CustomSearchView;
import com.lordalin.apps.gsecotest.views.TimeSearchView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SessionResultFragment extends SherlockListFragment implements
		TimeSearch, ResultData {

	/**
	 * Session IDs of the current name search; null when no name search is active.
	 */
	private int[] idArray;
	/**
	 * Marks that the search field was empty while a name search result was shown, so an edit that
	 * leaves it empty reloads that result instead of all records.
	 */
	private boolean isSearch = false;
	private boolean isDateSearched = false;
	private CustomAdapter mAdapter;
	/**
	 * Current cursor, owned by this fragment and closed by each fetch method and in onDestroy;
	 * null after a name search that found no IDs.
	 */
	private Cursor data;
	private SessionControl sessionController;
	private TimeSearchView timeSearchView;
	/**
	 * Bounds of the date search, pushed into the time search view and read back from it when state
	 * is saved.
	 */
	private Date startDate, endDate;
	private static final String TAG = "SessionResultFragment";
	/**
	 * Total dose over the searched range, shown in header row 0; only meaningful in date mode.
	 */
	private double summaryDose = 0.0d;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new CustomAdapter();
		// The controller stays open for the fragment's lifetime and is closed in onDestroy.
		sessionController = new SessionControl(getActivity());
		sessionController.open();
		
		// On recreation the mode is restored and the data fetched here; a fresh start leaves data
		// null until onActivityCreated.
		if (savedInstanceState != null) {
			idArray = savedInstanceState.getIntArray("idArray");
			isDateSearched = savedInstanceState.getBoolean("isDateSearched");
			if (idArray != null) {
				data = fetchBySessionsID(idArray);
			} else if (isDateSearched) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss");
				// Dates were saved with this same pattern; a missing date makes getString return
				// null, parse then throws NullPointerException and the list falls back to all
				// records.
				try {
					startDate = dateFormatter.parse(savedInstanceState
							.getString("startDate"));
					endDate = dateFormatter.parse(savedInstanceState
							.getString("endDate"));
					data = fetchByDate(startDate, endDate);
				} catch (ParseException e) {
					e.printStackTrace();
					data = fetchAllRecords();
				} catch (NullPointerException e) {
					data = fetchAllRecords();
				}
				
				// Restored only in date mode because onSaveInstanceState writes it only when both
				// dates exist.
				summaryDose =  savedInstanceState.getDouble("summaryDose");
			} else {
				data = fetchAllRecords();
			}
		}

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.time_list_view_fragment,
				container, false);
		// The time search fragment must already be registered under this tag; this fragment
		// becomes its callback target, and the picker starts hidden.
		timeSearchView = (TimeSearchView) getFragmentManager()
				.findFragmentByTag("TimeSearchView");
		timeSearchView.setContext(this);
		timeSearchView.hideTimeSearch();
		
		// A restored range is pushed into the picker so it shows the searched dates again.
		if (startDate != null && endDate != null) {
			timeSearchView.setStartDate(startDate);
			timeSearchView.setEndDate(endDate);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Fresh start: onCreate did not fetch, so the source is chosen from whichever mode fields
		// are set, normally none, which gives all records.
		if (savedInstanceState == null) {
			if (idArray != null) {
				data = fetchBySessionsID(idArray);
			} else if (isDateSearched) {
				data = fetchByDate(startDate, endDate);
			} else {
				data = fetchAllRecords();
			}
		}
		
		updateListView();
		
		setListAdapter(mAdapter);
	}

	@Override
	public void refreshData() {
		// Only the unfiltered list is reloaded; an active name or date search keeps its cursor.
		if (idArray == null && !isDateSearched) {
			data = fetchAllRecords();
			updateListView();
		}
	}
	
	// fill the adapter with one placeholder item per row
	private void updateListView() {
		mAdapter.clearItems();

		// With null data, as after an empty name search, the adapter is left empty.
		if (data != null) {
			int size;

			// Example: a date search matching 5 sessions yields 9 rows, rows 0 to 3 being headers
			// and row 4 showing cursor row 0.
			if (isDateSearched)
				size = data.getCount() + 4;//plus dose, start, end and separator cells
			else
				size = data.getCount();

			for (int i = 0; i < size; i++) {
				mAdapter.addItem("" + i);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		// The time search fragment is removed along with this view only on screens below the large
		// size class; any failure of that transaction is ignored.
		int screenSize = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE
				&& screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE) { // for
																			// phone
																			// needed
			try {
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.remove(timeSearchView);
				transaction.commit();
			} catch (Exception e) {

			}
		}

		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		try {
			// Close errors are logged rather than thrown, so super.onDestroy still runs.
			if (data != null) data.close();
			sessionController.close();
		} catch (RuntimeException e) {
			Log.e(TAG, "Unable to close Database !!!!");
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntArray("idArray", idArray);
		outState.putBoolean("isDateSearched", isDateSearched);
		// Takes the dates currently set in the picker, which may differ from the last searched
		// range.
		if (timeSearchView != null) {
			startDate = timeSearchView.getStartDate();
			endDate = timeSearchView.getEndDate();
		}
		// Uses the pattern onCreate parses; absent dates are stored as null so the restore path
		// falls back to all records.
		if (startDate != null && endDate != null) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			outState.putString("startDate", dateFormatter.format(startDate));
			outState.putString("endDate", dateFormatter.format(endDate));
			outState.putDouble("summaryDose", summaryDose);
		} else {
			outState.putString("startDate", null);
			outState.putString("endDate", null);	
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LordalinActivity lordalin = (LordalinActivity) getActivity();
		// The search menu is added only when the database tab is selected in the action bar
		// navigation.
		if (lordalin.getSupportActionBar().getSelectedNavigationIndex() == LordalinActivity.DATABASE_TAB_INDEX) {
			inflater.inflate(R.menu.search_with_time_menu_under_11, menu);
			MenuItem menuItem = menu.findItem(R.id.search_item);
			CustomSearchView searchView = (CustomSearchView) menuItem
					.getActionView();
			EditText searchField = searchView.getSearchField();
			searchField.setHint(R.string.search_by_name);
			// Every edit of the field goes through searchTextWatcher, which refetches and redraws
			// the list.
			searchField.addTextChangedListener(searchTextWatcher);

			super.onCreateOptionsMenu(menu, inflater);
		}
	}
	
	/**
	 * Turns search field edits into fetches: non-empty text runs a name search, which also leaves
	 * date mode; empty text returns to all records unless a date search is active or isSearch
	 * keeps the previous name result.
	 */
	TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (s.length() > 0) {
				// Each typed letter repeats the lookup with the whole current text, replacing
				// idArray and the cursor.
				idArray = sessionController.getSessionsIDByName(s.toString());
				data = fetchBySessionsID(idArray);
			} else if (isSearch) {
				data = fetchBySessionsID(idArray);
			} else if (!isDateSearched) {
				idArray = null;
				data = fetchAllRecords();
			}

			updateListView();

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

			// In date mode isSearch stays false as set by fetchByDate, so an empty field leaves
			// the date result untouched.
			if (!isDateSearched) {
				if (s.toString().length() == 0 && idArray != null) {
					isSearch = true;
				} else {
					isSearch = false;
				}
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;

		if (item.getItemId() == R.id.search_item) {
			View searchView = item.getActionView();
			EditText searchField = (EditText) searchView
					.findViewById(R.id.search_field);
			// The field is focused by a delayed synthetic tap.
			setKeyboardFocus(searchField);
		} else if (item.getItemId() == R.id.time_item) {
			// The time item toggles the picker between shown and hidden.
			if (timeSearchView.isRootVisible()) { 
				timeSearchView.hideTimeSearch();
			} else {
				timeSearchView.showTimeSearch();
			}
		} else {
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	/**
	 * Posts through a Handler on the calling thread's looper, after 100 ms, a touch down and up at
	 * the field's top-left corner, so the field reacts as if tapped.
	 */
	private static void setKeyboardFocus(final EditText primaryTextField) {
		final Handler handler = new Handler();

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				primaryTextField.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0));
				primaryTextField.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 100);
	}

	/**
	 * Each fetch method resets the mode flags to match the cursor it returns, and closes the
	 * cursor in data that it replaces.
	 */
	public Cursor fetchAllRecords() {
		if (data != null) data.close();
		isSearch = false;
		idArray = null;
		isDateSearched = false;
		// Returns all sessions; the caller stores the cursor in data.
		return sessionController.fetchItems();
	}

	/**
	 * Returns null for a null or empty ID array, which updateListView shows as an empty list; the
	 * flags switch to name search mode either way.
	 */
	private Cursor fetchBySessionsID(int[] sessionsID) {
		if (data != null) data.close();
		isSearch = true;
		isDateSearched = false;
		if (sessionsID == null || sessionsID.length == 0)
			return null;
		else
			return sessionController.fetchItems(sessionsID);
	}

	/**
	 * Opens a separate dose controller for each call, and getView calls this once per session row
	 * it binds.
	 */
	private double getAccumulatedDose(int sessionID) {
		DoseDataControl doseController = new DoseDataControl(getActivity());
		doseController.open();
		
		double dose = doseController.getAccumulatedDose(sessionID);
		
		doseController.close();
		
		return dose;
	}

	/**
	 * Called by the time search view with the chosen range; the summary dose for the same range is
	 * computed before the list is rebuilt, since header row 0 shows it.
	 */
	@Override
	public void timeSearchDone(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
		data = fetchByDate(this.startDate, this.endDate);
		summaryDose = sessionController.getSummaryDose(this.startDate,	this.endDate);
		updateListView();
	}

	/**
	 * Closes the old cursor and clears the name search state so that only date mode is active.
	 */
	private Cursor fetchByDate(Date startDate, Date endDate) {
		if (data != null) data.close();
		isDateSearched = true;
		isSearch = false;
		idArray = null;
		return sessionController.fetchItems(startDate, endDate);
	}
	
	/**
	 * Custom adapter for session result.
	 */
	private class CustomAdapter extends CustomTableAdapter {

		private LayoutInflater mInflater;

		public CustomAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * In date mode rows 0 to 2 are one-detail header lines and row 3 is the separator; every
		 * other row, and every row outside date mode, is a session cell.
		 */
		@Override
		public int getItemViewType(int position) {
			return (isDateSearched && position < 3) ? TableHelper.TYPE_ONE_DETAIL_LINE : 
						(isDateSearched && position == 3) ? TableHelper.TYPE_SEPARATOR : TableHelper.TYPE_SESSION_CELL;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			TableHelper.ViewHolder holder;

			// A recycled view carries the holder built for its type, so the holder fields match
			// the type returned above.
			if (convertView == null) {
				holder = new TableHelper.ViewHolder();
				convertView = TableHelper.getConvertView(type, mInflater);
				holder = TableHelper.setupHolder(holder,
						convertView, type);
				convertView.setTag(holder);
			} else {
				holder = (TableHelper.ViewHolder) convertView.getTag();
			}

			int index;
			
			if (isDateSearched && position < 4) {
				switch (position) {
				case 0:// summary dose:
					holder.mainText.setText(R.string.accumulated_dose_db_title);
					holder.mainValueText.setText(String.format("%.3f %s", summaryDose, 
							getResources().getString(R.string.unit_type_dose)));
					break;
				case 1:// start time:
					holder.mainText.setText(R.string.begint_cell_title);				
					SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm yyyy/MM/dd");
					holder.mainValueText.setText(dateFormatter.format(startDate));
					break;
				case 2:// end time:
					holder.mainText.setText(R.string.end_cell_title);				
					dateFormatter = new SimpleDateFormat("HH:mm yyyy/MM/dd");
					holder.mainValueText.setText(dateFormatter.format(endDate));
					break;
				case 3:
					holder.mainText.setText(R.string.session_history_title);
					break;
				default:

					break;
				}
			} else {
				// In date mode the cursor row is the list position minus the four header rows.
				index = isDateSearched ? position - 4 : position;

				// If the cursor cannot move to the index, the recycled view keeps its previous
				// texts.
				if (data.moveToPosition(index)) {					
					holder.mainText.setText(getSessionName());
					holder.mainValueText.setText(String.format("%.3f %s", 
							getAccumulatedDose(data.getInt(data.getColumnIndex("sessionID"))),
							getActivity().getResources().getString(R.string.unit_type_dose)));
					holder.sessionId.setText(String.format("%s: %06d", 
							getActivity().getResources().getString(R.string.session_number),
							data.getInt(data.getColumnIndex("sessionID"))));
					holder.accumulationTimeText.setText(getAccumulationTimeText());
					holder.startTimeText.setText(getActivity().getResources().getString(R.string.begint_cell_title) 
							+ ": " + data.getString(data.getColumnIndex("startDateTime")));
					
					// A null end time is shown as a dash.
					String endDate = data.getString(data.getColumnIndex("endDateTime"));
					holder.endTimeText.setText(getActivity().getResources().getString(R.string.end_cell_title) 
							+ ": " + ((endDate == null) ? "-" : endDate));
				}
			}

			return convertView;
		}
		
		/**
		 * Labels the session whose ID is saved in settings as the current one; otherwise uses its
		 * stored name, or an empty string when it has none.
		 */
		private String getSessionName() {
			return (data.getInt(data.getColumnIndex("sessionID"))
					== SettingsSupport.getSessionID(getActivity())) ? getResources().getString(R.string.current_session) : 
						(data.getString(data.getColumnIndex("sessionName")) != null) ?  
								data.getString(data
								.getColumnIndex("sessionName")) : "";
		}
		
		/**
		 * Parses both timestamps with the storage pattern, and a session without an end time is
		 * measured up to now. Example: 3725 seconds gives 1 h, 2 min and 5 s, shown as 01:02:05; a
		 * parse failure leaves 00:00:00.
		 */
		private String getAccumulationTimeText() {
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date startDate, endDate;
			int hours = 0, minutes = 0, seconds = 0;
			try {
				String startDateString = data.getString(data.getColumnIndex("startDateTime"));
				String endDateString = data.getString(data.getColumnIndex("endDateTime"));
				startDate = dateFormatter.parse(startDateString);
				endDate =  (endDateString != null) ? dateFormatter.parse(endDateString) : new Date();
				long duration  = endDate.getTime() - startDate.getTime();			
		    	long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(duration);		    	
				hours = (int) (diffInSeconds / 60 / 60); 
				minutes = (int) ((diffInSeconds / 60 ) % 60);
				seconds = (int) (diffInSeconds - ((hours * 60 * 60) + (minutes * 60)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			return String.format("%s: %02d:%02d:%02d", getActivity().getResources().getString(R.string.accumulation_time_cell_title),
					hours, minutes, seconds);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		// header rows of a date search are not sessions
		if (isDateSearched && pos < 4) {
			return;
		}

		// In landscape the action bar home button is turned on before the details are shown.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((LordalinActivity) getActivity()).setActionBarHomeButton(true);
		}

		FragmentTransaction transaction;
		SessionInfoFragment sessionInfo = new SessionInfoFragment();
		int index;

		// Same position-to-cursor mapping as in getView.
		index = isDateSearched ? pos - 4 : pos;

		data.moveToPosition(index);
		sessionInfo.setSessionID(data.getInt(data
				.getColumnIndex("sessionID")));

		// Replaces the list in the database container with the session details; the back stack
		// entry lets back return to this list.
		transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right,
				R.anim.slide_out_left, android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		transaction.replace(R.id.database_container, sessionInfo,
				"SessionInfoFragment");
		transaction.addToBackStack("db");
		transaction.commit();
	}

}
