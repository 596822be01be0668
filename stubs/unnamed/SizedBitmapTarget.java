// Stand-in for the image loading library's fixed-size target: receives the decoded resource.
package unnamed;

public abstract class SizedBitmapTarget<T> {

    final int width;
    final int height;

    public SizedBitmapTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract void onResourceReady(T resource, ImageTransition<? super T> transition);
}
