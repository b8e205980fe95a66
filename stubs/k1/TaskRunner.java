// Stand-in for the app library's task runner: loads its keyset material from a source on demand.
package k1;

import u1.KeysetMaterial;
import u1.KeysetSource;

public final class TaskRunner {
    public KeysetMaterial keysetMaterial;
    private final KeysetSource source;

    public TaskRunner(KeysetSource source) {
        this.source = source;
    }

    public void ensureReady() {
        if (keysetMaterial == null) {
            keysetMaterial = source.getMaterial();
        }
    }
}
