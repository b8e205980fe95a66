// Stand-in for the media library's marker span, which carries no data.
package z0;

public final class MarkerSpan {
}
