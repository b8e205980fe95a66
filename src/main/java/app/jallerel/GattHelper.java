package app.jallerel;

import android.bluetooth.BluetoothGattCallback;

/**
 * Base of the controller's GATT callbacks.
 */
public class GattHelper extends BluetoothGattCallback {
}
