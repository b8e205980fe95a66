// Stand-in for the JalleRel board SDK's board, a simulated device: it connects at once, plays the
// recording named by the system property jallerel.recording through its sensor fusion module and
// reads its battery level from the system property jallerel.battery.
package com.mbientlab.jallerel;

import android.bluetooth.BluetoothDevice;

import bolts.Task;

import com.mbientlab.jallerel.module.Led;
import com.mbientlab.jallerel.module.SensorFusionBosch;

public class JalleRelBoard {
    public final BluetoothDevice device;
    private final Led led = new Led();
    private final SensorFusionBosch sensorFusion = new SensorFusionBosch();
    private volatile boolean connected = false;

    public JalleRelBoard(BluetoothDevice device) {
        this.device = device;
    }

    public boolean isConnected() {
        return connected;
    }

    public Task<Void> connectAsync() {
        connected = true;
        return Task.forResult(null);
    }

    public Task<Void> disconnectAsync() {
        sensorFusion.stop();
        connected = false;
        return Task.forResult(null);
    }

    /** Stops the streams and removes every route. */
    public void tearDown() {
        sensorFusion.stop();
        sensorFusion.quaternion().clear();
        sensorFusion.linearAcceleration().clear();
    }

    public <T> T getModule(Class<T> type) {
        Object module = type == Led.class ? led : type == SensorFusionBosch.class ? sensorFusion : null;
        return type.cast(module);
    }

    public Task<Byte> readBatteryLevelAsync() {
        String level = System.getProperty("jallerel.battery");
        if (!connected || level == null) {
            return Task.forError(new IllegalStateException("No battery reading"));
        }
        return Task.forResult(Byte.valueOf(level));
    }
}
