// Stand-in for the gesture helper's rotation detector: reports the change in angle of the line
// through the first two pointers.
package unnamed;

import android.content.Context;
import android.view.MotionEvent;

public class RotationGestureDetector {

    private final SimpleOnRotateListener listener;
    private float lastAngle;
    private float rotationDelta;
    private boolean active;

    public RotationGestureDetector(Context context, SimpleOnRotateListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    lastAngle = angle(event, -1);
                    active = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                active = event.getPointerCount() - 1 >= 2;
                if (active) {
                    lastAngle = angle(event, event.getActionIndex());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) {
                    active = false;
                } else if (!active) {
                    lastAngle = angle(event, -1);
                    active = true;
                } else {
                    float angle = angle(event, -1);
                    float delta = angle - lastAngle;
                    while (delta > 180) {
                        delta -= 360;
                    }
                    while (delta <= -180) {
                        delta += 360;
                    }
                    lastAngle = angle;
                    rotationDelta = delta;
                    listener.onRotate(this);
                }
                break;
        }
        return true;
    }

    /** Degrees turned since the last event, within (-180, 180]. */
    public float getRotationDelta() {
        return rotationDelta;
    }

    // Angle in degrees of the line from the first to the second pointer, leaving out skipIndex,
    // with y up: a clockwise turn on screen is negative.
    private static float angle(MotionEvent event, int skipIndex) {
        int first = -1;
        int second = -1;
        for (int i = 0; i < event.getPointerCount() && second < 0; i++) {
            if (i == skipIndex) {
                continue;
            }
            if (first < 0) {
                first = i;
            } else {
                second = i;
            }
        }
        double dx = event.getX(second) - event.getX(first);
        double dy = event.getY(first) - event.getY(second);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    public static class SimpleOnRotateListener {
        public boolean onRotate(RotationGestureDetector detector) {
            return false;
        }
    }
}
