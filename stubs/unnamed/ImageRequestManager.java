// Stand-in for the image loading library: decodes a Uri through the content resolver, sampled down
// toward the target size, and delivers the bitmap on the main thread.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

public class ImageRequestManager {

    private final Context context;
    private Uri uri;

    private ImageRequestManager(Context context) {
        this.context = context;
    }

    public static ImageRequestManager with(Context context) {
        return new ImageRequestManager(context);
    }

    public static ImageRequestManager withContext(Context context) {
        return with(context);
    }

    public static ImageRequestManager withActivity(Activity activity) {
        return with(activity);
    }

    public ImageRequestManager load(Uri uri) {
        this.uri = uri;
        return this;
    }

    public ImageRequestManager build() {
        return this;
    }

    public ImageRequestManager asBitmap() {
        return this;
    }

    /** Decodes now; an unreadable or undecodable Uri delivers nothing. */
    public void into(final SizedBitmapTarget<Bitmap> target) {
        if (uri == null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return;
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, target.width, target.height);
        options.inJustDecodeBounds = false;
        final Bitmap bitmap = decode(options);
        if (bitmap == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> target.onResourceReady(bitmap, null));
    }

    // Largest power of two that keeps both sides at or above the requested size.
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    private Bitmap decode(BitmapFactory.Options options) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        }
    }
}
