// Stand-in for the media library's posted event task: when run, it tells the dispatcher's listener
// of the error under the given event type.
package audio;

import support.EventDispatcher;

public final class SinkErrorRunnable implements Runnable {
    private final EventDispatcher eventDispatcher;
    private final Exception error;
    private final int type;

    public SinkErrorRunnable(EventDispatcher eventDispatcher, Exception error, int type) {
        this.eventDispatcher = eventDispatcher;
        this.error = error;
        this.type = type;
    }

    @Override
    public void run() {
        eventDispatcher.listener.onError(type, error);
    }
}
