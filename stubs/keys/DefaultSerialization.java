// Stand-in for the key library's secret-key access token: holding one grants access to secret key
// bytes.
package keys;

public class DefaultSerialization {
}
