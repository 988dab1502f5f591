/*
 * Draws a horizontal value line over a column scale, colored by range 1 to 4, plus one line per
 * threshold. Its size is taken from the scale_equalizer_1 bitmap. init picks dp borders per
 * display type, converts them to pixels and places the value line on the bottom border. Callers
 * pass heights in pixels measured up from the bottom border; setValueLineHeight and
 * setThresholdsHeights turn them into y coordinates and redraw.
 */
package com.lordalin.apps.gsecotest.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;

public class ColumnDrawView extends View{

	private final float LINE_WIDTH_THIN = 1;
	private final float LINE_WIDTH_HEAVY = 3;

	private Paint paint;
	private float scale;
	/**
	 * Taken from the bitmap's pixel size, not from the view's measured size.
	 */
	private float viewHeight;
	private float viewWidth;
	private float leftBorderDp = 30;
	private float rightBorderDp = 8;
	private float bottomBorderDp = 60;
	private float leftBorder = 0;
	private float rightBorder = 0;
	private float bottomBorder = 0;
	/**
	 * Y coordinate of the value line; it starts on the bottom border, which is height 0.
	 */
	private float valuePos = 0;
	private float thresholdsHeights[] = null;
	/**
	 * Picks the value line colour in onDraw: 1 to 4 map to range_1 to range_4.
	 */
	private int range = 1;

	public ColumnDrawView(Context context) {
		super(context);
		this.init();
	}

	public ColumnDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public ColumnDrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	public void init()
	{
		paint = new Paint();

		float thick;

		// Only NORMAL_XXHDPI gets the 3 px stroke; every other display type gets 1 px.
		if(LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_XXHDPI)
		{
			thick = LINE_WIDTH_HEAVY;
		}
		else
		{
			thick = LINE_WIDTH_THIN;
		}

		paint.setStrokeWidth(thick);

		BitmapDrawable bitmapDraw = (BitmapDrawable)getResources().getDrawable(R.drawable.scale_equalizer_1);

		this.viewHeight = bitmapDraw.getBitmap().getHeight();
		this.viewWidth = bitmapDraw.getBitmap().getWidth();

		// Order matters: LARGE_TVDPI and XLARGE_HDPI win over the large-screen checks, and large screens
		// at density 1.5 are checked before other large screens.
		if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.LARGE_TVDPI)
		{
			leftBorderDp = 48;
			rightBorderDp = 43;
			bottomBorderDp = 100;
		}
		else if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.XLARGE_HDPI)
		{
			leftBorderDp = 43;
			rightBorderDp = 39;
			bottomBorderDp = 88;
		}
		else if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE && this.getResources().getDisplayMetrics().density == 1.5)
		{
			leftBorderDp = 40;
			rightBorderDp = 10;
			bottomBorderDp = 80;
		}
		else if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			leftBorderDp = 56;
			rightBorderDp = 17;
			bottomBorderDp = 119;
		}
		else if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.XLARGE_MDPI)
		{
			leftBorderDp = 64;
			rightBorderDp = 59;
			bottomBorderDp = 133;
		}
		else if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_XXHDPI)
		{
			leftBorderDp = 36;
			rightBorderDp = 11;
			bottomBorderDp = 76;
		}
		else if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_560)
		{
			leftBorderDp = 36;
			rightBorderDp = 11;
			bottomBorderDp = 76;
		}
		else if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_640)
		{
			leftBorderDp = 36;
			rightBorderDp = 11;
			bottomBorderDp = 76;
		}

		scale = this.getResources().getDisplayMetrics().density;

		// dp are converted to pixels rounded to the nearest whole pixel: 30 dp at density 2 gives
		// 60.5, stored as 60.
		this.leftBorder = (int)(leftBorderDp*scale + 0.5f);
		this.rightBorder = (int)(rightBorderDp*scale + 0.5f);
		this.bottomBorder = (int)(bottomBorderDp*scale + 0.5f);

		this.valuePos = viewHeight - this.bottomBorder;
	}

	public void setValueLineHeight(float value, int r)
	{
		// Height counts up from the bottom border: with viewHeight 400, bottomBorder 120 and value
		// 50, the line sits at y 230.
		this.valuePos = viewHeight - this.bottomBorder - value;
		this.range = r;
		this.invalidate();
	}

	public void setThresholdsHeights(float [] heights)
	{
		// The caller's array is kept and rewritten in place, so after this call it holds y
		// coordinates, not heights.
		this.thresholdsHeights = heights;

		for(int i = 0; i < thresholdsHeights.length; i++)
		{
			thresholdsHeights[i] = viewHeight - this.bottomBorder - heights[i];
		}

		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// A range outside 1 to 4 leaves the paint with its last colour, which after an earlier
		// draw is the threshold colour.
		switch(this.range)
		{
		case 1:
			this.paint.setColor(this.getResources().getColor(R.color.range_1));
			break;
		case 2:
			this.paint.setColor(this.getResources().getColor(R.color.range_2));
			break;
		case 3:
			this.paint.setColor(this.getResources().getColor(R.color.range_3));
			break;
		case 4:
			this.paint.setColor(this.getResources().getColor(R.color.range_4));
			break;
		}

		canvas.drawLine(this.leftBorder, this.valuePos, viewWidth - this.rightBorder, this.valuePos, this.paint);

		this.paint.setColor(this.getResources().getColor(R.color.threshold_line));


		if(thresholdsHeights != null)
		{
			for(int i = 0; i < thresholdsHeights.length; i++)
			{
				canvas.drawLine(this.leftBorder, thresholdsHeights[i], viewWidth - this.rightBorder, thresholdsHeights[i], this.paint);
			}
		}
	}

}
