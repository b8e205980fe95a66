// Stand-in for the media library's DRM session state: a single shared default.
package drm;

public final class State {
    public static final State defaultState = new State();

    private State() {}
}
