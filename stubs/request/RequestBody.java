// Stand-in for the request library's (empty) request body.
package request;

public class RequestBody {
}
