/*
 * Coordinates one sensor-board session for a MainActivity. The constructor looks up the Bluetooth
 * adapter, starts an asynchronous bind to BtleService (this object receives the binder in
 * onServiceConnected), and turns two service UUIDs into scan filters. scheduleReconnect retries a
 * GATT connection on the main looper with doubling delays. The sample, window and score lists are
 * shared mutable state: postWindowsInBatches reads windows and scores and hands batches to the
 * main thread. The LED and battery methods need a connected board and report through
 * activity.setValue.
 */
package app.jallerel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import tasks.ReconnectTask;

import com.efsi.kinometric.MainActivity;
import com.mbientlab.jallerel.JalleRelBoard;
import com.mbientlab.jallerel.Route;
import com.mbientlab.jallerel.android.BtleService;
import com.mbientlab.jallerel.module.Led;

import executors.TaskExecutors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds one JalleRel board session and is its own ServiceConnection, so binding in the constructor
 * delivers the BtleService binder through onServiceConnected.
 */
public final class JalleRelController implements ServiceConnection {

    public final MainActivity activity;
    public BluetoothAdapter bluetoothAdapter;
    public JalleRelBoard board;
    public GattHelper callback;
    public BtleService.LocalBinder binder;
    public final HashMap cache = new HashMap();

    public final HashSet uuidFilters = new HashSet();
    public boolean ready = false;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final AtomicReference pendingCallback = new AtomicReference(null);
    /**
     * scheduleReconnect reads this counter both to pick the delay and to stop retrying once it
     * reaches 5.
     */
    public int reconnectAttempts = 0;

    public Route quatRoute = null;
    public Route linAccRoute = null;

    /**
     * The volatile fields make a value written on one thread visible to readers on other threads,
     * such as the main-looper tasks posted by this class.
     */
    public volatile double currentScore = 0.0;
    public volatile double bestScore = 0.0;
    public volatile boolean streaming = false;
    public volatile int sampleCount = 0;
    public volatile long startTimeMs = 0L;
    public volatile long lastSampleTimeMs = 0L;
    public volatile int windowCount = 0;
    public volatile double averageScore = 0.0;

    public JalleRelController(MainActivity activity) {
        new GattCallback(this);
        this.activity = activity;
        // "bluetooth" is the string value of Context.BLUETOOTH_SERVICE. If no manager is returned,
        // bluetoothAdapter stays null.
        BluetoothManager bluetoothManager = (BluetoothManager) this.activity.getSystemService("bluetooth");
        if (bluetoothManager != null) {
            this.bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // These two UUIDs become the ParcelUuid entries in uuidFilters below.
        UUID[] serviceUuids = new UUID[]{UUID.fromString("326A9000-85CB-9195-D9DD-464CFBBAE75A"), UUID.fromString("0000180D-0000-1000-8000-00805F9B34FB")};
        Intent serviceIntent = new Intent(activity, BtleService.class);
        // Bind to service
        Context applicationContext = this.activity.getApplicationContext();
        // Binding is asynchronous, so binder stays null until onServiceConnected runs.
        applicationContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);

        // The filters are added after bindService returns, but binding completes later on the main
        // thread, so they are in place before onServiceConnected can run. HashSet drops any
        // duplicate UUID.
        for (UUID uuid : serviceUuids) {
            this.uuidFilters.add(new ParcelUuid(uuid));
        }
    }

    /**
     * Retries the connection with exponential back-off, up to 5 attempts.
     */
    public static void scheduleReconnect(JalleRelController controller, BluetoothGatt gatt) {
        // The delay is 2^attempts seconds: attempt 0 waits 1000 ms, attempt 2 waits 4000 ms,
        // attempt 4 waits 16000 ms. From 5 on, no task is posted.
        if (controller.reconnectAttempts < 5) {
            int delay = (int) Math.pow(2, controller.reconnectAttempts) * 1000;
            new Handler(Looper.getMainLooper()).postDelayed(new ReconnectTask(20, controller, gatt), delay);
        } else {
            Log.e("BLE", "Max reconnection attempts reached. Giving up.");
            // Closing releases the GATT client, so this connection object cannot be reused after
            // giving up.
            gatt.close();
        }
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes BtleService returns its LocalBinder. Any other binder type throws
        // ClassCastException.
        this.binder = (BtleService.LocalBinder) service;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // After an unexpected service disconnect, binder is null again, so users of binder must
        // check for null.
        this.binder = null;
    }

    public final ArrayList windows = new ArrayList();
    public final ArrayList rawWindows = new ArrayList();
    public final ArrayList windowBuffer = new ArrayList();
    public final ArrayList sampleBuffer = new ArrayList();
    public WindowProcessingClient windowProcessingClient = null;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts the windows and their scores to the main thread in batches of 200.
     */
    public final void postWindowsInBatches() {
        final int windowStreamSize = 200;
        // This is the same list object as windows, not a copy, so the loop bound follows its
        // current size.
        ArrayList windowsSnapshot = this.windows;
        int i = 0;
        while (i < windowsSnapshot.size()) {
            // Example with 450 windows: the batches cover indices 0–199, 200–399 and 400–449, and
            // isLast is true only for the third, where end is 450.
            final int end = Math.min(i + windowStreamSize, windowsSnapshot.size());
            ArrayList arr = new ArrayList<>();
            // Batch header: number of windows in the batch, then 6.0
            arr.add((double) (end - i));
            arr.add((double) 6);
            // Each window's values are flattened into arr and followed by its score at the same
            // index. A window with no score yet gets 0.0.
            for (int j = i; j < end; j++) {
                arr.addAll((ArrayList) windowsSnapshot.get(j));
                arr.add(j < this.scores.size() ? (Double) this.scores.get(j) : 0.0);
            }
            boolean isLast = end >= windowsSnapshot.size();
            // Tasks posted to the main looper run in posting order, so batches arrive in index
            // order.
            new Handler(Looper.getMainLooper()).post(new WindowsUpdateTask(this, arr, isLast, end));
            i += windowStreamSize;
        }
    }

    /**
     * Indexed in step with windows; postWindowsInBatches pairs scores.get(j) with windows.get(j).
     */
    public final ArrayList scores = new ArrayList();
    public final ArrayList samples = new ArrayList();
    public final ArrayList timestamps = new ArrayList();
    public final ArrayList accMagnitudes = new ArrayList();
    public final ArrayList quaternions = new ArrayList();
    public final ArrayList rotationSamples = new ArrayList();
    public final ArrayList rotationTimestamps = new ArrayList();
    public volatile int rotationCount = 0;
    public volatile double rotationAngle = 0.0;
    public volatile double baseAngle = 0.0;
    public volatile boolean inRotation = false;
    public volatile long rotationStart = 0L;
    public volatile long rotationEnd = 0L;
    public volatile int rotationPhase = 0;
    public volatile double lastAngle = 0.0;
    public volatile boolean testStarted = false;
    public volatile boolean rotationTest = false;
    public DeviceScanCallback scanCallback = null;
    public ScoringConfig scoringConfig = null;

    /**
     * Get the loaded scoring configuration, falling back to the default one.
     */
    public final ScoringConfig getScoringConfig() {
        // Lazily falls back to the built-in config. defaultConfig can return null, in which case
        // this method returns null and retries on the next call.
        if (this.scoringConfig == null) {
            Log.w("FallRisk", "Scoring config not set, using default");
            this.scoringConfig = ScoringConfig.defaultConfig();
        }
        return this.scoringConfig;
    }

    public final void startLedBlink() {
        // Returns silently when there is no connected board; only a missing LED module is logged.
        if (board == null || !this.board.isConnected())
            return;

        Led ledModule = this.board.getModule(Led.class);
        if (ledModule == null) {
            Log.e("JalleRelHandler", "LED module not found");
            return;
        }

        // Edit the pattern for blue colored flashing
        ledModule.editPattern(Led.Color.BLUE, Led.PatternPreset.BLINK)
                .riseTime((short) 0)
                .fallTime((short) 0)
                .highTime((short) 250)
                .pulseDuration((short) 500)
                .repeatCount((byte) 12)
                .commit();

        // The flag is set before play so the activity sees the blink as in progress from the
        // start.
        activity.setValue("blinking_in_progress", true);
        // Start blinking blue LED
        ledModule.play();

        // Stop the pattern after 8.25 seconds
        new Timer().schedule(new LedStopTask(this, ledModule), 8250L);
    }

    /**
     * updateBatteryLevel reports -2 and skips the read while this is true.
     */
    public boolean batteryBusy = false;

    /**
     * Reads the board's battery level and reports it under "batVal".
     * Reports -1 when the board is not connected and -2 while a read is marked busy.
     */
    public final void updateBatteryLevel() {
        // Check connection state
        if (this.board == null || !this.board.isConnected()) {
            Log.w("BATTERY MONITOR", "Board is not connected.");
            activity.setValue("batVal", -1);
            return;
        }

        if (batteryBusy) {
            activity.setValue("batVal", -2);
            return;
        }

        // The BatteryCallback built with 0 handles the successful level on
        // TaskExecutors.callbackExecutor. The one built with 1 is chained after it through
        // continueWith.
        this.board.readBatteryLevelAsync().onSuccess(new BatteryCallback(this, 0), TaskExecutors.callbackExecutor).continueWith(new BatteryCallback(this, 1));
    }

}
