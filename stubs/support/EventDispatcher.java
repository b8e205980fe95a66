// Stand-in for the media library's event dispatcher: a listener and the handler its events are
// posted on, which may be null.
package support;

import android.os.Handler;

public class EventDispatcher {
    public interface Listener {
        void onError(int type, Exception error);
    }

    public final Handler handler;
    public final Listener listener;

    public EventDispatcher(Handler handler, Listener listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
