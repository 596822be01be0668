/*
 * Shows an image through a user-controlled matrix and turns single-finger touches into either a
 * lasso outline or erase strokes on the bitmap. When gesturesEnabled is set, pinch and drag go to
 * ScaleListener and MoveListener, which change imageMatrix and refresh the cached matrixValues.
 * TouchListener applies the matrix and uses those cached values to map view points into bitmap
 * coordinates. In lasso mode it builds cropPath in view space for onDraw and maskPath in bitmap
 * space; in erase mode it strokes currentPath onto drawCanvas, and commitStroke records each
 * stroke for undo. A magnified preview panel follows the finger and slides away when the finger
 * comes near it.
 */
package com.garveza.photobackgroundchanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Vector;

import unnamed.MoveGestureDetector;
import unnamed.StrokePath;

public class CropImageView extends AppCompatImageView {

    public boolean gesturesEnabled = false;
    public Context context;
    public DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

    public final int modeNone = 0;
    public final int modeDrag = 1;
    public final int modePinch = 2;
    public int touchMode = modeNone;

    public float imageWidth;
    public float imageHeight;
    public int viewWidth;
    public int viewHeight;
    public int lastHeight;
    public int lastWidth;
    public int previousPointerCount = 0;
    public int pointerCount = 0;
    public ScaleGestureDetector scaleDetector;
    public MoveGestureDetector moveDetector;
    public Matrix imageMatrix;
    /**
     * Last single-finger position in view coordinates; updateCropRect reads it before it is
     * overwritten, and the preview and cursor circle are drawn around it.
     */
    public PointF touchPoint = new PointF();
    public PointF lastPoint = new PointF();
    public PointF startPoint;
    public PointF currentPoint;
    public float feather = 1f;
    /**
     * Zoom limits relative to the fitted size; ScaleListener keeps currentScale between them.
     */
    public float minScale = 1f;
    public float maxScale = 3f;
    /**
     * View-space rectangle around the latest touch movement; padded by half the stroke size, it
     * becomes the region invalidated after each touch.
     */
    public final RectF cropBounds = new RectF();
    /**
     * Bounding box of maskPath in bitmap coordinates, reset on the first lasso point and widened
     * by every later one.
     */
    public float maxX;
    public float maxY;
    public float minX;
    public float minY;
    public float currentScale = 1f;
    public float dragX = 0f;
    public float dragY = 0f;
    /**
     * Lasso outline in view coordinates, drawn dashed by onDraw; in erase mode it only marks
     * whether a stroke is in progress.
     */
    public Path cropPath;
    /**
     * The same lasso in bitmap coordinates, so it stays valid after zooming or panning.
     */
    public Path maskPath = new Path();
    /**
     * Erase stroke in bitmap coordinates, reset at the end of each stroke.
     */
    public Path currentPath;

    public Bitmap previewBitmap;
    public Bitmap baseBitmap;
    public Canvas previewCanvas;
    public Canvas baseCanvas;
    public Canvas drawCanvas;

    public Bitmap sourceBitmap;
    public Bitmap resultBitmap;
    public boolean drawingEnabled = false;
    public boolean useBitmapShader = false;
    public boolean eraseMode = false;

    public Rect thumbRect;

    public Paint backgroundPaint;
    public Paint penPaint;
    public Paint eraserPaint;
    public Paint cropPaint;
    public Paint circlePaint;

    public StrokePath currentStroke;
    /**
     * undoStack holds at most five earlier strokes that undo replays; historyStack gets a copy of
     * each committed stroke and is not trimmed.
     */
    public Vector<StrokePath> undoStack;
    public Vector<StrokePath> historyStack;

    /**
     * True while the preview panel sits at the top of the view; false once animatePanel has moved
     * it to the bottom.
     */
    public boolean panelOpen;
    public RelativeLayout previewPanel;
    public ImageView previewView;

    public ImageView cursorView;

    public Paint maskPaint;
    public Bitmap shaderBitmap;
    public Bitmap cachedBitmap;

    /**
     * Cached copy of imageMatrix's nine entries; the screen-to-bitmap mapping reads MTRANS and
     * MSCALE from here, so it must be refreshed after every matrix change.
     */
    public float[] matrixValues;

    public int strokeSize = 50;
    public boolean showCursor = false;


    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        matrixValues = new float[9];
        undoStack = new Vector<>();
        historyStack = new Vector<>();
        init(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrixValues = new float[9];
        undoStack = new Vector<>();
        historyStack = new Vector<>();
        init(context);
    }

    /**
     * Rebuilds both paints for a new erase stroke. The pen draws in bitmap coordinates, so its
     * width is divided by the current x scale to look strokeSize pixels wide on screen: strokeSize
     * 50 at scale 0.5 gives a 100-pixel bitmap stroke. The eraser keeps strokeSize unscaled.
     */
    public void initPaints() {
        penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        penPaint.setDither(true);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        // Copied before the widths are set, so both paints share the round stroke style but not
        // the width.
        eraserPaint = new Paint(penPaint);
        penPaint.setStrokeWidth(strokeSize / matrixValues[Matrix.MSCALE_X]);
        eraserPaint.setStrokeWidth(strokeSize);

        // With a shader, both paints lay down shaderBitmap's pixels instead of clearing; the
        // eraser's shader is mapped through the image matrix so it lines up with the image as
        // shown on screen.
        if (useBitmapShader) {
            penPaint.setShader(new BitmapShader(shaderBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            eraserPaint.setShader(new BitmapShader(shaderBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            eraserPaint.getShader().setLocalMatrix(getImageMatrix());
        } else {
            // Otherwise CLEAR makes every stroked pixel fully transparent.
            penPaint.setColor(Color.TRANSPARENT);
            eraserPaint.setColor(Color.TRANSPARENT);

            penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    }

    /**
     * Grows cropBounds to include a view-space point; a point already inside leaves it unchanged.
     * The else-if is enough because updateCropRect first makes left <= right and top <= bottom, so
     * no point can lie beyond both edges.
     */
    public final void extendBounds(float x, float y){
        if (x < cropBounds.left) {
            cropBounds.left = x;
        } else if (x > cropBounds.right) {
            cropBounds.right = x;
        }

        if (y < cropBounds.top) {
            cropBounds.top = y;
        } else if (y > cropBounds.bottom) {
            cropBounds.bottom = y;
        }
    }

    /**
     * Resets the zoom and fits the drawable inside the view, centred, keeping its aspect ratio.
     * Example: for a 1080x1920 view and a 2000x1000 drawable the scales are 0.54 and 1.92, and the
     * smaller, 0.54, wins. The image then shows at 1080x540, leaving 690 pixels above and below.
     * imageWidth and imageHeight record that fitted size for ScaleListener.
     */
    public void fitImageToView() {
        currentScale = 1f;

        Drawable drawable = getDrawable();
        // Without a drawable, or with a zero intrinsic size, there is nothing to fit, and the
        // divisions below would divide by zero.
        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();

        float widthScale = (float) viewWidth / drawableWidth;
        float heightScale = (float) viewHeight / drawableHeight;
        float minScale = Math.min(widthScale, heightScale);
        imageMatrix.setScale(minScale, minScale);


        float redundantYSpace = viewHeight - (minScale * drawableHeight);
        float redundantXSpace = viewWidth - (minScale * drawableWidth);
        redundantXSpace /= 2;
        redundantYSpace /= 2;
        imageMatrix.postTranslate(redundantXSpace, redundantYSpace);

        imageWidth = viewWidth - (2 * redundantXSpace);
        imageHeight = viewHeight - (2 * redundantYSpace);

        setImageMatrix(imageMatrix);
    }

    /**
     * Must follow each change to imageMatrix, because touch mapping and stroke width read
     * matrixValues, not the matrix.
     */
    public void refreshMatrixValues() {
        imageMatrix.getValues(matrixValues);
    }

    /**
     * Pans by the focus movement since the last event. The change becomes visible when
     * setImageMatrix is next called, which TouchListener does for every multi-pointer event.
     */
    public class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            // Hides the cursor and preview while the image is being moved.
            showCursor = false;
            previewPanel.setVisibility(View.INVISIBLE);
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
        }

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            dragX = detector.getFocusDeltaX();
            dragY = detector.getFocusDeltaY();

            imageMatrix.postTranslate(dragX, dragY);
            refreshMatrixValues();
            return true;
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Clamps the accumulated zoom to minScale..maxScale and shrinks the step to match. At
         * currentScale 2.5, a factor of 1.6 would give 4.0, so currentScale becomes 3 and the
         * applied factor is 3 / 2.5 = 1.2.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float scaleFactor = detector.getScaleFactor();
            float lastScale = currentScale;
            currentScale *= scaleFactor;
            if (currentScale > maxScale) {
                currentScale = maxScale;
                scaleFactor = maxScale / lastScale;
            } else if (currentScale < minScale) {
                currentScale = minScale;
                scaleFactor = minScale / lastScale;
            }

            // While the zoomed image still fits the view in either dimension, it zooms about the
            // view centre; only once it overflows both does the pinch focus become the pivot.
            // Example: a fitted 1080x540 image at zoom 1.2 is 1296x648, and 648 <= 1920, so the
            // centre is used.
            if (imageWidth * currentScale <= viewWidth || imageHeight * currentScale <= viewHeight) {
                imageMatrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
            } else {
                imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            }

            refreshMatrixValues();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = modePinch;
            showCursor = false;
            previewPanel.setVisibility(View.INVISIBLE);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void init(Context context) {
        super.setClickable(true);

        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        moveDetector = new MoveGestureDetector(context, new MoveListener());

        imageMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // MATRIX scale type makes the view draw the drawable through imageMatrix.
        setScaleType(ImageView.ScaleType.MATRIX);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        panelOpen = true;
        // renderPreview reads the drawing cache to copy the on-screen view into the magnifier.
        setDrawingCacheEnabled(true);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setDither(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(5f);
        circlePaint.setColor(Color.parseColor("#FFE61125"));

        maskPaint = new Paint();
        // With SRC_IN the result takes the snapshot's colour and the product of both alphas, so
        // over the opaque white fill the snapshot's own alpha is kept.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        final float density = displayMetrics.density;

        // The preview buffer is 100 dp square: at density 3 that is 300 x 300 pixels, the same
        // size as thumbRect.
        previewBitmap = Bitmap.createBitmap((int) (density * 100), (int) (density * 100), Bitmap.Config.ARGB_8888);
        previewCanvas = new Canvas(previewBitmap);

        thumbRect = new Rect(0, 0, (int) (displayMetrics.density * 100), (int) (displayMetrics.density * 100));

        penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        penPaint.setDither(true);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);

        eraserPaint = new Paint(penPaint);

        penPaint.setStrokeWidth(strokeSize / matrixValues[Matrix.MSCALE_X]);
        eraserPaint.setStrokeWidth(strokeSize);

        // A null startPoint means the first touch has not happened yet.
        startPoint = null;
        cropPath = new Path();
        currentPath = new Path();

        cropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        cropPaint.setStyle(Paint.Style.STROKE);
        cropPaint.setColor(Color.parseColor("#FFE61125"));
        cropPaint.setStrokeWidth(4f);
        // Dashed outline for the lasso: 10 pixels on, 10 off.
        cropPaint.setPathEffect(new DashPathEffect(new float[]{10f, 10f}, 0));
        cropPaint.setStrokeCap(Paint.Cap.ROUND);
        cropPaint.setStrokeJoin(Paint.Join.ROUND);

        setOnTouchListener(new TouchListener());
    }

    public class TouchListener implements OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            previousPointerCount = pointerCount;
            pointerCount = event.getPointerCount();

            if (gesturesEnabled) {
                scaleDetector.onTouchEvent(event);
                moveDetector.onTouchEvent(event);
            }

            if (pointerCount != 1) {
                setImageMatrix(imageMatrix);
                return true;
            }

            // Only one pointer reaches here, so index pointerCount - 1 is 0.
            if (drawingEnabled || eraseMode) {
                PointF point =
                        new PointF(event.getX(pointerCount - 1), event.getY(pointerCount - 1));

                // Inverts the translate-and-scale part of the matrix: with MTRANS_X 0 and MSCALE_X
                // 0.54, a touch at x 600 maps to about 1111 bitmap pixels.
                currentPoint = new PointF((point.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X], (point.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);

                if (startPoint == null) {
                    startPoint = new PointF(currentPoint.x, currentPoint.y);
                }
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        touchPoint.set(point);

                        // An empty cropPath means a fresh lasso or erase stroke; otherwise the new
                        // touch joins the existing lasso with a straight line.
                        if (cropPath.isEmpty()) {
                            cropPath.moveTo(touchPoint.x, touchPoint.y);

                            if (!eraseMode) {
                                maskPath.moveTo(currentPoint.x, currentPoint.y);
                                maxX = minX = currentPoint.x;
                                maxY = minY = currentPoint.y;
                            } else {
                                // The paints are rebuilt for each erase stroke, so the pen width
                                // follows the current zoom.
                                initPaints();
                                currentPath.moveTo(currentPoint.x, currentPoint.y);
                                showCursor = true;
                                cursorView.setVisibility(VISIBLE);
                            }

                        } else {
                            cropPath.lineTo(touchPoint.x, touchPoint.y);
                            if (!eraseMode) {
                                maskPath.lineTo(currentPoint.x, currentPoint.y);

                                maxX = Math.max(maxX, currentPoint.x);
                                maxY = Math.max(maxY, currentPoint.y);

                                minX = Math.min(minX, currentPoint.x);
                                minY = Math.min(minY, currentPoint.y);
                            } else {
                                currentPath.moveTo(currentPoint.x, currentPoint.y);
                                showCursor = true;
                                cursorView.setVisibility(VISIBLE);
                            }
                        }
                        // Shows the magnifier; animatePanel renders it and moves it away if the
                        // finger is underneath.
                        previewPanel.setVisibility(View.VISIBLE);

                        animatePanel();

                        break;

                    case MotionEvent.ACTION_MOVE:

                        // Must run before touchPoint is overwritten: the dirty rectangle spans
                        // from the previous point to this one, and the loops below widen it with
                        // the batched samples.
                        updateCropRect(point.x, point.y);
                        touchPoint.set(point.x, point.y);

                        if (!eraseMode) {

                            // Each batched sample is added in both coordinate systems and widens
                            // the bitmap-space bounding box.
                            final int historySize = event.getHistorySize();
                            for (int i = 0; i < historySize; i++) {
                                final float x = event.getHistoricalX(i);
                                final float y = event.getHistoricalY(i);

                                currentPoint = new PointF((x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X], (y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y]);


                                extendBounds(x, y);

                                cropPath.lineTo(x, y);
                                maskPath.lineTo(currentPoint.x, currentPoint.y);

                                maxX = Math.max(maxX, currentPoint.x);
                                maxY = Math.max(maxY, currentPoint.y);

                                minX = Math.min(minX, currentPoint.x);
                                minY = Math.min(minY, currentPoint.y);
                            }


                        } else {

                            // First single-finger move after a pinch or pan: the stroke is
                            // discarded so it does not jump to the new finger position.
                            if (previousPointerCount != 1 && pointerCount == 1) {
                                cropPath.reset();
                                currentPath.reset();
                            } else if (!cropPath.isEmpty()) {

                                // Extends the stroke with the batched samples, then strokes the
                                // whole currentPath onto drawCanvas again with penPaint.
                                final int historySize = event.getHistorySize();
                                for (int i = 0; i < historySize; i++) {
                                    final float x = event.getHistoricalX(i);
                                    final float y = event.getHistoricalY(i);

                                    extendBounds(x, y);

                                    float bx = (x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
                                    float by = (y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];

                                    cropPath.lineTo(x, y);
                                    currentPath.lineTo(bx, by);
                                }

                                drawCanvas.drawPath(currentPath, penPaint);
                            }
                        }
                        animatePanel();
                        break;

                    case MotionEvent.ACTION_UP:
                        previewPanel.setVisibility(View.GONE);

                        // Ending an erase stroke records it with commitStroke before the paths are
                        // cleared for the next one.
                        if (eraseMode) {
                            showCursor = false;
                            commitStroke();
                            cropPath.reset();
                            currentPath.reset();
                            cursorView.setVisibility(GONE);
                        }

                        break;

                    default:
                        break;
                }
                // Redraws only the touched area, padded by half the stroke so the cursor circle
                // and outline edges are covered; with strokeSize 50 the padding is 25 pixels.
                invalidate(
                        (int) (cropBounds.left - (strokeSize / 2f)),
                        (int) (cropBounds.top - (strokeSize / 2f)),
                        (int) (cropBounds.right + (strokeSize / 2f)),
                        (int) (cropBounds.bottom + (strokeSize / 2f))
                );
            }
            return true;
        }
    }

    /**
     * Starts a new editing session. The base bitmap becomes a mutable copy of sourceBitmap, which
     * older strokes are later baked into, and an empty current stroke waits to be pushed by the
     * first commitStroke. sourceBitmap must be set first.
     */
    public void resetEditing() {
        undoStack.clear();
        baseBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        baseCanvas = new Canvas(baseBitmap);
        currentStroke = new StrokePath();
    }

    /**
     * Refreshes the magnifier, then moves the panel away from the finger. w is 1.3 times the
     * preview width, e.g. 390 for a 300-pixel preview. A touch in the top-left w x w square while
     * the panel is at the top sends it down by viewHeight minus the preview width; a touch within
     * w of the bottom-left corner while it is at the bottom sends it back up.
     */
    public void animatePanel() {

        if (previewPanel.getVisibility() == VISIBLE) {

            renderPreview();
            int w = (int) (previewView.getWidth() * 1.3);

            if (touchPoint.x <= w && touchPoint.y <= w && panelOpen) {
                panelOpen = false;
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, viewHeight - previewView.getWidth());
                anim.setDuration(500);
                // The animation does not keep its end position; AnimListener moves the panel with
                // layout margins instead.
                anim.setFillAfter(false);
                anim.setAnimationListener(new AnimListener());
                previewPanel.startAnimation(anim);
            } else if (touchPoint.x <= w && touchPoint.y >= viewHeight - w
                    && !panelOpen) {
                panelOpen = true;
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -(viewHeight - previewView.getWidth()));
                anim.setDuration(500);
                anim.setFillAfter(false);
                anim.setAnimationListener(new AnimListener());
                previewPanel.startAnimation(anim);
            }
        }
    }

    public class AnimListener implements Animation.AnimationListener {

        /**
         * Places the panel where the finished animation left it: top-left when panelOpen,
         * otherwise with a top margin of viewHeight minus the preview width, the same offset the
         * animation used.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            RelativeLayout.LayoutParams params;
            if (panelOpen) {
                params = new RelativeLayout.LayoutParams(previewView.getWidth(),
                        previewView.getHeight());
                params.setMargins(0, 0, 0, 0);
            } else {
                params = new RelativeLayout.LayoutParams(previewView.getWidth(),
                        previewView.getHeight());
                params.setMargins(0, viewHeight - previewView.getWidth(), 0, 0);
            }
            previewPanel.setLayoutParams(params);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    @SuppressWarnings("deprecation")
    public void renderPreview() {
        if (eraseMode) {
            Matrix matrix = new Matrix(imageMatrix);
            matrix.postTranslate(50 * displayMetrics.density - touchPoint.x,
                    50 * displayMetrics.density - touchPoint.y);
            previewView.setImageMatrix(matrix);
            return;
        }

        buildDrawingCache();
        Bitmap compositeBitmap = Bitmap.createBitmap(getDrawingCache());

        previewCanvas.drawRect(thumbRect, backgroundPaint);


        previewCanvas.drawBitmap(
                compositeBitmap,
                new Rect(
                        (int) (touchPoint.x - 50 * displayMetrics.density),
                        (int) (touchPoint.y - 50 * displayMetrics.density),
                        (int) (touchPoint.x + 50 * displayMetrics.density),
                        (int) (touchPoint.y + 50 * displayMetrics.density)),
                thumbRect,
                maskPaint
        );

        previewView.setImageBitmap(previewBitmap);
        // Identity matrix, because previewBitmap is already at preview size.
        previewView.setImageMatrix(new Matrix());

        destroyDrawingCache();
    }

    /**
     * Call after strokeSize or the zoom changes; it uses the same width rule as initPaints.
     */
    public void updateStrokeWidth() {
        penPaint.setStrokeWidth(strokeSize / matrixValues[Matrix.MSCALE_X]);
        eraserPaint.setStrokeWidth(strokeSize);
    }

    /**
     * Replaces cropBounds rather than growing it, using the rectangle between the last touch point
     * and (x, y), so each move invalidates only its own span.
     */
    public final void updateCropRect(float x, float y) {
        cropBounds.left = Math.min(touchPoint.x, x);
        cropBounds.right = Math.max(touchPoint.x, x);
        cropBounds.top = Math.min(touchPoint.y, y);
        cropBounds.bottom = Math.max(touchPoint.y, y);
    }

    /**
     * The newest stroke lives in currentStroke, not in undoStack, so replaying every stacked
     * stroke over baseBitmap rebuilds the image without it. The last stacked stroke then becomes
     * currentStroke, so the next undo drops that one. Example: after strokes A, B and C, the stack
     * holds the empty start stroke, A and B, and C is current; undo redraws up to B and makes B
     * current.
     */
    public void undo() {
        int size = undoStack.size();
        if (size != 0) {

            sourceBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // The preview, this view and drawCanvas all switch to the rebuilt bitmap, so later
            // strokes land on it.
            previewView.setImageBitmap(sourceBitmap);
            drawCanvas.setBitmap(sourceBitmap);

            for (StrokePath path : undoStack) {
                drawCanvas.drawPath(path.path, path.paint);
            }

            setImageBitmap(sourceBitmap);

            currentStroke = undoStack.remove(size - 1);
            historyStack.removeElementAt(historyStack.size() - 1);
        } else Toast.makeText(context, "No undo available!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        imageMatrix.getValues(matrixValues);

        if (sourceBitmap != null) {
            canvas.clipRect(
                    matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y],
                    matrixValues[Matrix.MTRANS_X] + (sourceBitmap.getWidth() * matrixValues[Matrix.MSCALE_X]), matrixValues[Matrix.MTRANS_Y] + (sourceBitmap.getHeight() * matrixValues[Matrix.MSCALE_Y]));
        }

        if (!eraseMode)
            canvas.drawPath(cropPath, cropPaint);
        else {
            if (showCursor) {
                canvas.drawCircle(touchPoint.x, touchPoint.y, strokeSize / 2f, circlePaint);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        if ((lastHeight != viewWidth || lastHeight != viewHeight) && viewWidth != 0 && viewHeight != 0) {
            lastHeight = viewHeight;
            lastWidth = viewWidth;

            if (currentScale == 1) {
                Drawable drawable = getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                    return;
                }
                int drawableWidth = drawable.getIntrinsicWidth();
                int drawableHeight = drawable.getIntrinsicHeight();

                float widthScale = (float) viewWidth / drawableWidth;
                float heightScale = (float) viewHeight / drawableHeight;
                float minScale = Math.min(widthScale, heightScale);
                imageMatrix.setScale(minScale, minScale);


                float redundantYSpace = viewHeight - (minScale * drawableHeight);
                float redundantXSpace = viewWidth - (minScale * drawableWidth);
                redundantXSpace /= 2;
                redundantYSpace /= 2;
                imageMatrix.postTranslate(redundantXSpace, redundantYSpace);

                imageWidth = viewWidth - (2 * redundantXSpace);
                imageHeight = viewHeight - (2 * redundantYSpace);

                setImageMatrix(imageMatrix);
            }
            // Keeps the cached values in step with the matrix after a layout change.
            refreshMatrixValues();
        }
    }

    /**
     * Pushes the previous current stroke onto undoStack, with a copy on historyStack, and wraps
     * the just-finished currentPath and penPaint as the new current stroke.
     */
    public void commitStroke() {
        if (currentStroke != null) {
            undoStack.add(currentStroke);
            historyStack.add(new StrokePath(currentStroke));
        }

        currentStroke = new StrokePath(currentPath, penPaint);

        // keep at most five undo steps; older strokes are baked into the base bitmap
        if (undoStack.size() > 5) {
            // Oldest first: undo replays from baseBitmap, so the dropped stroke must be drawn
            // there before it is removed, or it would vanish on the next undo.
            baseCanvas.drawPath(undoStack.elementAt(0).path, undoStack.elementAt(0).paint);
            undoStack.removeElementAt(0);
        }
    }
}
