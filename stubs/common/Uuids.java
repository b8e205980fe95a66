// Stand-in for the media library's UUID constants.
package common;

import java.util.UUID;

public final class Uuids {
    /** The nil UUID, used when no scheme is given. */
    public static final UUID DEFAULT = new UUID(0L, 0L);

    private Uuids() {}
}
