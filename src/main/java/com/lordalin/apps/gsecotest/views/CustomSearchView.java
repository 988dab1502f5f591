/*
 * A LinearLayout that inflates custom_search_view into itself from both constructors. It keeps the
 * search_field EditText so that callers can read it or attach listeners to it.
 */
package com.lordalin.apps.gsecotest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lordalin.apps.gsecotest.R;

/**
 * Action view of the search menu item: a single text field, R.id.search_field.
 */
public class CustomSearchView extends LinearLayout {

	private EditText searchField;

	public CustomSearchView(Context context) {
		super(context);
		setup(context);
	}

	public CustomSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	private void setup(Context context) {
		// With attachToRoot set to true, the layout's views are added as children of this view.
		LayoutInflater.from(context).inflate(R.layout.custom_search_view, this, true);
		searchField = (EditText) findViewById(R.id.search_field);
	}

	public EditText getSearchField() {
		return searchField;
	}
}
