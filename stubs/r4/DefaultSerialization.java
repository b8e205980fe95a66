// Stand-in for the key library's shared secret-key access token.
package r4;

public final class DefaultSerialization extends keys.DefaultSerialization {
    public static final DefaultSerialization INSTANCE = new DefaultSerialization();

    private DefaultSerialization() {
    }
}
