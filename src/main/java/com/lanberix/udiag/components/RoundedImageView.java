/*
 * Clips the view's drawing area to a rounded rectangle the size of the view before ImageView
 * paints, so any image shown has its four corners cut off.
 */
package com.lanberix.udiag.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture with rounded corners.
 */
public class RoundedImageView extends ImageView {
    private static final float CORNER_RADIUS_DP = 8;

    private final Path path = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Turns the dp radius into pixels on each draw, e.g. 8 dp at density 2.0 gives 16 px, so
        // corners look the same on every screen.
        float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
        // The Path field is reused across frames; reset clears the previous rectangle, which would
        // otherwise stay in the path after a size change.
        path.reset();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        // The clip has to be in place before super.onDraw, or the image would be painted
        // unclipped.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
