package com.lordalin.apps.gsecotest.settings;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the resulting text is empty or a decimal number within [min, max].
 */
public class InputFilterMinMax implements InputFilter {

	private final double min;
	private final double max;

	public InputFilterMinMax(String min, String max) {
		this.min = Double.parseDouble(min);
		this.max = Double.parseDouble(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString()
				+ source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		if (result.length() == 0) {
			return null;
		}
		try {
			double value = Double.parseDouble(result);
			if (value >= min && value <= max) {
				return null;
			}
		} catch (NumberFormatException e) {
			// not a number: refused below
		}
		return "";
	}
}
