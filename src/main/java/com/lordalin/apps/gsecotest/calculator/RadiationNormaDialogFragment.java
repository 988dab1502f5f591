/*
 * Shows an editable dialog for one of two stored radiation norms, the dose norm or the dose rate
 * norm, chosen by dialogType. onCreateDialog restores the type after recreation, inflates the
 * layout and lets setupComponents fill the field and labels from SettingsSupport. The OK button
 * then hands the text to positiveButtonPress, which parses it and writes the norm back through
 * SettingsSupport. Cancel closes without saving.
 */
package com.lordalin.apps.gsecotest.calculator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;

import java.util.Locale;

public class RadiationNormaDialogFragment extends DialogFragment {
	private int dialogType;
	private EditText textField;
	
	public static final int DOSE_VALUE_NORMA = 0;
	public static final int DOSE_RATE_NORMA = 1;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Only a recreated dialog has saved state; on first creation the value given to
	    // setDialogType stays, and the field's default 0 means DOSE_VALUE_NORMA.
	    if (savedInstanceState != null)
	    	dialogType = savedInstanceState.getInt("dialogType");
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    View layout = inflater.inflate(R.layout.dose_norm_dialog_layout, null);
	    setupComponents(layout);
	    // Every type except DOSE_RATE_NORMA gets the dose title.
	    builder
	    	   .setTitle((dialogType == DOSE_RATE_NORMA) ? R.string.dose_rate_norm : R.string.dose_norm)
		       .setView(layout)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   try {
		        		   // Float.parseFloat throws NumberFormatException, and it reaches the
		        		   // catch below.
		        		   positiveButtonPress();
		        	   } catch (NumberFormatException e) {
		        		   // Text that is no number, e.g. a lone ".", leaves the stored norm as it was.
		        	   }
		           }
		       })
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   getDialog().cancel();
		           }
		       });      
	    return builder.create();
	}
	
	/**
	 * Must be called before the dialog is created, because onCreateDialog reads the type for the
	 * title, labels and initial text. The type is kept in saved state for a recreated dialog.
	 */
	public void setDialogType(int type) {
		dialogType = type;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read back in onCreateDialog.
		outState.putInt("dialogType", dialogType);
	}
	
	private void setupComponents(View view) {
		textField = (EditText) view.findViewById(R.id.edit_text);
		final TextView unitTypeLabel = (TextView) view.findViewById(R.id.unit_type_label);
		final TextView descriptionLabel = (TextView) view.findViewById(R.id.description_label);
		
		// A type that matches neither case leaves the field empty and the labels as the layout
		// defines them.
		switch (dialogType) {
			case DOSE_VALUE_NORMA:
				// Locale.ENGLISH keeps a dot as the decimal separator, so Float.parseFloat can
				// read the text back later; for example 1 becomes "1.000".
				textField.setText(String.format(Locale.ENGLISH, "%.3f", SettingsSupport.getDoseNormaValue(getActivity())));
				unitTypeLabel.setText(R.string.unit_type_dose);
				descriptionLabel.setText(R.string.dose_norm_summary);
				break;
			case DOSE_RATE_NORMA:
				textField.setText(String.format(Locale.ENGLISH, "%.2f", SettingsSupport.getDoseRateNormaValue(getActivity())));
				unitTypeLabel.setText(R.string.unit_type_gamma_micro);
				descriptionLabel.setText(R.string.dose_rate_norm_summary);
				break;
		}
		setKeyboardFocus(textField);
		textField.setSelection(textField.getText().length());
	}
	
	private void positiveButtonPress() {
		switch (dialogType) {
			case DOSE_VALUE_NORMA:
				float paramValue = 0;
				// Empty text saves 0 instead of failing.
				if (textField.getText().toString().length() > 0)
					paramValue = Float.parseFloat(textField.getText().toString());
				SettingsSupport.setDoseNormaValue(paramValue, getActivity().getApplicationContext());
				break;
			case DOSE_RATE_NORMA:
				// This uses the same rule as the dose case: empty text stores 0.f.
				SettingsSupport.setDoseRateNormaValue(
						(textField.getText().toString().length() > 0) ?
								Float.parseFloat(textField.getText().toString()) :
								0.f,
								getActivity().getApplicationContext());
				break;
		}
	}
	
	/**
	 * Waits 100 ms on a Handler for the current thread, then sends a down and an up event at (0,0)
	 * so the field acts as if tapped. Afterwards it puts the cursor back at the end, because the
	 * tap can move it.
	 */
	private static void setKeyboardFocus(final EditText primaryTextField) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		   public void run() {
			   primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
			   primaryTextField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			   primaryTextField.setSelection(primaryTextField.getText().length());
		   }
		}, 100);
	}
}
