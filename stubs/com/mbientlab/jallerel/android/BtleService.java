// Stand-in for the board SDK's Bluetooth LE service: its binder hands out a board for a device.
package com.mbientlab.jallerel.android;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mbientlab.jallerel.JalleRelBoard;

public class BtleService extends Service {
    public static class LocalBinder extends Binder {
        public JalleRelBoard getJalleRelBoard(BluetoothDevice device) {
            return new JalleRelBoard(device);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }
}
