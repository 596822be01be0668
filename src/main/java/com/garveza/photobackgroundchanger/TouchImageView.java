package com.garveza.photobackgroundchanger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Background layer under TopImageView. TopImageView pans and pinches it through matrix and zoom;
 * this view fits its bitmap when measured and keeps the translation in bounds.
 */
public class TouchImageView extends AppCompatImageView {
    public Matrix matrix = new Matrix();
    public float zoom = 1f;
    public float minZoom = 1f;
    public float maxZoom = 3f;
    // The fitted image size at zoom 1, and the view's own size.
    public float origWidth;
    public float origHeight;
    public int viewWidth;
    public int viewHeight;
    private final float[] matrixValues = new float[9];

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    /**
     * A bitmap of another size can't keep the old fit: it is fitted anew at zoom 1 when the view is
     * measured again. A blurred copy of the same background keeps the user's pan and zoom.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        Drawable shown = getDrawable();
        if (shown instanceof BitmapDrawable && (((BitmapDrawable) shown).getBitmap().getWidth() != bitmap.getWidth()
                || ((BitmapDrawable) shown).getBitmap().getHeight() != bitmap.getHeight())) {
            zoom = 1;
        }
        super.setImageBitmap(bitmap);
    }

    /**
     * Fits the bitmap centred inside the view, e.g. a 1000x500 bitmap in a 500x500 view is scaled
     * by 0.5 and moved 125 px down. Only while unzoomed, so a layout pass keeps the user's zoom.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        Drawable drawable = getDrawable();
        if (zoom != 1 || drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;
        }
        float scale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(),
                (float) viewHeight / drawable.getIntrinsicHeight());
        origWidth = scale * drawable.getIntrinsicWidth();
        origHeight = scale * drawable.getIntrinsicHeight();
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - origWidth) / 2, (viewHeight - origHeight) / 2);
        setImageMatrix(matrix);
    }

    /**
     * Moves the image back in bounds: while it is no larger than the view on an axis it stays
     * inside the view, otherwise no gap opens at either edge.
     */
    public void clampMatrix() {
        matrix.getValues(matrixValues);
        matrix.postTranslate(
                clampShift(matrixValues[Matrix.MTRANS_X], viewWidth, origWidth * zoom),
                clampShift(matrixValues[Matrix.MTRANS_Y], viewHeight, origHeight * zoom));
    }

    private static float clampShift(float translation, float viewSize, float contentSize) {
        float min = Math.min(0, viewSize - contentSize);
        float max = Math.max(0, viewSize - contentSize);
        return translation < min ? min - translation : translation > max ? max - translation : 0;
    }
}
