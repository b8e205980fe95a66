/*
 * Continuations on a battery read task. Kind 0 sends the read level to Flutter as batVal. Every
 * other kind clears batteryBusy and sends -1 if the task faulted.
 */
package app.jallerel;

import bolts.Continuation;
import bolts.Task;

/**
 * Kind 0 tells Flutter the battery level read; kind 1 ends the read and reports -1 if it failed.
 */
public final class BatteryCallback implements Continuation {
    public final JalleRelController controller;
    public final int kind;

    public BatteryCallback(JalleRelController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public Object then(Task task) {
        if (kind == 0) {
            controller.activity.setValue("batVal", ((Number) task.getResult()).intValue());
        } else {
            // Cleared whether or not the read worked, so a later read is not blocked.
            controller.batteryBusy = false;
            if (task.isFaulted()) {
                controller.activity.setValue("batVal", -1);
            }
        }
        return null;
    }
}
