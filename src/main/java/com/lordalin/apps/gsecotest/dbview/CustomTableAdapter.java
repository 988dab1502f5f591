package com.lordalin.apps.gsecotest.dbview;

import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base of the list adapters. Each item is a string (a row position, or a row id in Porogu); the
 * subclasses give the row types and views.
 */
public abstract class CustomTableAdapter extends BaseAdapter {

	/** Enough for every TableHelper row type (0 to 11). */
	private static final int VIEW_TYPE_COUNT = 12;

	public ArrayList<String> mData = new ArrayList<String>();

	public void addItem(String item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public void clearItems() {
		mData.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
}
