/*
 * Draws the user's cut-out foreground (CropActivity.resultBitmap) over the background view and
 * writes the combined picture to storage. Every onDraw re-renders the cut-out into a view-sized
 * bitmap through a matrix built from zoom, crop scale, rotation and translation. The touch
 * listener and the two gesture listeners change either those fields or the background view's
 * matrix and zoom, then invalidate. onMeasure centres the foreground once when the view is first
 * measured. saveBitmap paints the background bitmap, passed through MainActivity.blur, and the
 * foreground's current drawable and matrix into a PNG. It saves through MediaStore on Android 10
 * and later, or as a file in a folder on external storage otherwise.
 */
package com.garveza.photobackgroundchanger;

import static com.garveza.photobackgroundchanger.MainActivity.bgImageView;
import static com.garveza.photobackgroundchanger.MainActivity.fgSelected;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import unnamed.MediaScanClient;
import unnamed.RotationGestureDetector;

/**
 * Foreground layer drawn over MainActivity.bgImageView. One touch listener sends drags and pinches
 * either to the background matrix or to this view's own scale, rotation and translation, depending
 * on MainActivity.fgSelected.
 */
public class TopImageView extends AppCompatImageView {
    Context context;
    Paint paint;
    PointF lastTouch = new PointF();
    /**
     * Angle in degrees as used by postRotate in onDraw; RotationListener subtracts each rotation
     * delta from it.
     */
    public float rotation = 0;
    ScaleGestureDetector scaleDetector;
    RotationGestureDetector rotationDetector;
    /**
     * maxZoom and minZoom bound only this view's zoom; the background uses its own maxZoom and
     * minZoom fields.
     */
    private float maxZoom = 5;
    private float minZoom = 0.3f;
    // 0 = none, 1 = drag, 2 = zoom
    int touchMode;

    public TopImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    // No translation while the content is not larger than the view
    float clampTranslation(float translation, float length, float contentSize) {
        // The content size is the zoomed one. With length 1080, contentSize 900 returns 0 and
        // contentSize 1200 returns translation unchanged.
        return contentSize <= length ? 0 : translation;
    }

    /**
     * Guards onMeasure so the centring translation is set only the first time the view is
     * measured, not again after drags.
     */
    boolean sizeInitialized = false;
    int viewWidth, viewHeight;

    /**
     * Changed by pinching while the foreground is selected; cropScaleX and cropScaleY are
     * multiplied into it when drawing.
     */
    public float zoom = 1;
    public float cropScaleX = 1;
    public float cropScaleY = 1;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new view-sized bitmap is allocated on every draw. When resultBitmap is null the view
        // keeps whatever image it already had.
        Bitmap mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);
        Matrix matrix = new Matrix();
        // Order matters: scale about (startX, startY), then rotate about the same point, then
        // translate. The crop screen's scale is multiplied by the user's zoom.
        matrix.setScale(zoom * cropScaleX, zoom * cropScaleY, MainActivity.startX, MainActivity.startY);
        matrix.postRotate(rotation, MainActivity.startX, MainActivity.startY);
        matrix.postTranslate(translateX, translateY);
        if(CropActivity.resultBitmap != null) {
            mCanvas.drawBitmap(CropActivity.resultBitmap, matrix, this.paint);
            this.setImageBitmap(mBitmap);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!sizeInitialized)
        {
            sizeInitialized = true;

            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Scaling and rotation pivot on (startX, startY), which they leave in place, so this
            // translation puts that point at the view's centre. Example: a 1080x1920 view with
            // start (200, 300) gives translateX 340 and translateY 660.
            translateX = viewWidth / 2.0F - MainActivity.startX;
            translateY = viewHeight / 2.0F - MainActivity.startY;
            invalidate();
        }
    }

    PointF startPoint = new PointF();

    public float translateX = 0;
    public float translateY = 0;

    /**
     * Called from the constructor after super returns, when field initializers such as storageDir,
     * lastTouch and startPoint have already run.
     */
    private void initialize(Context context) {
        super.setClickable(true);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        rotationDetector = new RotationGestureDetector(context, new RotationListener());
        matrixValues = new float[9];
        // The folder is created here, when the view is built; saveBitmap writes there only below
        // Android 10.
        File directory = new File(storageDir);
        if(!directory.exists()) {
            directory.mkdirs();
        }
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector gets every event, so pinching works for either layer;
                // rotation is tracked only while the foreground is selected.
                scaleDetector.onTouchEvent(event);

                if(fgSelected) rotationDetector.onTouchEvent(event);

                PointF touchPoint = new PointF(event.getX(), event.getY());
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        lastTouch.set(touchPoint);
                        startPoint.set(lastTouch);
                        touchMode = 1;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // A drag continues only while one pointer stays down in drag mode. Any
                        // other case sets mode 0, so the finger left after a pinch does not drag
                        // until a new ACTION_DOWN.
                        if (touchMode == 1 && event.getPointerCount() == 1) {
                            float deltaX = touchPoint.x - lastTouch.x;
                            float deltaY = touchPoint.y - lastTouch.y;
                            // The background delta is clamped on each axis by comparing the zoomed
                            // image size with the view size, and clampMatrix corrects the matrix
                            // afterwards. The foreground takes the raw delta.
                            float deltaXTrans = clampTranslation(deltaX, bgImageView.viewWidth, bgImageView.origWidth * bgImageView.zoom);
                            float deltaYTrans = clampTranslation(deltaY, bgImageView.viewHeight, bgImageView.origHeight * bgImageView.zoom);
                            if (!fgSelected) {
                                bgImageView.matrix.postTranslate(deltaXTrans, deltaYTrans);
                                bgImageView.clampMatrix();
                            } else {
                                translateX += deltaX;
                                translateY += deltaY;
                            }
                            lastTouch.set(touchPoint.x, touchPoint.y);
                        } else {
                            touchMode = 0;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        touchMode = 0;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        touchMode = 0;
                        // A release within 3 px of the press counts as a tap. Example: press (100,
                        // 100), release (102, 101) gives differences 2 and 1, so performClick
                        // runs.
                        int xDiff = (int) Math.abs(touchPoint.x - startPoint.x);
                        int yDiff = (int) Math.abs(touchPoint.y -startPoint.y);
                        if (xDiff < 3 && yDiff < 3) {
                            TopImageView.this.performClick();
                            bgImageView.setImageMatrix(bgImageView.matrix);
                            invalidate();
                            return true;
                        }
                        break;
                    }
                }

                // Every event ends by re-applying the background matrix and redrawing the
                // foreground. Returning true consumes the gesture so later events keep arriving.
                bgImageView.setImageMatrix(bgImageView.matrix);
                invalidate();
                return true;
            }
        });
    }

    /**
     * Initialized before the constructor body runs, so initialize can already create the folder.
     */
    private String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Background Changer";

    private String savedPath;

    /**
     * Result of the latest saveBitmap call: the written image, or null when writing failed.
     */
    Uri savedUri;

    /**
     * Renders at this view's size. The background is drawn first with its on-screen matrix, then
     * the foreground, and the result is stored as a timestamped PNG.
     */
    public void saveBitmap(Context context) {

        Bitmap mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mBitmap.setHasAlpha(true);
        Canvas mCanvas = new Canvas(mBitmap);
        // With no background bitmap the fresh bitmap stays transparent, since painting at alpha 0
        // leaves every pixel unchanged. The PNG then keeps its transparency.
        if(MainActivity.bgBitmap == null) {
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setDither(true);
            mPaint.setAlpha(0);
            mCanvas.drawPaint(mPaint);
        } else {
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setDither(true);
            // The blur value is the opacity seek bar's progress divided by 4; for example,
            // progress 20 passes 5.0.
            mCanvas.drawBitmap(MainActivity.blur(MainActivity.bgOpacitySeek.getProgress() / (float) 4, this.context), MainActivity.bgImageView.matrix, bgPaint);
        }
        // The foreground is drawn last so it sits on top, placed by its on-screen image matrix. Its
        // drawable already carries the opacity, so no alpha paint is applied again.
        mCanvas.drawBitmap(((BitmapDrawable)MainActivity.fgImageView.getDrawable()).getBitmap(), MainActivity.fgImageView.getImageMatrix(), null);

        // From Android 10 the image goes through MediaStore into Pictures/Background Changer.
        // Earlier versions write the file directly and then request a media scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "kkt_bgchanger" + System.currentTimeMillis() + ".png");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Background Changer");

            savedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            try {
                OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(savedUri));
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                Objects.requireNonNull(fos).close();
            } catch (IOException e) {
                e.printStackTrace();
                // If writing fails, the inserted MediaStore row is deleted so no empty entry
                // remains, and savedUri is cleared.
                resolver.delete(savedUri, null, null);
                savedUri = null;
            }
        } else {

            savedPath = storageDir + "/kkt_bgchanger" + System.currentTimeMillis() + ".png";
            File file = new File(savedPath);
            try (FileOutputStream out = new FileOutputStream(file)) {
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                savedUri = Uri.fromFile(file);
            } catch (Exception e) {
                e.printStackTrace();
                savedUri = null;
            } finally {
                // The bitmap is recycled on this branch whether or not the write succeeded.
                mBitmap.recycle();
            }
            // The scan is requested only when the file exists. The client gets both the path and
            // the connection before connect is called.
            if (file.exists()) {
                MediaScanClient client = new MediaScanClient(savedPath);
                MediaScannerConnection scanner = new MediaScannerConnection(TopImageView.this.context, client);
                client.setConnection(scanner);
                scanner.connect();
            }
        }
    }

    float[] matrixValues;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = 2;
            return true;
        }
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // For the background, zoom is capped to its limits and the factor is recomputed so the
            // matrix matches the capped zoom. Example: zoom 4.5 with factor 1.2 gives 5.4, capped
            // to 5, so the factor becomes 5/4.5 ≈ 1.11.
            float mScaleFactor = detector.getScaleFactor();
            float origScale = bgImageView.zoom;
            if (!fgSelected) {
                bgImageView.zoom *= mScaleFactor;
                if (bgImageView.zoom > bgImageView.maxZoom) {
                    bgImageView.zoom = bgImageView.maxZoom;
                    mScaleFactor = bgImageView.maxZoom / origScale;
                } else if (bgImageView.zoom < bgImageView.minZoom) {
                    bgImageView.zoom = bgImageView.minZoom;
                    mScaleFactor = bgImageView.minZoom / origScale;
                }
                // While the zoomed image is no larger than the view on either axis, it scales
                // about the view's centre; otherwise it scales about the pinch focus.
                if (bgImageView.origWidth * bgImageView.zoom <= bgImageView.viewWidth
                        || bgImageView.origHeight * bgImageView.zoom <= bgImageView.viewHeight)
                    bgImageView.matrix.postScale(mScaleFactor, mScaleFactor, bgImageView.viewWidth / 2, bgImageView.viewHeight / 2);
                else
                    bgImageView.matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

                bgImageView.clampMatrix();
            }
            else {
                // The foreground needs no matrix here: the clamped zoom is applied when onDraw
                // rebuilds its matrix.
                zoom *= mScaleFactor;
                if (zoom > maxZoom) {
                    zoom = maxZoom;
                } else if (zoom < minZoom) {
                    zoom = minZoom;
                }
            }
            return true;
        }
    }

    private class RotationListener extends RotationGestureDetector.SimpleOnRotateListener {
        @Override
        public boolean onRotate(RotationGestureDetector detector) {
            // Subtracted, so the sign of the detector's delta is reversed before it reaches
            // postRotate.
            rotation -= detector.getRotationDelta();
            return true;
        }
    }

    /**
     * Changes only the upper bound; the current zoom is checked against it on the next pinch.
     */
    public void setMaxZoom(float x) {
        maxZoom = x;
    }
}
