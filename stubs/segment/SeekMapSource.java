// Stand-in for the media library's segment index source: it gives the seek map for a segment.
package segment;

import manifest.SeekMap;

public interface SeekMapSource {
    SeekMap getSeekMap(long index);
}
