// Stand-in for the key library's secret-key options: a flag value and the key access to use.
package a1;

import m4.KeyAccess;

public final class SecretKeyOptions {
    public final int flags;
    public final KeyAccess access;

    public SecretKeyOptions(int flags, KeyAccess access) {
        this.flags = flags;
        this.access = access;
    }
}
