// Stand-in for the media library's scheme descriptor: it carries a required payload.
package common;

public class Descriptor {
    public final Object payload;

    public Descriptor(Object payload) {
        this.payload = payload;
    }
}
