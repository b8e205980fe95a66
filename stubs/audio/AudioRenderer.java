// Stand-in for the media library's audio renderer: it reports its events through a dispatcher.
package audio;

import support.EventDispatcher;

public class AudioRenderer {
    public final EventDispatcher eventDispatcher;

    public AudioRenderer(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }
}
