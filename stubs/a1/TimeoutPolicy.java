// Stand-in for the app library's timeout policy: a timeout in milliseconds.
package a1;

public final class TimeoutPolicy {
    public final long timeoutMillis;

    public TimeoutPolicy(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
}
