/*
 * Kind 2 stops the controller's scan, and only when both the adapter and the scan callback are
 * set. Every other kind, not only 3, rebuilds windows and scores from the recorded buffers and
 * hands them to postWindowsInBatches.
 */
package app.jallerel;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;

/**
 * Kind 2 stops the scan. Kind 3 turns the recorded samples into windows of [time, w, x, y, z],
 * each scored by its quaternion change, and posts them to Flutter in batches.
 */
public final class ControllerTask implements Runnable {
    public final JalleRelController controller;
    public final int kind;

    public ControllerTask(JalleRelController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                BluetoothAdapter bluetoothAdapter = controller.bluetoothAdapter;
                if (bluetoothAdapter != null && controller.scanCallback != null) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(controller.scanCallback);
                }
                return;
            }
            default: {
                // Clearing first makes each run replace the previous windows rather than append to
                // them.
                controller.windows.clear();
                controller.scores.clear();
                // Bounded by samples. QuaternionRouteBuilder appends to samples, timestamps and
                // quaternions together, so index i refers to the same sample in all three.
                for (int i = 0; i < controller.samples.size(); i++) {
                    ArrayList window = new ArrayList();
                    window.add(controller.timestamps.get(i));
                    window.addAll((ArrayList) controller.quaternions.get(i));
                    // For a sample at 12.0 ms the window is [12.0, w, x, y, z], and its score is
                    // that sample's change from the previous quaternion.
                    controller.windows.add(window);
                    controller.scores.add(controller.samples.get(i));
                }
                controller.postWindowsInBatches();
            }
        }
    }
}
