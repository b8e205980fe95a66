// Stand-in for the media library's URL span.
package z0;

public final class UrlSpan {
    public static final String KEY_URL = "url";

    public final String url;

    public UrlSpan(String url) {
        this.url = url;
    }
}
