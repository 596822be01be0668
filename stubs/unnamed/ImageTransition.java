// Stand-in for the image loading library's transition handed along with a loaded resource.
package unnamed;

public interface ImageTransition<T> {
}
