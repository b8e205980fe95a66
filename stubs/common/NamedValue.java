// Stand-in for the media library's track group: one entry of a track group array.
package common;

public class NamedValue {
}
