/*
 * Shows one stored point and one of its measurements as a fixed ten-row table, with a menu action
 * that puts the point on the map. onCreate opens both database controllers, restores the two IDs
 * after a system kill and fills the adapter with placeholder rows. onActivityCreated then fetches
 * one cursor per record and leaves each on its first row. getView, the comment-row clicks and
 * showOnMap all read from those two cursors until onDestroy closes them. Clicking a comment row
 * replaces this table with a read-only comment view on the back stack.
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
import com.lordalin.apps.gsecotest.comments.CommentDelegate;
import com.lordalin.apps.gsecotest.comments.TextCommentFragment;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementControl;
import com.lordalin.apps.gsecotest.dbhelper.PointDataControl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as a CommentDelegate only in type: the comment viewer it opens gets a null delegate, so
 * textCommentEntered is never reached from here.
 */
public class MeasurementInfoFragment extends SherlockListFragment implements CommentDelegate {

	public static final String TAG = "MeasurementInfoFragment";
	// internal parameters
	public boolean isEdit;
	
	// database access
	private MeasurementControl measurementController;
	private Cursor measurementData;

	private PointDataControl pointController;
	private Cursor pointData;
	
	private CustomAdapter mAdapter;
	/**
	 * Must equal the number of row constants below, which run from 0 to 9 with no gaps, because
	 * each list position is matched against them in getView.
	 */
	private final int NUMBER_OF_ROWS = 10;
	private final int POINT_NAME_INDEX = 0;
	private final int TEXT_COMMENT_INDEX = 1;
	private final int COORDS_INDEX = 2;
	private final int SEPARATOR_INDEX = 3;
	private final int MEAS_HEADER_INDEX = 4;
	private final int MEAS_DATE_INDEX = 5;
	private final int STATISTICAL_ERROR_INDEX = 6;
	private final int DEVICE_TYPE_INDEX = 7;
	private final int SERIAL_NUMBER_INDEX = 8;
	private final int MEAS_TEXT_COMMENT_INDEX = 9;
	
	/**
	 * onCreate only overwrites these from a saved Bundle, so on a first creation they must already
	 * hold the IDs of the records to show. Otherwise they stay at the int default of zero.
	 */
	public int pointID;
	public int measurementID;

	/**
	 * Set once in onActivityCreated and read by the measurement header row in getView, which calls
	 * equals on it.
	 */
	public String radiationType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pointController = new PointDataControl(getActivity());
		pointController.open();
		measurementController = new MeasurementControl(getActivity());
		measurementController.open();
		if (savedInstanceState != null) { // when activity destroyed by system
			pointID = savedInstanceState.getInt("pointID");
			measurementID = savedInstanceState.getInt("measurementID");
		}
		
		// The items are only the strings "0" to "9". They exist to give the list ten positions,
		// and getView draws each row from its position, not from the item.
		mAdapter = new CustomAdapter();
		for(int i = 0; i < NUMBER_OF_ROWS; i++)
		{
			mAdapter.addItem("" + i);
		}

		// The adapter is created before the cursors exist. The rows must not be drawn before
		// onActivityCreated has fetched them.
		setListAdapter(mAdapter);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.list_view_fragment, container, false);
	}
	
	// Loads the point and measurement records shown by this fragment
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both cursors are left on their first row, and every later read in getView and showOnMap
		// takes values from that row. The cursors of an earlier view are closed first.
		if (pointData != null) pointData.close();
		if (measurementData != null) measurementData.close();
		// The ID is passed as a string selection argument. The leading number picks the query
		// inside the controller.
		pointData = pointController.fetchItems(1, new String[] {Integer.toString(pointID)});
		pointData.moveToFirst();
		
		measurementData = measurementController.fetchItems(5, new String[] {Integer.toString(measurementID)});
		measurementData.moveToFirst();
		
		// Reading this here means the header row's gamma or beta choice is fixed when the view is
		// created.
		radiationType = measurementData.getString(measurementData.getColumnIndex("radiationType"));
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// The cursors and the controllers opened in onCreate are closed here, so the cursors must
		// not be read after this point.
		if (measurementData != null) measurementData.close();
		if (pointData != null) pointData.close();
		measurementController.close();
		pointController.close();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pointID", pointID);
		outState.putInt("measurementID", measurementID);
		outState.putBoolean("isEdit", isEdit);
	}
	
	// Menu items for Fragment
	@Override 
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
        // Exact class match, so the menu appears only in LordalinActivity, not a subclass, and only
        // on navigation tab 2; showOnMap's cast relies on this.
        if (getActivity().getClass().equals(LordalinActivity.class)) {
            LordalinActivity lordalin = (LordalinActivity) getActivity();
            
            // Even inside LordalinActivity, the menu is shown only while the database tab is
            // selected.
            if (lordalin.getSupportActionBar().getSelectedNavigationIndex() == LordalinActivity.DATABASE_TAB_INDEX) {
                inflater.inflate(R.menu.measurement_info_menu, menu); 
                super.onCreateOptionsMenu(menu, inflater);  
            }
        } 
    }
	
	//-------------------------------
	// Menu items actions
	//-------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// Only show_on_map is handled here. Any other item goes to the superclass, whose return
		// value is passed back unchanged.
		switch (item.getItemId()) {
		case R.id.show_on_map:
			showOnMap();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	private void showOnMap() {
		double coordsLat = pointData.getDouble(pointData.getColumnIndex("coordsLatitude"));
		double coordsLng = pointData.getDouble(pointData.getColumnIndex("coordsLongitude"));
		// Both coordinates exactly zero are taken to mean the point has none. A short toast is
		// shown instead of the map.
		if (coordsLat == 0 && coordsLng == 0) 
			Toast.makeText(this.getActivity(), R.string.point_has_no_coords, Toast.LENGTH_SHORT).show(); 
		else
		{	
			String pointName = pointData.getString(pointData.getColumnIndex("pointName"));
			
			// The cursor is put back on its first row before reading, so the values match the ones
			// shown in the table.
			measurementData.moveToFirst();
			String radiationType = measurementData.getString(measurementData.getColumnIndex("radiationType"));
			double pointValue = measurementData.getDouble(measurementData.getColumnIndex("pointValue"));
			// The stored text must match this pattern, with year first and a 24-hour clock.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		    Date pointDate;
			try {
				pointDate = formatter.parse(measurementData.getString(measurementData.getColumnIndex("pointDateTime")));
			} catch (ParseException e) {
				e.printStackTrace();
				// When the text cannot be parsed, the marker gets the current time rather than
				// failing.
				pointDate = new Date();
			}
			// The cast drops any fraction, so a stored 4.9 becomes 4.
			int statError = (int) measurementData.getDouble(measurementData.getColumnIndex("statisticalError"));
			String textComment = measurementData.getString(measurementData.getColumnIndex("textComment"));
			// A missing comment is passed on as an empty string rather than null.
			textComment = textComment == null ? "" : textComment;
			
			// This cast relies on the menu, and so this action, appearing only in
			// LordalinActivity.
			LordalinActivity lordalin = (LordalinActivity)getActivity();
			MapFragmentAPI2 mapFragmentAPI2 = lordalin.getMapFragmentAPI2();
			// Existing markers are removed before the map is brought forward, and then this point
			// is shown on it.
			mapFragmentAPI2.deleteAllMarkers();
			lordalin.showMap();
			
			
			mapFragmentAPI2.showPoint(pointID, pointName, pointValue, radiationType, pointDate, coordsLat, coordsLng, statError, textComment, true);
		}
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		// Only the two comment rows respond to clicks. The name row is listed but does nothing,
		// and any other position is ignored.
		switch (pos) {
		case POINT_NAME_INDEX:
			break;
            
		case TEXT_COMMENT_INDEX:
			showTextComment(pointData.getString(pointData.getColumnIndex("textComment")));
			break;

		case MEAS_TEXT_COMMENT_INDEX:
			showTextComment(measurementData.getString(measurementData.getColumnIndex("textComment")));
			break;
		}
	}
	
	/**
	 * The comment is opened for reading only: the viewer gets no delegate and edit mode is off.
	 */
	private void showTextComment(String commentText) {
		TextCommentFragment commentFragment = new TextCommentFragment();
		commentFragment.setDelegate(null);
		commentFragment.setForEdit(false);
		commentFragment.setStartText(commentText);
		showFragment(commentFragment, "TextCommentFragment");
	}
	
	private void showFragment(SherlockFragment fragment, String tag)
	{
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// The first pair animates the forward change, and the second pair plays when Back pops the
		// entry.
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.database_container, fragment, tag);
		// Adding the replace to the back stack lets Back bring this table back into
		// database_container.
		fragmentTransaction.addToBackStack("db");
		fragmentTransaction.commit();
	}
	
	/**
	 * Left empty because the comment viewer is opened read-only from here.
	 */
	@Override
	public void textCommentEntered(String commentString) { }
	
	private class CustomAdapter extends CustomTableAdapter{
		private LayoutInflater mInflater;
		
		public CustomAdapter()
		{
			mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		// header row uses type 2, separator type 4, all others type 1
		@Override
		public int getItemViewType(int position)
		{
			// For example, position 4 gets the two-line layout, position 3 the separator and
			// positions 0 to 2 and 5 to 9 the one-line layout.
			return position == MEAS_HEADER_INDEX ? TableHelper.TYPE_TWO_DETAIL_LINE : (position == SEPARATOR_INDEX ? TableHelper.TYPE_SEPARATOR : TableHelper.TYPE_ONE_DETAIL_LINE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			TableHelper.ViewHolder holder;
			// A new row view gets its holder stored as a tag. A recycled view already carries a
			// holder built for the same view type.
			if(convertView == null){ 
				holder = new TableHelper.ViewHolder();
				
				convertView = TableHelper.getConvertView(viewType, mInflater);
				holder = TableHelper.setupHolder(holder, convertView, viewType);
				
				convertView.setTag(holder);
			}else{
				holder = (TableHelper.ViewHolder) convertView.getTag();
			}
			
			switch(position)
			{
			case POINT_NAME_INDEX :
				// The name row is filled only when not editing. In edit mode its text views are
				// left untouched.
				if (!isEdit)
				{
					holder.mainText.setText(R.string.name_title);
					holder.mainValueText.setText(pointData.getString(pointData.getColumnIndex("pointName")));
				}
				break;
			
			case TEXT_COMMENT_INDEX:
				holder.mainText.setText(R.string.text_comment_title);
				String textComment = pointData.getString(pointData.getColumnIndex("textComment"));
				textComment = textComment == null ? "" : textComment;
				
				// Longer comments keep six characters plus an ellipsis. For example, "Near the
				// river" is shown as "Near t...".
				if(textComment.length() > 6)
				{
					holder.mainValueText.setText(textComment.substring(0, 6) + "...");
				}
				else holder.mainValueText.setText(textComment);
				
				break;
				
            case COORDS_INDEX:
            	 holder.mainText.setText(R.string.coords_title);
				double coordsLat = pointData.getDouble(pointData.getColumnIndex("coordsLatitude"));
				double coordsLng = pointData.getDouble(pointData.getColumnIndex("coordsLongitude"));
				// Four decimals each, using the default locale's separator. For example, 51.5 and
				// 7.25 give "51.5000, 7.2500".
				holder.mainValueText.setText(String.format("%.4f, %.4f", coordsLat, coordsLng));
				break;
            
            case SEPARATOR_INDEX :
            	holder.mainText.setText(R.string.measurements_title);
            	break;
            
            case MEAS_HEADER_INDEX :
            	// Gamma values get two decimals and any other type gets three. The measured value
            	// and the threshold share the format, so 0.1234 shows as "0.12" for gamma and
            	// "0.123" otherwise.
            	String FORMAT = "%.2f";
				if(radiationType.equals("gamma"))
				{
					holder.mainText.setText(R.string.gamma_title);
					FORMAT = "%.2f";
				}
				else
				{
					holder.mainText.setText(R.string.beta_title);
					FORMAT = "%.3f";
				}
				
				holder.mainValueText.setText(String.format(FORMAT, measurementData.getDouble(measurementData.getColumnIndex("pointValue"))));
				holder.detailValueText.setText(String.format(FORMAT, measurementData.getDouble(measurementData.getColumnIndex("thresholdValue"))));
				holder.detailText.setText(R.string.threshold_level);
				break;
				
            case MEAS_DATE_INDEX:
            	holder.mainText.setText(R.string.measured);
            	holder.mainValueText.setText(measurementData.getString(measurementData.getColumnIndex("pointDateTime")));
            	break;
				
            case STATISTICAL_ERROR_INDEX :
            	holder.mainText.setText(R.string.statistical_error_title);
            	// The error is read as a whole number with a percent sign appended, so 5 shows as
            	// "5 %".
            	holder.mainValueText.setText(measurementData.getInt(measurementData.getColumnIndex("statisticalError")) + " %");
            	break;
            	
            case DEVICE_TYPE_INDEX:
            	String deviceType = "";
            	holder.mainText.setText(R.string.device_type_title);
            	deviceType = measurementData.getString(measurementData.getColumnIndex("deviceType"));
            	// Only three stored device names map to display strings. Any other value leaves
            	// the value text as it was.
            	if (deviceType.equals("TERRA"))
            		holder.mainValueText.setText(R.string.device_type_terra);
            	else if (deviceType.equals("STORA"))
            		holder.mainValueText.setText(R.string.device_type_stora);
            	else if (deviceType.equals("Sapiens")) 
            		holder.mainValueText.setText(R.string.device_type_sapiens);
            	break;
            	
            case SERIAL_NUMBER_INDEX:
            	holder.mainText.setText(R.string.serial_number_title);
            	holder.mainValueText.setText(measurementData.getString(measurementData.getColumnIndex("serialNumber")));
            	break;
			
			case MEAS_TEXT_COMMENT_INDEX:
				holder.mainText.setText(R.string.text_comment_title);
				textComment = measurementData.getString(measurementData.getColumnIndex("textComment"));
				textComment = textComment == null ? "" : textComment;
				
				// Truncated the same way as the point's comment: six characters plus "...".
				if(textComment.length() > 6) holder.mainValueText.setText(textComment.substring(0,6) + "...");
				else holder.mainValueText.setText(textComment);
				
				break;
			}
			
			// The same view is returned whether it was newly inflated or recycled, now filled for
			// this position.
			return convertView;
		}
	}
}
