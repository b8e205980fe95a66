/*
 * Exercises the Bluetooth side of the controller: scanning with fake advertisements, and
 * connecting to a board that plays back a CSV recording. It also covers LED and battery requests,
 * recording a test and posting its windows, rotation counting, and the reconnect back-off.
 * Main-looper time is advanced by hand with idleFor, so timed steps are checked to the
 * millisecond. Messages from other threads are read with Host.told.
 */
package app.jallerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Looper;

import com.mbientlab.jallerel.Data;
import com.mbientlab.jallerel.data.Quaternion;
import com.mbientlab.jallerel.module.Led;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorBoardTest {
    /** Rows 20 ms apart that turn by turnDegrees in all, with an acceleration peak every 10 rows. */
    static String recording(int rows, double turnDegrees) {
        // The columns are time in ms, the quaternion w, x, y, z and the acceleration ax, ay, az;
        // only w, z and az vary.
        StringBuilder csv = new StringBuilder("ms,w,x,y,z,ax,ay,az\n");
        for (int i = 0; i < rows; i++) {
            // Half of the angle reached at this row, which rises evenly from 0 at the first row to
            // turnDegrees at the last. With 60 rows and 400 degrees, each row adds 400 / 59, about
            // 6.78 degrees. rows must be at least 2, because one row gives 0.0 / 0, which is NaN.
            double half = Math.toRadians(turnDegrees * i / (rows - 1)) / 2;
            // A rotation about the z axis; az is 0.5 on every tenth row and 0.05 on the others.
            csv.append(i * 20).append(',').append(Math.cos(half)).append(",0,0,").append(Math.sin(half))
                    .append(",0,0,").append(i % 10 == 0 ? 0.5 : 0.05).append('\n');
        }
        return csv.toString();
    }

    static void advertise(ShadowBluetoothLeScanner scanner, Host host, String address, String uuid) {
        // Raw advertising data: a length byte of 17, covering the type byte 0x07 and the 16 UUID
        // bytes. The UUID is written least significant byte first.
        ByteBuffer bytes = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        UUID service = UUID.fromString(uuid);
        bytes.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        shadowOf(host.adapter.getRemoteDevice(address)).setName("Board " + address);
        ScanResult result = new ScanResult(host.adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes.array()), -60, 0L);
        // Loops over a copy so that a callback which stops the scan while being told cannot change
        // the list being walked.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(1, result);
        }
    }

    @Test
    public void scanTellsMatchingDevicesAndStopsAfterTenSeconds() throws Exception {
        Host host = new Host(true, true);
        host.sensor("startScanning", null);
        ShadowBluetoothLeScanner scanner = shadowOf(host.adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());
        // The two devices advertise different service UUIDs, and only the first is expected to be
        // told to Flutter.
        advertise(scanner, host, "D4:0A:11:22:33:44", "0000180D-0000-1000-8000-00805F9B34FB");
        advertise(scanner, host, "00:11:22:33:44:55", "0000110B-0000-1000-8000-00805F9B34FB");
        assertEquals(Arrays.asList("deviceFound {address=D4:0A:11:22:33:44, name=Board D4:0A:11:22:33:44}"), host.told("deviceFound", 1));
        // Ten seconds of main-looper time lets the scan timeout run, which removes the scan
        // callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void scanNeedsBluetoothAndPermission() {
        Host host = new Host(false, false);
        assertEquals(0, host.sensor("stopScanning", null));
        host.sensor("startScanning", null);
        // With Bluetooth off, no scan starts. With it on but without permission, none starts
        // either, and BLUETOOTH_SCAN is requested.
        assertNull(host.controller.scanCallback);
        shadowOf(host.adapter).setEnabled(true);
        host.sensor("startScanning", null);
        assertNull(host.controller.scanCallback);
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Below API 31 there is no scan permission to hold, so scanning starts without it.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            host.sensor("startScanning", null);
        } finally {
            // Restored in finally so that a failed call does not leave the faked SDK level in
            // place for the rest of the run.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(1, shadowOf(host.adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void connectReportsAndDisconnectTellsFlutterAfterwards() throws Exception {
        Host host = new Host(true, true);
        host.connect(recording(2, 0));
        host.sensor("connectStatus", null);
        host.sensor("disconnectFromDevices", null);
        host.sensor("connectStatus", null);
        // The first true comes from the connection itself and the second from connectStatus. Both
        // falses follow the disconnect, and told keeps them in the order they were sent.
        assertEquals(Arrays.asList("isConnected true", "isConnected true", "isConnected false", "isConnected false"), host.told("isConnected", 4));
    }

    @Test
    public void batteryLevelIsToldOrMinusOneWhenNotConnected() throws Exception {
        Host host = new Host(true, true);
        host.sensor("getBatStatus", null);
        host.connect(recording(2, 0));
        host.sensor("getBatStatus", null);
        // -1 is told before any board is connected; 64 is the level that Host.connect placed in
        // jallerel.battery.
        assertEquals(Arrays.asList("batVal -1", "batVal 64"), host.told("batVal", 2));
    }

    @Test
    public void blinkPlaysTheBluePatternAndStopsAfterItsTime() throws Exception {
        Host host = new Host(true, true);
        host.connect(recording(2, 0));
        host.sensor("blinkDevice", null);
        Led led = host.controller.board.getModule(Led.class);
        assertTrue(led.playing);
        assertEquals(Led.Color.BLUE, led.pattern.color);
        // told waits until the end of the pattern is reported, after which the LED is no longer
        // playing.
        assertEquals(Arrays.asList("blinking_in_progress true", "blinking_in_progress false"), host.told("blinking", 2));
        assertFalse(led.playing);
    }

    @Test
    public void testRecordsTheStreamsAndPostsItsWindowsAtTheEnd() throws Exception {
        Host host = new Host(true, true);
        // endTest before beginTest still tells Flutter testStarted false, which is why three
        // messages are expected.
        host.sensor("endTest", null);
        host.connect(recording(40, 0));
        host.sensor("beginTest", null);
        // Waits up to 2 s, in 100 passes of 20 ms, for the 40 recorded rows to arrive as samples.
        for (int i = 0; i < 100 && host.controller.samples.size() < 40; i++) {
            Thread.sleep(20);
        }
        host.sensor("endTest", null);
        assertEquals(Arrays.asList("testStarted false", "testStarted true", "testStarted false"), host.told("testStarted", 3));
        assertEquals(40, host.controller.accMagnitudes.size());
        // Row 38 of the recording is at 38 × 20 = 760 ms.
        assertEquals(760.0, host.controller.timestamps.get(38));
        assertNull(host.controller.quatRoute);
        List<String> batches = host.told("windowsUpdate", 1);
        // The batch is headed by its row count, 40, and the row width, 6. The second row begins
        // with 20.0, the time of the second recorded row.
        assertTrue(batches.get(0).startsWith("windowsUpdate {isLast=true, endIndex=40, windows=[40.0, 6.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 20.0"));
    }

    @Test
    public void windowsArePostedInBatchesOf200WithTheLastFlagged() throws Exception {
        Host host = new Host(true, true);
        for (int i = 0; i < 450; i++) {
            host.controller.windows.add(new ArrayList<>(Arrays.asList((double) i, 1.0, 0.0, 0.0, 0.0)));
        }
        // One score for 450 windows, so only the first row carries a score and later rows get 0.0.
        host.controller.scores.add(0.5);
        host.controller.postWindowsInBatches();
        List<String> batches = host.told("windowsUpdate", 3);
        // Each batch holds the row count, the width 6, then rows of the five window values plus
        // the score. Here the rows are 0.0, 1.0, 0.0, 0.0, 0.0, 0.5, then 1.0, 1.0, 0.0, 0.0, 0.0,
        // 0.0, and the third row starts with 2.0.
        assertTrue(batches.get(0).startsWith("windowsUpdate {isLast=false, endIndex=200, windows=[200.0, 6.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.5, 1.0, 1.0, 0.0, 0.0, 0.0, 0.0, 2.0"));
        assertTrue(batches.get(1).startsWith("windowsUpdate {isLast=false, endIndex=400, windows=[200.0, 6.0, 200.0"));
        // 450 = 200 + 200 + 50. Only the last batch has isLast true, and each endIndex is the
        // number of windows sent so far.
        assertTrue(batches.get(2).startsWith("windowsUpdate {isLast=true, endIndex=450, windows=[50.0, 6.0, 400.0"));
    }

    @Test
    public void rotationTestCountsAFullTurnOfTheRecording() throws Exception {
        Host host = new Host(true, true);
        host.sensor("setRotationTest", true);
        host.connect(recording(60, 400));
        host.sensor("beginTest", null);
        for (int i = 0; i < 100 && host.controller.samples.size() < 60; i++) {
            Thread.sleep(20);
        }
        host.sensor("endTest", null);
        List state = (List) host.sensor("getRotationState", null);
        // The state is the full-turn count followed by the degrees turned since the last counted
        // turn.
        assertEquals(1.0, state.get(0));
        // The full turn was counted at 366 degrees, which became the new base; five steps followed.
        assertEquals(400.0 / 59 * 5, (Double) state.get(1), 0.01);
        // A non-boolean argument turns rotation counting off.
        host.sensor("setRotationTest", "yes");
        assertFalse(host.controller.rotationTest);
    }

    @Test
    public void rotationRuleUnwrapsHeadingsAndCountsFullTurnsEitherWay() {
        Host host = new Host(true, true);
        JalleRelController c = host.controller;
        c.rotationTest = true;
        QuaternionRouteBuilder route = new QuaternionRouteBuilder(c, new AtomicReference(), new AtomicBoolean(), new AtomicLong());
        // Headings in degrees, one second apart. Unwrapped by the shortest step, they run 100,
        // 115, 130, 200, 280, 380, 459, 461, then back through 420, 300, 180, 102 to 100.
        double[] headings = {100, 115, 130, 200, 280, 20, 99, 101, 60, -60, -180, 102, 100};
        // At 461 the heading is 361 degrees past the start, which counts one turn and becomes the
        // base. At 100 it is 361 below that base, which counts the second turn in the other
        // direction.
        int[] counts = {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2};
        for (int i = 0; i < headings.length; i++) {
            double half = Math.toRadians(headings[i]) / 2;
            route.apply(new Data(1000L * i, new Quaternion((float) Math.cos(half), 0f, 0f, (float) Math.sin(half))));
            assertEquals("heading " + i, counts[i], c.rotationCount);
            // After 15 degrees the rule is not yet in a rotation. After 30 degrees it is in phase
            // 1, started at that sample's 2000 ms.
            if (i == 1) {
                assertFalse(c.inRotation);
            }
            if (i == 2) {
                assertEquals(1, c.rotationPhase);
                assertEquals(2000L, c.rotationStart);
            }
        }
        // The end time is that of the last sample, 12 × 1000 ms.
        assertEquals(12000L, c.rotationEnd);
    }

    @Test
    public void lostLinkOfTheConnectedBoardIsRetriedASecondLater() throws Exception {
        Host host = new Host(true, true);
        host.connect(recording(10, 0));
        shadowOf(host.adapter.getRemoteDevice("D4:0A:11:22:33:44")).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Nothing is logged at 999 ms; the retry fires at exactly 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(ShadowLog.getLogsForTag("BLE").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("Reconnect attempt 1", ShadowLog.getLogsForTag("BLE").get(0).msg);
        // The reconnected gatt tells GattCallback, which resets the count.
        assertEquals(0, host.controller.reconnectAttempts);
    }

    @Test
    public void lostConnectionRetriesWithBackOffThenCloses() {
        Host host = new Host(true, true);
        // A gatt whose reconnects never come back connected.
        BluetoothGatt gatt = host.adapter.getRemoteDevice("D4:0A:11:22:33:44").connectGatt(host.app, false, new BluetoothGattCallback() { });
        for (int attempt = 1; attempt <= 5; attempt++) {
            host.controller.callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
            // Attempt n waits 1000 << (n - 1) ms, which is 1, 2, 4, 8 and 16 s. The count rises
            // only on the last millisecond of each wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((1000L << (attempt - 1)) - 1));
            assertEquals(attempt - 1, host.controller.reconnectAttempts);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(attempt, host.controller.reconnectAttempts);
        }
        assertFalse(shadowOf(gatt).isClosed());
        // A sixth loss, after five attempts, closes the gatt instead of retrying. A later
        // connected state resets the count to 0.
        host.controller.callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        host.controller.callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        assertEquals(0, host.controller.reconnectAttempts);
    }
}
