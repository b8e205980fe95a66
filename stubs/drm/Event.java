// Stand-in for the media library's player event (cues, load start).
package drm;

public class Event {
}
