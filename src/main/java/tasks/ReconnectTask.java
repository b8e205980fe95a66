/*
 * Counts one reconnect attempt, logs its number, and asks the existing BluetoothGatt to connect
 * again. GattCallback schedules this on a disconnect and resets the count once a connection is
 * made.
 */
package tasks;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import app.jallerel.JalleRelController;

/**
 * Counts one reconnection attempt and asks the GATT connection to reconnect.
 */
public final class ReconnectTask implements Runnable {
    public final int kind;
    public final JalleRelController controller;
    public final BluetoothGatt gatt;

    public ReconnectTask(int kind, JalleRelController controller, BluetoothGatt gatt) {
        this.kind = kind;
        this.controller = controller;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        // Counted before the connect request, so the logged number includes this attempt: the
        // first run after a reset logs 1.
        controller.reconnectAttempts++;
        Log.i("BLE", "Reconnect attempt " + controller.reconnectAttempts);
        gatt.connect();
    }
}
