// Stand-in for the media library's built configuration result.
package drm;

public class Result {
}
