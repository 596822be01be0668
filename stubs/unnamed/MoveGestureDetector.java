// Stand-in for the gesture helper's pan detector: while two or more fingers are down, reports how
// far the focus point (mean of the pointers down) moved since the last event.
package unnamed;

import android.content.Context;
import android.view.MotionEvent;

public class MoveGestureDetector {

    private final SimpleOnMoveGestureListener listener;
    private float lastFocusX, lastFocusY;
    private float focusDeltaX, focusDeltaY;
    private boolean tracking;
    private boolean moving;

    public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moving = false;
                focusDeltaX = focusDeltaY = 0;
                rebase(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                rebase(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                rebase(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                // One finger draws on the caller's view, so it pans nothing.
                if (event.getPointerCount() < 2) {
                    break;
                }
                if (!tracking) {
                    rebase(event, -1);
                }
                float x = focus(event, -1, true);
                float y = focus(event, -1, false);
                focusDeltaX = x - lastFocusX;
                focusDeltaY = y - lastFocusY;
                lastFocusX = x;
                lastFocusY = y;
                if (!moving) {
                    moving = true;
                    listener.onMoveBegin(this);
                }
                listener.onMove(this);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (moving) {
                    moving = false;
                    listener.onMoveEnd(this);
                }
                break;
        }
        return true;
    }

    public float getFocusDeltaX() {
        return focusDeltaX;
    }

    public float getFocusDeltaY() {
        return focusDeltaY;
    }

    private void rebase(MotionEvent event, int skipIndex) {
        lastFocusX = focus(event, skipIndex, true);
        lastFocusY = focus(event, skipIndex, false);
        tracking = true;
    }

    // Mean x or y of the pointers down, leaving out skipIndex (a pointer going up).
    private static float focus(MotionEvent event, int skipIndex, boolean xAxis) {
        float sum = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sum += xAxis ? event.getX(i) : event.getY(i);
                count++;
            }
        }
        return count > 0 ? sum / count : 0;
    }

    public static class SimpleOnMoveGestureListener {
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }
}
