/*
 * Calculates an accumulated dose from a dose rate typed by the user and a duration from a time
 * picker, and compares it with the rate and dose norms read from settings. onCreate loads both
 * norms, wires a text watcher and the picker delegate, and can prefill the rate from the launching
 * intent. The watcher and timeChanged both end in calculateDoseValue, which rereads both inputs,
 * writes the result and recolors the norm labels. Norm labels are hidden when the stored norm is
 * 0.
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

import java.util.Locale;

public class DoseCalculatorActivity extends SherlockFragmentActivity implements
		TimePickerDelegate {
	/**
	 * Upper bound for the typed rate; the watcher overwrites any larger entry with 999999.
	 */
	private final double MAX_DOSE_RATE_VALUE = 999999;
	/**
	 * Both norms are read once in onCreate and kept for every later recalculation.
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
		setTitle(R.string.calculate_dose_title);

		// Create content view
		setContentView(R.layout.calculate_dose_value_layout);

		// setup norma 
		setupDoseRateNorma();
		// The norms must be loaded before setupToDoseCalculate, because prefilling the field below
		// fires the watcher, which already compares against these values.
		setupDoseValueNorma();
		
		setupToDoseCalculate();
		if (getIntent().getExtras() != null) {
			EditText doseRateText = (EditText) findViewById(R.id.dose_rate_value_dose);
			// Locale.ENGLISH forces a '.' decimal separator so the text parses again in the
			// watcher, e.g. 12.5 becomes "12.50". Setting the text triggers the first calculation.
			doseRateText.setText(String.format(Locale.ENGLISH, "%.2f",
					getIntent().getExtras().getDouble("doseRateValue")));
			// Puts the cursor after the prefilled digits so typing continues at the end.
			doseRateText.setSelection(doseRateText.getText().toString().length());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up arrow behaves like the back key instead of navigating to a parent activity.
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
		// The period norm shows 0 until the first calculation supplies a duration.
		doseValueNormaText.setText(String.format("%.3f %s", 0f, getString(R.string.unit_type_dose)));
		
		// Show norma layout if norma value is not 0
		findViewById(R.id.dose_value_norma_view).setVisibility(doseValueNorma == 0 ? View.GONE : View.VISIBLE);
		findViewById(R.id.dose_year_norma_view).setVisibility(doseValueNorma == 0 ? View.GONE : View.VISIBLE);
	}
	
	private void setupToDoseCalculate() {
		// Setup dose rate value
		EditText doseRate = (EditText) findViewById(R.id.dose_rate_value_dose);
		doseRate.addTextChangedListener(new TextWatcher() {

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
				// Empty text is skipped, so clearing the field leaves the last result on screen.
				if (s.toString().length() != 0) {
					double enteredValue = 0;
					try {
						enteredValue = Double.parseDouble(s.toString());
					} catch (NumberFormatException e) {
						// replace() re-enters this watcher with empty text, which is skipped. This
						// outer call then continues with enteredValue 0 and calculates from an empty
						// field, i.e. rate 0.
						s.replace(0, s.length(), "");
					}
					if (enteredValue > MAX_DOSE_RATE_VALUE) {
						// Replacing the text re-enters this watcher with "999999", which passes
						// the bound and calculates. This outer call then calculates again with the
						// same value.
						s.replace(0, s.length(), String.format("%.0f",
								MAX_DOSE_RATE_VALUE));
					}
					// Calculate dose value
					calculateDoseValue();
				}
			}
		});

		// Setup time picker
		TimePickerView timePicker = (TimePickerView) findViewById(R.id.dose_value_time_picker);
		timePicker.setDelegate(this);
	}

	private void calculateDoseValue() {
		// get dose rate value
		EditText doseRateText = (EditText) findViewById(R.id.dose_rate_value_dose);
		double doseRate = 0;
		if (doseRateText.getText().toString().length() > 0) {
			// The watcher keeps this text either empty or parseable. The value is parsed as a
			// float and then widened, so any precision beyond float is lost.
			doseRate = Float.parseFloat(doseRateText.getText().toString());
		}
		// get time
		TimePickerView timePicker = (TimePickerView) findViewById(R.id.dose_value_time_picker);
		float time = timePicker.getTime();

		// dose
		TextView doseResult = (TextView) findViewById(R.id.dose_result);
		// Time is in hours, matching the 8760-per-year scaling of the norm. For example, rate 150
		// over 24 hours gives 24 * 150 / 1000 = 3.6, shown as "3.600".
		double doseValue = time * doseRate / 1000;
		doseResult.setText(String.format("%.3f %s", doseValue, getString(R.string.unit_type_dose)));
		checkDoseValueNorma(doseValue, time);
		checkDoseRateNorma(doseRate);
	}
	

	private void checkDoseValueNorma(double doseValue, float time) {
		// Calculate norma value for catching time (8760 hours per year)
		double comparedDose = doseValueNorma / 8760f * time;

		// Show calculated norma dose for compared time
		TextView doseValueNormaText = (TextView) findViewById(R.id.dose_value_norma);
		doseValueNormaText.setText(String.format("%.3f %s", comparedDose,  getString(R.string.unit_type_dose)));

		// Select exceeded color
		int normColor = getResources().getColor(R.color.calculator_norma_exceeded);
		// The scaled norm is yearly norm / 8760 * hours. For example, norm 1.0 over 24 hours gives
		// about 0.00274; a dose of 3.6 reaches it, so both labels take the exceeded color. A zero
		// duration always leaves them gray. The yearly labels below compare the dose with the full
		// yearly norm instead.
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
			// Uses the exceeded color only when the rate reaches a nonzero norm; with norm 0
			// (labels hidden) both labels stay gray.
			textView.setTextColor((doseRate >= doseRateNorma) && (doseRateNorma != 0) ? normColor : Color.GRAY);
		}
	}

	/*********************************************************************************/
	/* TimePicker delegate */
	/*********************************************************************************/
	@Override
	public void timeChanged(int days, int hours, int minutes) {
		// The arguments are ignored; the total is reread from the picker via getTime().
		calculateDoseValue();
	}

}
