/*
 * Blocks its own thread until the board's connectAsync task finishes, then sends isConnected to
 * Flutter: true only when the task did not fault and the board reports itself connected.
 */
package app.jallerel;

import bolts.Task;

/**
 * Kind 0 connects the controller's board and tells Flutter whether it is connected.
 */
public final class BoardTask implements Runnable {
    public final JalleRelController controller;
    public final int kind;

    public BoardTask(JalleRelController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void run() {
        Task<Void> connect = controller.board.connectAsync();
        try {
            connect.waitForCompletion();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The task may then be unfinished and not faulted, so
            // board.isConnected() alone decides the reply.
            Thread.currentThread().interrupt();
        }
        controller.activity.sendToFlutter("isConnected", !connect.isFaulted() && controller.board.isConnected());
    }
}
