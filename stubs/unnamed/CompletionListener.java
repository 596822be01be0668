// Stand-in for the remote config service's completion callback.
package unnamed;

public interface CompletionListener<T> {
    void onComplete(Task<T> task);
}
