// Stand-in for the media library's seek map of a manifest.
package manifest;

public class SeekMap {
}
