/*
 * Draws vertical threshold lines across a linear scale. init sets the line colour and stroke
 * width, picks dp borders per display type (keeping the defaults otherwise) and converts them to
 * pixels. setThresholdsPos takes x offsets measured from the left border and redraws, and onDraw
 * draws each line from y topBorder down to y bottomBorder.
 */
package com.lordalin.apps.gsecotest.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;

public class LinearDrawView extends View{

	public static final String TAG = "LinearDrawView";

	private final float LINE_WIDTH_THIN = 2;
	private final float LINE_WIDTH_HEAVY = 3;

	private float scale;

	private Paint paint = new Paint();
	private int leftBorderDp = 27;
	private int topBorderDp = 37;
	private int bottomBorderDp = 75;
	private int leftBorder = 0;
	private int topBorder = 0;
	private int bottomBorder = 0;
	private int[] thresholdsPos = null;

	public LinearDrawView(Context context)
	{
		super(context);

		this.init();
	}

	public LinearDrawView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.init();
	}

	public LinearDrawView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		this.init();
	}

	public void init()
	{

		paint.setColor(this.getResources().getColor(R.color.threshold_line));

		float thick;

		// Only NORMAL_XXHDPI gets the 3 px stroke; every other display type gets 2 px.
		if(LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_XXHDPI)
		{
			thick = LINE_WIDTH_HEAVY;
		}
		else
		{
			thick = LINE_WIDTH_THIN;
		}

		paint.setStrokeWidth(thick);

		scale = this.getResources().getDisplayMetrics().density;

		if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.LARGE_MDPI || LordalinActivity.DISPLAY_TYPE == LordalinActivity.LARGE_HDPI)
		{
			// For LARGE_MDPI and LARGE_HDPI the borders are fixed pixel counts turned back into dp, and
			// truncation can lose a pixel: 55 px at 1.5 gives 36 dp, then 54 px.
			leftBorderDp = (int)(55/scale);
			topBorderDp = (int)(70/scale);
			bottomBorderDp = (int)(155/scale);
		}
		else if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.XLARGE_MDPI)
		{
			leftBorderDp = 67;
			topBorderDp = 90;
			bottomBorderDp = 188;
		}
		else if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.LARGE_TVDPI) {
			leftBorderDp = 51;
			topBorderDp = 65;
			bottomBorderDp = 142;
		}
		else if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_XXHDPI) {
			leftBorderDp = 35;
			topBorderDp = 44;
			bottomBorderDp = 100;
		}

		// Rounded to the nearest pixel: 27 dp at density 1.5 is 40.5, plus 0.5 gives 41.
		this.leftBorder = (int)(this.leftBorderDp*scale + 0.5f);
		// bottomBorder is used directly as the lower y end of each line, not measured from the
		// bottom of the view.
		this.bottomBorder = (int)(this.bottomBorderDp*scale + 0.5f);
		this.topBorder = (int)(this.topBorderDp*scale + 0.5f);

	}

	public void setThresholdsPos(int[] tPos)
	{
		// Keeps the caller's array and shifts each entry by leftBorder in place: offset 100 with
		// leftBorder 41 becomes x 141, and passing the same array again shifts it again.
		this.thresholdsPos = tPos;

		for(int i = 0; i < this.thresholdsPos.length; i++)
		{
			this.thresholdsPos[i] = tPos[i] + this.leftBorder;
		}
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if(this.thresholdsPos != null)
		{
			for(int i = 0; i < this.thresholdsPos.length; i++)
			{
				canvas.drawLine(this.thresholdsPos[i], this.topBorder, this.thresholdsPos[i], this.bottomBorder, paint);
			}
		}
	}
}
