/*
 * Derives the average dose rate from a dose typed by the user and a duration from a time picker,
 * then checks both against the norms read from settings. Setup mirrors the dose calculator: norms
 * are loaded in onCreate. A text watcher on the dose field and the picker delegate both call
 * calculateDoseRateValue, which rereads the inputs, writes the rate and recolors the norm labels.
 * Nothing is prefilled from the intent.
 */
package com.lordalin.apps.gsecotest.calculator;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.views.TimePickerDelegate;
import com.lordalin.apps.gsecotest.views.TimePickerView;

public class DoseRateCalculatorActivity extends SherlockFragmentActivity
	implements TimePickerDelegate {
	/**
	 * Upper bound for the typed dose; the watcher overwrites any larger entry with 9999.
	 */
	private final double MAX_DOSE_VALUE = 9999;
	/**
	 * Loaded once in onCreate; a value of 0 hides the matching norm labels.
	 */
	private float doseRateNorma;
	private float doseValueNorma;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Change localization
	    SettingsSupport.changeLocalization(getBaseContext());
	    
	    // Setup ActionBar
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.calculate_dose_rate_title);

		// Create content view
		setContentView(R.layout.calculate_dose_rate_layout);

		// setup norma 
		setupDoseRateNorma();
		// Both norms are set before the watcher is attached, since every calculation compares
		// against them.
		setupDoseValueNorma();
		
		setupToDoseRateCalculate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home/Up simply acts as back.
			super.onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/*********************************************************************************/
	/* Private methods */
	/*********************************************************************************/
	private void setupDoseRateNorma() {
		doseRateNorma = SettingsSupport.getDoseRateNormaValue(getApplicationContext());
		
		// Dose rate norma value represent
		TextView doseRateNormaText = (TextView) findViewById(R.id.dose_rate_norma);
		doseRateNormaText.setText(String.format("%.2f %s", doseRateNorma, getString(R.string.unit_type_gamma_micro)));
		
		// Show norma layout if norma value is not 0
		findViewById(R.id.dose_rate_norma_view).setVisibility(doseRateNorma == 0 ? View.GONE : View.VISIBLE);
	}
	
	private void setupDoseValueNorma() {
		doseValueNorma = SettingsSupport.getDoseNormaValue(getApplicationContext());
		
		// Dose year norma represent
		TextView doseYearNormaText = (TextView) findViewById(R.id.dose_year_norma);
		doseYearNormaText.setText(String.format("%.3f %s", doseValueNorma, getString(R.string.unit_type_dose)));
		
		// Dose value norma represent initialize
		TextView doseValueNormaText = (TextView) findViewById(R.id.dose_value_norma);
		// Starts at 0 until a duration is picked.
		doseValueNormaText.setText(String.format("%.3f %s", 0f, getString(R.string.unit_type_dose)));

		// Show norma layout if norma value is not 0
		findViewById(R.id.dose_value_norma_view).setVisibility(doseValueNorma == 0 ? View.GONE : View.VISIBLE);
		findViewById(R.id.dose_year_norma_view).setVisibility(doseValueNorma == 0 ? View.GONE : View.VISIBLE);
	}
	
	private void setupToDoseRateCalculate() {
		// Setup dose value
		EditText doseValue = (EditText) findViewById(R.id.dose_value_rate);
		doseValue.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An emptied field triggers no recalculation, so the previous rate stays shown.
				if (s.toString().length() != 0) {
					double enteredValue = 0;
					try {
						enteredValue = Double.parseDouble(s.toString());
					} catch (NumberFormatException e) {
						// Clearing the text re-enters the watcher with an empty string, which it
						// skips. This call then continues with enteredValue 0 and computes a rate
						// from the now empty field, i.e. 0.
						s.replace(0, s.length(), "");
					}
					if (enteredValue > MAX_DOSE_VALUE) {
						// Writing "9999" re-enters the watcher, which calculates once; this outer
						// call then calculates a second time with the same text.
						s.replace(0, s.length(), String.format("%.0f",
								MAX_DOSE_VALUE));
					}
					// Calculate dose rate
					calculateDoseRateValue();
				}
			}
		});
		
		// Setup time picker
		TimePickerView timePicker = (TimePickerView) findViewById(R.id.dose_rate_time_picker);
		timePicker.setDelegate(this);
	}
	
	private void calculateDoseRateValue() {
		// get dose value
		EditText doseValueText = (EditText) findViewById(R.id.dose_value_rate);
		double doseValue = 0;
		if (doseValueText.getText().toString().length() > 0) {
			// The watcher keeps this text empty or a parseable number.
			doseValue = Double.parseDouble(doseValueText.getText().toString());
		}
		
		TextView doseResult = (TextView)findViewById(R.id.dose_rate_result);
		// get time
		TimePickerView timePicker = (TimePickerView) findViewById(R.id.dose_rate_time_picker);
		float time = timePicker.getTime();

		// A zero or negative duration gives rate 0 instead of dividing by zero. For example, dose
		// 3.6 over 24 hours gives 3.6 / 24 * 1000 = 150, shown as "150.00".
		double doseRateValue = time > 0 ? doseValue / time * 1000 : 0;
		doseResult.setText(String.format("%.2f %s", doseRateValue, getString(R.string.unit_type_gamma_micro)));
		// The rate is checked first here, the reverse of the dose calculator. The two checks touch
		// separate labels, so the order has no visible effect.
		checkDoseRateNorma(doseRateValue);
		checkDoseValueNorma(doseValue, time);
	}
	
	private void checkDoseValueNorma(double doseValue, float time) {
		// Calculate norma value for catching time (8760 hours per year)
		double comparedDose = doseValueNorma / 8760f * time;

		// Show calculated norma dose for compared time
		TextView doseValueNormaText = (TextView) findViewById(R.id.dose_value_norma);
		doseValueNormaText.setText(String.format("%.3f %s", comparedDose, getString(R.string.unit_type_dose)));

		// Select exceeded color
		int normColor = getResources().getColor(R.color.calculator_norma_exceeded);
		// The period norm is yearly norm / 8760 * hours, e.g. 2.0 over 12 hours gives about
		// 0.00274. Any nonzero duration with a dose at or above that gives these labels the
		// exceeded color.
		int color = ((doseValue >= comparedDose) && (time != 0)) ? normColor : Color.GRAY;

		// Setup dose value norma title color and text color 
		((TextView) findViewById(R.id.dose_value_norma)).setTextColor(color);
		((TextView) findViewById(R.id.dose_value_norma_title)).setTextColor(color);
		
		// Setup year text color and year title color
		color = ((doseValue >= doseValueNorma) && (time != 0)) ? normColor : Color.GRAY;
		((TextView) findViewById(R.id.dose_year_norma)).setTextColor(color);
		((TextView) findViewById(R.id.dose_year_norma_title)).setTextColor(color);
	}
	
	private void checkDoseRateNorma(double doseRate) {
		TextView[] doseNorma = { (TextView) findViewById(R.id.dose_rate_norma),
				(TextView) findViewById(R.id.dose_rate_norma_title)
		};
		int normColor = getResources().getColor(
				R.color.calculator_norma_exceeded);
		for (TextView textView : doseNorma) {
			// Uses the exceeded color only when the computed rate reaches a nonzero norm; with
			// norm 0 both labels stay gray.
			textView.setTextColor((doseRate >= doseRateNorma) && (doseRateNorma != 0) ? normColor : Color.GRAY);
		}
	}

	/*********************************************************************************/
	/* TimePicker delegate */
	/*********************************************************************************/
	@Override
	public void timeChanged(int days, int hours, int minutes) {
		// Ignores the picker's fields and recomputes from getTime().
		calculateDoseRateValue();
	}
}
