/*
 * Shows the stored points from `fetchItemsWithoutTrackPoints` as a searchable list, and opens
 * `CreateNewPointActivity` for the row the user taps. onCreate opens the `PointDataControl` and
 * loads a cursor into the shared field `data`, restoring an earlier search's ID array if one was
 * saved. It then adds one placeholder item per cursor row to `CustomAdapter`, whose getView reads
 * each row's "pointName" from `data` by position. The search watcher swaps `data` and refills the
 * adapter together, so list positions keep matching cursor rows. When the child activity returns
 * `EXIT_RESULT_CODE`, this activity passes it up and finishes.
 */
package com.lordalin.apps.gsecotest.dbrecord;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbhelper.PointDataControl;
import com.lordalin.apps.gsecotest.dbview.CustomTableAdapter;
import com.lordalin.apps.gsecotest.dbview.TableHelper;
import com.lordalin.apps.gsecotest.views.CustomSearchView;

import java.util.Date;

public class ChoicePointActivity extends SherlockListActivity {
	/**
	 * When the child activity returns this code, it is passed on to this activity's caller and
	 * this activity closes.
	 */
	private static final int EXIT_RESULT_CODE = 2;

	public static final String TAG = "ChoicePointActivity";

	private PointDataControl pointController; // data base controller

	private Cursor data;
	private CustomAdapter mAdapter;
	/**
	 * Holds the pointID values matched by the current search, or null when nothing is searched or
	 * nothing matched; it is saved in the instance state so a recreated activity shows the same
	 * filtered list.
	 */
	private int[] idArray;

	/**
	 * These fields are copied from the launching intent and forwarded unchanged to
	 * `CreateNewPointActivity` when a row is tapped.
	 */
	private double pointValue = 0d;
	private double statisticalError = 0d;
	private String radiationType = null;
	private double coordsLatitude = 0d;
	private double coordsLongitude = 0d;
	private String deviceType = null;
	private String serialNumber = null;
	private double thresholdValue = 0d;
	private boolean reliableInformation = false;
	private Date pointDateTime = null;

	/**
	 * True while the search text is non-empty; together with idArray it decides which cursor
	 * onCreate loads.
	 */
	private boolean isSearch = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsSupport.changeLocalization(getBaseContext());
		setContentView(R.layout.list_view_fragment);
		mAdapter = new CustomAdapter();
		// Without extras only the date gets a value (now), because the click listener calls
		// `pointDateTime.getTime()`; the other fields keep their defaults.
		if (getIntent().getExtras() != null) {
			getIntentValues();
		} else {
			pointDateTime = new Date();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		pointController = new PointDataControl(this);
		// The controller must be open before any fetch below; it is closed in onDestroy.
		pointController.open();
		if (savedInstanceState != null) {
			isSearch = savedInstanceState.getBoolean("isSearch");
			idArray = savedInstanceState.getIntArray("idArray");
		}
		// A saved search with no matches leaves idArray null, so the full list is loaded instead
		// of an empty one.
		if (isSearch && idArray != null) {
			data = fetchPointsByID(idArray);
		} else {
			data = fetchPoints();
		}
		// Adapter items are only position strings; the visible text comes from the cursor in
		// getView, so the item count must equal the row count.
		data.moveToFirst();
		while (!data.isAfterLast()) {
			mAdapter.addItem("" + data.getPosition());
			data.moveToNext();
		}
		// setting created adapter on list view
		setListAdapter(mAdapter);
		ListView mainList = (ListView) findViewById(android.R.id.list);
		mainList.setOnItemClickListener(tableClickListener);

	}

	private void getIntentValues() {
		pointValue = getIntent().getExtras().getDouble("pointValue");
		statisticalError = getIntent().getExtras().getDouble("statisticalError");
		radiationType = getIntent().getExtras().getString("radiationType");
		coordsLatitude = getIntent().getExtras().getDouble("coordsLatitude");
		coordsLongitude = getIntent().getExtras().getDouble("coordsLongitude");
		deviceType = getIntent().getExtras().getString("deviceType");
		serialNumber = getIntent().getExtras().getString("serialNumber");
		reliableInformation = getIntent().getExtras().getBoolean("reliableInformation");
		// A missing key gives 0 here, which becomes the epoch time.
		pointDateTime = new Date(getIntent().getExtras().getLong("pointDateTime"));
		thresholdValue = getIntent().getExtras().getDouble("thresholdValue");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		pointController.close();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isSearch", isSearch);
		outState.putIntArray("idArray", idArray);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.search_menu_under_11, menu);
		MenuItem menuItem = menu.findItem(R.id.search_item);
		CustomSearchView searchView = (CustomSearchView) menuItem.getActionView();
		EditText searchField = searchView.getSearchField();
		searchField.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				// The old cursor is closed before the field is replaced.
				if (data != null) {
					data.close();
				}
				// Any non-empty text counts as a search; with no match, idArray and data both
				// become null and the list is emptied.
				if (s.length() > 0) {
					isSearch = true;
					idArray = getPointsId(s.toString());
					data = fetchPointsByID(idArray);
				} else {
					isSearch = false;
					idArray = null;
					data = fetchPoints();
				}
				// Clearing before refilling keeps adapter positions equal to positions in the new
				// cursor.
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
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == android.R.id.home) {
			super.onBackPressed();
		} else if (item.getItemId() == R.id.search_item) {
			// The search field gets focus through a simulated tap rather than a direct call.
			EditText searchField = (EditText) item.getActionView().findViewById(R.id.search_field);
			setKeyboardFocus(searchField);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	AdapterView.OnItemClickListener tableClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent createNewPoint = new Intent(ChoicePointActivity.this, CreateNewPointActivity.class);
			createNewPoint.putExtra("isFromChoiceActivity", true);
			// The clicked list position is used as the cursor position, which holds because items
			// were added one per row in cursor order.
			data.moveToPosition(position);
			createNewPoint.putExtra("pointID", data.getInt(data.getColumnIndex("pointID")));
			createNewPoint.putExtra("pointValue", pointValue);
			createNewPoint.putExtra("statisticalError", statisticalError);
			createNewPoint.putExtra("radiationType", radiationType);
			createNewPoint.putExtra("coordsLatitude", coordsLatitude);
			createNewPoint.putExtra("coordsLongitude", coordsLongitude);
			createNewPoint.putExtra("deviceType", deviceType);
			createNewPoint.putExtra("serialNumber", serialNumber);
			createNewPoint.putExtra("reliableInformation", reliableInformation);
			// The date travels as epoch milliseconds and is rebuilt with `new Date(long)`, as
			// getIntentValues does.
			createNewPoint.putExtra("pointDateTime", pointDateTime.getTime());
			createNewPoint.putExtra("thresholdValue", thresholdValue);
			startActivityForResult(createNewPoint, 0);
		}
	};

	private static void setKeyboardFocus(final EditText primaryTextField) {
		// After a 100 ms delay, a touch down and then a touch up at (0,0) are sent to the field,
		// imitating a tap.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				primaryTextField.dispatchTouchEvent(
						MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
								MotionEvent.ACTION_DOWN, 0, 0, 0));
				primaryTextField.dispatchTouchEvent(
						MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
								MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 100);
	}

	private Cursor fetchPoints() {
		return pointController.fetchItemsWithoutTrackPoints();
	}

	/**
	 * Joins the IDs into one selection argument, e.g. {4, 7, 9} gives "4, 7, 9"; a null or empty
	 * array returns a null cursor.
	 */
	private Cursor fetchPointsByID(int[] idArray) {
		Cursor cur = null;
		if (idArray != null && idArray.length != 0) {
			String ids = "";
			for (int i = 0; i < idArray.length; i++) {
				if (ids.length() != 0) {
					ids += ", ";
				}
				ids += Integer.toString(idArray[i]);
			}
			cur = pointController.fetchItemsWithoutTrackPoints(new String[] { ids });
		}
		return cur;
	}

	private int[] getPointsId(String name) {
		// Text that is not a number leaves id at -1, so "abc" queries with "abc" and "-1", while
		// "15" queries with "15" and "15".
		int id = -1;
		try {
			id = Integer.parseInt(name);
		} catch (NumberFormatException e) {
		}
		Cursor points = pointController.fetchItems(3,
				new String[] { name, Integer.toString(id) });
		points.moveToFirst();
		int[] idArray;
		// No rows yields null rather than an empty array, which the callers treat as "no results".
		if (points.getCount() == 0) {
			idArray = null;
		} else {
			idArray = new int[points.getCount()];
			points.moveToFirst();
			while (!points.isAfterLast()) {
				// Each index equals the cursor position, so the array follows the query's row
				// order.
				idArray[points.getPosition()] = points.getInt(points.getColumnIndex("pointID"));
				points.moveToNext();
			}
		}
		points.close();
		return idArray;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code is ignored and this activity stays open.
		if (resultCode == EXIT_RESULT_CODE) {
			setResult(EXIT_RESULT_CODE);
			finish();
		}
	}

	private class CustomAdapter extends CustomTableAdapter {

		private LayoutInflater mInflater;

		/**
		 * One view type only, matching the single constant returned by getItemViewType.
		 */
		private static final int TYPE_MAX_COUNT = 1;

		public CustomAdapter() {
			super();
			mInflater = (LayoutInflater) ChoicePointActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position) {
			return TableHelper.TYPE_ONE_LINE;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);
			TableHelper.ViewHolder holder = null;
			// A new row view gets a holder stored in its tag; recycled views reuse that tagged
			// holder instead of looking up child views again.
			if (convertView == null) {
				holder = new TableHelper.ViewHolder();
				convertView = TableHelper.getConvertView(type, mInflater);
				holder = TableHelper.setupHolder(holder, convertView, type);
				convertView.setTag(holder);
			} else {
				holder = (TableHelper.ViewHolder) convertView.getTag();
			}

			// If the position is outside the cursor, a recycled view keeps its previous text.
			if (data.moveToPosition(position)) {
				holder.mainText.setText(data.getString(data.getColumnIndex("pointName")));
			}
			return convertView;
		}
	}
}
