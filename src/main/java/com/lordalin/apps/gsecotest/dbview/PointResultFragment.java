/*
 * Shows database points in a list, narrows it by name or number from an action-bar search field,
 * opens a point's details on tap, and puts the listed points on the map. The cursor `data` holds
 * the current rows and `idArray` holds the point ids of the active search, or null for the full
 * list. Adapter items are only row positions, and `getView` reads the row at that position from
 * `data`, so every refetch must be followed by rebuilding the items. The controller is opened in
 * `onCreate` before any fetch and closed in `onDestroy`.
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
import com.lordalin.apps.gsecotest.dbhelper.PointDataControl;
import com.lordalin.apps.gsecotest.views.CustomSearchView;

/*
 * Классы фрагментов, отображающих результаты запросов к базе данных имеют схожую структуру:
 * 1 - созданы пользовательские адаптеры CustomAdapter, расширяющие CustomTableAdapter
 * 2 - созданы компоненты поиска (searchTextWatcher)
 * 3 - созданы контроллеры, обеспечивающие доступ к базе данных
 * 4 - созданы функции поиска и выборки записей из базы данных (getPointsId, fetchPoints...)
 * 5 - при инициализации фрагмента производится выборка записей в Cursor 
 * 6 - при обновлении базы данных данные перечитываются, если выборка не ограничена идентификаторами (idArray)
 * 7 - в функцию onListItemClick добавлена обработка нажатия на пункт в списке
 *  */

public class PointResultFragment  extends SherlockListFragment implements ResultData {
	private static final String TAG="PointResultFragment";
	private boolean isSearch = false;
	
	/**
	 * Null means the unfiltered list; a restored non-null array keeps the saved search after
	 * recreation.
	 */
	private int[] idArray; // массив для выборки данных
	TextWatcher searchTextWatcher = new TextWatcher(){
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.d(TAG, "onTextChange");
			// A search with no match gives a null `idArray` and a null cursor, so the list ends up
			// empty.
			if (s.length() > 0)	{
				idArray = getPointsId(s.toString());
				data = fetchPointsByID(idArray);
			} else {
				// Only an empty-to-empty change with a search already active keeps that search.
				// Clearing typed text, for example "ab" to "", drops `idArray` and shows all
				// points.
				if (isSearch) {
					data = fetchPointsByID(idArray);
				} else {
					idArray = null;
					data = fetchPoints();
				}
			}
			mAdapter.clearItems();
			if (data != null)	{
				data.moveToFirst();
				while (!data.isAfterLast())	{
					// The item is the row position as text, which `getView` uses to move the
					// cursor.
					mAdapter.addItem("" + data.getPosition());
					data.moveToNext();
				}
			}
			mAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Records whether the text was already empty while a search was active, for the
			// empty-text branch of `onTextChanged`.
			if (s.toString().length() == 0 && idArray != null) isSearch = true;
			else isSearch = false;
			
		}
	};
	
	private PointDataControl pointController;
	private Cursor data; 
	private CustomAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new CustomAdapter();
		pointController = new PointDataControl(getActivity());		
		pointController.open();
		// On recreation the rows are fetched here; on a first start `onActivityCreated` fetches
		// them.
		if (savedInstanceState != null){
			idArray = savedInstanceState.getIntArray("idArray");
			if (idArray != null)	{
				data = fetchPointsByID(idArray);
			} else data = fetchPoints();
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			return inflater.inflate(R.layout.list_view_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState == null) {
			if (idArray != null)	{
				data = fetchPointsByID(idArray);
			} else data = fetchPoints();
		}
		mAdapter.clearItems();
		data.moveToFirst();
		while (!data.isAfterLast())	{
			mAdapter.addItem("" + data.getPosition());
			data.moveToNext();
		}
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onDestroy() {
		// The cursor is closed before the controller it came from; a failure is only logged.
		try	{
			if (data != null) data.close();
			pointController.close();
		} catch (RuntimeException e) {
			Log.e(TAG, "Unable to close Database !!!!");
		}
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null array is saved as well, so restoring gives the full list again.
		outState.putIntArray("idArray", idArray);
	}
	
	@Override
	public void refreshData() {
		// A list limited to search ids is left as it is; only the full list is reloaded.
		if (idArray == null) {
			data = fetchPoints();
			mAdapter.clearItems();
			data.moveToFirst();
			while (!data.isAfterLast())	{
				mAdapter.addItem("" + data.getPosition());
				data.moveToNext();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LordalinActivity lordalin = (LordalinActivity) getActivity();
		// The menu is added only while the database tab is selected in the action bar navigation.
		if (!(lordalin.getSupportActionBar().getSelectedNavigationIndex() == LordalinActivity.DATABASE_TAB_INDEX)) return;
		inflater.inflate(R.menu.point_result_menu, menu);
		MenuItem item = menu.findItem(R.id.search_item);
		CustomSearchView searchView = (CustomSearchView) item.getActionView();
		EditText searchField = searchView.getSearchField();
		searchField.setHint(R.string.search_by_name);
		// Each typed change reaches the fragment through this watcher.
		searchField.addTextChangedListener(searchTextWatcher);
		super.onCreateOptionsMenu(menu, inflater);
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.search_item) {
			EditText searchField = (EditText) item.getActionView().findViewById(R.id.search_field);
			setKeyboardFocus(searchField);
			return true;
		} else if (item.getItemId() == R.id.show_on_map) {
			showOnMap();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}	
	/**
	 * After 100 ms on the calling thread's looper, sends a synthetic touch down and up at (0, 0)
	 * so the field reacts as if tapped.
	 */
	private static void setKeyboardFocus(final EditText primaryTextField) {
    	final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
	        			MotionEvent.ACTION_DOWN, 0, 0, 0));
	        	primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
	        			MotionEvent.ACTION_UP, 0, 0, 0));
	        }
    	}, 100);
	}
	
	public void showOnMap(){
		if (data == null) {
			Toast.makeText(getActivity(), R.string.point_has_no_coords, Toast.LENGTH_SHORT).show();
		} else {
			LordalinActivity mainActivity = (LordalinActivity) getActivity();
			MapFragmentAPI2 mapFragment = mainActivity.getMapFragmentAPI2();
			MeasurementControl measurementController = new MeasurementControl(getActivity());
			measurementController.open();
			double latitude, longitude;
			boolean hasDataToShow = false;
			// Old markers are cleared only when the first point to show is found, so if no point
			// qualifies the map keeps its markers and a toast is shown. For rows A (0, 0), B (10,
			// 20), C (0, 0), A is skipped, B clears the markers and is shown, and C is shown as
			// the last row.
			data.moveToFirst();
			while (!data.isAfterLast()){
				latitude = data.getDouble(data.getColumnIndex("coordsLatitude"));
				longitude = data.getDouble(data.getColumnIndex("coordsLongitude"));
				
				// A point at exactly (0, 0) counts as having no coordinates. A point with just one
				// of the two values non-zero is still shown. The last row goes to the map even
				// without coordinates once a point is shown, so that it closes the batch.
				if ((latitude != 0) || (longitude != 0) || (hasDataToShow && data.isLast())){
					if (!hasDataToShow){
						// маркеры от предыдущего запроса удалить
						mapFragment.deleteAllMarkers();
						hasDataToShow = true;
					}
					String comment = data.getString(data.getColumnIndex("textComment"));
					if (comment == null) comment = "";
					int pointID = data.getInt(data.getColumnIndex("pointID"));
					String pointName = data.getString(data.getColumnIndex("pointName"));
					// The last measurement of each point supplies its value, radiation type, time
					// and error.
					MeasurementData tempData = measurementController.getLastMeasurement(pointID);
					mapFragment.showPoint(
							pointID, 
							pointName,
							tempData.pointValue, 
							tempData.radiationType, 
							tempData.pointDateTime, 
							latitude, 
							longitude, 
							tempData.statisticalError.intValue(), 
							comment, 
							data.isLast());
				}					
				data.moveToNext();
			}
			measurementController.close();
			if (hasDataToShow) mainActivity.showMap();
			else Toast.makeText(getActivity(), R.string.point_has_no_coords, Toast.LENGTH_SHORT).show();
		}
	}
	
	// Each fetch replaces data, so the cursor it held is closed first.
	private Cursor fetchPoints(){ 
		if (data != null) data.close();
		return pointController.fetchItems(0,null); 
	}
	
	private Cursor fetchPointsByID(int[] idArray){		
		if (data != null) data.close();
		Cursor tempCursor = null;
		// The ids become one comma-separated argument, for example {3, 7, 12} gives "3, 7, 12"; a
		// null or empty array returns a null cursor.
		if ((idArray != null) && (idArray.length != 0)) {
			String queryString = "";
			for (int i = 0; i < idArray.length; i++) {
				if (queryString.length() != 0) queryString +=", ";
				queryString += Integer.toString(idArray[i]);
			}
			tempCursor = pointController.fetchItems(1, new String[] {queryString});
		}
		return tempCursor;
	}
	
	// поиск ID точек по имени или номеру
	private int[] getPointsId(String filter){
		Cursor resultCursor;
		int[] resultArray;
		// A filter that is not a whole number becomes -1. For example "42" sends {"42", "42"} and
		// "Ab" sends {"Ab", "-1"}, so one query matches by name and by number.
		int intFilter = -1;
		try{
			intFilter = Integer.parseInt(filter);
		} catch (NumberFormatException e) {
			intFilter = -1;
		} finally {	
			resultCursor = pointController.fetchItems(3, new String[] {filter, Integer.toString(intFilter)});
			
			//пустой курсор означает, что ничего не найдено 
			resultCursor.moveToFirst();
			if (resultCursor.getCount() == 0) resultArray = null;
			else {
				resultArray = new int[resultCursor.getCount()];
				resultCursor.moveToFirst();
				while (!resultCursor.isAfterLast())	{
					// The row position is the array index, so ids keep the cursor's order.
					resultArray[resultCursor.getPosition()] = resultCursor.getInt(resultCursor.getColumnIndex("pointID"));
					resultCursor.moveToNext();
				}
			}
			resultCursor.close();
		}
		return resultArray;		
	}
	
	/**
	 * Builds rows from the outer cursor by position rather than storing point data in its items.
	 */
	private class CustomAdapter extends CustomTableAdapter{
		private LayoutInflater mInflater;
		
		public CustomAdapter(){
			super();
			// Built in `onCreate`, when the fragment already has its activity.
			mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position) {
			// Every row uses the point cell layout.
			return TableHelper.TYPE_POINT_CELL;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TableHelper.ViewHolder holder;
			int rType = getItemViewType(position);
			
			// A new row view stores its holder as its tag so a recycled view can reuse it.
			if (convertView == null){
				holder = new TableHelper.ViewHolder();
				convertView = TableHelper.getConvertView(rType, mInflater);
				holder = TableHelper.setupHolder(holder, convertView, rType);
				convertView.setTag(holder);
			} else {
				holder = (TableHelper.ViewHolder) convertView.getTag();
			}
			
			// When the cursor is null or the position is out of range, a recycled view keeps its
			// previous text.
			if ((data != null) && data.moveToPosition(position)){
				holder.mainText.setText(data.getString(data.getColumnIndex("pointName")));
				// The id is zero-padded to six digits, for example 42 gives "000042".
				holder.detailText.setText(String.format("%06d", data.getInt(data.getColumnIndex("pointID"))));
			}
			return convertView;
		}
	}
			
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// In landscape the action bar home button is enabled while the details are shown.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			((LordalinActivity)getActivity()).setActionBarHomeButton(true);
		PointInfoFragment pointInfo = new PointInfoFragment();
		// The clicked position is also the cursor row, since items are built from positions.
		data.moveToPosition(position);
		pointInfo.setPointID(data.getInt(data.getColumnIndex("pointID")));
		FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
		fTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		fTransaction.replace(R.id.database_container, pointInfo, "PointInfoFragment");
		// Adding to the back stack lets Back return from the details to this list.
		fTransaction.addToBackStack("db");
		fTransaction.commit();
	}	
}
