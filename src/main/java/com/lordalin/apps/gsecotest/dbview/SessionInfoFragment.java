/*
 * Shows one stored session as a list of seven rows: accumulated dose, accumulation time, start,
 * end, name, text comment and history. The user can rename the session and edit its comment.
 * onCreate opens a SessionControl and restores any saved id, name, comment and edit flag.
 * onActivityCreated then loads the session row into the cursor kept in data, reads the dose
 * through a DoseDataControl, parses both timestamps and fills the adapter. The Edit/Save menu item
 * toggles isEdit and, on Save, writes the name and comment back through updateSession. The comment
 * and history rows replace this fragment in the database container with a TextCommentFragment or a
 * DoseResultFragment.
 */
package com.lordalin.apps.gsecotest.dbview;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.lordalin.apps.gsecotest.dbhelper.SessionControl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SessionInfoFragment extends SherlockListFragment implements CommentDelegate {
	
	public final static String TAG="SessionInfoFragment";
	
	private SessionControl sessionController;
	/**
	 * Cursor over the session row. It is opened in onActivityCreated and read again by getView and
	 * updateSession, so it stays open until onDestroy.
	 */
	private Cursor data;
	
	private int sessionID;
	private String textComment;
	private String sessionName;
	/**
	 * Value of the first row; it is computed by getAccumulatedDose.
	 */
	private double maxAccumulatedDose;
	
	private CustomAdapter mAdapter;
	/**
	 * Must agree with the index constants below, which are the list positions that getView and
	 * onListItemClick switch on.
	 */
	private final int NUMBER_OF_ROWS = 7;
	
	private final int ACCUMULATED_DOSE_INDEX = 0;
	private final int ACCUMULATION_TIME_INDEX = 1;
	private final int STARTS_INDEX = 2;
	private final int ENDS_INDEX = 3;
	private final int NAME_INDEX = 4;
	private final int TEXT_COMMENT_INDEX = 5;
	private final int HISTORY_INDEX = 6;
	
	/**
	 * Assigned only when getView inflates the text-field row, and read when Save is pressed.
	 */
	private EditText nameField;
	private boolean isEdit = false;
	
	/**
	 * endDateTime stays null while the stored end string is null or empty, and getView then shows
	 * "-" as the accumulation time.
	 */
	private Date startDateTime = null;
	private Date endDateTime = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sessionController = new SessionControl(getActivity());
		sessionController.open();
		
		if (savedInstanceState != null) {
			// A name or comment saved as null is reloaded from the cursor in onActivityCreated.
			sessionID = savedInstanceState.getInt("sessionID");
			textComment = savedInstanceState.getString("textComment");
			sessionName = savedInstanceState.getString("sessionName");
			isEdit = savedInstanceState.getBoolean("isEdit");
			
			// Reattach the delegate of a comment fragment restored after recreation
			SherlockFragment fragment = null;
			if (getFragmentManager().findFragmentById(R.id.database_container) instanceof SherlockFragment)
				fragment = (SherlockFragment) getFragmentManager().findFragmentById(R.id.database_container);
			
			if (fragment != null && fragment.getClass() == TextCommentFragment.class)
				((TextCommentFragment) fragment).setDelegate(this);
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
		
		// sessionID must already be set through setSessionID, or restored in onCreate, before this
		// runs. The cursor of an earlier view is closed first.
		if (data != null) data.close();
		data = sessionController.fetchItems(sessionID);
		
		// Every later read of data uses this first row.
		data.moveToFirst();
		maxAccumulatedDose = this.getAccumulatedDose();
		// A name or comment already set by restore or setTextComment wins; only a null value falls
		// back to the stored column.
		if (textComment == null) textComment = data.
				getString(data.getColumnIndex("textComment"));
		if (sessionName == null) sessionName = data.
				getString(data.getColumnIndex("sessionName"));
		// Both timestamps must match this pattern. On a parse failure the activity's back handling
		// is called, but the rest of this method still runs.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			startDateTime = dateFormat.parse(data.getString(data.getColumnIndex("startDateTime")));
			String s = data.getString(data.getColumnIndex("endDateTime"));
			if (s != null  && s.length() != 0) endDateTime = dateFormat.parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
			getActivity().onBackPressed();
		}
		
		mAdapter = new CustomAdapter();
		
		// The items are only placeholders: getView builds each row from its position, not from the
		// item.
		for (int i = 0; i < NUMBER_OF_ROWS; ++i) {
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
		try {
			// A RuntimeException from either close is logged, so super.onDestroy still runs.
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
		
		outState.putInt("sessionID", sessionID);
		outState.putString("textComment", textComment);
		outState.putString("sessionName", sessionName);
		outState.putBoolean("isEdit", isEdit);
	}
	
	/**
	 * Must be called before onActivityCreated, which loads the session by this id.
	 */
	public void setSessionID(int session_id) {
		this.sessionID = session_id;
	}
	
	public void setTextComment(String text) {
		this.textComment = text;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
    	LordalinActivity activity = (LordalinActivity) getActivity();
    	// The Edit item is added only while the action bar's database tab is selected.
    	if (!(activity.getSupportActionBar().getSelectedNavigationIndex() == LordalinActivity.DATABASE_TAB_INDEX)) return;
    	
    	inflater.inflate(R.menu.edit_menu, menu);
    	MenuItem editItem = menu.findItem(R.id.edit_item);
    	
    	editItem.setTitle(R.string.edit_title);
    	
    	// The title follows isEdit, so a menu rebuilt after recreation during editing shows Save.
    	if (!isEdit) {
    		editItem.setTitle(R.string.edit_title);
    	}  else {
    		editItem.setTitle(R.string.save_title);
    	}
    	
    	
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    public boolean onOptionsItemSelected(MenuItem item){
    	boolean flag = false;
		int id = item.getItemId();
		
		if(id == R.id.edit_item) {
			// On Save the name is taken from the field and written to the database.
			// notifyDataSetChanged then rebuilds the rows, so the name row returns to its plain
			// detail form.
			if (isEdit) {
				isEdit = false;
				item.setTitle(R.string.edit_title);
				sessionName = nameField.getText().toString();
				updateSession();
			} else {
				isEdit = true;
				item.setTitle(R.string.save_title);
			}
			mAdapter.notifyDataSetChanged();
			
			flag = true;
		} else {
			flag = super.onOptionsItemSelected(item);
		}
		
		return flag;
	}
    
    private void updateSession() {
    	// An empty name falls back to the stored name, and a null comment is stored as an empty
    	// string. The end time is passed back unchanged from the cursor.
    	if (sessionName.length() == 0)
    		sessionName = data.getString(data.getColumnIndex("sessionName"));
    	if (textComment == null) textComment = "";
    	sessionController.updateItem(sessionID, 
    		data.getString(data.getColumnIndex("endDateTime")), 
    		sessionName, textComment);
    }

    /**
     * Opens its own DoseDataControl and returns the doseValue of the first row fetched for
     * sessionID, or 0 when the session has no rows. Both the controller and the cursor are closed
     * before returning.
     */
    public double getAccumulatedDose() {
		final DoseDataControl dataController = new DoseDataControl(getActivity());
		dataController.open();
		final Cursor c = dataController.fetchItemsForSessionID(sessionID);

		double value;
		if (c.getCount() == 0) {
			// No items
			dataController.close();
			value = 0;
		} else {
			c.moveToFirst();
			value = c.getDouble(c.getColumnIndex("doseValue"));
			dataController.close();
		}
		c.close();
		return value;
	}
    
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only the comment and history rows react to a click; other positions do nothing.
		switch(position) {
			case TEXT_COMMENT_INDEX:
				showTextComment();
				break;
			case HISTORY_INDEX:
				showHistory();
				break;
			default:
				break;
		}
	}
    
    private void showTextComment() {
		TextCommentFragment fragment = new TextCommentFragment();
		// The delegate receives the edited text through textCommentEntered, and the comment opens
		// editable only while isEdit is set.
		fragment.setDelegate(this);
		fragment.setStartText(textComment);
		fragment.setForEdit(isEdit);
		showFragment(fragment, "TextCommentFragment");
	}
	
	private void showHistory() {
		DoseResultFragment fragment = new DoseResultFragment();
		fragment.setSessionID(sessionID);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Adding to the "db" back stack makes Back restore this fragment in the container.
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		transaction.replace(R.id.database_container, fragment, "DoseResultFragment");
		transaction.addToBackStack("db");
		transaction.commit();
	}
	
	private void showFragment(SherlockFragment fragment, String tag) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		transaction.replace(R.id.database_container, fragment, tag);
		transaction.addToBackStack("db");
		transaction.commit();
	}
    
    private class CustomAdapter extends CustomTableAdapter {
    	private LayoutInflater mInflater;
    	
    	public CustomAdapter() {
	        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public int getItemViewType(int position) {
	    	// Positions 0 to 3 and the comment row are detail lines, and history is a single line.
	    	// The name row is a text field only while editing.
	    	if (position <=  ENDS_INDEX) {
	    		return TableHelper.TYPE_ONE_DETAIL_LINE;
	    	} else if (position == HISTORY_INDEX) {
	    		return TableHelper.TYPE_ONE_LINE;
	    	} else if (position == TEXT_COMMENT_INDEX) {
	    		return TableHelper.TYPE_ONE_DETAIL_LINE;
	    	} else if (position == NAME_INDEX && isEdit) {
	    		return TableHelper.TYPE_TEXT_FIELD;	// Edit Value
	    	} else if (position == NAME_INDEX && !isEdit) {
	    		return TableHelper.TYPE_ONE_DETAIL_LINE;
	    	} else {
	    		return TableHelper.TYPE_ONE_LINE;
	    	}
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	TableHelper.ViewHolder holder;
	        int type = getItemViewType(position);
	        
	        // Only new views are built. Recycled views reuse the holder stored in their tag.
	        if (convertView == null) {
	            holder = new TableHelper.ViewHolder();
	            	convertView = TableHelper.getConvertView(type, mInflater);
	            	holder = TableHelper.setupHolder(holder, convertView, type);
	            	// The watcher is attached once, when the text-field view is created, so typed
	            	// text reaches sessionName before Save is pressed.
	            	if (type == TableHelper.TYPE_TEXT_FIELD) {
	            		nameField = holder.textField;
	            		nameField.addTextChangedListener(nameTextWatcher);
	            	}
	            	
	            convertView.setTag(holder);
	        } else {
	            holder = (TableHelper.ViewHolder) convertView.getTag();
	        }
	        
	        switch (position) {
	        	case ACCUMULATED_DOSE_INDEX:
	        		holder.mainText.setText(R.string.accumulated_dose_db_title);
	        		// Three decimals, e.g. a dose of 0.12345 shows as "0.123" followed by the dose
	        		// unit.
	        		holder.mainValueText.setText(String.format("%.3f %s", maxAccumulatedDose, getResources().getString(R.string.unit_type_dose)));
	        		break;
	        	case ACCUMULATION_TIME_INDEX:
	        		holder.mainText.setText(R.string.accumulation_time_title);
	        		String accumulationTime;
					if (endDateTime != null) {
						// E.g. a diff of 3,725,000 ms gives 3725 s, so hour 1, minute 2, second
						// 3725 - 3600 - 120 = 5, shown as "01:02:05".
						long diff = endDateTime.getTime() - startDateTime.getTime();

						long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
						int hour = (int) (seconds / 60 / 60);
		        		int minute = (int) ((seconds / 60) % 60);
		        		int second = (int) (seconds - hour * 60 * 60 - minute * 60);
		        		accumulationTime = String.format("%02d:%02d:%02d", hour, minute, second);
		        		holder.mainValueText.setText(accumulationTime);
					} else {
						accumulationTime = "-";
						holder.mainValueText.setText(accumulationTime);
					}
	        		break;
	        	case STARTS_INDEX:
	        		holder.mainText.setText(R.string.session_begin_title);
	        		holder.mainValueText.setText(data.getString(data.getColumnIndex("startDateTime")));
	        		break;
	        	case ENDS_INDEX:
	        		holder.mainText.setText(R.string.session_end_title);
	        		holder.mainValueText.setText(data.getString(data.getColumnIndex("endDateTime")));
	        		break;
	        	case NAME_INDEX:
	        		if (isEdit) {
	        			holder.textField.setText(sessionName);
	        		} else {
	        			holder.mainText.setText(R.string.session_name);
	        			holder.mainValueText.setText(sessionName);
	        		}
	        		break;
	        	case TEXT_COMMENT_INDEX:
	        		holder.mainText.setText(R.string.text_comment_title);
	        		// Setting the field as well as the row leaves textComment non-null for
	        		// updateSession.
	        		if (textComment == null) textComment = "";
	        		// Comments longer than six characters are cut, e.g. "Morning walk" shows as
	        		// "Mornin...".
	        		holder.mainValueText.setText(textComment.length() > 6 ? textComment.substring(0, 6) + "..." : textComment);
	        		break;
	        	case HISTORY_INDEX:
	        		holder.mainText.setText(R.string.session_history_title);
	        		break;
	        }
	        
	        return convertView;
	    }
    }

	@Override
	public void textCommentEntered(String text) {
		// The comment is kept only in memory until the next Save writes it through updateSession.
		textComment = text;
		
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Copies every edit of the name field into sessionName, so it survives onSaveInstanceState
	 * before Save is pressed.
	 */
	TextWatcher nameTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) { }

		@Override
		public void afterTextChanged(Editable s) {
			sessionName = s.toString();
		}
	};
}
