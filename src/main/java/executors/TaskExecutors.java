/*
 * Holds an Executor that posts each task to the main looper. execute returns at once, and the
 * tasks run on the main thread in the order they were posted.
 */
package executors;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    /**
     * Runs each task on the main thread.
     */
    public static final Executor callbackExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            // A new Handler per call; all of them share the main looper's single queue, so
            // ordering holds.
            new Handler(Looper.getMainLooper()).post(command);
        }
    };
}
