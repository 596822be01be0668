// Stand-in for the drawing helper's stroke record: a path with the paint it was drawn with.
package unnamed;

import android.graphics.Paint;
import android.graphics.Path;

public class StrokePath {

    public Path path;
    public Paint paint;

    public StrokePath() {
        path = new Path();
        paint = new Paint();
    }

    public StrokePath(StrokePath other) {
        this(other.path, other.paint);
    }

    /** Keeps copies, since the caller resets its path right after. */
    public StrokePath(Path path, Paint paint) {
        this.path = new Path(path);
        this.paint = new Paint(paint);
    }
}
