/*
 * Keeps both thumb positions as fractions from 0 to 1 of the absolute range, and converts them to
 * values of T or to screen x only when needed. A touch picks the nearer thumb and drags it without
 * letting it pass the other. On release or cancel, the listener gets both values converted back to
 * T; setNotifyWhileDragging adds a notification on every move as well. onMeasure takes the given
 * width (200 dp if unspecified) and a height of one thumb diameter plus padding. onDraw paints the
 * track, the selected part and both thumbs from the same fractions.
 */
package com.lordalin.apps.gsecotest.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum.
 * Setting a value from code never calls the listener; dragging a thumb does.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private static final int NO_THUMB = 0, MIN_THUMB = 1, MAX_THUMB = 2;

	private final T absoluteMinValue;
	private final T absoluteMaxValue;
	private final double absoluteMin;
	private final double absoluteMax;
	// positions of the thumbs, from 0 (absolute minimum) to 1 (absolute maximum)
	private double normalizedMin = 0d;
	private double normalizedMax = 1d;
	private int pressedThumb = NO_THUMB;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;
	private final float lineHeight;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
		absoluteMin = absoluteMinValue.doubleValue();
		absoluteMax = absoluteMaxValue.doubleValue();
		float density = context.getResources().getDisplayMetrics().density;
		thumbRadius = 12 * density;
		lineHeight = 4 * density;
		setFocusable(true);
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * Clamped to the absolute range and to the selected maximum.
	 */
	public void setSelectedMinValue(T value) {
		// Each setter clamps to the other thumb, so moving both ends above the current maximum
		// needs setSelectedMaxValue first; otherwise the minimum stops at the old maximum.
		normalizedMin = Math.min(toNormalized(value.doubleValue()), normalizedMax);
		invalidate();
	}

	/**
	 * Clamped to the absolute range and to the selected minimum.
	 */
	public void setSelectedMaxValue(T value) {
		normalizedMax = Math.max(toNormalized(value.doubleValue()), normalizedMin);
		invalidate();
	}

	private double toNormalized(double value) {
		double range = absoluteMax - absoluteMin;
		// An empty range maps every value to 0 instead of dividing by zero.
		if (range == 0) {
			return 0d;
		}
		// For an absolute range of 0 to 100, a value of 25 gives 0.25; values outside the range
		// are clamped to 0 or 1.
		return Math.min(1d, Math.max(0d, (value - absoluteMin) / range));
	}

	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
		// The type of the absolute minimum decides the type returned. Integer and Long round to
		// the nearest whole number: on a range of 0 to 10, a fraction of 0.46 gives 4.6, which
		// becomes 5.
		if (absoluteMinValue instanceof Integer) {
			return (T) Integer.valueOf((int) Math.round(value));
		} else if (absoluteMinValue instanceof Long) {
			return (T) Long.valueOf(Math.round(value));
		} else if (absoluteMinValue instanceof Float) {
			return (T) Float.valueOf((float) value);
		}
		return (T) Double.valueOf(value);
	}

	private float toScreenX(double normalized) {
		// The track is inset by the thumb radius so that a thumb at 0 or 1 is drawn fully inside
		// the view. For example, a 300 px width with no padding and a 12 px radius gives a 276 px
		// track, and a fraction of 0.5 lands at x = 150.
		return (float) (getPaddingLeft() + thumbRadius
				+ normalized * (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius));
	}

	private double toNormalizedFromX(float x) {
		float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
		// Before layout the width is 0, so any touch maps to 0.
		if (width <= 0) {
			return 0d;
		}
		return Math.min(1d, Math.max(0d, (x - getPaddingLeft() - thumbRadius) / width));
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken. When both sit together, a touch left of them takes the minimum.
			float minDistance = Math.abs(x - toScreenX(normalizedMin));
			float maxDistance = Math.abs(x - toScreenX(normalizedMax));
			if (minDistance < maxDistance || (minDistance == maxDistance && x < toScreenX(normalizedMin))) {
				pressedThumb = MIN_THUMB;
			} else {
				pressedThumb = MAX_THUMB;
			}
			setPressed(true);
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			moveThumb(x);
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != NO_THUMB) {
				moveThumb(x);
			}
			break;
		case MotionEvent.ACTION_UP:
		// A cancel keeps the last position instead of using its own coordinate, but it still ends
		// the drag and notifies the listener.
		case MotionEvent.ACTION_CANCEL:
			if (pressedThumb != NO_THUMB) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					moveThumb(x);
				}
				pressedThumb = NO_THUMB;
				setPressed(false);
				notifyListener();
			}
			break;
		}
		// Every event is consumed while the view is enabled, so the view keeps receiving the rest
		// of a gesture.
		return true;
	}

	private void moveThumb(float x) {
		double normalized = toNormalizedFromX(x);
		if (pressedThumb == MIN_THUMB) {
			normalizedMin = Math.min(normalized, normalizedMax);
		} else {
			normalizedMax = Math.max(normalized, normalizedMin);
		}
		invalidate();
		if (notifyWhileDragging) {
			// When this flag is set, the release notifies again in onTouchEvent, so the listener
			// receives the final values twice.
			notifyListener();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (200 * getResources().getDisplayMetrics().density);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		float minX = toScreenX(normalizedMin);
		float maxX = toScreenX(normalizedMax);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		canvas.drawRect(toScreenX(0d), centerY - lineHeight / 2, toScreenX(1d), centerY + lineHeight / 2, paint);
		paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
		canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

		paint.setColor(pressedThumb == MIN_THUMB ? Color.WHITE : Color.LTGRAY);
		canvas.drawCircle(minX, centerY, thumbRadius, paint);
		paint.setColor(pressedThumb == MAX_THUMB ? Color.WHITE : Color.LTGRAY);
		canvas.drawCircle(maxX, centerY, thumbRadius, paint);
	}
}
