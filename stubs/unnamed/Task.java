// Stand-in for the remote config service's task: holds a result and tells listeners on the main
// thread once it is done.
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {

    private final List<CompletionListener<T>> listeners = new ArrayList<>();
    private boolean done;
    private T result;

    Task() {
    }

    public Task<T> addOnCompleteListener(Activity activity, CompletionListener<T> listener) {
        synchronized (this) {
            if (!done) {
                listeners.add(listener);
                return this;
            }
        }
        post(listener);
        return this;
    }

    void complete(T value) {
        List<CompletionListener<T>> pending;
        synchronized (this) {
            if (done) {
                return;
            }
            result = value;
            done = true;
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (CompletionListener<T> listener : pending) {
            post(listener);
        }
    }

    private void post(final CompletionListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }
}
