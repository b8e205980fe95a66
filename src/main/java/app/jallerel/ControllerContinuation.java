/*
 * A continuation whose result depends only on kind. Kind 2 stores the finished task's result as
 * linAccRoute; every other kind, not only 3, tells Flutter isConnected false.
 */
package app.jallerel;

import bolts.Continuation;
import bolts.Task;

import com.mbientlab.jallerel.Route;

/**
 * Kind 2 keeps the linear acceleration route; kind 3 tells Flutter the board is disconnected.
 */
public final class ControllerContinuation implements Continuation {
    public final JalleRelController controller;
    public final int kind;

    public ControllerContinuation(JalleRelController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public Object then(Task task) {
        if (kind == 2) {
            controller.linAccRoute = (Route) task.getResult();
        } else {
            controller.activity.sendToFlutter("isConnected", false);
        }
        return null;
    }
}
