/*
 * Shows one stored dose record, fetched by ID through DoseDataControl, as a six-row list. Tapping
 * the comment row opens TextCommentFragment in the database container. The options-menu item
 * toggles edit mode and writes the comment back on Save. setDoseID must run before
 * onActivityCreated, which runs the query; the cursor it opens is read by each getView and closed
 * in onDestroyView. doseID, isEdit and textComment survive recreation in the bundle, and this
 * fragment receives the edited text as the comment fragment's CommentDelegate.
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

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.comments.CommentDelegate;
import com.lordalin.apps.gsecotest.comments.TextCommentFragment;
import com.lordalin.apps.gsecotest.dbhelper.DoseDataControl;

public class DoseInfoFragment extends SherlockListFragment implements CommentDelegate {
	public static final String TAG = "DoseInfoFragment";
	private DoseDataControl doseController;
	private CustomAdapter mAdapter;
	private Cursor data;
	/**
	 * Row positions 0 to 5; NUMBER_OF_ROWS must equal their count.
	 */
	private final int NUMBER_OF_ROWS = 6;
	private final int DOSE_HEADER_INDEX = 0;
	private final int ACCUMULATION_TIME_INDEX = 1;
	private final int DATE_INDEX = 2;
	private final int DEVICE_TYPE_INDEX = 3;
	private final int SERIAL_NUMBER_INDEX = 4;
	private final int TEXT_COMMENT_INDEX = 5;
	/**
	 * Zero unless set by setDoseID or restored from the bundle.
	 */
	private int doseID;
	private boolean isEdit = false;
	/**
	 * Null means not yet loaded; onActivityCreated reads the stored comment only then, so a
	 * restored or entered comment wins.
	 */
	private String textComment = null;

	public DoseInfoFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			doseID = savedInstanceState.getInt("doseID");
			isEdit = savedInstanceState.getBoolean("isEdit");
			textComment = savedInstanceState.getString("textComment");
			SherlockFragment currentFragment = null;
			// After recreation, a comment fragment restored in the container is re-attached to
			// this new instance, so entered text reaches it.
			if (getFragmentManager().findFragmentById(R.id.database_container) instanceof SherlockFragment) {
				currentFragment = (SherlockFragment)getFragmentManager().findFragmentById(R.id.database_container);
			}
			
			if (currentFragment != null) {
				// Exact class match, so subclasses of TextCommentFragment are not re-attached.
				if (currentFragment.getClass() == TextCommentFragment.class) {
					((TextCommentFragment) currentFragment).setDelegate(this);
				}
			}
		}
		
		// Needed for the Edit/Save item.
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
        
        // The controller is opened here and closed with the cursor in onDestroyView. getView reads
        // every value from the cursor, so the cursor must stay on its first row.
        doseController = new DoseDataControl(getActivity());
		doseController.open();
		data = doseController.fetchItems(doseID);
		// Expects the record to exist; on an empty cursor moveToFirst returns false and the reads
		// that follow throw.
		data.moveToFirst();
		
		if (textComment == null) {
			textComment = data.getString(data.getColumnIndex("textComment"));
		}
				
		mAdapter = new CustomAdapter();
        for (int index = 0; index < NUMBER_OF_ROWS; ++index) {
        	mAdapter.addItem("" + index);
        }
        setListAdapter(mAdapter);
	}
	
	@Override
    public void onDestroyView() {
		// Cursor is closed before the controller that produced it.
		data.close();
		doseController.close();
        super.onDestroyView();
    }

	@Override
	public void onDestroy() {		
		super.onDestroy();
	}
	
	
	/**
	 * Must be called before onActivityCreated, where the ID is queried.
	 */
	public void setDoseID(int doseId) {
		this.doseID = doseId;
	}
	
	public void setTextComment(String textComment) {
		this.textComment = textComment;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("doseID", doseID);
		outState.putBoolean("isEdit", isEdit);
		outState.putString("textComment", textComment);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Exact class check; the menu is only added under LordalinActivity on its database tab.
		if (getActivity().getClass().equals(LordalinActivity.class)) {
			LordalinActivity lordalinActivity = (LordalinActivity) getActivity();
			int tabIndex = lordalinActivity.getSupportActionBar().getSelectedNavigationIndex();
			
			switch (tabIndex) {
			case LordalinActivity.DATABASE_TAB_INDEX:
				inflater.inflate(R.menu.edit_menu, menu);
				MenuItem item = menu.findItem(R.id.edit_item);
				item.setTitle(R.string.edit_title);
				
				// The title follows isEdit, so a fragment restored mid-edit shows Save.
				if (!isEdit) {
					item.setTitle(R.string.edit_title);
				} else {
					item.setTitle(R.string.save_title);
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		
		switch (item.getItemId()) {
		case R.id.edit_item:			
			// The second tap saves: it leaves edit mode and writes the comment.
			if (isEdit) {
				isEdit = false;
				item.setTitle(R.string.edit_title);
				updateDoseData();
			} else {
				isEdit = true;
				item.setTitle(R.string.save_title);
			}
			
	        // Redraws the rows so the comment row shows the current textComment.
	        mAdapter.notifyDataSetChanged();
			break;

		default:
			isHandled = super.onOptionsItemSelected(item);
		}
		
		return isHandled;
	}
	
	private void updateDoseData() {
		// A null comment is never written; an empty string is.
		if (textComment != null) {
			doseController.updateItem(doseID, textComment);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only the comment row responds to taps.
		switch (position) {
		case TEXT_COMMENT_INDEX:
			showTextComment();
			break;
		}
	}
	
	private void showTextComment() {
		TextCommentFragment textCommentFragment = new TextCommentFragment();
		textCommentFragment.setDelegate(this);
		textCommentFragment.setStartText(textComment);
		// The comment screen opens for editing only when this fragment is in edit mode.
		textCommentFragment.setForEdit(isEdit);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, 
				android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		
		ft.replace(R.id.database_container, textCommentFragment, "TextCommentFragment");
		ft.addToBackStack("db");
		ft.commit();
	}
	
	private class CustomAdapter extends CustomTableAdapter {
		private LayoutInflater mInflater;
		/**
		 * Must exceed both TableHelper type values returned by getItemViewType, since ListView
		 * recycles views by type index.
		 */
		private static final int TYPE_MAX_COUNT = 3;

        public CustomAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getItemViewType(int position) {
        	int type = TableHelper.TYPE_ONE_DETAIL_LINE;
        	
        	if (position == DOSE_HEADER_INDEX) {
        		type = TableHelper.TYPE_TWO_DETAIL_LINE;
        	}
        	return type;
        }
        
        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	int type = getItemViewType(position);
        	TableHelper.ViewHolder holder = null;
        	
        	if (convertView == null) {
        		holder = new TableHelper.ViewHolder();
        		convertView = TableHelper.getConvertView(type, mInflater);
        		holder = TableHelper.setupHolder(holder, convertView, type);
        		convertView.setTag(holder);
        	} else {
        		holder = (TableHelper.ViewHolder) convertView.getTag();
        	}
        	
        	switch (position) {
        	case DOSE_HEADER_INDEX:
        		holder.mainText.setText(R.string.dose_de_title);
        		// All values come from the cursor's current row, which stays on the first row.
        		double dose = data.getDouble(data.getColumnIndex("doseValue"));
        		holder.mainValueText.setText(String.format("%.3f %s", dose, getResources().getString(R.string.unit_type_dose)));
        		holder.detailText.setText(R.string.threshold_level);
        		dose = data.getDouble(data.getColumnIndex("thresholdValue"));
        		holder.detailValueText.setText(String.format("%.3f %s", dose, getResources().getString(R.string.unit_type_dose)));
        		break;
        	case DATE_INDEX:
        		holder.mainText.setText(R.string.recorded_title);
        		holder.mainValueText.setText(data.getString(data.getColumnIndex("doseDateTime")));
        		break;
        	case ACCUMULATION_TIME_INDEX:
        		holder.mainText.setText(R.string.accumulation_time_title);
        		int seconds = data.getInt(data.getColumnIndex("doseAccumulationTime"));
        		// Example: 3725 s gives hours 1, minutes 62 % 60 = 2 and sec 3725 - 3600 - 120 =
        		// 5, shown as 01:02:05; hours do not wrap at 24.
        		int hours = seconds / 60 / 60;
        		int minutes = (seconds / 60) % 60;
        		int sec = seconds - hours * 60 * 60 - minutes * 60;
        		String time = String.format("%02d:%02d:%02d", hours, minutes, sec);
        		holder.mainValueText.setText(time);
        		break;
        	case DEVICE_TYPE_INDEX:
        		holder.mainText.setText(R.string.device_type_title);
        		String deviceValue = data.getString(data.getColumnIndex("deviceType"));
        		// Only these three device codes map to strings; any other value sets no text here.
        		if (deviceValue.equals("TERRA")) {
        			holder.mainValueText.setText(R.string.device_type_terra);
        		} else if (deviceValue.equals("STORA")) {
        			holder.mainValueText.setText(R.string.device_type_stora);
        		} else if (deviceValue.equals("Sapiens")) {
        			holder.mainValueText.setText(R.string.device_type_sapiens);
        		}
        		break;
        	case SERIAL_NUMBER_INDEX:
        		holder.mainText.setText(R.string.serial_number_title);
        		holder.mainValueText.setText(data.getString(data.getColumnIndex("serialNumber")));
        		break;
        	case TEXT_COMMENT_INDEX:
        		holder.mainText.setText(R.string.text_comment_title);
        		// A null comment is stored as empty so the length check below cannot fail.
        		if (textComment == null) {
        			textComment = "";
        		}
        		// Longer comments show six characters plus "...": "radiation" becomes "radiat...".
        		if (textComment.length() > 6) {
        			holder.mainValueText.setText(textComment.substring(0, 6) + "...");
        		} else {
        			holder.mainValueText.setText(textComment);
        		}
        		break;
        	}
        	
        	return convertView;	
    	}
	}


	@Override
	public void textCommentEntered(String text) {
		// Kept in memory only; the database is updated when the user taps Save.
		textComment = text;
	}
}
