// Stand-in for the media library's media period: prepare() checks it has its track groups and
// throws when it has none yet.
package period;

import source.KeysetMaterial;

public class TaskRunner {
    public KeysetMaterial tracks;

    public TaskRunner(KeysetMaterial tracks) {
        this.tracks = tracks;
    }

    public void prepare() {
        if (tracks == null) {
            throw new IllegalStateException("Period not prepared");
        }
    }
}
