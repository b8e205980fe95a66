// Stand-in for the app library's keyset material: its named entries.
package u1;

import java.util.List;

import x0.NamedValue;

public final class KeysetMaterial {
    public final List<NamedValue> entries;

    public KeysetMaterial(List<NamedValue> entries) {
        this.entries = entries;
    }
}
