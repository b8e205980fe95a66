// Stand-in for the media library's track group array: a fixed, indexed list of track groups.
package source;

import common.NamedValue;

public final class KeysetMaterial {
    public final int length;
    private final NamedValue[] values;

    public KeysetMaterial(NamedValue... values) {
        this.values = values.clone();
        this.length = values.length;
    }

    public NamedValue get(int index) {
        return values[index];
    }
}
