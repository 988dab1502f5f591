/*
 * Shows one stored point and its measurements as a single flat list: three point rows, then seven
 * rows for each measurement, with each row's kind and content worked out from its position.
 * onCreate opens both controllers and fills the name and comments either from the saved bundle or
 * from the cursors. An Edit/Save toggle turns the name row into a text field, and leaving edit
 * mode writes the name and every comment back. Comment rows open a TextCommentFragment whose
 * result comes back through textCommentEntered, routed by textCommentIndex. Show on map hands the
 * point and its first measurement to the map fragment.
 */
package com.lordalin.apps.gsecotest.dbview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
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
 * Keeps edited name and comments in memory as its own working copy until the Save toggle writes
 * them through the two controllers.
 */
public class PointInfoFragment extends SherlockListFragment implements CommentDelegate {

	public static final String TAG = "PointInfoFragment";
	/**
	 * Must be set with setPointID before onCreate on a fresh instance, because onCreate queries
	 * both cursors with it; after recreation it comes from the bundle instead.
	 */
	private int pointID;
	private String pointName;
	private PointDataControl pointController;
	private Cursor pointData;
	private MeasurementControl measController;
	/**
	 * Several methods move this shared cursor (the onCreate loop, getView, showOnMap,
	 * updateMeasurements), so each reader positions it itself before reading.
	 */
	private Cursor measData;
	
	private CustomAdapter mAdapter; 
	
	/**
	 * Row positions within the point section, which always occupies list positions 0 to 2.
	 */
	private final int  POINT_SECTION_ROWS = 3;
	private final int POINT_NAME_INDEX = 0;
	private final int TEXT_COMMENT_INDEX = 1;
	private final int COORDS_INDEX = 2;
	
	/**
	 * Offsets within each measurement block; for example position 12 gives block (12 - 3) / 7 = 1
	 * and offset 12 - 3 - 7 = 2, the date row of the second measurement.
	 */
	private final int MEASUREMENT_SECTION_ROWS = 7;
	private final int SEPARATOR_INDEX = 0;
	private final int MEAS_HEADER_INDEX = 1;
	private final int MEAS_DATE_INDEX = 2;
	private final int STATISTICAL_ERROR_INDEX = 3;
	private final int DEVICE_TYPE_INDEX = 4;
	private final int SERIAL_NUMBER_INDEX = 5;
	private final int MEAS_TEXT_COMMENT_INDEX = 6;

	public boolean isEdit = false; 
	
	private String pointTextComment;
	/**
	 * One entry per measurement in cursor order, holding unsaved edits; updateMeasurements relies
	 * on this same order when writing back.
	 */
	private String[] measurementTextComment = null;
	/**
	 * -1 targets the point comment, any other value a measurement index; it is saved so that a
	 * recreated editor still delivers to the right slot.
	 */
	private int textCommentIndex = -1;
	
	private EditText nameField;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pointController = new PointDataControl(getActivity());
		pointController.open();
		measController = new MeasurementControl(getActivity());
		measController.open();
		
		//retain instance
		if(savedInstanceState != null) {
			// Restored values win over the database, because the null checks below only load
			// fields that are still null.
			pointID = savedInstanceState.getInt("pointID");
			isEdit = savedInstanceState.getBoolean("isEdit");
			pointName = savedInstanceState.getString("pointName");
			pointTextComment = savedInstanceState.getString("pointTextComment");
			measurementTextComment = savedInstanceState.getStringArray("measurementTextComment");
			textCommentIndex = savedInstanceState.getInt("textCommentIndex");
			
			// A TextCommentFragment recreated in the container has lost its delegate, so it is
			// pointed back at this instance to keep delivering entered text.
			SherlockFragment dbFragment = null;
		    if(getFragmentManager().findFragmentById(R.id.database_container) instanceof SherlockFragment) {
			    dbFragment = (SherlockFragment)getFragmentManager().findFragmentById(R.id.database_container);
			}
			
		    if(dbFragment != null) {
			    if(dbFragment.getClass() == TextCommentFragment.class) {
			    	((TextCommentFragment)dbFragment).setDelegate(this);
			    }
			}
		}
		
		// Both queries are keyed by pointID; each cursor is moved to its first row so the reads
		// below see the first record.
		pointData = pointController.fetchItems(1, new String[] {Integer.toString(pointID)} );
		pointData.moveToFirst();
		measData = measController.fetchItems(4, new String[] {Integer.toString(pointID)} );
		measData.moveToFirst();
		
		if(pointName == null) {
			pointName = pointData.getString( pointData.getColumnIndex("pointName") );
		}
		if(pointTextComment == null) {
			pointTextComment = pointData.getString( pointData.getColumnIndex("textComment") );
		}
		// Copies each measurement's comment in cursor order; the loop leaves measData past its
		// last row, which later readers reposition from.
		if(measurementTextComment == null) {
			measurementTextComment = new String[measData.getCount()];
			
			for(int i = 0; i < measData.getCount(); i++) {
				measurementTextComment[i] = measData.getString( measData.getColumnIndex("textComment") );
				measData.moveToNext();
			}
		}
		
		setHasOptionsMenu(true);
	} 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_view_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new CustomAdapter();
		
		// Adds measurement count * 7 + 3 items, e.g. 2 measurements give 17 rows; the strings only
		// fix the row count, since getView below never reads them.
		for (int i = 0; i < measData.getCount() * MEASUREMENT_SECTION_ROWS + POINT_SECTION_ROWS; i++) {
			mAdapter.addItem("" + i);
		}
		setListAdapter(mAdapter);
	}
	
    @Override
    public void onStop() {
    	super.onStop();
    }
    
	@Override
    public void onDestroy() {
    	// Cursors are closed before the controllers that produced them.
    	pointData.close();
    	pointController.close();
    	measData.close();
    	measController.close();
		super.onDestroy();
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    	
        // Saves the edit state, the unsaved name and comments, and the pending comment target, so
        // that edits survive recreation without touching the database.
        outState.putInt("pointID", pointID);
        outState.putBoolean("isEdit", isEdit);
        outState.putString("pointName", pointName);
        outState.putString("pointTextComment", pointTextComment);
        outState.putStringArray("measurementTextComment", measurementTextComment);
        outState.putInt("textCommentIndex", textCommentIndex);
    }
    
    public void setPointID(int point_id) {
    	this.pointID = point_id;
    }
    public void setPointName(String name) {
    	this.pointName = name;
    }
    
    /**
     * Index -1 sets the point comment; a measurement index at or beyond the cursor count is
     * ignored.
     */
    public void setTextComment(String text, int index) {
		if(index == -1) {
			pointTextComment = text;
		}
		else {
			if(index < measData.getCount()) {
				measurementTextComment[index] = text;
			}
		}
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	
    	// The menu is added only when the host is LordalinActivity and its database tab is
    	// selected; the edit item's title reflects isEdit so it survives menu rebuilds.
    	if( getActivity().getClass().equals( LordalinActivity.class ) ) {
			LordalinActivity lordalin = (LordalinActivity)getActivity();
			ActionBar actionBar = lordalin.getSupportActionBar();
			
			if(actionBar.getSelectedNavigationIndex() == LordalinActivity.DATABASE_TAB_INDEX) {
				inflater.inflate(R.menu.point_info_menu, menu);
				
				MenuItem editItem = menu.findItem(R.id.edit_item);
				
				editItem.setTitle(R.string.edit_title);
				
				if(!isEdit) {
					editItem.setTitle(R.string.edit_title);	
				}
				else {
					editItem.setTitle(R.string.save_title);
				}
				
				super.onCreateOptionsMenu(menu, inflater);
			}
    	}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean value = true;
		
		// Leaving edit mode saves the point and then the measurements; the measurement comments
		// are written even when updatePoint rejects the name, since only a dialog is shown then.
		if(item.getItemId() == R.id.edit_item) {
			if(isEdit) {
				isEdit = false;
				item.setTitle(R.string.edit_title);
				updatePoint();
				updateMeasurements();
			}
			else { 
				isEdit = true;
				item.setTitle(R.string.save_title);
			}

			// Redraws every row so the name row switches between label and text field and the
			// comment previews update.
			mAdapter.notifyDataSetChanged();
		}
		else if(item.getItemId() == R.id.show_on_map) {
			showOnMap();
		}

		else {
			value = super.onOptionsItemSelected(item);
		}
		
		return value;
	}

    /**
     * Treats latitude and longitude both equal to 0 as a point with no coordinates and shows a
     * toast instead of the map.
     */
    private void showOnMap() {
		double latitude = pointData.getDouble( pointData.getColumnIndex("coordsLatitude") );
		double longitude = pointData.getDouble( pointData.getColumnIndex("coordsLongitude") );
		
		if(latitude == 0 && longitude == 0) {
			Toast.makeText(getActivity(), R.string.point_has_no_coords, Toast.LENGTH_SHORT).show();
		}
		else {
			// The map marker uses the first measurement's type, value, date and error, so the
			// cursor is reset to row 0 first.
			measData.moveToFirst();
			
			String radtype = measData.getString( measData.getColumnIndex("radiationType") );
			
			double value =  measData.getDouble( measData.getColumnIndex("pointValue") );
			
			String measDateString = measData.getString( measData.getColumnIndex("pointDateTime") );
			// Parses the stored "yyyy/MM/dd HH:mm:ss" text; on failure the current time is used so
			// the marker can still be shown.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			
			Date creationDate = null;
			try {
				creationDate =  sdf.parse(measDateString);
			} catch (ParseException e) {
				e.printStackTrace();
				creationDate = new Date(); 
			}
			
			int statisticalError = (int)measData.getDouble( measData.getColumnIndex("statisticalError") );
			// The comment comes from pointData, the stored value, not from pointTextComment;
			// pointName, by contrast, is the current in-memory name.
			String textComment = pointData.getString( pointData.getColumnIndex("textComment") );
			
			if(textComment == null) {
				textComment = "";
			}
			
			// Assumes the host is LordalinActivity; clearing all markers first leaves this point
			// as the only one shown.
			LordalinActivity mainActivity = ((LordalinActivity)getActivity()); 
			MapFragmentAPI2 mapFragment = mainActivity.getMapFragmentAPI2(); 
			
			mapFragment.deleteAllMarkers();

			mainActivity.showMap();
			
			mapFragment.showPoint(pointID, pointName, value, radtype, creationDate, latitude, longitude, statisticalError, textComment, true);
			
		}
	}

	/**
	 * Rejects an empty name and a name that isPointNameUnique reports as taken, showing a dialog
	 * whose OK button just closes it. Otherwise it writes name and comment and passes null for the
	 * other fields of updateItem.
	 */
	public void updatePoint() {
	    String title;
	    
	    if(pointName.length() != 0) {
	    	
	    	if(pointController.isPointNameUnique(pointName, pointID)) {
					
				// A comment that was never set is written as an empty string.
				if(pointTextComment == null) {
					pointTextComment = "";
				}
					
				pointController.updateItem(pointID, pointName, null, null, pointTextComment, null, null, null, null);
			}
			else {		
				title = String.format(getResources().getString(R.string.name_already_exists_error), pointName);
				
			  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			  builder.setTitle(title);
			  builder.setCancelable(false)
			         .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			             public void onClick(DialogInterface dialog, int id) {}
			                });
			  AlertDialog alert = builder.create();
			  alert.show();
			}
	    }
	    else {
			title = getResources().getString(R.string.name_empty_error);
			
		  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		  builder.setTitle(title);
		  builder.setCancelable(false)
		         .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int id) {}
		                });
		  AlertDialog alert = builder.create();
		  alert.show();
	    }
	}
	
	/**
	 * Pairs cursor row i with measurementTextComment[i]; this matches because both were filled
	 * from the same cursor in the same order.
	 */
	public void updateMeasurements() {
		measData.moveToFirst();
		
		for(int i = 0; i < measData.getCount(); i++) {
			int measID = measData.getInt( measData.getColumnIndex("measurementID") );
			measController.updateItem(measID, measurementTextComment[i]);
			measData.moveToNext();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Integer division truncates toward zero, so point rows 0 to 2 give index 0 and a
		// textCommentPosition of 9, which can never equal a point position.
		int current_meas_index = (position - POINT_SECTION_ROWS)/MEASUREMENT_SECTION_ROWS;
		
		int textCommentPosition = current_meas_index * MEASUREMENT_SECTION_ROWS + MEAS_TEXT_COMMENT_INDEX + POINT_SECTION_ROWS;
		
		// Only the point comment row and each measurement's comment row open the editor; other
		// rows do nothing on click.
		if(position == TEXT_COMMENT_INDEX || position == textCommentPosition) {
			
			TextCommentFragment textComment = new TextCommentFragment(); 
			textComment.setDelegate(this);
			textComment.setForEdit(isEdit);
			
			if(position == TEXT_COMMENT_INDEX) {
				// textCommentIndex is set before the editor is shown so that textCommentEntered
				// writes to the row that was clicked.
				textCommentIndex = -1;
				textComment.setStartText(pointTextComment);
			}
			else {
				textCommentIndex = current_meas_index;
				textComment.setStartText(measurementTextComment[current_meas_index]);
			}
			
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// Replaces this list in the same container and adds the change to the back stack, so
			// Back returns here with the animation reversed.
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			transaction.replace(R.id.database_container, textComment, "TextCommentFragment"); 
			transaction.addToBackStack("db");
			transaction.commit();
		}
	}

	/**
	 * Updates only the in-memory copy; the database is written when edit mode is left.
	 */
	@Override
	public void textCommentEntered(String text) {
		if(textCommentIndex == -1) {
			pointTextComment = text;
		}
		else {
			measurementTextComment[textCommentIndex] = text;
		}
	}
	
	private class CustomAdapter extends CustomTableAdapter {

	    private LayoutInflater mInflater;
		
		public CustomAdapter() {
			super();	
			
			mInflater = (LayoutInflater)getActivity().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE );
		}

		// 1 - plain row, 2 - measurement header, 3 - name edit field, 4 - measurement section title
		@Override
		public int getItemViewType(int position) {

			// Positions 0 to 2 all compute meas_section_shift 3, so point rows cannot match the
			// measurement checks; measurement offsets 2 to 5 and the coordinates row keep the
			// one-detail default.
			int value = TableHelper.TYPE_ONE_DETAIL_LINE;
			
			int point_section_shift = 0;
			int current_meas_index = (position - POINT_SECTION_ROWS)/MEASUREMENT_SECTION_ROWS;
			int meas_section_shift = current_meas_index * MEASUREMENT_SECTION_ROWS + POINT_SECTION_ROWS;

			if(position == POINT_NAME_INDEX + point_section_shift) {
				// The name becomes editable only in edit mode and only for a point whose trackID
				// column is null.
				if ( (isEdit) && pointData.isNull( pointData.getColumnIndex("trackID")) ) {
					value = TableHelper.TYPE_TEXT_FIELD;
				}
			}
			else if(position == TEXT_COMMENT_INDEX + point_section_shift) {
				value = TableHelper.TYPE_ONE_DETAIL_LINE;
			}
			else if(position == MEAS_TEXT_COMMENT_INDEX + meas_section_shift) {
				value = TableHelper.TYPE_ONE_DETAIL_LINE;
			}
			else if(position == SEPARATOR_INDEX + meas_section_shift) {
				value = TableHelper.TYPE_SEPARATOR;
			}
			else if(position == MEAS_HEADER_INDEX + meas_section_shift) {
				value = TableHelper.TYPE_TWO_DETAIL_LINE;
			}
			
			return value;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TableHelper.ViewHolder holder;
			int type = getItemViewType(position);

			// A new view is inflated for its type and its holder is stored as the tag; a recycled
			// view reuses that holder.
			if (convertView == null) {
				holder = new TableHelper.ViewHolder();

				convertView = TableHelper.getConvertView(type, mInflater);
				holder = TableHelper.setupHolder(holder, convertView, type);
				
				// The name watcher is attached once, when the text field view is created;
				// nameField keeps a reference to the latest such field.
				if(type == TableHelper.TYPE_TEXT_FIELD) {
					if(pointName != null) {
						holder.textField.setText(pointName);
					}
					nameField = holder.textField;
					nameField.addTextChangedListener( nameTextListener );
					holder.textField.setText( pointName );
				}
				
				convertView.setTag(holder);
			}
			else {
				holder = (TableHelper.ViewHolder)convertView.getTag();
			}
						
			if(position < POINT_SECTION_ROWS) {
				// Point rows always read the first and only point record.
				pointData.moveToFirst();
				
				switch(position) {
					case POINT_NAME_INDEX:
						if(!isEdit) {
							holder.mainText.setText(R.string.name_title);
							holder.mainValueText.setText(pointName);
						}
						else {
							// A point with a trackID stays a read-only label even in edit mode.
							if ( (isEdit) && pointData.isNull( pointData.getColumnIndex("trackID")) ) {
								holder.textField.setText(pointName);
							} 
							else if(isEdit && !pointData.isNull( pointData.getColumnIndex("trackID"))) {
								holder.mainText.setText(R.string.name_title);
								holder.mainValueText.setText(pointName);
							}
						}
						break;
					case TEXT_COMMENT_INDEX:
						{
							holder.mainText.setText(R.string.text_comment_title);
							
							String text;
							// Previews are cut to 6 characters plus "...", e.g. "abcdefgh" shows
							// as "abcdef...".
							if ( pointTextComment == null ) {
								text = "";
							}
							else if ( pointTextComment.length() > 6 ) {
								text = ( pointTextComment.substring(0, 6) ) + "...";
							}
							else {
								text = pointTextComment;
							}
							holder.mainValueText.setText(text);
						}
						break;
					case COORDS_INDEX:
						{
							holder.mainText.setText(R.string.coords_title);
							
							double lat = pointData.getDouble( pointData.getColumnIndex("coordsLatitude") );
							double lon = pointData.getDouble( pointData.getColumnIndex("coordsLongitude") );
							holder.mainValueText.setText( String.format("%.4f, %.4f", lat, lon) );
						}
						break;
					default:
						break;
				}
			}
			else {
				int current_meas_index = (position - POINT_SECTION_ROWS)/MEASUREMENT_SECTION_ROWS;
				int relative_position = position - POINT_SECTION_ROWS - current_meas_index * MEASUREMENT_SECTION_ROWS;
				// Moves the shared cursor to this block's measurement so every read below
				// describes that measurement.
				measData.moveToPosition(current_meas_index);
				
				
				switch(relative_position) {
					case SEPARATOR_INDEX:
						{
							String str = getActivity().getResources().getString(R.string.measurements_title) ;
							// Blocks are numbered counting down: with 3 measurements, block 0
							// shows 3 and block 2 shows 1.
							holder.mainText.setText(str + " " + (measData.getCount() - current_meas_index));
						}
						break;
					case MEAS_HEADER_INDEX:
						{
							String str = measData.getString( measData.getColumnIndex("radiationType") );
							// Any type other than "gamma" gets the beta label; gamma values show 2
							// decimals, others 3.
							boolean isGamma = str.equals("gamma");
							holder.mainText.setText( (isGamma) ? R.string.gamma_title : R.string.beta_title );
							holder.detailText.setText( R.string.threshold_level );
							holder.mainValueText.setText( String.format( (isGamma) ? "%.2f" : "%.3f", measData.getDouble( measData.getColumnIndex("pointValue") ) ) );
							holder.detailValueText.setText( String.format( (isGamma) ? "%.2f" : "%.3f", measData.getDouble( measData.getColumnIndex("thresholdValue") ) ) );
							
						}
						break;
					case MEAS_DATE_INDEX:
						{
							holder.mainText.setText(R.string.measured);
							holder.mainValueText.setText( measData.getString( measData.getColumnIndex("pointDateTime") ) );
						}
						break;
					case STATISTICAL_ERROR_INDEX:
						{
							holder.mainText.setText(R.string.statistical_error_title);
							holder.mainValueText.setText( measData.getInt( measData.getColumnIndex("statisticalError") ) + " %" );
						}
						break;
					case DEVICE_TYPE_INDEX:
						{
							holder.mainText.setText(R.string.device_type_title);
							
							String deviceType = measData.getString( measData.getColumnIndex("deviceType") );
							
							// Maps the three known device codes to display strings; any other
							// value sets no text on the value field.
							if ( deviceType.equals( "TERRA" ) ) {
								holder.mainValueText.setText( R.string.device_type_terra );
							}
							else if ( deviceType.equals( "STORA" ) ) {
								holder.mainValueText.setText( R.string.device_type_stora );
							}
							else if ( deviceType.equals ( "Sapiens" ) ) {
								holder.mainValueText.setText( R.string.device_type_sapiens );
							}
						}
						break;
					case SERIAL_NUMBER_INDEX:
						{
							holder.mainText.setText(R.string.serial_number_title);
							holder.mainValueText.setText( measData.getString( measData.getColumnIndex("serialNumber") ) );
						}
						break;
					case MEAS_TEXT_COMMENT_INDEX:
						{
							holder.mainText.setText(R.string.text_comment_title);
							
							String text;
							// Shows the same 6-character preview as the point comment, taken from
							// the unsaved in-memory copy.
							if ( measurementTextComment[current_meas_index] == null ) {
								text = "";
							}
							else if ( measurementTextComment[current_meas_index].length() > 6 ) {
								text = ( measurementTextComment[current_meas_index].substring(0, 6) ) + "...";
							}
							else {
								text = measurementTextComment[current_meas_index];
							}
							
							holder.mainValueText.setText(text);
						}
						break;
					default:
						break;
				}
			}

			return convertView;
		}
	}
	
	/**
	 * Copies every edit of the name field into pointName, so Save, rows drawn again and the saved
	 * bundle use the typed text.
	 */
	TextWatcher nameTextListener =  new TextWatcher() {
	
		 @Override
		 public void afterTextChanged(Editable s) {
			 pointName = s.toString();
		 }
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
}
