/*
 * One Runnable per batch of windows. When run, it sends Flutter a windowsUpdate map with the batch
 * under windows, the last flag under isLast and the end index under endIndex.
 */
package app.jallerel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tells Flutter one batch of windows, whether it is the last, and the index it ends at.
 */
public final class WindowsUpdateTask implements Runnable {
    public final JalleRelController controller;
    public final ArrayList batch;
    public final boolean last;
    public final int end;

    /**
     * The batch list is stored by reference, and sendToFlutter posts the send to the UI thread. A
     * change made to the list before that post runs is therefore what Flutter receives.
     */
    public WindowsUpdateTask(JalleRelController controller, ArrayList batch, boolean last, int end) {
        this.controller = controller;
        this.batch = batch;
        this.last = last;
        this.end = end;
    }

    @Override
    public void run() {
        HashMap<String, Object> update = new HashMap<>();
        update.put("windows", batch);
        update.put("isLast", last);
        update.put("endIndex", end);
        controller.activity.sendToFlutter("windowsUpdate", update);
    }
}
