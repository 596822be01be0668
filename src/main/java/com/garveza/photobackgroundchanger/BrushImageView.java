package com.garveza.photobackgroundchanger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Brush size preview shown while CropActivity's brush bar is dragged: a circle of radius, drawn
 * with paint, in the middle of the view.
 */
public class BrushImageView extends View {
    public float radius;
    public Paint paint;

    public BrushImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint != null) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
