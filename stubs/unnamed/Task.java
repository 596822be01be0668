// Stand-in for the remote config service's task: a finished fetch's result, which tells each
// listener on the main thread.
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {

    private final T result;

    Task(T result) {
        this.result = result;
    }

    public Task<T> addOnCompleteListener(Activity activity, CompletionListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
