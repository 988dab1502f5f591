/*
 * Draws threshold marks over an analog scale: each angle passed to setThresholdsAngle becomes a
 * straight line running outward from a pivot point, in a thin or heavy stroke chosen by display
 * type. init sizes everything from the scale and arrow bitmaps. onMeasure replaces the width and
 * horizontal center with the measured size, and setScaleParams places the pivot vertically from a
 * border width. setScaleParams must be called before drawing for the pivot to sit at the arrow's
 * pivot, because nothing else moves centerY away from half the bitmap height.
 */
package com.lordalin.apps.gsecotest.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;

public class ScaleDrawView extends View {

    private float viewHeight;
    private float viewWidth;
    /**
     * Fractions of the arrow bitmap height taken up by the pivot; init picks one by display type.
     */
    private final double PIVOT_HEIGHT_NORMAL = 0.136579;
    private final double PIVOT_HEIGHT_LARGE = 0.12157;
    private float pivotHeight;
    private float arrowHeight;
    private Paint paint;

    private float aroundBorderDp = 27;
    private float aroundBorder;
    private float scale;
    private float centerX;
    private float centerY;
    private final float LINE_WIDTH_THIN = 2;
    private final float LINE_WIDTH_HEAVY = 3;
    private final float OFFSET_Y_NORMAL = 2;
    private final float OFFSET_Y_LARGE = 8;

    private final float LINE_LENGTH_OFFSET_DEFAULT = 0;
    private final float LINE_LENGTH_OFFSET_XXHDPI = 41;
    private float lineLengthOffset;
    private float lineLength;

    private float[] thresholdsAngle = null;

    /**
     * Read when the field is initialized, which happens after the View constructor has run, so
     * resources are already available.
     */
    private final int LINE_COLOR = getResources().getColor(R.color.threshold_line);


    public ScaleDrawView(Context context) {
        super(context);
        init();
    }

    public ScaleDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaleDrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(LINE_COLOR);
        paint.setStrokeWidth(LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_XXHDPI ? LINE_WIDTH_HEAVY : LINE_WIDTH_THIN);

        // Starting dimensions come from the scale bitmap until onMeasure supplies the real size.
        BitmapDrawable bitmapDraw = (BitmapDrawable) getResources().getDrawable(R.drawable.scale_analog_1);

        viewWidth = bitmapDraw.getBitmap().getWidth();
        viewHeight = bitmapDraw.getBitmap().getHeight();
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.scale_analog_arrow);
        arrowHeight = bd.getBitmap().getHeight();

        scale = getResources().getDisplayMetrics().density;
        // Converts 27 dp to pixels, giving 54.5 at density 2.0. setScaleParams later overwrites
        // this with the border it is given.
        aroundBorder = aroundBorderDp * scale + 0.5f;

        centerX = viewWidth/2;
        centerY = viewHeight/2;

        if ((LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_XHDPI)
                || (LordalinActivity.DISPLAY_TYPE == LordalinActivity.XLARGE_MDPI)) {
            // For an arrow 200 px tall the pivot is about 24.3 px on this path, or about 27.3 px
            // in the other branch.
            pivotHeight = (float) (arrowHeight * PIVOT_HEIGHT_LARGE);
        }
        else {
            pivotHeight = (float) (arrowHeight * PIVOT_HEIGHT_NORMAL);
        }

        lineLengthOffset = LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_XXHDPI ? LINE_LENGTH_OFFSET_XXHDPI : LINE_LENGTH_OFFSET_DEFAULT;
        // The line runs from the pivot toward the arrow tip, short by half the pivot and by the
        // per-display offset: a 200 px arrow on a normal display gives 200 - 13.66 - 0 ≈ 186.3 px.
        lineLength = arrowHeight - pivotHeight/2 - lineLengthOffset;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Only the horizontal center follows the measured size; centerY is left to setScaleParams.
        centerX = viewWidth/2;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }



    /**
     * Sets the pivot's y as border plus arrow height minus pivot height, then lifts it by 8 or 2
     * px depending on display type. For example, border 54, arrow 200 and pivot 27.3 on the 2 px
     * path give 224.7.
     */
    public void setScaleParams(int borderWidth) {

        aroundBorder = borderWidth;

        // Vertical position of the arrow pivot, corrected per display type
        centerY = aroundBorder + arrowHeight - pivotHeight;
        if ((LordalinActivity.DISPLAY_TYPE == LordalinActivity.LARGE_TVDPI) ||
                (LordalinActivity.DISPLAY_TYPE == LordalinActivity.XLARGE_MDPI) ||
                (LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_XHDPI) ||
                (LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_XXHDPI)) {
            centerY = centerY - OFFSET_Y_LARGE;
        }
        else {
            centerY = centerY - OFFSET_Y_NORMAL;
        }

    }

    /**
     * Keeps the caller's array and requests a redraw; passing null removes all lines.
     */
    public void setThresholdsAngle(float[] thresholds_angle) {
        thresholdsAngle = thresholds_angle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Recomputed on each draw from the same fields that init uses.
        lineLength = arrowHeight - pivotHeight/2 - lineLengthOffset;

        if (thresholdsAngle != null) {
            for (int i = 0; i < thresholdsAngle.length; i++) {
                canvas.save();
                // An angle of 0 rotates by -90, so the rightward line below points straight up; 90
                // points right and 180 points down. save and restore stop each rotation from
                // stacking onto the next.
                canvas.rotate(thresholdsAngle[i] - 90, centerX, centerY);
                canvas.drawLine(centerX, centerY, centerX + lineLength, centerY, paint);
                canvas.restore();
            }

        }

    }

}
