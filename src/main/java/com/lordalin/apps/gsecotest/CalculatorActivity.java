/*
 * Each calculator panel is wired only when its checkbox is checked: its setup method attaches
 * TextWatchers to the input fields and, for the two panels with a TimePickerView, makes this
 * activity the picker's delegate and records timePickerType. Every edit then reruns the matching
 * calculate method, which parses the fields, computes, rounds and writes the result text.
 * Unchecking the other boxes fires their own listeners, which play the hide animation on those
 * panels. The norms are read once in onCreate into fields that the calculate methods compare
 * against.
 */
package com.lordalin.apps.gsecotest;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordalin.apps.gsecotest.animation.VisibilityAnimation;
import com.lordalin.apps.gsecotest.views.TimePickerDelegate;
import com.lordalin.apps.gsecotest.views.TimePickerView;

import java.util.Locale;

/**
 * Three calculators that exclude each other: dose from rate and time, time from rate and dose,
 * rate from dose and time. Norms stored by the norm dialogs turn results red once they are reached.
 */
public class CalculatorActivity extends SherlockFragmentActivity implements TimePickerDelegate {	
	/**
	 * Values of timePickerType; timeChanged recomputes the dose for TIME_PICKER_FOR_DOSE and the
	 * dose rate for TIME_PICKER_FOR_DOSE_RATE.
	 */
	private final int TIME_PICKER_FOR_DOSE = 0;
	private final int TIME_PICKER_FOR_DOSE_RATE = 1;
			
	private View doseView;
	private View timeView;
	private View doseRateView;
	
	private CheckBox doseValueCheck;
	private CheckBox timeCheck;	
	private CheckBox doseRateCheck;
	
	/**
	 * Yearly dose norm and dose rate norm from SettingsSupport; a value of 0 hides the matching
	 * rows.
	 */
	private float doseValueNorma;
	private float doseRateNorma;
	
	/**
	 * Holds the type set by whichever of setupToDoseCalculate or setupToDoseRateCalculate ran
	 * last; setupToTimeCalculate leaves it unchanged.
	 */
	private int timePickerType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SettingsSupport.changeLocalization(getBaseContext());
		
		setTitle(R.string.calculator_menu_title);
		
		setContentView(R.layout.calculator_layout);
		
		doseView = findViewById(R.id.dose_view);		
		timeView = findViewById(R.id.time_view);
		doseRateView = findViewById(R.id.dose_rate_view);
		
		doseValueCheck = (CheckBox) findViewById(R.id.dose_checkbox);
		doseValueCheck.setOnCheckedChangeListener(doseValueCheckListener);
		
		timeCheck = (CheckBox) findViewById(R.id.time_checkbox);
		timeCheck.setOnCheckedChangeListener(timeCheckListener);
		
		doseRateCheck = (CheckBox) findViewById(R.id.dose_rate_checkbox);
		doseRateCheck.setOnCheckedChangeListener(doseRateCheckListener);
		
		//We got real dose rate value as extra and we set this value to the fields
		if (getIntent().getExtras() != null) {
			// The intent's dose rate fills the rate field of both the dose and the time
			// calculator. The text is set before any watcher is attached, so nothing is computed
			// until an input changes after a box is checked.
			EditText doseRateForDose = (EditText) findViewById(R.id.dose_rate_value_dose);
			EditText doseRateForTime = (EditText) findViewById(R.id.dose_rate_value_time);
			
			for(EditText ed : new EditText[]{doseRateForDose, doseRateForTime}) {
				// Locale.ENGLISH forces a dot as the decimal mark, which Float.parseFloat in the
				// calculators accepts, giving 0.12 and not 0,12; a missing key yields 0.00.
				ed.setText(String.format(Locale.ENGLISH,  "%.2f", getIntent().getExtras().getDouble("doseRateValue")));
			}
		}
		
		setupDoseRateNorma();
		setupDoseValueNorma();
	}
	
	private void setupDoseRateNorma() {
		// A zero norm (none stored) hides the norm row.
		Float doseNorma = SettingsSupport.getDoseRateNormaValue(getApplicationContext());
	    
	    doseRateNorma = doseNorma;
	    
	    TextView normaView = (TextView) findViewById(R.id.dose_rate_norma);
	    normaView.setText(String.format("%.2f %s", doseNorma, getString(R.string.unit_type_gamma_micro)));
	    
	    View normaLayout = findViewById(R.id.dose_rate_norma_view);
	    normaLayout.setVisibility( (doseNorma == 0) ? View.GONE : View.VISIBLE );
	}
	
	private void setupDoseValueNorma() {
		Float doseNorma = SettingsSupport.getDoseNormaValue(getApplicationContext());
	    doseValueNorma = doseNorma;
	    
	    TextView yearNormaView = (TextView) findViewById(R.id.dose_year_norma);
	    // The yearly norm is shown as stored; dose_value_norma starts at 0.000 and receives the
	    // norm scaled to the chosen time when calculateDoseValue runs.
	    yearNormaView.setText(String.format("%.3f %s", doseNorma, getString(R.string.unit_type_dose)));

	    TextView normaView = (TextView) findViewById(R.id.dose_value_norma);
	    normaView.setText(String.format("%.3f %s", 0.0f, getString(R.string.unit_type_dose)));
	    
	    View normaLayout = findViewById(R.id.dose_value_norma_view);
	    normaLayout.setVisibility( (doseNorma == 0) ? View.GONE : View.VISIBLE );

	    View yearNormaLayout = findViewById(R.id.dose_year_norma_view);
	    // Both rows appear only when a yearly norm is stored, since the interval norm is derived
	    // from it.
	    yearNormaLayout.setVisibility( (doseNorma != 0) ? View.VISIBLE : View.GONE );
	}

	private CompoundButton.OnCheckedChangeListener doseValueCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking shows this panel, clears the other two boxes and wires this panel's inputs;
			// unchecking only plays the hide animation.
			if (isChecked) {
				doseView.setVisibility(View.VISIBLE);
				
				doseView.startAnimation(new VisibilityAnimation(doseView, 300, true));
				
				// setChecked(false) invokes that box's own listener, whose else branch hides its
				// panel.
				if (doseRateCheck.isChecked()) {
					doseRateCheck.setChecked(false);
				}
				if (timeCheck.isChecked()) {
					timeCheck.setChecked(false);
				}
				
				setupToDoseCalculate();
			} else {
				doseView.startAnimation(new VisibilityAnimation(doseView, 300, false));
			}
		}
	};
	
	/**
	 * Prepares calculation of dose from dose rate and time interval
	 */
	private void setupToDoseCalculate() {
		EditText doseRate = (EditText) findViewById(R.id.dose_rate_value_dose);
		// A watcher is added on each check of the box; only the rate field is watched, and time
		// changes arrive through timeChanged.
		doseRate.addTextChangedListener(new TextWatcher() {	
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}	
			@Override public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override public void afterTextChanged(Editable arg0) {
				calculateDoseValue();
			}
		});
		
		TimePickerView timePicker = (TimePickerView) findViewById(R.id.dose_value_time_picker);
		timePicker.setDelegate(this);
		
		timePickerType = TIME_PICKER_FOR_DOSE;
	}

	/**
	 * Called when dose rate value or time interval changed.
	 */
	private void calculateDoseValue() {
		EditText doseRate = (EditText) findViewById(R.id.dose_rate_value_dose);
		// An empty field counts as 0, and so does a partial number such as "." or "-".
		float doseRateValue = 0;
		try {
			doseRateValue = (doseRate.getText().toString().length() > 0) ?
					(Float.parseFloat(doseRate.getText().toString())) : (0);
		} catch (NumberFormatException e) {
		}
		
		TimePickerView timePicker = (TimePickerView) findViewById(R.id.dose_value_time_picker);
		float timeValue = timePicker.getTime();
		
		TextView doseResult = (TextView) findViewById(R.id.dose_result);
		
		// Rate times time divided by 1000: a rate of 120 with a picker time of 24 gives 120 * 24 /
		// 1000 = 2.88, printed as 2.880.
		double result = (doseRateValue * (timeValue)) / 1000;
		//Round to thousandths (e.g 0.123)
		result = (double) (Math.round(result * 1000)) / 1000;
		
		doseResult.setText(String.format("%.3f %s", result, getString(R.string.unit_type_dose)));   
		
		//Annual dose norma scaled to the time interval
		
		double doseValueNormaPerCalculatedTime = doseValueNorma / (365.0f * 24.0f) * timeValue; 
		// The yearly norm is divided by 8760 (365 * 24) and multiplied by the picker time, then
		// rounded to thousandths: a norm of 1 with time 24 gives 1 / 8760 * 24 = 0.00274, shown as
		// 0.003.
		doseValueNormaPerCalculatedTime = (double) (Math.round(doseValueNormaPerCalculatedTime * 1000)) / 1000;
		TextView doseValueNormaText = (TextView) findViewById(R.id.dose_value_norma);
		doseValueNormaText.setText(String.format("%.3f %s", doseValueNormaPerCalculatedTime, getString(R.string.unit_type_dose)));

		for (TextView textView : new TextView[]{doseValueNormaText,
				(TextView) findViewById(R.id.dose_value_norma_title),
				(TextView) findViewById(R.id.dose_year_norma_title),
				(TextView) findViewById(R.id.dose_year_norma)}) {
			// The labels turn red once the dose reaches the interval norm, as 2.880 >= 0.003 does;
			// a norm that rounds to 0 keeps them gray.
			if (result >= doseValueNormaPerCalculatedTime &&
					doseValueNormaPerCalculatedTime != 0) {
				textView.setTextColor(Color.RED);
			} else {
				textView.setTextColor(Color.GRAY);
			}
		}
	}
	
	private CompoundButton.OnCheckedChangeListener timeCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				timeView.setVisibility(View.VISIBLE);
				
				timeView.startAnimation(new VisibilityAnimation(timeView, 300, true));
				
				if (doseValueCheck.isChecked()) {
					doseValueCheck.setChecked(false);
				}
				if (doseRateCheck.isChecked()) {
					doseRateCheck.setChecked(false);
				}
				
				setupToTimeCalculate();
			} else {
				timeView.startAnimation(new VisibilityAnimation(timeView, 300, false));
			}
		}
	};
	
	/**
	 * Prepares calculation of time from dose rate and dose
	 */
	private void setupToTimeCalculate() {
		// One watcher serves both fields, so editing either reruns calculateTime; like the other
		// setups, it is added again on each check.
		TextWatcher onTextChanged = new TextWatcher() {	
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override public void afterTextChanged(Editable arg0) {
				calculateTime();
			}
		};
		
		EditText doseRate = (EditText) findViewById(R.id.dose_rate_value_time);
		doseRate.addTextChangedListener(onTextChanged);
		
		EditText doseValue = (EditText) findViewById(R.id.dose_value_time);
		doseValue.addTextChangedListener(onTextChanged);
	}
	
	/**
	 * Called when dose rate value or dose value changed.
	 */
	private void calculateTime() {
		EditText doseRate = (EditText) findViewById(R.id.dose_rate_value_time);	
		float doseRateValue = 0;
		try {
			doseRateValue = (doseRate.getText().toString().length() > 0) ?
					(Float.parseFloat(doseRate.getText().toString())) : (0);
		} catch (NumberFormatException e) {
		}
		
		EditText doseValue = (EditText) findViewById(R.id.dose_value_time);
		float doseValueVal = 0;
		try {
			doseValueVal = (doseValue.getText().toString().length() > 0) ?
					(Float.parseFloat(doseValue.getText().toString())) : (0);
		} catch (NumberFormatException e) {
		}
		
		TextView result = (TextView) findViewById(R.id.time_result);
		
		float calculatedTimeValue = 0;
		// A zero rate leaves the time at 0 instead of dividing by zero; dividing the rate by 1000
		// inverts the dose formula of calculateDoseValue.
		if (doseRateValue != 0) {
			calculatedTimeValue = doseValueVal / (doseRateValue / 1000);
		}
		
		// The time is split into whole days, remaining hours and minutes: 30.5 gives 1 day,
		// floor(30.5 % 24) = 6 hours and floor(1830 % 60) = 30 minutes, while 5 gives 0 days and 5
		// hours.
		int days = (int) ((calculatedTimeValue / 24 > 0) ? 
				Math.floor(calculatedTimeValue / 24) : 0);
		int hours = (int) ((days > 0) ? 
				Math.floor(calculatedTimeValue % 24) : Math.floor(calculatedTimeValue));

		int minutes = (int) Math.floor((calculatedTimeValue * 60) % 60);
		result.setText(String.format("%d %s %d %s %d %s", days, getString(R.string.day_unit), 
				hours, getString(R.string.hour_unit), 
				minutes, getString(R.string.minute_unit)));
	}
	
	private CompoundButton.OnCheckedChangeListener doseRateCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				doseRateView.setVisibility(View.VISIBLE);
				
				doseRateView.startAnimation(new VisibilityAnimation(doseRateView, 300, true));
				
				if (doseValueCheck.isChecked()) {
					doseValueCheck.setChecked(false);
				}
				if (timeCheck.isChecked()) {
					timeCheck.setChecked(false);
				}
				
				setupToDoseRateCalculate();
			} else {
				doseRateView.startAnimation(new VisibilityAnimation(doseRateView, 300, false));
			}
		}
	};
	
	/**
	 * Prepares calculation of dose rate from dose and time interval
	 */
	private void setupToDoseRateCalculate() {
		// Only the dose field is watched; the time arrives via timeChanged, routed here by
		// TIME_PICKER_FOR_DOSE_RATE.
		EditText doseValue = (EditText) findViewById(R.id.dose_value_rate);
		doseValue.addTextChangedListener(new TextWatcher() {	
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}	
			@Override public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override public void afterTextChanged(Editable arg0) {
				calculateDoseRateValue();
			}
		});
		
		TimePickerView timePicker = (TimePickerView) findViewById(R.id.dose_rate_time_picker);
		timePicker.setDelegate(this);
		
		timePickerType = TIME_PICKER_FOR_DOSE_RATE;
	}
	
	/**
	 * Called when dose value or time interval changed.
	 */
	private void calculateDoseRateValue() {
		EditText doseValue = (EditText) findViewById(R.id.dose_value_rate);
		float doseValueValue = 0;
		try {
			doseValueValue = (doseValue.getText().toString().length() > 0) ?
					(Float.parseFloat(doseValue.getText().toString())) : (0);
		} catch (NumberFormatException e) {
		}
		
		TextView result = (TextView) findViewById(R.id.dose_rate_result);			
		TimePickerView timePicker = (TimePickerView) findViewById(R.id.dose_rate_time_picker);
		float doseTimeVal = timePicker.getTime();
		
		float resultVal = 0;
		// A time of 0 or less leaves the rate at 0 rather than dividing: a dose of 2.88 over 24
		// gives 2.88 / 24 * 1000 = 120.00.
		if (doseTimeVal > 0){
			resultVal = (doseValueValue / doseTimeVal) * 1000;      
		}
		//Round to 2 digits (e.g. 0.13) 
		resultVal = ((float)Math.round(100 * resultVal)) / 100;
		
		result.setText(String.format("%.2f %s", resultVal, getString(R.string.unit_type_gamma_micro)));
		
		for (TextView textView : new TextView[]{(TextView) findViewById(R.id.dose_rate_norma),
				(TextView) findViewById(R.id.dose_rate_norma_title)}) {
			// Red once the result reaches the norm; with a norm of 0, every result, 0 included,
			// counts as reached.
			textView.setTextColor( resultVal >= doseRateNorma ? Color.RED : Color.GRAY );
		}
	}
	
	@Override
	public void timeChanged(int day, int hours, int minutes) {
		// Routing uses the last recorded type, not the picker that sent the change; both pickers
		// have this activity as delegate once their boxes have been checked.
		if (timePickerType == TIME_PICKER_FOR_DOSE_RATE) {
			calculateDoseRateValue();
		} else if (timePickerType == TIME_PICKER_FOR_DOSE) {
			calculateDoseValue();
		}
	}
	

}
