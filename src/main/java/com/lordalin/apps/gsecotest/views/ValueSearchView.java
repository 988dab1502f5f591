/*
 * A fragment that lets the user pick a numeric range with a two-thumb seek bar and two text fields
 * that stay in step. Dragging the bar writes formatted values into the fields, and typing in a
 * focused field parses the text and moves the matching thumb. createRangeSeekBar rebuilds the bar
 * whenever the maximum changes or state is restored; it uses the inflated view and the fields, so
 * it can only run after onCreateView. On Done the panel hides, the keyboard closes, and the range
 * goes to the host list fragment if that fragment is a ValueSearch.
 */
package com.lordalin.apps.gsecotest.views;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.dbview.ValueSearch;

import java.util.Locale;

public class ValueSearchView extends SherlockFragment {
	
	private View view;
	private View line2;
	private View rootView;
	private EditText startValueEdit;
	private EditText endValueEdit;
	private TextView unitText;
	private Button doneButton;
	private Context activityContext;
	/**
	 * Host list fragment, set through setContext; doneButtonClick reports the chosen range to it,
	 * and onDestroy clears it.
	 */
	private SherlockListFragment context;
	
	private RangeSeekBar<Double> seekBar;
	/**
	 * Tells createRangeSeekBar that an earlier bar sits in line2 and must be removed first, so
	 * only one bar is ever shown.
	 */
	private boolean isRangeSeekBarCreated = false;
	/**
	 * Starts at 100 to match the first bar; setMaxValue compares against it, so passing the same
	 * maximum again keeps the current selection.
	 */
	private double maxMeasurementValue = 100d;
	private double selectedStartValue;
	private double selectedEndValue;
	/**
	 * Digits after the point when values are written into the fields; it is 0 until setTypeNumber
	 * runs, so "%.0f" shows 3.6 as "4".
	 */
	private int decimalPlaces;
	private double plusValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = getActivity();
	}
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.value_search_layout, container, false);
		rootView = view.findViewById(R.id.root_layout);
		
		startValueEdit = (EditText) view.findViewById(R.id.start_value_edit);
		startValueEdit.addTextChangedListener(getStartTextWatcher());
		
		endValueEdit = (EditText) view.findViewById(R.id.end_value_edit);
		endValueEdit.addTextChangedListener(getEndTextWatcher());
		
		unitText = (TextView) view.findViewById(R.id.unit_type_text);
		unitText.setText(this.getResources().getString(R.string.unit_text) + ": " + this.getResources().getString(R.string.unit_type_gamma_micro));
		
		// A first creation with no saved state builds a 0 to 100 bar with the whole range
		// selected.
		if(seekBar == null && savedInstanceState == null) {
			createRangeSeekBar(100d, 0, 100d);
		}
		
		// After recreation, the restored maximum and thumbs rebuild the bar, and
		// createRangeSeekBar also writes them back into the fields.
		if(savedInstanceState != null) {
			selectedStartValue = savedInstanceState.getDouble("startValue");
			selectedEndValue = savedInstanceState.getDouble("endValue");
			maxMeasurementValue = savedInstanceState.getDouble("maxMeasurementValue");
			createRangeSeekBar(maxMeasurementValue, selectedStartValue, selectedEndValue);
		}
		
		doneButton = (Button) view.findViewById(R.id.done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doneButtonClick();
			}
		});
		
		// The panel starts hidden until showValueSearch is called.
		hideValueSearch();
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		context = null;
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreateView.
		outState.putDouble("startValue", selectedStartValue);
		outState.putDouble("endValue", selectedEndValue);
		outState.putDouble("maxMeasurementValue", maxMeasurementValue);
	}
	
	public void setContext(SherlockListFragment context) {
		this.context = context;
	}
	
	/**
	 * The new decimal count only shows on the next write into the fields, for example from
	 * dragging or from createRangeSeekBar.
	 */
	public void setTypeNumber(int decimalPlaces, double plusValue) {
		this.decimalPlaces = decimalPlaces;
		this.plusValue = plusValue;
	}
	
	public void setMaxValue(double minValue, double maxValue) {
		// Only a changed maximum rebuilds the bar, and this resets the selection to the full
		// range; going from 100 to 250 selects 0 to 250.
		if(maxMeasurementValue != maxValue) {
			maxMeasurementValue = maxValue; 
			createRangeSeekBar(maxMeasurementValue, 0, maxMeasurementValue);
		}
	}
	
	/**
	 * Only stores the values, without moving the bar or the fields, so getStartValue and
	 * getEndValue return them until the next drag, edit or rebuild.
	 */
	public void setSelectedValues(double selectedStartValue, double selectedEndValue) {
		this.selectedStartValue = selectedStartValue;
		this.selectedEndValue = selectedEndValue;
	}
	
	public void createRangeSeekBar(double maxValue, double startValue, double endValue) {
		// Removes the old bar so repeated rebuilds do not stack bars in the row.
		if(isRangeSeekBarCreated == true) {
			((ViewGroup)line2).removeView(seekBar);
		}	
		
		selectedStartValue = startValue;
		selectedEndValue = endValue;
		
		// The bar's lower bound is fixed at 0; only the upper bound follows maxValue.
		seekBar = new RangeSeekBar<Double>(0d, maxValue, activityContext);
		// Reports values while a thumb moves, so the fields update live instead of only on
		// release.
		seekBar.setNotifyWhileDragging(true);
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
				selectedStartValue = minValue;
				selectedEndValue = maxValue;
				
				// Locale.ENGLISH keeps '.' as the decimal point whatever the device locale, so the
				// watchers can parse it back. With decimalPlaces 2, 3.14159 shows as
				// "3.14".
				startValueEdit.setText(String.format(Locale.ENGLISH, "%." + decimalPlaces + "f", minValue));
				endValueEdit.setText(String.format(Locale.ENGLISH, "%." + decimalPlaces + "f", maxValue));
			}
		});
		
		// Kept in a field because the next rebuild needs this row to remove the bar.
		line2 = view.findViewById(R.id.line2);
		((ViewGroup)line2).addView(seekBar);
		
		isRangeSeekBarCreated = true;
		
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams2.setMargins(20, 0, 20, 0);
		
		seekBar.setLayoutParams(layoutParams2);
		
		if(seekBar != null) {
			seekBar.setSelectedMinValue(startValue);
			seekBar.setSelectedMaxValue(endValue);
		}
		
		// The watchers ignore these writes unless their field has focus, so a rebuild normally
		// does not feed back into the bar.
		startValueEdit.setText(String.format(Locale.ENGLISH, "%." + decimalPlaces + "f", startValue));
		endValueEdit.setText(String.format(Locale.ENGLISH, "%." + decimalPlaces + "f", endValue));
	}
	
	public TextWatcher getStartTextWatcher() {
		TextWatcher startTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Without a decimal point, drop any character typed after the fourth digit
				if(start == 4) {
					if(startValueEdit.getText().toString().indexOf(".") == -1) {
						startValueEdit.setText(startValueEdit.getText().toString().substring(0, startValueEdit.getText().toString().length() - 1));
						startValueEdit.setSelection(start);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only text typed into the focused field moves the thumb; text written by the bar
				// or by a rebuild is ignored here.
				if(startValueEdit.isFocused()) {
					if(startValueEdit.getText().toString().length() != 0) {
						// Commas become '.' so input like "1,5" parses as 1.5. Empty text is
						// skipped because parseDouble would throw on it, and so is a lone '.'.
						try {
							selectedStartValue = Double.parseDouble(startValueEdit.getText().toString().replace(',', '.'));
							seekBar.setSelectedMinValue(selectedStartValue);
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		};
		
		return startTextWatcher;
	}
	
	public TextWatcher getEndTextWatcher() {
		TextWatcher endTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Without a decimal point, drop any character typed after the fourth digit
				if(start == 4) {
					if(endValueEdit.getText().toString().indexOf(".") == -1) {
						endValueEdit.setText(endValueEdit.getText().toString().substring(0, endValueEdit.getText().toString().length() - 1));
						endValueEdit.setSelection(start);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(endValueEdit.isFocused()) {
					if(endValueEdit.getText().toString().length() != 0) {
						// Same parsing as the start watcher, but it moves the upper thumb.
						try {
							selectedEndValue = Double.parseDouble(endValueEdit.getText().toString().replace(',', '.'));
							seekBar.setSelectedMaxValue(selectedEndValue);
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		};
		
		return endTextWatcher;
	}
	
	public double getStartValue() {
		return selectedStartValue;
	}
	
	public double getEndValue() {
		return selectedEndValue;
	}
	
	public void showValueSearch() {
		rootView.setVisibility(View.VISIBLE);
	}
	
	public void hideValueSearch() { 
		if(rootView != null) {
			rootView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Any state other than VISIBLE, including INVISIBLE, counts as hidden.
	 */
	public boolean isRootVisible() {
		if(rootView.getVisibility() == View.GONE) {
			return false;
		} else if(rootView.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}
	
	private void doneButtonClick() {
		rootView.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The start field's window token is used to close the keyboard; both fields are in the
		// same window, so this works whichever field has focus.
		imm.hideSoftInputFromWindow(startValueEdit.getWindowToken(), 0);
		
		// Both fields must hold more than two characters to be parsed. Otherwise, as with "5", the
		// fields are reset to 0 and the maximum, while the selected values keep their last ones.
		if(startValueEdit.getText().toString().length() > 2 && endValueEdit.getText().toString().length() > 2)
		{
			selectedStartValue = Double.parseDouble(startValueEdit.getText().toString().replace(',', '.'));
			selectedEndValue = Double.parseDouble(endValueEdit.getText().toString().replace(',', '.'));
		} else {
			startValueEdit.setText(String.format("%." + decimalPlaces + "f", 0d));
			endValueEdit.setText(String.format("%." + decimalPlaces + "f", maxMeasurementValue ));
		}
		
		// A null or non-ValueSearch host fails this check, so no result is sent.
		if(context instanceof ValueSearch) {
			((ValueSearch)context).valueSearchDone(selectedStartValue, selectedEndValue);
		}
	}
}
