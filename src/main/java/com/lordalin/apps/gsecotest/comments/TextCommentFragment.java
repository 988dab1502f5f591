/*
 * Shows one comment in an EditText that is either editable, with focus, keyboard and Save/Cancel
 * menu items, or read-only with those items hidden. The host sets the mode, the starting text and
 * the delegate before the view exists, and onCreateView then applies them, preferring any values
 * restored from saved state. Save and Cancel both pop the back stack. The onStop that follows
 * hands the field's current text to the delegate, so Cancel first puts the starting text back.
 */
package com.lordalin.apps.gsecotest.comments;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;

public class TextCommentFragment extends SherlockFragment {
    public final static String TAG = "TextCommentFragment";
    private EditText textField;
    /**
     * Editable by default; it is read when the view and the menu are built, so setForEdit must be
     * called before those to take effect.
     */
    private boolean isForEditing = true;
    /**
     * Text to show when the view is built; null leaves the layout's own text in place.
     */
    private String textComment = null;
    private CommentDelegate delegate;
    /**
     * Text the comment had when editing began, written back to the field by Cancel.
     */
    private String startEditComment = "";
    
    public TextCommentFragment() {}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
    	ViewGroup view = (ViewGroup) inflater.inflate(R.layout.text_comment_layout, container, false);
    	
    	view.removeView(view.findViewById(R.id.space1));

		textField = (EditText) view.findViewById(R.id.text_field);
		
        // On recreation the saved field text replaces any start text, so what the user typed
        // survives; a missing saved string keeps the value from setStartText.
        if (savedInstanceState != null) {
        	if (savedInstanceState.getString("startText") != null) {
        		textComment = savedInstanceState.getString("startText");
        	}
        	startEditComment = savedInstanceState.getString("startEditComment");
        	isForEditing = savedInstanceState.getBoolean("isForEditing");
        }
        
        if (textComment != null) {
        	textField.setText(textComment);
        }
        
        // Only editable mode takes focus and schedules the simulated tap; read-only mode makes the
        // field unfocusable so no keyboard comes up.
        if (isForEditing) {
			textField.setFocusable(true);
			setKeyboardFocus(textField);
		} else {
			textField.setFocusable(false);
		}

		return view;
	}
    
    // Simulates a tap on the field after a short delay so the soft keyboard opens.
    private static void setKeyboardFocus(final EditText primaryTextField) {
        // The runnable runs on the looper of the thread that built the view, 100 ms later, after
        // onCreateView has returned the field.
        new Handler().postDelayed(new Runnable() {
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
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);    	
    }
      
    @Override
    public void onStop() {
    	// Reports the field text whenever the fragment stops, including after Save or Cancel pop
    	// it, so the delegate gets the edited text or, after Cancel, the restored start text.
    	if (delegate != null) {
    		delegate.textCommentEntered(textField.getText().toString());
    	}
    	super.onStop();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Stores the live field text rather than the original under startText, while
    	// startEditComment keeps the original so Cancel still works after recreation.
    	outState.putString("startText", textField.getText().toString());
    	outState.putBoolean("isForEditing", isForEditing);
    	outState.putString("startEditComment", startEditComment);
    }
    
    public void setDelegate(CommentDelegate delegateObject) {
    	delegate = delegateObject;
    }
    
    /**
     * Sets both the shown text and the Cancel target; before onCreateView the field is null and
     * the text is applied when the view is built.
     */
    public void setStartText(String text) {
    	textComment = text;
    	startEditComment = text;
        if (textField != null) {
        	textField.setText(textComment);
        }
    }
    
    public String getTextComment() {
    	// Reads the field directly, so onCreateView must have run first.
    	return textField.getText().toString();
    }
    
    public void setForEdit(boolean edit) {
    	isForEditing = edit;
    }
    
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.text_comment_menu, menu);
    	MenuItem save = menu.findItem(R.id.save_item);
    	MenuItem cancel = menu.findItem(R.id.cancel_item);
    	// Save and Cancel appear only in editing mode.
    	if (isForEditing) {
    		save.setVisible(true);
    		cancel.setVisible(true);
    	} else {
    		save.setVisible(false);
    		cancel.setVisible(false);
    	}
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	FragmentManager fm = this.getActivity().getSupportFragmentManager();
    	
    	// Save just pops the fragment; the text reaches the delegate through onStop.
    	if (item.getItemId() == R.id.save_item) {
    		fm.popBackStack();
    	} else if (item.getItemId() == R.id.cancel_item){
    	    // Resetting the field before popping makes onStop report the original comment instead
    	    // of the edit.
    	    textField.setText(startEditComment);
    	    textComment = startEditComment;
    	    fm.popBackStack();
    	} else {
    		// Any other item gets the default handling and its result.
    		result = super.onOptionsItemSelected(item);
    	}
    	
    	return result;
    }
}
