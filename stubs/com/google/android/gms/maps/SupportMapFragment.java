/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** The map exists from construction, so getMap() works as soon as the fragment is inflated. */
public class SupportMapFragment extends Fragment
{
	private final GoogleMap map = new GoogleMap();

	public SupportMapFragment()
	{
	}

	public GoogleMap getMap()
	{
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return new MapView(getActivity(), map);
	}

	/** Draws the map; taps, long presses and drags go to it. */
	static class MapView extends View
	{
		private final GoogleMap map;
		private final GestureDetector detector;

		MapView(Context context, final GoogleMap map)
		{
			super(context);
			this.map = map;
			map.view = this;
			detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onDown(MotionEvent e)
				{
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e)
				{
					map.tap(e.getX(), e.getY());
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e)
				{
					map.longPress(e.getX(), e.getY());
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
				{
					map.pan(distanceX, distanceY);
					return true;
				}
			});
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			map.draw(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			detector.onTouchEvent(event);
			return true;
		}
	}
}
