// The app's start under Robolectric, doing the host's part: it binds BtleService, turns Bluetooth
// on, grants the permissions, starts MainActivity, then plays a session file towards the method
// channels as the Dart side would. Run: mvn -q test -Dtest=Launch -Dsession=FILE
// A session line is "CHANNEL METHOD [JSON arguments]", "scan ADDRESS NAME SERVICE_UUID" (a scan
// result from the BLE stack), "drop ADDRESS" (the BLE stack reports that device's link lost) or
// "sleep MS". The app's log goes to the output too. A JSON string "@PATH" stands for that file's
// text, and arguments "@PATH" are read from that JSON file.
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;

import com.efsi.kinometric.MainActivity;
import com.mbientlab.jallerel.android.BtleService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        // Robolectric writes android.util.Log output to this stream, so the app's log lines appear
        // between the session echo and the replies.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Makes a bindService call for the BtleService component succeed with this LocalBinder, so
        // the app gets its service connection with no real service running.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BtleService.class), new BtleService.LocalBinder());
        // Both runtime permissions are granted up front, so permission checks the app makes before
        // scanning or connecting pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The shadow adapter starts disabled; enabling it is the host's part of turning Bluetooth
        // on.
        shadowOf(adapter).setEnabled(true);
        // setup() drives the activity through create, start and resume. That runs
        // configureFlutterEngine, so the controller and both method channels exist before any
        // session line plays.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Session calls are delivered through this messenger's call method, and settle reads what
        // the app invoked from its sent list.
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        // The snapshot is taken after setup, so threads started during setup count as already
        // present and are not joined. This settle only idles the looper and the executor and
        // prints the start-up messages.
        settle(activity, messenger, new HashSet<>(Thread.getAllStackTraces().keySet()));
        // The path comes from -Dsession, or is example/session.txt relative to the working
        // directory when the property is unset. The whole file is read before any line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session", "example/session.txt")))) {
            // Blank lines and lines starting with # are neither echoed nor played.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Taken for each line, so settle joins only the Thread- threads that this line
            // started.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            // At most three fields, so JSON with spaces stays whole: "kinometric/sensor m {"a":
            // 1}" splits into the channel, m and {"a": 1}. Trimming first keeps leading spaces
            // from producing an empty first field.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].equals("sleep")) {
                // Sleeps in real time for the app's own threads and timers, then advances the
                // paused main looper by the same span so that delayed main-thread messages falling
                // due within it run. A missing or non-numeric MS throws and ends the run.
                Thread.sleep(Long.parseLong(parts[1]));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(parts[1])));
            } else if (parts[0].equals("drop")) {
                // Reports a disconnect with GATT_SUCCESS to the GATT callback the app registered
                // when it connected to that address. If the app never connected to that address,
                // no callback is made.
                shadowOf(adapter.getRemoteDevice(parts[1])).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            } else if (parts[0].equals("scan")) {
                // parts[2] is "NAME SERVICE_UUID", so NAME must be a single word. Otherwise the
                // second word of the name lands in the UUID slot and UUID.fromString throws.
                String[] nameAndUuid = parts[2].split("\\s+");
                BluetoothDevice device = adapter.getRemoteDevice(parts[1]);
                shadowOf(device).setName(nameAndUuid[0]);
                // The signal strength is a fixed -60; the timestamp comes from Robolectric's
                // clock.
                ScanResult result = new ScanResult(device, advertising(UUID.fromString(nameAndUuid[1])), -60, SystemClock.elapsedRealtimeNanos());
                // Only callbacks passed to startScan and not yet stopped are listed, so a scan
                // line played while no scan is running reaches nobody.
                for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            } else {
                // With no third field the arguments are null. "@PATH" as the whole argument reads
                // that file as the JSON. decode then converts the parsed value to the types
                // Flutter's codec hands Java.
                Object arguments = parts.length < 3 ? null : decode(new JSONTokener(parts[2].startsWith("@") ? read(parts[2]) : parts[2]).nextValue());
                // PrintingResult prints the answer when the handler gives it, which may come only
                // while settle lets the handler's work finish.
                messenger.call(parts[0], parts[1], arguments, new PrintingResult());
            }
            // Runs after every kind of line, so the messages Flutter was told print under the line
            // that caused them.
            settle(activity, messenger, before);
        }
    }

    /** A scan record that advertises one 128-bit service UUID. */
    private static ScanRecord advertising(UUID uuid) {
        // 18 bytes: one length byte, one type byte and 16 UUID bytes. The length byte, 17, counts
        // the bytes that follow it.
        ByteBuffer bytes = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian putLong of the low half and then the high half writes the UUID's 16 bytes
        // in reverse order, which is how BLE advertising data carries a 128-bit UUID.
        bytes.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        return ScanRecord.parseFromBytes(bytes.array());
    }

    /** Runs the main looper and waits for the app's worker threads until all is quiet, then prints what Flutter was told. */
    private static void settle(MainActivity activity, BinaryMessenger messenger, Set<Thread> before) throws Exception {
        // Three rounds, because work finished in one round can post more: an executor task may
        // post to the main looper, and what runs there may queue further work.
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // An empty task submitted and awaited queues behind the tasks already on the
            // controller's executor, so get() returns only after they have been taken up.
            activity.controller.executor.submit(() -> { }).get();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Unnamed threads made with new Thread() are called Thread-N, and only those
                // started since the snapshot are joined. join has no time limit, so a worker that
                // never ends stalls the whole run.
                if (thread.getName().startsWith("Thread-") && !before.contains(thread)) {
                    thread.join();
                }
            }
        }
        // A final idle delivers main-thread messages posted by threads joined in the last round.
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (messenger) {
            for (String sent : messenger.sent) {
                // A message longer than 300 characters prints as its first 300 characters followed
                // by "...".
                System.out.println("  flutter <- " + (sent.length() > 300 ? sent.substring(0, 300) + "..." : sent));
            }
            // Cleared so that the next settle prints only newer messages.
            messenger.sent.clear();
        }
    }

    /**
     * Drops the leading @, reads the rest as a path relative to the working directory, and decodes
     * the bytes as UTF-8.
     */
    private static String read(String reference) throws Exception {
        return new String(Files.readAllBytes(Paths.get(reference.substring(1))), "UTF-8");
    }

    /** JSON to the values Flutter's codec hands Java: Map, List, String, Integer, Double, Boolean. */
    private static Object decode(Object value) throws Exception {
        // Recursive. Object entries go into a HashMap, so the key order of the JSON is not kept.
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(decode(((JSONArray) value).get(i)));
            }
            return list;
        }
        // Any string that starts with @, at any depth, is replaced by that file's text. A literal
        // string beginning with @ therefore cannot be sent.
        if (value instanceof String && ((String) value).startsWith("@")) {
            return read((String) value);
        }
        // JSONObject.NULL becomes Java null; numbers and booleans pass through as the tokener
        // produced them.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Prints whichever answer the handler gives; error details are not printed.
     */
    private static final class PrintingResult implements MethodChannel.Result {
        @Override
        public void success(Object result) {
            System.out.println("  reply: " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println("  error: " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println("  notImplemented");
        }
    }
}
