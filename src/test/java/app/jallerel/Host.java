/*
 * Stands up the Android side under Robolectric. The board service binding is answered with a local
 * binder, permissions and adapter state are set, and MainActivity is built so its messenger and
 * controller can be reached. call and sensor send a method as Dart would and drain the main looper
 * before reading the reply. told polls the messenger's sent log, and connect stages a recording
 * and a battery level before connecting.
 */
package app.jallerel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.os.Looper;

import com.efsi.kinometric.MainActivity;
import com.mbientlab.jallerel.android.BtleService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the host's part for the tests, as example/Launch does, and calls the channels as Dart would. */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter;
    final MainActivity activity;
    final BinaryMessenger messenger;
    final JalleRelController controller;

    Host(boolean bluetoothOn, boolean permitted) {
        // Registered before the activity is built so that a bindService made during setup is
        // answered with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BtleService.class), new BtleService.LocalBinder());
        if (permitted) {
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        }
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(bluetoothOn);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor();
        controller = activity.controller;
        // Runs the tasks posted to the main looper during startup, so the Host is settled when a
        // test begins.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The reply: the value, "error:CODE" or "notImplemented". */
    Object call(String channel, String method, Object arguments) {
        List<Object> reply = new ArrayList<>();
        messenger.call(channel, method, arguments, new MethodChannel.Result() {
            public void success(Object result) { reply.add(result); }

            public void error(String code, String message, Object details) { reply.add("error:" + code); }

            public void notImplemented() { reply.add("notImplemented"); }
        });
        idle();
        // Throws IndexOutOfBoundsException if no reply arrived while the looper was drained.
        return reply.get(0);
    }

    Object sensor(String method, Object arguments) {
        return call(MainActivity.SENSOR_CHANNEL, method, arguments);
    }

    /** What Flutter was told, as "method arguments", after waiting up to 10 s for count messages that start with prefix. */
    List<String> told(String prefix, int count) throws Exception {
        List<String> found = new ArrayList<>();
        // Makes up to 200 passes 50 ms apart, about 10 s in all, and the first pass does not
        // sleep. The list is rebuilt on each pass so it is a fresh snapshot. If time runs out,
        // fewer than count messages come back.
        for (int i = 0; i < 200 && found.size() < count; i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            idle();
            found.clear();
            // Read under the messenger's lock because worker threads may add to sent while it is
            // being scanned.
            synchronized (messenger) {
                for (String sent : messenger.sent) {
                    // Each entry starts with the channel name and one separator character, and
                    // both are cut off.
                    String message = sent.substring(MainActivity.SENSOR_CHANNEL.length() + 1);
                    if (message.startsWith(prefix)) {
                        found.add(message);
                    }
                }
            }
        }
        return found;
    }

    void connect(String recording) throws Exception {
        File file = File.createTempFile("recording", ".csv");
        Files.write(file.toPath(), recording.getBytes("UTF-8"));
        // Set before connectDevice, so the connected board plays back this file and reports this
        // battery level.
        System.setProperty("jallerel.recording", file.getPath());
        System.setProperty("jallerel.battery", "64");
        sensor("connectDevice", "D4:0A:11:22:33:44");
        // Blocks until an empty task has run on the controller's executor, then drains the main
        // looper before the caller goes on.
        controller.executor.submit(() -> { }).get();
        idle();
    }
}
