/*
 * Dialog for editing an interval as separate hour, minute and second fields, preloaded from
 * SettingsSupport.getAutoSaveTimeInterval and split by secondsToText. Plus and minus buttons step
 * one field with wraparound at its upper bound. Text watchers normalize each field after every
 * change. OK joins the fields back into seconds and hands them to the host activity's
 * onSelectInterval, which requires the host to be an AutomaticTrackSettings.
 */
package com.lordalin.apps.gsecotest.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;

public class SettingTimeIntervalDialog extends SherlockDialogFragment{

	 private AlertDialog.Builder builder;
	 
	 /**
	  * Exclusive upper bounds: reaching one of these wraps a field to 0 or resets typed text to
	  * "0".
	  */
	 public static final int MAX_HOUR_VALUE = 24;
	 public static final int MAX_MINUTE_VALUE = 60;
	 public static final int MAX_SECOND_VALUE = 60;
	 
	 /**
	  * Tells formatTimeText and checkTimeText which bound applies.
	  */
	 private final int TIME_TYPE_HOUR = 0;
	 private final int TIME_TYPE_MINUTE = 1;
	 private final int TIME_TYPE_SECOND = 2;
	 
	 private EditText hourText;
	 private EditText minuteText;
	 private EditText secondText;
	 
	 public String time;
	 /**
	  * Seconds returned when every field is zero.
	  */
	 private static final int DEFAULT_TIME = 60;
	
	 @Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
		 builder = new AlertDialog.Builder(getActivity());
		 LayoutInflater inflater = getActivity().getLayoutInflater();
		 View myView = inflater.inflate(R.layout.setting_time_interval_layout, null);
		 
		 // Must run before secondsToText, which writes into the fields created here.
		 initComponents(myView);
		 
		 long time = SettingsSupport.getAutoSaveTimeInterval(getActivity());
		 
		 secondsToText(time);
		 
		 
         builder.setTitle(R.string.time_interval_db_title).setView(myView)
                 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
					public void onClick(DialogInterface dialog, int id) {
                         positiveButtonPress();
                     }
                 })
                 .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                     @Override
					public void onClick(DialogInterface dialog, int id) {
                    	 SettingTimeIntervalDialog.this.getDialog().cancel();
                     }
                 });
		 return builder.create();
	 }
	
	 private void initComponents(View myView){
		 hourText = (EditText) myView.findViewById(R.id.hour_text);
		 // Watchers are attached before secondsToText sets the text, so the preloaded values pass
		 // through checkTimeText too.
		 hourText.addTextChangedListener(hourTextWatcher);
		 
		 minuteText = (EditText) myView.findViewById(R.id.minute_text);
		 minuteText.addTextChangedListener(minuteTextWatcher);
		 
		 secondText = (EditText) myView.findViewById(R.id.second_text);
		 secondText.addTextChangedListener(secondTextWatcher);
		 
		 
		 Button button;
		 button = (Button) myView.findViewById(R.id.hour_plus_button);
		 button.setOnClickListener(getTimeButtonListener(hourText, TIME_TYPE_HOUR, true));
		 
		 button = (Button) myView.findViewById(R.id.hour_minus_button);
		 button.setOnClickListener(getTimeButtonListener(hourText, TIME_TYPE_HOUR, false));
		 
		 button = (Button) myView.findViewById(R.id.minute_plus_button);
		 button.setOnClickListener(getTimeButtonListener(minuteText, TIME_TYPE_MINUTE, true));
		 
		 button = (Button) myView.findViewById(R.id.minute_minus_button);
		 button.setOnClickListener(getTimeButtonListener(minuteText, TIME_TYPE_MINUTE, false));
		 
		 button = (Button) myView.findViewById(R.id.second_plus_button);
		 button.setOnClickListener(getTimeButtonListener(secondText, TIME_TYPE_SECOND, true));
		 
		 button = (Button) myView.findViewById(R.id.second_minus_button);
		 button.setOnClickListener(getTimeButtonListener(secondText, TIME_TYPE_SECOND, false));
		 
		 
	 }
	 
	 /**
	  * Returns the raw field text, for example "05".
	  */
	 public String getHour(){
		 return hourText.getText().toString();
	 }
	 
	 public String getMinute(){
		 return minuteText.getText().toString();
	 }
	 
	 public String getSecond(){
		 return secondText.getText().toString();
	 }
	 
	 /**
	  * For 01:02:03 this gives 3600 + 120 + 3 = 3723. All zeros gives DEFAULT_TIME. The watchers
	  * keep each field numeric, and an empty field becomes "0".
	  */
	 public long timeTextToSeconds(){
		 int hour = Integer.parseInt(hourText.getText().toString());
		 int minute = Integer.parseInt(minuteText.getText().toString());
		 int second = Integer.parseInt(secondText.getText().toString());
		
		 int outSeconds = hour * 60 * 60 + minute * 60 + second;
		 return outSeconds != 0 ? outSeconds : DEFAULT_TIME;
	 }
	
	 /**
	  * For 3723: hours 3723/3600 = 1 gives "01", the remainder is 123, minutes 123/60 = 2 gives
	  * "02", and seconds 123 - 120 = 3 gives "03". An hour count of 24 or more is set as text, and
	  * the hour watcher then turns it into "0".
	  */
	 public void secondsToText(long time){
		 
		 String hourStr = String.valueOf((int)time / 3600);
		 hourStr = hourStr.length() < 2 ? "0" + hourStr : hourStr; 
		 hourText.setText(hourStr);
		 
		 long seconds = time - Integer.parseInt(hourStr) * 3600;
		 String minuteStr = String.valueOf((int)seconds / 60);
		 minuteStr = minuteStr.length() < 2 ? "0" + minuteStr : minuteStr;
		 minuteText.setText(minuteStr);
		 
		
		 String secondStr = String.valueOf(seconds - Integer.parseInt(minuteStr) * 60);
		 secondStr = secondStr.length() < 2 ? "0" + secondStr : secondStr;
		 secondText.setText(secondStr);
		 
		 
	 }

	 private void positiveButtonPress(){
		 // Throws ClassCastException if the dialog is hosted by any other activity.
		 final AutomaticTrackSettings autoTrackActivity = (AutomaticTrackSettings)getActivity();
		 
		 autoTrackActivity.onSelectInterval(timeTextToSeconds());
		 
	 }
	 
	 
	 // simulates a tap on the field to focus it and moves the cursor to the end
	 private static void setKeyboardFocus(final EditText primaryTextField) {
	      // The Runnable runs 100 ms later on the looper of the thread that created this Handler.
	      Handler handler = new Handler();
	      handler.postDelayed(new Runnable() {
	         public void run() {
	             long eventtime = SystemClock.uptimeMillis();
	 
	             MotionEvent motionEvent = MotionEvent.obtain(eventtime, eventtime, MotionEvent.ACTION_DOWN, 0, 0, 0);
	             primaryTextField.dispatchTouchEvent(motionEvent);
	 
	             eventtime = SystemClock.uptimeMillis();
	             motionEvent = MotionEvent.obtain(eventtime, eventtime, MotionEvent.ACTION_UP, 0, 0, 0);
	             primaryTextField.dispatchTouchEvent(motionEvent);
	             
	             // Overrides wherever the synthetic tap placed the cursor.
	             primaryTextField.setSelection(primaryTextField.getText().length());   
	         }
	     }, 100);
	 }
	 
	 /**
	  * Each listener captures its own field, bound type and direction.
	  */
	 private View.OnClickListener getTimeButtonListener(final EditText textField, final int timeType, final boolean isPlus){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setText also triggers the field's watcher, so the new value is checked as well.
				textField.setText(formatTimeText(textField.getText().toString(), isPlus, timeType));
				
				
			}
		};
	 }
	 
	 /**
	  * Minute "59" plus gives 60, which reaches the bound and becomes "00". Hour "00" minus gives
	  * -1, which is clamped to "00", so stepping down does not wrap to the top.
	  */
	 private String formatTimeText(String timeText, boolean isPlus, int timeType){
		 int time = Integer.parseInt(timeText);
		 if(isPlus){
			 time++;
		 } else {
			 time--;
		 }
		 
		 time = time < 0 ? 0 : time;
		 
		 if((timeType == TIME_TYPE_HOUR && time >= MAX_HOUR_VALUE)
				 || (timeType == TIME_TYPE_MINUTE && time >= MAX_MINUTE_VALUE)
				 || (timeType == TIME_TYPE_SECOND && time >= MAX_SECOND_VALUE)){
			 time = 0;
		 
		 }
		 
		 if(timeType == TIME_TYPE_SECOND && time == 0){
			 time = 0;
		 }
		 
		 
		 // Pads to two digits: 7 becomes "07".
		 return time < 10 ? "0" + time : time + "";
	 }
	 
	 
	 
	 /**
	  * Edits the Editable in place. Each edit fires afterTextChanged again, and that nested pass
	  * finds text that already passes. Empty becomes "0", "012" loses one leading zero to "12",
	  * and an out-of-range value such as hour "25" becomes "0".
	  */
	 private void checkTimeText(Editable s, int timeType){
		 if(s.toString().length() == 0){
			 s.append("0");
		 }
		 
		 if(s.toString().length() > 2 && s.toString().substring(0, 1).equals("0")){
     		s.replace(0, 1, "");
     	}
		 
		 
		 int time = Integer.parseInt(s.toString());
		 if(time < 0 || (timeType == TIME_TYPE_HOUR && time >= MAX_HOUR_VALUE)
				 || (timeType == TIME_TYPE_MINUTE && time >= MAX_MINUTE_VALUE)
				 || (timeType == TIME_TYPE_SECOND && time >= MAX_SECOND_VALUE)){
			 s.replace(0, s.length(), "0");
		 
		 }
		 
		 
		 
	 }
	 
	 
	 /**
	  * Only afterTextChanged does any work, so checks run on the finished text.
	  */
	 TextWatcher hourTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkTimeText(s, TIME_TYPE_HOUR);
				
			}
		};
		
		TextWatcher minuteTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkTimeText(s, TIME_TYPE_MINUTE);
			}
		};
		
		TextWatcher secondTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkTimeText(s, TIME_TYPE_SECOND);
			}
		};
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

}
