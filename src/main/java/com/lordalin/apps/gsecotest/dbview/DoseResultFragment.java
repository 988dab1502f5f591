/*
 * Lists dose records in a list fragment, drawing on one of four sources: all records, records of
 * the sessions matched by a title search, records in a date range picked through a TimeSearchView,
 * or the records of one session when a session ID has been set. Each fetch helper closes the
 * previous cursor and resets the mode flags. The adapter is then refilled with one placeholder
 * item per cursor row, plus four leading summary rows in date mode, and getView reads the real
 * values from the cursor by position. The mode fields and dates are saved to the Bundle and
 * replayed in onCreate; with no saved state the query runs in onActivityCreated instead. Clicking
 * a dose row replaces the database container with a DoseInfoFragment for that row's doseID.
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
import com.lordalin.apps.gsecotest.dbhelper.DoseDataControl;
import com.lordalin.apps.gsecotest.dbhelper.SessionControl;
import com.lordalin.apps.gsecotest.views.CustomSearchView;
import com.lordalin.apps.gsecotest.views.TimeSearchView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DoseResultFragment extends SherlockListFragment implements TimeSearch, ResultData {

	private static final String TAG = "DoseResultFragment";
	/**
	 * Sentinel meaning no session was set; isSessionHistory compares sessionID against it, so the
	 * fragment shows all or searched records while sessionID keeps this value.
	 */
	private final int NO_FOR_HISTORY = -1;
	private CustomAdapter mAdapter;
	private TimeSearchView timeSearchView;
	private Date startDate;
	private Date endDate;
	private DoseDataControl doseController;
	/**
	 * Current result cursor shared by the list and the adapter; every fetch helper closes it
	 * before a new one is assigned, and onDestroy closes the last one.
	 */
	private Cursor data;
	private int sessionID = NO_FOR_HISTORY;
	/**
	 * True while the list shows title-search results; fetchBySessionsID sets it, and the text
	 * watcher reads it to decide what an emptied search field brings back.
	 */
	private boolean isSearch = false;
	/**
	 * Session IDs matched by the last title search, or null when no title search is active; it is
	 * saved to the Bundle and takes priority over date mode on restore.
	 */
	private int[] idArray = null;
	private boolean isDateSearched = false;
	/**
	 * Total dose for the chosen date range, shown in the first summary row and saved only when
	 * both dates exist.
	 */
	private double summaryDose = 0;
	
	/*(non-Javadoc)
	 * @see Fragment#onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mAdapter = new CustomAdapter();

		doseController = new DoseDataControl(getActivity());
		doseController.open();
		
		// Restore order: a kept title-search result wins, then a date search, then session history
		// or all records.
		if (savedInstanceState != null) {
			
			sessionID = savedInstanceState.getInt("sessionID");
			
			idArray = savedInstanceState.getIntArray("idArray");
			
			isDateSearched = savedInstanceState.getBoolean("isDateSearched");
			
			if ( idArray != null) {
				
				data = fetchBySessionsID(idArray);
				
			} else {
				
				if (isDateSearched) {
					
					// Must use the same pattern as onSaveInstanceState, or the saved strings will
					// not parse back into dates.
					SimpleDateFormat dateFormatter = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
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
					
					summaryDose = savedInstanceState.getDouble("summaryDose");
					
				} else {
					
					if(!isSessionHistory()) {
						
						data = fetchRecords();
						
					} else {
						
						data = doseController.fetchItemsForSessionID(sessionID);
						
					}
					
				}
				
			}
			
		}
		
		// Session history views get no search or time menu.
		if(!isSessionHistory()) {
		
			setHasOptionsMenu(true);
			
		}
		
	}// End onCreate
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.time_list_view_fragment,
				container, false);
		
		
		// The time picker is a separate fragment found by tag; setContext hands it this fragment
		// so it can report back through timeSearchDone, and restored dates are pushed into it.
		timeSearchView = (TimeSearchView) getFragmentManager().findFragmentByTag(
				"TimeSearchView");
	
		if(timeSearchView != null) {
			
			timeSearchView.setContext(this);
			timeSearchView.hideTimeSearch();
			
			if(startDate != null && endDate != null) {
				
				timeSearchView.setStartDate(startDate);
				timeSearchView.setEndDate(endDate);
				
			}
			
		}
		
		return view;

	}// End onCreateView

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.ListFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// On a fresh start onCreate ran no query, so the cursor is chosen here from whichever mode
		// the fields currently hold.
		if (savedInstanceState == null) {
		
			if ( idArray != null) {
				
				data = fetchBySessionsID(idArray);
				
			} else {
				
				if (isDateSearched) {
					
					data = fetchByDate(startDate, endDate);
					
				} else {
					
					if(!isSessionHistory()) {
						
						data = fetchRecords();
					}
					else {
					
						if (data != null) data.close();
						data = doseController.fetchItemsForSessionID(sessionID);
					}
					
				}
				
			}
		}

		mAdapter.clearItems();

		// In date mode four summary rows come first; for example 10 dose rows give 14 list items.
		int cellsCount = data.getCount();
		if (isDateSearched) {
			cellsCount += 4;// 4 cells more for dose, start date, end date, history button
		}

		// Items are only index strings that give the list its length; getView takes the shown
		// values from the cursor.
		for (int i = 0; i < cellsCount; i++) {

			mAdapter.addItem("" + i);

		}

		setListAdapter(mAdapter);
		

	}// End onActivityCreated()

	/*
	 * (non-Javadoc)
	 * @see ResultData#refreshData()
	 */
	@Override
	public void refreshData() {
		// Reloads only in the plain all-records mode; search, date and session views keep their
		// current cursor.
		if ( idArray == null && !isDateSearched && !isSessionHistory()) {

			data = fetchRecords();

			mAdapter.clearItems();

			data.moveToFirst();

			while (!data.isAfterLast()) {

				mAdapter.addItem("" + data.getPosition());

				data.moveToNext();

			}
		}

	}// End refreshData()

	/**
	 * @param session_id the session_id to set
	 */
	public void setSessionID(int session_id) {
		this.sessionID = session_id;
	}

	public boolean isSessionHistory() {
		return (sessionID != NO_FOR_HISTORY);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onStop()
	 */
	@Override
	public void onStop() {
		
		// Hides an open time picker so it is not left showing once this fragment stops.
		if(timeSearchView != null && timeSearchView.isRootVisible()) {
			
			timeSearchView.hideTimeSearch();
			
		}
		super.onStop();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {

		// On screens that are neither large nor xlarge the time picker fragment is removed along
		// with this view; any failure of that transaction is ignored.
		if((getResources().getConfiguration().screenLayout &
		        Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE
				&&(getResources().getConfiguration().screenLayout &
				        Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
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
	
	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// Closes the cursor before the database helper; a runtime failure is logged so the rest of
		// teardown still runs.
		try {
			
			if (data != null) data.close();
			doseController.close();
		}
		catch(RuntimeException exc) {
			
			Log.e(TAG, "Unable to close Database !!!!");
			
		}
		super.onDestroy();
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("sessionID", sessionID);
		outState.putIntArray("idArray", idArray);
		outState.putBoolean("isDateSearched", isDateSearched);
		// Takes the picker's current dates so the saved state matches what the user last set.
		if(timeSearchView != null) {
			
			startDate = timeSearchView.getStartDate();
			endDate = timeSearchView.getEndDate();
			
		}
		
		if(startDate != null && endDate != null) {
		
			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			outState.putString("startDate", dateFormatter.format(startDate));
			outState.putString("endDate", dateFormatter.format(endDate));
			outState.putDouble("summaryDose", summaryDose);
			
		} else {
			
			// Null strings tell onCreate to fall back to all records in date mode.
			outState.putString("startDate", null);
			outState.putString("endDate", null);
			
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onCreateOptionsMenu(com.actionbarsherlock.view.Menu, com.actionbarsherlock.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
		
		// The menu is built only when the host class is exactly LordalinActivity, this is not a
		// session history view and navigation index 2 is selected.
		if(getActivity().getClass().equals(LordalinActivity.class) && sessionID == NO_FOR_HISTORY) {
			
			LordalinActivity lordalin = (LordalinActivity) getActivity();
			
			if(lordalin.getSupportActionBar().getSelectedNavigationIndex() == LordalinActivity.DATABASE_TAB_INDEX) {
			
				inflater.inflate(R.menu.dose_result_menu, menu);
			
				MenuItem menuItem = menu.findItem(R.id.search_item);
				CustomSearchView searchView = (CustomSearchView) menuItem.getActionView();
				EditText searchField = searchView.getSearchField();
				searchField.setHint(R.string.search_by_session_title);
				// Each edit in the search field re-queries through searchTextWatcher.
				searchField.addTextChangedListener(searchTextWatcher);
				
			}
			
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean val = true;
		
		// The search item only focuses its field and opens the keyboard; true is returned without
		// calling super.
		if (item.getItemId() == R.id.search_item) {
			
			EditText searchField = (EditText) item.getActionView().findViewById(R.id.search_field);
			setKeyboardFocus(searchField);
			
		} else  {
			
			if(item.getItemId() == R.id.time_item) {
				
				// The time item toggles the picker: showing it returns true at once, while hiding
				// it falls through to super.
				if(!timeSearchView.isRootVisible()) {
					
					timeSearchView.showTimeSearch();
					return val;
					
				} else {
					
					timeSearchView.hideTimeSearch();
					
				}
				
			}
			
			val = super.onOptionsItemSelected(item);
			
		}
		
		return val;
		
	}
	
	/**
	 * Method to emulate touch for focus to search field and show keyboard.
	 * @param primaryTextField 
	 */
	private static void setKeyboardFocus(final EditText primaryTextField) {
		// Posts a Runnable to run 100 ms later on the calling thread's looper, then sends a
		// synthetic down and up touch at (0,0) so the field takes focus as if the user had tapped
		// it.
		new Handler().postDelayed(new Runnable() {
				
            @Override
            public void run() {

        			// Let's artificially set the onTouch focus
        			        				
        			MotionEvent motionEvent = null;
        			long currentTime = SystemClock.uptimeMillis();
        			// Set the touch at 0,0 of the EditText and send the action
        			motionEvent = MotionEvent.obtain(currentTime, currentTime,
	        			MotionEvent.ACTION_DOWN, 0, 0, 0);
	        			primaryTextField.dispatchTouchEvent(motionEvent);
	        			// Set it up for the release
	        			currentTime = SystemClock.uptimeMillis();
	        			motionEvent = MotionEvent.obtain(currentTime, currentTime,
	        			MotionEvent.ACTION_UP, 0, 0, 0);
	        			primaryTextField.dispatchTouchEvent(motionEvent); 
       
            }
        }, 100);
		
	}// End setKeyboardFocus()
	
	/*
	 * (non-Javadoc)
	 * @see TimeSearch#timeSearchDone(java.util.Date, java.util.Date)
	 */
	@Override
	public void timeSearchDone(Date startDate, Date endDate) {
		
		this.startDate = startDate;
		this.endDate = endDate;

		// fetchByDate switches to date mode and clears idArray, so a date search replaces any
		// title search.
		data = fetchByDate(startDate, endDate);
		
		summaryDose = doseController.getSummaryDose(startDate, endDate);
		
		mAdapter.clearItems();
		
		if (data != null) {

			// Four extra items for the summary rows; for example 5 doses give 9 items.
			for (int i = 0; i < data.getCount() + 4; i++) {

				mAdapter.addItem("" + i);

			}
			
		}
		
		mAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Returns the unfiltered cursor after closing the old one and clearing every search flag;
	 * callers must store the result in data.
	 */
	public Cursor fetchRecords() {
		
		if (data != null) data.close();
		isSearch = false;
		idArray = null;
		isDateSearched = false;
		
		return doseController.fetchItems();
		
	}

	private Cursor fetchBySessionsID(int[] sessionsID) {
	
		Cursor doseCursor;
		
		if (data != null) data.close();
		isSearch = true;
		isDateSearched = false;
		
		// A null or empty match list yields a null cursor, which callers check before counting
		// rows; idArray itself is left untouched here.
		if(sessionsID == null || sessionsID.length == 0) {
			
			doseCursor = null;
		
		} else {
			
			doseCursor = doseController.fetchItems(sessionsID);
			
		}
		
		return doseCursor;
		
	}
	
private Cursor fetchByDate(Date startDate, Date endDate) {
	
		// Leaves date mode on and title search off, so getView and onListItemClick apply the
		// four-row offset.
		if (data != null) data.close();
		isDateSearched = true;
		isSearch = false;
		idArray = null;
		return doseController.fetchItems(startDate, endDate);
		
	}
	
	private int[] getSessionsIDByName(String name) {
		
		// Opens a separate SessionControl for this one lookup and closes it before returning.
		SessionControl sessionController = new SessionControl(getActivity());
		sessionController.open();
		int[] ids = sessionController.getSessionsIDByName(name);
		sessionController.close();
		return ids;
		
	}

	/**
	 * listener for search Name
	 */
	TextWatcher searchTextWatcher = new TextWatcher(){
	    @Override
	    public void afterTextChanged(Editable s) {}
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after){
	    	
	    	// Outside date mode this records whether the field was already empty while a match
	    	// list was kept; a normal deletion of the last character sets isSearch to false.
	    	if(!isDateSearched) {
	    	
		    	if(s.toString().length() == 0 && idArray != null) {
		    		
		    		isSearch = true;
		    		
		    	}
		    	else {
		    	
		    		isSearch = false;
		   
		    	}
	    	}
	    	
	      }
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count){
	    	
	    	  // Any non-empty text runs a title search, which also leaves date mode, because
	    	  // fetchBySessionsID clears isDateSearched.
	    	  if(s.length() > 0) {
	    		
	    		 idArray = getSessionsIDByName(s.toString());

	    		 data = fetchBySessionsID(idArray);
	    		  
	    	  } else {
	    		  
	    		  // For an empty field: a kept match list is fetched again only when isSearch
	    		  // survived beforeTextChanged; otherwise all records return, unless a date search
	    		  // is active, in which case its cursor stays.
	    		  if(isSearch) {
	    			  
	    			  // Get origin dose cursor
	    			  data = fetchBySessionsID(idArray);

	    		  }
	    		  else if(!isDateSearched){

	    			  idArray = null;
	    			  data = fetchRecords();
	    		  }
	    		  
	    	  }
	    	  
	    	  // Rebuilds the placeholder items for the new cursor; a null cursor leaves the list
	    	  // empty.
	    	  mAdapter.clearItems();
	    	  
	    	  if( data !=null ) {

	    		  int cellsCount = data.getCount();
			      if (isDateSearched) {
					cellsCount += 4;// 4 cells more for dose, start date, end date, history button
				  }

	    		  for (int i = 0; i < cellsCount; i++) {

	    		  mAdapter.addItem("" + i);

	    		  }

	    	  	}
	    	  
	    	  mAdapter.notifyDataSetChanged();
	    	  
	      }
	  };

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// the summary rows of a date search are not doses
		if (isDateSearched && position < 4) {
			return;
		}
		
		DoseInfoFragment doseInfo = new DoseInfoFragment();
		
		if(isDateSearched) {
			 
			// Converts a list position to a cursor row; for example position 6 in date mode reads
			// row 2.
			position = position - 4;
			
		}

		data.moveToPosition(position);
		
		// The dose info screen receives only the row's doseID.
		doseInfo.setDoseID(data.getInt(data.getColumnIndex("doseID")));
		
        // Hides an open time picker so it does not stay visible while the dose info screen is
        // shown.
        if (timeSearchView != null && timeSearchView.isRootVisible()) {

            timeSearchView.hideTimeSearch();

        }
		
		int orientation = getResources().getConfiguration().orientation;
		
		// show back action button
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
	
			((LordalinActivity)getActivity()).setActionBarHomeButton(true);
			
		}
		
		// Slides the detail view in from the right; the reverse animations play when back is
		// pressed.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right,
				R.anim.slide_out_left , android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		// Added to the "db" back stack, so back returns to this list.
		transaction.replace(R.id.database_container, doseInfo,
				"DoseInfoFragment");
		transaction.addToBackStack("db");
		transaction.commit();

		
	}
	
	/**
	 * Custom Adapter.
	 * 
	 */
	private class CustomAdapter extends CustomTableAdapter {

		private LayoutInflater mInflater;
		
		/**
		 * Public Constructor
		 */
		public CustomAdapter() {

			// Needs the fragment to be attached already, because the inflater comes from
			// getActivity; onCreate builds the adapter, which meets this.
			mInflater = (LayoutInflater) DoseResultFragment.this.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		 }

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItemViewType(int)
		 */
		@Override
		public int getItemViewType(int position) {

			int viewType;

			// Only date mode has special rows: positions 0 to 2 are summary lines and position 3
			// is the history row; every other row is a dose cell.
			if (isDateSearched && position < 3) {

				// summary cell
				viewType = TableHelper.TYPE_ONE_DETAIL_LINE;

			} else if (isDateSearched && position == 3) {

				// history cell
				viewType = TableHelper.TYPE_SEPARATOR;

			} else {

				// dose data cell
				viewType = TableHelper.TYPE_DOSE_CELL;

			}

			return viewType;

		}// End getItemViewType()
		
		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The type picks both the layout to inflate and the holder fields, so a recycled view
			// is expected to match the type of the row it is reused for.
			int type = getItemViewType(position);

			TableHelper.ViewHolder holder;

			// A new view gets a holder built from the layout of its type and stored as its tag, so
			// later reuse skips the view lookups.
			if (convertView == null) {

				// The view is not a recycled one: we have to inflate
				holder = new TableHelper.ViewHolder();

				convertView = TableHelper.getConvertView(type, mInflater);

				holder = TableHelper.setupHolder(holder, convertView, type);

				convertView.setTag(holder);

			} else {

				// View is a recycled one : take it
				holder = (TableHelper.ViewHolder) convertView.getTag();
			}

			if (isDateSearched && (position < 4)) {

				// Bind the data efficiently with the holder
				switch (position) {// 4 summary cells
				case 0:

					holder.mainText.setText(R.string.accumulated_dose_db_title);
					
					// Three decimals plus the unit; for example 0.1234 is shown as 0.123 followed
					// by the unit string.
					holder.mainValueText.setText(String.format("%.3f %s", 
	    		    		   summaryDose, 
	    		    		   getResources().getString(R.string.unit_type_dose)));
					break;
				case 1:

					holder.mainText.setText(R.string.begint_cell_title);

					// Summary dates show time first, unlike the pattern used for saving.
					SimpleDateFormat dateFormatter = new SimpleDateFormat(
							"HH:mm yyyy/MM/dd");

					holder.mainValueText.setText(dateFormatter.format(startDate));

					break;
				case 2:

					holder.mainText.setText(R.string.end_cell_title);

					dateFormatter = new SimpleDateFormat("HH:mm yyyy/MM/dd");

					holder.mainValueText.setText(dateFormatter.format(endDate));

					break;
				// The history row sets only its title; it is never passed to the dose detail
				// screen, because clicks on positions below 4 return early.
				case 3:

					// Set history button
					holder.mainText.setText(R.string.session_history_title);
					
					break;
				default:

				}

			} else {
				
				// Removes the four summary rows so dose rows line up with the cursor rows.
				if (isDateSearched) {
					// Decrease position for fixed dates cells offset
					position = position - 4;

				}

				// If the move fails, the view keeps whatever text it already had.
				if (data.moveToPosition(position)) {

					// ============= Dose ===========
					double doseValue = data
							.getDouble(data.getColumnIndex("doseValue"));

					holder.mainText.setText(String.format(
							"%.3f %s", 
							doseValue,
							getActivity().getResources().getString(R.string.unit_type_dose)));

					// ============= Threshold ===========

					double thresholdValue = data
							.getDouble(data.getColumnIndex("thresholdValue"));
					
					holder.thresholdText.setText(String.format("%s: %.3f", 
							   getActivity().getResources().getString(
							   R.string.threshold_level),
							   thresholdValue
							   ));

					// ============= time ===========
					
					String dateTime = data.getString(data
							.getColumnIndex("doseDateTime"));
					
					holder.timeText.setText(dateTime);

					// ============= session ===========
					
					int session_id = data.getInt(data.getColumnIndex("sessionID"));
					
					// Session IDs are zero-padded to six digits; for example 42 becomes 000042.
					holder.sessionText.setText(String.format(
							"%s: %06d", 
							getActivity().getResources().getString(R.string.session_title), 
							session_id
							));
					
				}

			}
		
			return convertView;
		}

	}
	
}// End DoseResultFragment
