/*
 * Shows an eight-row form for saving a measured point and writes it to the point and measurement
 * tables. The rows are the point name editor, the point comment, the coordinates, a separator, the
 * measurement header, the date, the statistical error and the measurement comment. Measurement
 * values come from the launching intent. When isFromChoiceActivity is set, the point's name,
 * comment and coordinates are also loaded from the point table by ID. Tapping either comment row
 * opens TextCommentActivity, and its result replaces that comment and redraws the list. Saving
 * first validates the name. It then either inserts a new point plus its first measurement, or
 * updates the existing point and adds a measurement, each under a freshly generated random ID, and
 * finishes with EXIT_RESULT_CODE.
 */
package com.lordalin.apps.gsecotest.dbrecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementControl;
import com.lordalin.apps.gsecotest.dbhelper.PointDataControl;
import com.lordalin.apps.gsecotest.dbview.CustomTableAdapter;
import com.lordalin.apps.gsecotest.dbview.TableHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Rows are addressed purely by list position, so the index constants below, the adapter's switches
 * and the click listener must all agree.
 */
public class CreateNewPointActivity extends SherlockListActivity {

	public static final String TAG = "CreateNewPointActivity";
	private CustomAdapter mAdapter;
	/**
	 * Request codes for TextCommentActivity; onActivityResult uses them to decide which comment
	 * field receives the returned text.
	 */
	private final int COMMENT_RESULT_POINT = 0;
	private final int COMMENT_RESULT_MEASUREMENT = 1;

	/**
	 * Must equal the number of row indexes 0 to 7 below; onCreate adds this many placeholder
	 * items, and getView fills each position from fields.
	 */
	private final int NUMBER_OF_CELLS = 8; 
	private final int POINT_NAME_INDEX = 0;
	private final int TEXT_COMMENT_INDEX = 1;
	private final int COORDS_INDEX = 2;
	private final int SEPARATOR_INDEX = 3;
	private final int MEAS_HEADER_INDEX = 4;
	private final int MEAS_DATE_INDEX = 5;
	private final int STATISTICAL_ERROR_INDEX = 6;
	private final int MEAS_TEXT_COMMENT_INDEX = 7;

	private boolean isFromChoiceActivity = false;
	/**
	 * Stays -1 until it is read from the intent or assigned by getPointID during a save of a new
	 * point.
	 */
	private int pointID = -1;
	/**
	 * Assigned by getMeasurementID just before each measurement insert.
	 */
	private int measurementID = -1;
	private double pointValue = 0d;
	private double statisticalError = 0d;
	private String radiationType = "";
	private double coordsLatitude = 0d;
	private double coordsLongitude = 0d;
	private String deviceType = "";
	private String serialNumber = "";
	private double thresholdValue = 0d;
	private boolean reliableInformation = false; 

	/**
	 * Shown at minute precision in the list but stored with seconds by the record methods.
	 */
	private Date pointDateTime = null; // shown in measurement date row

	// UI controls	
	private EditText nameField = null;

	private String pointName = "";
	private String pointTextComment = "";
	private String measurementTextComment = "";

	/**
	 * Passed to setResult after a successful save; its value 2 differs from both RESULT_OK (-1)
	 * and RESULT_CANCELED (0).
	 */
	private static final int EXIT_RESULT_CODE = 2;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Called before setContentView, so whatever it changes in the base context is in place
		// when the layout is inflated.
		SettingsSupport.changeLocalization(getBaseContext());
		setContentView(R.layout.list_view_fragment);

		// Saved state is read before the intent. When isFromChoiceActivity is set,
		// getPointInfoByID later replaces the restored point comment with the one from the
		// database.
		if (savedInstanceState != null) {
			getSavedInstanceValues(savedInstanceState);
		}

		// get measurement info
		if (getIntent().getExtras() != null) {
			getIntentValues();
		} else {
			// Without extras only the date is set, to now; every other measurement field keeps its
			// default of 0, false or an empty string.
			pointDateTime = new Date();
		}

		// add simple title and button on title bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// next step: fill custom adapter
		mAdapter = new CustomAdapter();
		// Items are just the strings "0" to "7"; row content comes from the activity's fields
		// inside getView, not from these items.
		for (int i = 0; i < NUMBER_OF_CELLS; i++) {
			mAdapter.addItem(i + "");
		}

		setListAdapter(mAdapter);

		ListView mainList = (ListView) findViewById(android.R.id.list);
		mainList.setOnItemClickListener(tableClickListener);
	}

	private void getSavedInstanceValues(Bundle savedInstanceState) {
		pointTextComment = savedInstanceState.getString("pointTextComment");
		measurementTextComment = savedInstanceState.getString("measurementTextComment");

		// A detached EditText temporarily holds the restored name. getView copies its text into
		// the real row widget when row 0 is first built, then points nameField at that widget.
		nameField = new EditText(this);
		nameField.setText(savedInstanceState.getString("nameFieldText"));
	}

	/**
	 * Missing keys yield Bundle defaults: 0 for numbers, false for booleans and null for strings.
	 */
	private void getIntentValues() {
		pointValue		= getIntent().getExtras().getDouble("pointValue");
		statisticalError= getIntent().getExtras().getDouble("statisticalError");
		radiationType	= getIntent().getExtras().getString("radiationType");
		coordsLatitude	= getIntent().getExtras().getDouble("coordsLatitude");
		coordsLongitude	= getIntent().getExtras().getDouble("coordsLongitude");
		deviceType		= getIntent().getExtras().getString("deviceType");
		serialNumber	= getIntent().getExtras().getString("serialNumber");
		reliableInformation = getIntent().getExtras().getBoolean("reliableInformation");
		// The value is epoch milliseconds, so a missing key gives a date at the epoch.
		pointDateTime	= new Date(getIntent().getExtras().getLong("pointDateTime"));
		thresholdValue	= getIntent().getExtras().getDouble("thresholdValue");

		isFromChoiceActivity = getIntent().getExtras().getBoolean("isFromChoiceActivity");

		// Only an existing point has an ID to load; a new point gets its ID at save time.
		if (isFromChoiceActivity) {
			pointID			= getIntent().getExtras().getInt("pointID");
			getPointInfoByID(pointID);
		}
	}

	/**
	 * The query argument is the pointID field, which getIntentValues sets just before calling. The
	 * first row's columns are read by name into the fields, then the controller is closed.
	 */
	public void getPointInfoByID(int point_id) {
		final String FULL_POINT = "pointName";
		final String POINT_TEXT_COMMENT = "textComment";
		final String POINT_COORDS_LATITUDE = "coordsLatitude";
		final String POINT_COORDS_LONGITUDE = "coordsLongitude";

		PointDataControl pointControl = new PointDataControl(this);
		pointControl.open();

		Cursor data = pointControl.fetchItems(1, new String[]{Integer.toString(pointID)});
		data.moveToFirst();

		pointName = data.getString(data.getColumnIndex(FULL_POINT));
		pointTextComment = data.getString(data.getColumnIndex(POINT_TEXT_COMMENT));
		coordsLatitude = data.getDouble(data.getColumnIndex(POINT_COORDS_LATITUDE));
		coordsLongitude = data.getDouble(data.getColumnIndex(POINT_COORDS_LONGITUDE));

		pointControl.close();
	}

	/**
	 * The current comment goes out under "textComment"; the edited text comes back in
	 * onActivityResult under COMMENT_RESULT_POINT.
	 */
	private void showPointTextComment() {
		Intent textComment = new Intent(CreateNewPointActivity.this, TextCommentActivity.class);
		textComment.putExtra("textComment", pointTextComment);

		startActivityForResult(textComment, COMMENT_RESULT_POINT);
	}

	private void showMeasurementTextComment() {
		Intent measTextComment = new Intent(this, TextCommentActivity.class);
		measTextComment.putExtra("textComment", measurementTextComment);

		startActivityForResult(measTextComment, COMMENT_RESULT_MEASUREMENT);
	}

	/**
	 * Only rows 1 and 7 react to taps. The other listed positions and the separator, which has no
	 * case, do nothing.
	 */
	AdapterView.OnItemClickListener tableClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {			
			// switch by position in the list
			switch (position) {			
			    case POINT_NAME_INDEX: break;

			    case TEXT_COMMENT_INDEX: showPointTextComment();
			    						 break;

			    case COORDS_INDEX: break;
			    case MEAS_HEADER_INDEX: break;
			    case MEAS_DATE_INDEX: break;
			    case STATISTICAL_ERROR_INDEX: break;

			    case MEAS_TEXT_COMMENT_INDEX: showMeasurementTextComment();
			    							  break;
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pointTextComment", pointTextComment);
		outState.putString("measurementTextComment", measurementTextComment);
		// nameField is set either by getSavedInstanceValues or once getView has built row 0;
		// saving its text lets the typed name survive recreation.
		outState.putString("nameFieldText", nameField.getText().toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, for example backing out of the editor, leaves both
		// comments unchanged. notifyDataSetChanged makes getView redraw the truncated preview.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			    case COMMENT_RESULT_POINT: 
			    	pointTextComment = data.getStringExtra("textComment");
				    mAdapter.notifyDataSetChanged();
				    break;

				case COMMENT_RESULT_MEASUREMENT: 
					measurementTextComment = data.getStringExtra("textComment");
				    mAdapter.notifyDataSetChanged();
					break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		// save_menu provides save_item, which onOptionsItemSelected turns into recordMeasurement
		// or recordPoint.
		getSupportMenuInflater().inflate(R.menu.save_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == android.R.id.home) {
			// hide soft input
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden via the name field's window token before the activity is
			// left.
			imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
			super.onBackPressed();
		} else if (item.getItemId() == R.id.save_item) {
			// An existing point chosen elsewhere gets a new measurement; otherwise a whole new
			// point is created.
			if (isFromChoiceActivity) {
				recordMeasurement();
			} else {
				recordPoint();
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Draws a random ID in 0 to 999999 and queries the point table for it. If a row exists, it
	 * recurses to draw again, so recursion depth grows only with collisions; for example, if 4711
	 * is taken, a new number is tried. Each attempt opens and closes its own controller, and the
	 * result lands in pointID.
	 */
	private void getPointID() {
		boolean tryAgain = false;

		// generate random int (id)
		int id = new Random().nextInt(1000000);

		// check if this id is unique
		PointDataControl pointController = new PointDataControl(this);
		pointController.open();		
		Cursor pointData = pointController.fetchItems(id);
		pointData.moveToFirst();

		if (pointData.getCount() == 0) {
			pointID = id;
			tryAgain = false;
			pointController.close();
		} else {
			tryAgain = true;
			pointController.close();
		}

		if (tryAgain) {
			getPointID();
		}
	}

	/**
	 * Same draw-and-check loop as getPointID, but against the measurement table, writing the
	 * result into measurementID.
	 */
	private void getMeasurementID() {
		boolean tryAgain = false;

		// generate random int (id)
		int id = new Random().nextInt(1000000);

		// check if this id is unique
		MeasurementControl measController = new MeasurementControl(this);
		measController.open();		
		Cursor measData = measController.getMeasurement(id);
		measData.moveToFirst();

		if (measData.getCount() == 0) {
			measurementID = id;
			tryAgain = false;
			measController.close();
		} else {
			tryAgain = true;
			measController.close();
		}

		if (tryAgain) {
			getMeasurementID();
		}
	}

	/**
	 * This method create new PointData item to database and add
	 * first measurement in Measurement table
	 */
	public void recordPoint() {
		// The controller is opened before validation, so both branches below must close it.
		PointDataControl pointController = new PointDataControl(this);
		pointController.open();

		// 1) create new Point item
		if (isPointNameCorrect(nameField.getText().toString())) {
			pointName = nameField.getText().toString();

			// A null comment is stored as an empty string.
			if (pointTextComment == null) {
				pointTextComment = "";
			}

			// The ID is generated only after validation succeeds. The six trailing optional point
			// columns are left null.
			getPointID();
			pointController.addItem(coordsLatitude, coordsLongitude, pointID, pointName, pointTextComment, null, null, null, null, null, null);
			pointController.close();

			// The first measurement is linked through the new pointID and shares the point's
			// coordinates.
			getMeasurementID();
			MeasurementControl measurementController = new MeasurementControl(this);
			measurementController.open();

			// create readable value of measurement date and time
			SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");        
			String pointTimeStr = dateFormat.format(pointDateTime);

			// statisticalError is narrowed to float for storage.
			measurementController.addItem(measurementID, coordsLatitude, coordsLongitude, deviceType, pointTimeStr, pointID, pointValue, radiationType, reliableInformation, serialNumber, (float)statisticalError, measurementTextComment, thresholdValue);
			measurementController.close();

			// close current activity
			setResult(EXIT_RESULT_CODE);
			finish();
		} else {
			pointController.close();
		}
	}

	/**
	 * This method create new measurement item to database
	 */
	public void recordMeasurement() {
		// Unlike recordPoint, this updates the existing point's name, coordinates and comment
		// instead of inserting a point.
		PointDataControl pointController = new PointDataControl(this);
		pointController.open();

		// 1) modify current Point item
		if (isPointNameCorrect(nameField.getText().toString())) {
			pointName = nameField.getText().toString();

			// A null measurement comment is stored as an empty string.
			if (measurementTextComment == null) {
				measurementTextComment = "";
			}

			// The point keeps its pointID; the four trailing columns are passed as null.
			pointController.updateItem(pointID, pointName, coordsLatitude, coordsLongitude, pointTextComment, null, null, null, null);
			pointController.close();

			// Only the measurement needs a fresh ID here, since the point already exists.
			getMeasurementID();
			MeasurementControl measurementController = new MeasurementControl(this);
			measurementController.open();

			// create readable value of measurement date and time
			SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");        
			String pointTimeStr = dateFormat.format(pointDateTime);

			measurementController.addItem(measurementID, coordsLatitude, coordsLongitude, deviceType, pointTimeStr, pointID, pointValue, radiationType, reliableInformation, serialNumber, (float)statisticalError, measurementTextComment, thresholdValue);
			measurementController.close();

			// close current activity
			setResult(EXIT_RESULT_CODE);
			finish();
		} else {
			pointController.close();
		}
	}

	/**
	 * An empty name shows the empty-name alert. Any other name is checked for uniqueness together
	 * with pointID, which is still -1 when saving a new point. A name made only of spaces has
	 * nonzero length and passes the empty check. Returns true only when the uniqueness check
	 * passes.
	 */
	private boolean isPointNameCorrect(String name) {
		boolean result = false;

		PointDataControl pointController = new PointDataControl(this);
		pointController.open();

		// check if user enter name. If doesn't, show alert
		if (name.length() != 0) {
			// check if point name unique in database
			if (!pointController.isPointNameUnique(name, pointID)) {
				// show alert in this case
				showNameUniqueError(name);
				pointController.close();
			} else {
				result = true;
				pointController.close();
			}
		} else {
			showEmptyNameAlert();
			pointController.close();
		}

		return result;
	}

	private void showNameUniqueError(String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The rejected name is inserted into the localized message through String.format.
		builder.setTitle(String.format(getResources().getString(R.string.name_already_exists_error), name));
		// The dialog cannot be dismissed by back or outside taps; the OK button simply closes it.
		builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				return;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showEmptyNameAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.name_empty_error));
		builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				return;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	// classes
	/**
	 * Custom measurement adapter class
	 */
	private class CustomAdapter extends CustomTableAdapter {
		// fields
		private static final int TYPE_MAX_COUNT = 5;
		private LayoutInflater mInflater;

		public CustomAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position) {
			// view type of each row in the list
			switch (position) {
			    // Maps each fixed row to its layout type. The default is never reached for
			    // positions 0 to 7.
			    case POINT_NAME_INDEX: return TableHelper.TYPE_TEXT_FIELD;
			    case TEXT_COMMENT_INDEX: return TableHelper.TYPE_ONE_DETAIL_LINE;
			    case COORDS_INDEX: return TableHelper.TYPE_ONE_DETAIL_LINE;
			    case SEPARATOR_INDEX: return TableHelper.TYPE_SEPARATOR;
			    case MEAS_HEADER_INDEX: return TableHelper.TYPE_TWO_DETAIL_LINE;
			    case MEAS_DATE_INDEX: return TableHelper.TYPE_ONE_DETAIL_LINE;
			    case STATISTICAL_ERROR_INDEX: return TableHelper.TYPE_ONE_DETAIL_LINE;
			    case MEAS_TEXT_COMMENT_INDEX: return TableHelper.TYPE_ONE_DETAIL_LINE;
			    default: return TableHelper.TYPE_ONE_LINE;
			}
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The type selects both the layout inflated and which holder views exist for binding
			// below.
			final int type = getItemViewType(position);

			TableHelper.ViewHolder holder = null;
			// Only newly created rows are inflated and get the name-field setup; recycled rows
			// reuse the holder stored in their tag.
			if (convertView == null) {
				holder = new TableHelper.ViewHolder();

				convertView = TableHelper.getConvertView(type, mInflater);
				holder = TableHelper.setupHolder(holder, convertView, type);

				if (position == POINT_NAME_INDEX) {
					// Carries text from the previous or restored nameField into the new widget.
					// nameField is then repointed at the live widget so saving reads what the user
					// sees.
					if (nameField != null) {
						holder.textField.setText(nameField.getText().toString());
					}
					nameField = holder.textField;

					// For an existing point, the loaded pointName overrides the copied text; for a
					// new point the field is focused instead.
					if (isFromChoiceActivity) {
						holder.textField.setText(pointName);
					} else {
						setKeyboardFocus(nameField);
					}
				}

				convertView.setTag(holder);
			} else {
				holder = (TableHelper.ViewHolder) convertView.getTag();
			}

			// bind the data with view holder
			switch (position) {
			    // The name row is not rebound when recycled, because its text lives in the
			    // EditText itself.
			    case POINT_NAME_INDEX: break;

			    case TEXT_COMMENT_INDEX: 
			    	holder.mainText.setText(R.string.text_comment_title);
			    	String text = pointTextComment;
			    	// The preview keeps six characters, for example "abcdefgh" becomes
			    	// "abcdef...".
			    	if (text.length() > 6) {
						text = text.substring(0, 6) + "...";
			    	}
			    	holder.mainValueText.setText(text);
					break;

			    case COORDS_INDEX:
					// change two line main text
					holder.mainText.setText(R.string.coords_title); 
							
					// set main text
					holder.mainValueText.setText(String.format("%.4f, %.4f", coordsLatitude, coordsLongitude));
					break;

			    case SEPARATOR_INDEX:
			    	// change gray separator text
			    	holder.mainText.setText(R.string.measurements_title);
			    	break;

			    case MEAS_HEADER_INDEX:
			    	// change measurement header with value and threshold texts
			    	boolean isGamma = radiationType.equals("gamma");

			    	// set radiation type title
					holder.mainText.setText((isGamma) ? R.string.gamma_title : R.string.beta_title);
									
					// set measured value and threshold level
					holder.mainValueText.setText(String.format( (isGamma) ? "%.2f" : "%.3f", pointValue));
					holder.detailValueText.setText(String.format((isGamma) ? "%.2f" : "%.3f", thresholdValue));
					holder.detailText.setText(R.string.threshold_level);
					break;

			    case MEAS_DATE_INDEX:
			    	// set measurement main text (date and time)
			    	holder.mainText.setText(R.string.measured);
			    	// create readable value of measurement date and time
					SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");        
							
					// Minute precision only; the stored value adds seconds.
					holder.mainValueText.setText((dateFormat.format(pointDateTime)));
					break;

			    case STATISTICAL_ERROR_INDEX: 
			    	// add statistical error here
			    	holder.mainText.setText(R.string.statistical_error_title);
			    	// The cast truncates rather than rounds, so 12.9 shows as "12 %".
			    	holder.mainValueText.setText((int) statisticalError + " %"); 
			    	break;

			    case MEAS_TEXT_COMMENT_INDEX: 
			    	holder.mainText.setText(R.string.text_comment_title);
			    	String meastext = measurementTextComment;
			    	// Same six-character preview as the point comment row.
			    	if (meastext.length() > 6) {
			    		meastext = measurementTextComment.substring(0, 6) + "...";
			    	}
			    	holder.mainValueText.setText(meastext);
					break;
			}

			return convertView;
		}
	}

	/**
	 * Set focus on the text field by simulating a touch on it
	 * @param primaryTextField field to focus
	 */
	private static void setKeyboardFocus(final EditText primaryTextField) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));                         
			}
		}, 100);
	}
}
