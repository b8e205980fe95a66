/*
 * Each scan result is reported to Flutter as deviceFound, with the device's name and address, when
 * any UUID it advertises is in the controller's uuidFilters. The same device is reported again on
 * every matching result.
 */
package app.jallerel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.HashMap;
import java.util.List;

/**
 * Tells Flutter of each scanned device that advertises one of the controller's service UUIDs.
 */
public final class DeviceScanCallback extends ScanCallback {
    public final JalleRelController controller;

    public DeviceScanCallback(JalleRelController controller) {
        this.controller = controller;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        ScanRecord record = result.getScanRecord();
        List<ParcelUuid> uuids = record != null ? record.getServiceUuids() : null;
        // A result with no scan record, or one that advertises no service UUIDs, is ignored.
        if (uuids == null) {
            return;
        }
        for (ParcelUuid uuid : uuids) {
            if (controller.uuidFilters.contains(uuid)) {
                BluetoothDevice device = result.getDevice();
                HashMap<String, Object> found = new HashMap<>();
                found.put("name", device.getName());
                found.put("address", device.getAddress());
                controller.activity.sendToFlutter("deviceFound", found);
                // Returning after the first match reports a device that advertises two filtered
                // UUIDs once per result.
                return;
            }
        }
    }
}
