// Stand-in for the media library's empty decoder output placeholder.
package decoder;

public class Placeholder {
}
