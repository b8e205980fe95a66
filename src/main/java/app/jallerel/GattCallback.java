/*
 * A GATT callback that any disconnect, whatever its status, hands to scheduleReconnect with the
 * disconnected BluetoothGatt. A completed connection resets reconnectAttempts. Other states are
 * ignored.
 */
package app.jallerel;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Registers itself as the controller's callback. A lost connection schedules a reconnect, and a
 * made one resets the attempt count.
 */
public final class GattCallback extends GattHelper {
    public final JalleRelController controller;

    public GattCallback(JalleRelController controller) {
        this.controller = controller;
        // Registering in the constructor means each new GattCallback replaces the controller's
        // previous callback.
        controller.callback = this;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            JalleRelController.scheduleReconnect(controller, gatt);
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Resetting here makes the counting in ReconnectTask start again from zero after each
            // successful connection.
            controller.reconnectAttempts = 0;
        }
    }
}
