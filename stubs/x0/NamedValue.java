// Stand-in for the app library's named keyset entry; only its value is read.
package x0;

public final class NamedValue {
    public final Object value;

    public NamedValue(Object value) {
        this.value = value;
    }
}
