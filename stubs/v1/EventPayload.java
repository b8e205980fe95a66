// Stand-in for the app library's event: its payload bytes.
package v1;

public final class EventPayload {
    public final byte[] payload;

    public EventPayload(byte[] payload) {
        this.payload = payload;
    }
}
