/*
 * Shared cell machinery for the database list adapters: each row kind has a type constant,
 * getConvertView inflates the matching layout, and setupHolder caches that layout's subviews in a
 * ViewHolder. An adapter with no recycled view calls getConvertView and then setupHolder with the
 * same type, stores the holder as the view's tag, and reuses it on later binds. A holder has only
 * the fields of its type filled; all others stay null, so binding code must read only the fields
 * its type sets.
 */
package com.lordalin.apps.gsecotest.dbview;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalin.apps.gsecotest.R;

public class TableHelper {
	
	/**
	 * View type IDs run without gaps from 0 to 11, and both methods below handle all twelve.
	 */
	public static final int TYPE_ONE_LINE = 0;
	public static final int TYPE_ONE_DETAIL_LINE =  1;
	public static final int TYPE_TWO_DETAIL_LINE =  2;
	public static final int TYPE_TEXT_FIELD = 3;
	public static final int TYPE_SEPARATOR = 4;
	public static final int TYPE_DOSE_CELL = 5;
	public static final int TYPE_MEASUREMENT_CELL = 6;
	public static final int TYPE_SESSION_CELL = 7;
	public static final int TYPE_POINT_CELL = 8;
	public static final int TYPE_TRACK_CELL = 9;
	public static final int TYPE_TRACK_POINT_CELL = 10;
	public static final int TYPE_TWO_DETAIL_CHECK_BOX = 11;
	
	/**
	 * One holder class serves every cell type; each type fills only a subset of these fields.
	 */
	public static class ViewHolder {
		public TextView mainText;
		public TextView mainValueText;
		public TextView detailText;
		public TextView detailValueText;	
		public EditText textField;
		public TextView thresholdText;
		public TextView timeText;
		public TextView statisticalErrorText;
		public TextView sessionText;
		public TextView sessionId;
		public TextView accumulationTimeText;
		public TextView startTimeText;
		public TextView endTimeText;
		public TextView pointID;
		public TextView gammaPointsCount;
		public TextView betaPointsCount;
		public TextView mainGammaValueText;
		public TextView mainBetaValueText;
		public TextView trackId;
		public TextView dateTimeText;
		public CheckBox trackThreshold;
		public TextView trackThresholdValue;
	}

	/**
	 * Looks up the subviews of an inflated cell by ID according to type and returns the same
	 * holder it was given; a type not listed leaves the holder unchanged.
	 */
	public static ViewHolder setupHolder(ViewHolder holder,
			View convertView, int type)  {
		
		switch (type) {
		// Check box rows fill the check box and its value text, not mainText.
		case TYPE_TWO_DETAIL_CHECK_BOX:
			holder.trackThreshold = (CheckBox) convertView.findViewById(R.id.main_text_check_box);
			holder.trackThresholdValue = (TextView) convertView.findViewById(R.id.main_value_text);
			break;
		case TYPE_ONE_DETAIL_LINE:
			holder.mainText = (TextView) convertView
			.findViewById(R.id.main_text);
			holder.mainValueText = (TextView) convertView
					.findViewById(R.id.main_value_text);
			break;
		case TYPE_ONE_LINE:
			holder.mainText = (TextView) convertView
					.findViewById(R.id.main_text);
			break;	
		case TYPE_TWO_DETAIL_LINE:
			holder.mainText = (TextView) convertView
					.findViewById(R.id.main_text);
			holder.mainValueText = (TextView) convertView
					.findViewById(R.id.main_value_text);
			holder.detailText = (TextView) convertView
					.findViewById(R.id.detail_text);
			holder.detailValueText = (TextView) convertView
					.findViewById(R.id.detail_value_text);
			break;
		// The text field gets its point-name hint once, when the holder is created, not on each
		// bind.
		case TYPE_TEXT_FIELD:
			holder.textField = (EditText) convertView.findViewById(R.id.text_field);
			holder.textField.setHint(R.string.point_name);
			break;
		// Separator cells carry only a title.
		case TYPE_SEPARATOR:
			holder.mainText = (TextView) convertView
					.findViewById(R.id.main_text);
			break;
		case TYPE_MEASUREMENT_CELL:
			holder.mainText = (TextView) convertView
					.findViewById(R.id.main_text);
			holder.mainValueText = (TextView) convertView
					.findViewById(R.id.main_value_text);
			holder.thresholdText = (TextView) convertView
					.findViewById(R.id.threshold_text);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.time_text);
			holder.statisticalErrorText =  (TextView) convertView
					.findViewById(R.id.statistical_error_text);
			break;
		case TYPE_DOSE_CELL:
			holder.mainText = (TextView) convertView
					.findViewById(R.id.main_text);
			holder.thresholdText = (TextView) convertView
					.findViewById(R.id.threshold_text);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.time_text);
			holder.sessionText = (TextView) convertView
					.findViewById(R.id.session_text);
			break;
		// Session cells carry the six fields that SessionResultFragment fills in getView.
		case TYPE_SESSION_CELL: 
			holder.mainText = (TextView) convertView
					.findViewById(R.id.main_text);
			holder.mainValueText = (TextView) convertView
					.findViewById(R.id.main_value_text);
			holder.sessionId = (TextView) convertView
					.findViewById(R.id.session_id);
			holder.startTimeText =  (TextView) convertView
					.findViewById(R.id.start_time_text);
			holder.endTimeText = (TextView) convertView
					.findViewById(R.id.end_time_text);			
			holder.accumulationTimeText = (TextView) convertView
					.findViewById(R.id.accumulation_time_text);						
			break;	
		case TYPE_POINT_CELL: 
			holder.mainText = (TextView) convertView
					.findViewById(R.id.main_text);
			holder.detailText = (TextView) convertView
					.findViewById(R.id.detail_text);
			break;
		// Track cells hold separate gamma and beta point counts and values.
		case TYPE_TRACK_CELL:
			holder.mainText = (TextView) convertView
					.findViewById(R.id.main_text);
			holder.trackId = (TextView) convertView
					.findViewById(R.id.track_id);
			holder.startTimeText = (TextView) convertView
					.findViewById(R.id.start_time_text);
			holder.endTimeText = (TextView) convertView
					.findViewById(R.id.end_time_text);
			holder.gammaPointsCount = (TextView) convertView
					.findViewById(R.id.count_of_point_gamma);
			holder.mainGammaValueText = (TextView) convertView
					.findViewById(R.id.main_gamma_value_text);
			holder.betaPointsCount = (TextView) convertView
					.findViewById(R.id.count_of_point_beta);
			holder.mainBetaValueText = (TextView) convertView
					.findViewById(R.id.main_beta_value_text);
			break;
		case TYPE_TRACK_POINT_CELL:
			holder.mainText = (TextView) convertView
					.findViewById(R.id.main_text);
			holder.mainValueText = (TextView) convertView
					.findViewById(R.id.main_value_text);
			holder.pointID = (TextView) convertView
					.findViewById(R.id.point_id);
			holder.dateTimeText = (TextView) convertView
					.findViewById(R.id.date_time_text);
			break;
		}
		
		return holder;
	}

	/**
	 * Inflates the layout for the given type with no parent, so the layout parameters of the
	 * layout's root are not applied by the inflater; returns null for a type not listed.
	 */
	public static View getConvertView(int type, LayoutInflater mInflater) {
		View convertView = null;
        switch (type) {
		case TYPE_TWO_DETAIL_CHECK_BOX:
        	convertView = mInflater.inflate( 
        			R.layout.two_detail_check_box_result_cell_layout, null);
			break;
		case TYPE_ONE_LINE:
        	convertView = mInflater.inflate( 
        			R.layout.one_line_cell_layout, null);
			break;	
        case TYPE_ONE_DETAIL_LINE:
        	convertView = mInflater.inflate( 
        			R.layout.one_line_detail_cell_layout, null);
        	break;        	
        case TYPE_TWO_DETAIL_LINE:
        	convertView = mInflater.inflate( 
        			R.layout.two_line_detail_cell_layout, null);
        	break;  
        case TYPE_TEXT_FIELD:
        	convertView = mInflater.inflate( 
        			R.layout.text_field_cell_layout, null);
        	break;
        case TYPE_SEPARATOR:
        	convertView = mInflater.inflate(R.layout.separator_cell_layout, null);
        	// Setting even a null click listener marks the view clickable, so taps on a separator
        	// are taken by the row itself and do not reach the list's item click handling.
        	convertView.setOnClickListener(null);
   	        break;
        case TYPE_DOSE_CELL:
        	convertView = mInflater.inflate(R.layout.dose_result_cell_layout, null);
        	break;
        case TYPE_MEASUREMENT_CELL:
        	convertView = mInflater.inflate(R.layout.measurement_result_cell_layout, null);
        	break;
        case TYPE_SESSION_CELL:
        	convertView = mInflater.inflate(R.layout.session_result_cell_layout, null);
        	break;
        case TYPE_POINT_CELL:
           	convertView = mInflater.inflate(R.layout.one_line_detail_under_cell_layout, null);//one line customized
           	break;
        case TYPE_TRACK_CELL:
           	convertView = mInflater.inflate(R.layout.track_result_cell_layout, null);
           	break;
        case TYPE_TRACK_POINT_CELL:
           	convertView = mInflater.inflate(R.layout.track_point_result_cell_layout, null);
           	break;          	
        }
        
        return convertView;
	}
}
