// Stand-in for the media library's wrapped inner settings object.
package drm;

public class Settings {
}
