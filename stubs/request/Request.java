// Stand-in for the request library's request: its parameters and body.
package request;

import java.util.Map;

public class Request {
    public final Map params;
    public RequestBody body;

    public Request(Map params) {
        this.params = params;
    }
}
