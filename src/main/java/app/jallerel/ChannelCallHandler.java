/*
 * Dispatches Flutter method channel calls either to the sensor controller held by the activity or
 * to the launcher's shortcut service, depending on `kind`. For kind 0, calls drive a test's
 * lifecycle: `beginTest` resets the controller's buffers and rotation state, then configures
 * sensor fusion and attaches quaternion and linear-acceleration routes, and `endTest` stops those
 * streams and removes the routes. Other calls handle BLE scanning and connection, and analyse the
 * buffers the controller fills (`accMagnitudes`, `quaternions`, `timestamps`) or a CSV file. All
 * mutable state lives on `activity.controller`; the handler itself keeps only `activity` and
 * `kind`. Cases that only trigger work reply 0 and report their real outcome, where they have one,
 * through `sendToFlutter` or controller tasks.
 */
package app.jallerel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.scoring.DelegateHolder;

import com.efsi.kinometric.MainActivity;
import com.efsi.kinometric.R;
import com.mbientlab.jallerel.AsyncDataProducer;
import com.mbientlab.jallerel.JalleRelBoard;
import com.mbientlab.jallerel.Route;
import com.mbientlab.jallerel.module.SensorFusionBosch;

import compat.PermissionHelper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

// Handles method channel calls: kind 0 serves the JalleRel sensor channel, any other kind the shortcut channel.
public final class ChannelCallHandler implements MethodChannel.MethodCallHandler {
    /**
     * Provides the `controller` for sensor calls and serves as the `Context` for the shortcut
     * branch.
     */
    public final MainActivity activity;
    /**
     * Selects the set of methods this instance answers: 0 for sensor calls, any other value for
     * shortcut calls.
     */
    public final int kind;

    /**
     * No check is made on `kind`, so every value other than 0 gets the shortcut branch.
     */
    public ChannelCallHandler(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                String method = call.method;
                // The whole argument object is flattened to a string. `setRotationTest` and
                // `connectDevice` read this form, so they expect a bare value such as `true` or a
                // device address rather than a map.
                String argument = call.arguments() != null ? call.arguments().toString() : null;
                switch (method) {
                    // If `configJson` fails to parse, the controller gets the default config
                    // instead of keeping its previous one. Only `JSONException` is caught here.
                    case "setScoringConfig": {
                        String configJson = call.argument("configJson");
                        JalleRelController controller = activity.controller;
                        try {
                            controller.scoringConfig = new ScoringConfig(configJson);
                        } catch (JSONException e) {
                            Log.e("FallRisk", "Error parsing scoring config JSON: " + e.getMessage());
                            controller.scoringConfig = ScoringConfig.defaultConfig();
                        }
                        break;
                    }
                    // Does its work only while the board is connected. Otherwise it replies 0 and
                    // sends no `testStarted` message.
                    case "beginTest": {
                        JalleRelController controller = activity.controller;
                        JalleRelBoard currentBoard = controller.board;
                        if (currentBoard != null && currentBoard.isConnected()) {
                            // Remove routes left over from a previous test
                            try {
                                // Any failure while removing routes is only logged, and the reset
                                // below runs regardless.
                                Route quatRoute = controller.quatRoute;
                                if (quatRoute != null) {
                                    quatRoute.remove();
                                    controller.quatRoute = null;
                                }
                                Route linAccRoute = controller.linAccRoute;
                                if (linAccRoute != null) {
                                    linAccRoute.remove();
                                    controller.linAccRoute = null;
                                }
                            } catch (Exception e) {
                                Log.w("FallRisk", "Error cleaning up old routes: " + e.getMessage());
                            }
                            // Clears every per-test buffer and rotation tracker, so rotation
                            // detection and the analyses start from an empty recording.
                            controller.samples.clear();
                            controller.timestamps.clear();
                            controller.accMagnitudes.clear();
                            controller.rotationCount = 0;
                            controller.rotationAngle = 0.0d;
                            controller.baseAngle = 0.0d;
                            controller.inRotation = false;
                            controller.rotationStart = 0L;
                            controller.rotationEnd = 0L;
                            controller.rotationPhase = 0;
                            controller.lastAngle = 0.0d;
                            controller.testStarted = true;
                            // `testStarted` true is sent before the sensor fusion module is
                            // confirmed. If the module is absent, a second message with false
                            // follows and the reply is still 0.
                            controller.activity.sendToFlutter("testStarted", true);
                            SensorFusionBosch sensorFusion = controller.board.getModule(SensorFusionBosch.class);
                            if (sensorFusion == null) {
                                controller.testStarted = false;
                                controller.activity.sendToFlutter("testStarted", false);
                                break;
                            }
                            // The fusion mode and ranges are committed to the board before the
                            // producers are taken and their routes added below.
                            sensorFusion.configure().mode(SensorFusionBosch.Mode.NDOF)
                                    .accRange(SensorFusionBosch.AccRange.AR_2G)
                                    .gyroRange(SensorFusionBosch.GyroRange.GR_250DPS).commit();
                            AsyncDataProducer quaternion = sensorFusion.quaternion();
                            AsyncDataProducer linearAcceleration = sensorFusion.linearAcceleration();
                            // `streamsStarted` and `startTime` are passed to both route builders,
                            // so the two streams share one start flag and one start time.
                            // `referenceHolder` goes only to the quaternion builder.
                            AtomicReference referenceHolder = new AtomicReference<>(null);
                            AtomicBoolean streamsStarted = new AtomicBoolean(false);
                            AtomicLong startTime = new AtomicLong(0L);
                            controller.quaternions.clear();
                            controller.rotationSamples.clear();
                            controller.rotationTimestamps.clear();
                            // Both routes are added asynchronously, so this call returns, and the
                            // reply is sent, before either route exists. The quaternion
                            // continuation receives both producers and the fusion module; the
                            // linear-acceleration one is `ControllerContinuation` with code 2.
                            quaternion.addRouteAsync(new QuaternionRouteBuilder(controller, referenceHolder, streamsStarted, startTime))
                                    .continueWith(new QuaternionRouteHandler(controller, quaternion, linearAcceleration, sensorFusion));
                            linearAcceleration.addRouteAsync(new LinearAccelerationRouteBuilder(controller, streamsStarted, startTime))
                                    .continueWith(new ControllerContinuation(controller, 2));
                        }
                        break;
                    }
                    case "blinkDevice":
                        // Replies 0 at once; the blink itself is left to the controller.
                        activity.controller.startLedBlink();
                        break;
                    case "disconnectFromDevices": {
                        // `tearDown` runs before the asynchronous disconnect, whose completion
                        // goes to `ControllerContinuation` code 3. With no board, nothing happens
                        // and the reply is still 0.
                        JalleRelController controller = activity.controller;
                        JalleRelBoard jalleRelBoard = controller.board;
                        if (jalleRelBoard != null) {
                            jalleRelBoard.tearDown();
                            controller.board.disconnectAsync().continueWith(new ControllerContinuation(controller, 3));
                        }
                        break;
                    }
                    case "analyzeRecordedData": {
                        // Both lists come from the call's named arguments and are handed as they
                        // are to a new background thread running `AnalysisTask` with code 5. The
                        // reply 0 is sent without waiting, and the catch below covers only a
                        // failure to launch the thread.
                        final List changes = call.argument("changes");
                        final List timestamps = call.argument("timestamps");
                        JalleRelController controller = activity.controller;
                        changes.size();
                        try {
                            new Thread(new AnalysisTask(controller, changes, timestamps, 5)).start();
                            break;
                        } catch (Exception e) {
                            Log.e("AnalyzeRecorded", "Error launching analysis thread: " + e.getMessage());
                            e.printStackTrace();
                            break;
                        }
                    }
                    case "setRotationTest":
                        // Any argument other than the exact string `true`, including no argument
                        // at all, turns the rotation test off.
                        activity.controller.rotationTest = argument != null && argument.equals("true");
                        break;
                    case "analyzeSitStand": {
                        // Needs at least 20 acceleration magnitudes and 20 quaternions. Otherwise
                        // the reply map holds only `samples` = 0.
                        final HashMap hashMap = new HashMap();
                        final JalleRelController controller = activity.controller;
                        ArrayList accMagnitudes = controller.accMagnitudes;
                        final int size = accMagnitudes.size();
                        final ArrayList quaternions = controller.quaternions;
                        if (size >= 20 && quaternions.size() >= 20) {
                            double accSum = 0.0d;
                            double accMax = 0.0d;
                            double accMin = Double.MAX_VALUE;
                            Iterator accIterator = accMagnitudes.iterator();
                            while (accIterator.hasNext()) {
                                // Min, max and mean are rounded to three decimals: 1.23456 becomes
                                // round(1234.56) = 1235, which gives 1.235.
                                double value = ((Double) accIterator.next()).doubleValue();
                                if (value < accMin) {
                                    accMin = value;
                                }
                                if (value > accMax) {
                                    accMax = value;
                                }
                                accSum += value;
                            }
                            double accMean = accSum / accMagnitudes.size();
                            hashMap.put("acc_min", Double.valueOf(Math.round(accMin * 1000.0d) / 1000.0d));
                            hashMap.put("acc_max", Double.valueOf(Math.round(accMax * 1000.0d) / 1000.0d));
                            hashMap.put("acc_mean", Double.valueOf(Math.round(accMean * 1000.0d) / 1000.0d));
                            hashMap.put("samples", Integer.valueOf(accMagnitudes.size()));
                            // Pitch angle in degrees for each quaternion sample
                            ArrayList pitches = new ArrayList();
                            Iterator quatIterator = quaternions.iterator();
                            while (quatIterator.hasNext()) {
                                // Each quaternion is a list of at least four `Double`s in the
                                // order q0, q1, q2, q3, with q0 as the scalar part.
                                ArrayList quat = (ArrayList) quatIterator.next();
                                double q0 = ((Double) quat.get(0)).doubleValue();
                                double q1 = ((Double) quat.get(1)).doubleValue();
                                double q2 = ((Double) quat.get(2)).doubleValue();
                                double q3 = ((Double) quat.get(3)).doubleValue();
                                // This is the Euler pitch, asin(2(q0·q2 − q3·q1)). Clamping to
                                // [-1, 1] keeps `asin` from returning NaN when rounding pushes the
                                // product just past 1. For example, (0.7071, 0, 0.7071, 0) gives
                                // 2·0.5 = 1.0, which is 90°; the identity (1, 0, 0, 0) gives 0°.
                                double clamped = Math.max(-1.0d, Math.min(1.0d, ((q0 * q2) - (q3 * q1)) * 2.0d));
                                pitches.add(Double.valueOf(Math.toDegrees(Math.asin(clamped))));
                            }
                            // The max starts at −MAX_VALUE because `Double.MIN_VALUE` is the
                            // smallest positive double. The list is never empty here, since at
                            // least 20 quaternions were required.
                            double pitchMax = -Double.MAX_VALUE;
                            double pitchMin = Double.MAX_VALUE;
                            Iterator pitchIterator = pitches.iterator();
                            while (pitchIterator.hasNext()) {
                                double pitch = ((Double) pitchIterator.next()).doubleValue();
                                if (pitch < pitchMin) {
                                    pitchMin = pitch;
                                }
                                if (pitch > pitchMax) {
                                    pitchMax = pitch;
                                }
                            }
                            double pitchRange = pitchMax - pitchMin;
                            // Pitch range, min and max are rounded to one decimal place.
                            hashMap.put("pitch_range_deg", Double.valueOf(Math.round(pitchRange * 10.0d) / 10.0d));
                            hashMap.put("pitch_min_deg", Double.valueOf(Math.round(pitchMin * 10.0d) / 10.0d));
                            hashMap.put("pitch_max_deg", Double.valueOf(Math.round(pitchMax * 10.0d) / 10.0d));
                            // Moving average over a 7-sample window
                            ArrayList smoothed = new ArrayList();
                            for (int index = 0; index < pitches.size(); index++) {
                                // The window spans index−3 to index+3 inclusive and is cut short
                                // at the ends. Index 0 therefore averages samples 0..3 (four
                                // values), while index 10 averages 7..13.
                                int from = Math.max(0, index - 3);
                                int to = Math.min(pitches.size(), index + 4);
                                double windowSum = 0.0d;
                                for (int k = from; k < to; k++) {
                                    windowSum += ((Double) pitches.get(k)).doubleValue();
                                }
                                smoothed.add(Double.valueOf(windowSum / (to - from)));
                            }
                            // Sample rate in Hz from the timestamps, 50 Hz if it cannot be derived
                            ArrayList timestamps = controller.timestamps;
                            double sampleRate = 50.0d;
                            if (timestamps.size() > 1) {
                                // Timestamps are treated as milliseconds, and the rate is count
                                // divided by span. For example, 101 timestamps over 2000 ms give
                                // 101 / 2.0 = 50.5 Hz. A zero or negative span keeps the 50 Hz
                                // default.
                                double duration = (((Double) timestamps.get(timestamps.size() - 1)).doubleValue() - ((Double) timestamps.get(0)).doubleValue()) / 1000.0d;
                                if (duration > 0.0d) {
                                    sampleRate = timestamps.size() / duration;
                                }
                            }
                            // Repetitions must be at least 0.6 s apart, with a floor of 5 samples.
                            // At 50 Hz that is 30 samples.
                            int minGap = (int) (0.6d * sampleRate);
                            if (minGap < 5) {
                                minGap = 5;
                            }
                            // A repetition is a local minimum of the smoothed pitch that is deep enough and far enough from the last one
                            int lastRep = -minGap;
                            // A dip must be deeper than 20% of the whole pitch range to count.
                            double minDepth = 0.2d * pitchRange;
                            int reps = 0;
                            // The loop bounds leave two neighbours on each side for the
                            // comparisons below.
                            for (int index = 2; index < smoothed.size() - 2; index++) {
                                // A candidate must be strictly below its two neighbours on each
                                // side and at least minGap samples after the last counted
                                // repetition. It must also lie more than minDepth below the higher
                                // of the smoothed values minGap samples before and after it,
                                // clamped to the list ends. With range 50, minDepth is 10: a
                                // minimum of −30 with −15 before it and −25 after gives −15 −
                                // (−30) = 15 > 10, so it counts.
                                if (index - lastRep >= minGap && ((Double) smoothed.get(index)).doubleValue() < ((Double) smoothed.get(index - 1)).doubleValue() && ((Double) smoothed.get(index)).doubleValue() < ((Double) smoothed.get(index - 2)).doubleValue() && ((Double) smoothed.get(index)).doubleValue() < ((Double) smoothed.get(index + 1)).doubleValue() && ((Double) smoothed.get(index)).doubleValue() < ((Double) smoothed.get(index + 2)).doubleValue() && Math.max(((Double) smoothed.get(Math.max(0, index - minGap))).doubleValue(), ((Double) smoothed.get(Math.min(smoothed.size() - 1, index + minGap))).doubleValue()) - ((Double) smoothed.get(index)).doubleValue() > minDepth) {
                                    reps++;
                                    lastRep = index;
                                }
                            }
                            hashMap.put("estimated_reps", Integer.valueOf(reps));
                            // Peak acceleration of the first half against the second half
                            int half = accMagnitudes.size() / 2;
                            // Peaks start at 0, so a half whose values are all zero or negative
                            // reports a peak of 0.
                            double firstHalfPeak = 0.0d;
                            for (int k = 0; k < half; k++) {
                                if (((Double) accMagnitudes.get(k)).doubleValue() > firstHalfPeak) {
                                    firstHalfPeak = ((Double) accMagnitudes.get(k)).doubleValue();
                                }
                            }
                            double secondHalfPeak = 0.0d;
                            for (int k = half; k < accMagnitudes.size(); k++) {
                                if (((Double) accMagnitudes.get(k)).doubleValue() > secondHalfPeak) {
                                    secondHalfPeak = ((Double) accMagnitudes.get(k)).doubleValue();
                                }
                            }
                            // A ratio above 1 means later peaks were lower than earlier ones: 2.4
                            // / 2.0 = 1.2. When the second peak is 0, the ratio falls back to 1.0
                            // instead of dividing by zero. The result is rounded to two decimals.
                            double fatigueRatio = secondHalfPeak > 0.0d ? firstHalfPeak / secondHalfPeak : 1.0d;
                            hashMap.put("fatigue_ratio", Double.valueOf(Math.round(fatigueRatio * 100.0d) / 100.0d));
                        } else {
                            Log.w("FallRisk", "Sit-stand: not enough data (acc=" + accMagnitudes.size() + " quat=" + quaternions.size() + ")");
                            hashMap.put("samples", 0);
                        }
                        // With enough data the map has nine keys; otherwise it has only `samples`.
                        result.success(hashMap);
                        return;
                    }
                    case "analyzeCsvFile": {
                        // Replies with the scoring JSON as a string. A missing file, a file
                        // without usable rows, or any exception leaves `analysis` null and
                        // produces the `ANALYSIS_FAILED` error.
                        String filePath = call.argument("filePath");
                        final JalleRelController controller = activity.controller;
                        JSONObject analysis = null;
                        try {
                            ScoringConfig config = controller.getScoringConfig();
                            File file = new File(filePath);
                            if (!file.exists()) {
                                Log.e("AnalyzeCsv", "File not found: " + filePath);
                            } else {
                                ArrayList firstValues = new ArrayList();
                                ArrayList secondValues = new ArrayList();
                                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                                // `headerRows` counts physical lines from the top, blank ones
                                // included, and all of them are skipped.
                                int headerRows = config.headerRows;
                                int firstColumn = config.qDiffColumn;
                                int secondColumn = config.sensorTimeColumn;
                                int lineIndex = 0;
                                String line = bufferedReader.readLine();
                                while (line != null) {
                                    // Header rows are skipped
                                    if (lineIndex >= headerRows) {
                                        // A row is kept only if both columns parse as numbers.
                                        // This keeps the two lists aligned index by index; rows
                                        // with too few fields or non-numeric cells are dropped
                                        // silently.
                                        String[] fields = line.split(",");
                                        // The row needs more fields than the larger column index.
                                        // For columns 2 and 5, at least 6 fields are required.
                                        if (fields.length > Math.max(firstColumn, secondColumn)) {
                                            try {
                                                double firstValue = Double.parseDouble(fields[firstColumn].trim());
                                                double secondValue = Double.parseDouble(fields[secondColumn].trim());
                                                firstValues.add(Double.valueOf(firstValue));
                                                secondValues.add(Double.valueOf(secondValue));
                                            } catch (NumberFormatException ignored) {
                                            }
                                        }
                                    }
                                    lineIndex++;
                                    line = bufferedReader.readLine();
                                }
                                bufferedReader.close();
                                if (firstValues.isEmpty()) {
                                    Log.e("AnalyzeCsv", "No valid data found in CSV");
                                } else {
                                    // `startRowSkip` from the same config is passed on, together
                                    // with the two aligned value lists.
                                    JSONObject scoreStability = new DelegateHolder(config).scoreStability(config.startRowSkip, firstValues, secondValues);
                                    scoreStability.toString();
                                    analysis = scoreStability;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("AnalyzeCsv", "Error analyzing CSV file: " + e.getMessage());
                            e.printStackTrace();
                            // Forces the error reply even if a result was built before the
                            // failure.
                            analysis = null;
                        }
                        if (analysis != null) {
                            result.success(analysis.toString());
                            return;
                        }
                        result.error("ANALYSIS_FAILED", "Could not analyze CSV file", null);
                        return;
                    }
                    case "estimateStepCount": {
                        JalleRelController controller = activity.controller;
                        ArrayList accMagnitudes = controller.accMagnitudes;
                        // Fewer than 10 magnitudes short-circuits to a step count of 0.
                        if (accMagnitudes.size() < 10) {
                            result.success(0);
                            return;
                        }
                        // Sample rate in Hz from the timestamps, 50 Hz if it cannot be derived
                        ArrayList timestamps = controller.timestamps;
                        double sampleRate = 50.0d;
                        if (timestamps.size() > 1) {
                            // The rate is derived the same way as in `analyzeSitStand`:
                            // milliseconds span, count over seconds, 50 Hz fallback.
                            double duration = (((Double) timestamps.get(timestamps.size() - 1)).doubleValue() - ((Double) timestamps.get(0)).doubleValue()) / 1000.0d;
                            if (duration > 0.0d) {
                                sampleRate = timestamps.size() / duration;
                            }
                        }
                        // Only the middle 70% of the recording is used
                        int start = (int) (accMagnitudes.size() * 0.15d);
                        int end = (int) (accMagnitudes.size() * 0.85d);
                        int count = end - start;
                        double sum = 0.0d;
                        double sumSquares = 0.0d;
                        for (int k = start; k < end; k++) {
                            double value = ((Double) accMagnitudes.get(k)).doubleValue();
                            sum += value;
                            sumSquares += value * value;
                        }
                        double sampleCount = count;
                        double mean = sum / sampleCount;
                        // This is the population standard deviation, computed as the mean of
                        // squares minus the squared mean.
                        double stdDev = Math.sqrt((sumSquares / sampleCount) - (mean * mean));
                        // The threshold is the higher of mean + 0.8σ and 1.3×mean. With mean 1.0
                        // and σ 0.2 that is max(1.16, 1.3) = 1.3.
                        double threshold = Math.max((0.8d * stdDev) + mean, 1.3d * mean);
                        // Steps must be at least 0.2 s apart, with a floor of 3 samples. At 50 Hz
                        // that is 10 samples.
                        int minGap = (int) (sampleRate * 0.2d);
                        if (minGap < 3) {
                            minGap = 3;
                        }
                        int lastPeak = -minGap;
                        int steps = 0;
                        // A step is a strict local maximum above the threshold that comes at least
                        // minGap samples after the previous step. One sample at each end of the
                        // window is left out so both neighbours exist.
                        for (int k = start + 1; k < end - 1; k++) {
                            double previous = ((Double) accMagnitudes.get(k - 1)).doubleValue();
                            double current = ((Double) accMagnitudes.get(k)).doubleValue();
                            double next = ((Double) accMagnitudes.get(k + 1)).doubleValue();
                            if (current > previous && current > next && current > threshold && k - lastPeak >= minGap) {
                                steps++;
                                lastPeak = k;
                            }
                        }
                        result.success(steps);
                        return;
                    }
                    case "getRotationState": {
                        JalleRelController controller = activity.controller;
                        // Flutter receives four doubles in a fixed order: count, angle, start,
                        // end. The long start and end values are converted to double.
                        ArrayList state = new ArrayList<>(4);
                        state.add(Double.valueOf(controller.rotationCount));
                        state.add(Double.valueOf(controller.rotationAngle));
                        state.add(Double.valueOf(controller.rotationStart));
                        state.add(Double.valueOf(controller.rotationEnd));
                        result.success(state);
                        return;
                    }
                    case "startScanning": {
                        JalleRelController controller = activity.controller;
                        BluetoothAdapter bluetoothAdapter = controller.bluetoothAdapter;
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            MainActivity mainActivity = controller.activity;
                            // On Android 12 and later, the permission request returns before the
                            // user answers. On a first call without permission, the check below
                            // still fails, so no scan starts and the call must be repeated after
                            // the grant.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    && (PermissionHelper.checkPermission(mainActivity, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED
                                    || PermissionHelper.checkPermission(mainActivity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED)) {
                                PermissionHelper.requestPermissions(mainActivity,
                                        new String[]{"android.permission.BLUETOOTH_SCAN",
                                        "android.permission.BLUETOOTH_CONNECT"}, 1);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PermissionHelper.checkPermission(mainActivity, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                                Log.e("JalleRelHandler", "❌ Permission not granted for BLUETOOTH_SCAN");
                                break;
                            }
                            // The callback is stored on the controller so that `stopScanning` and
                            // the delayed task stop the same scan they started.
                            controller.scanCallback = new DeviceScanCallback(controller);
                            bluetoothAdapter.getBluetoothLeScanner().startScan(controller.scanCallback);
                            // Scanning is stopped after 10 seconds
                            new Handler(Looper.getMainLooper()).postDelayed(new ControllerTask(controller, 2), 10000L);
                            break;
                        }
                        Log.e("JalleRelHandler", "❌ Bluetooth is not available");
                        break;
                    }
                    case "stopScanning": {
                        JalleRelController controller = activity.controller;
                        BluetoothAdapter bluetoothAdapter = controller.bluetoothAdapter;
                        // The callback stays set after a scan ends, so a later stop call is passed
                        // to the scanner again instead of being rejected.
                        if (bluetoothAdapter != null && controller.scanCallback != null) {
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(controller.scanCallback);
                            break;
                        }
                        Log.e("JalleRelHandler", "❌ Cannot stop scan - scanCallback is null");
                        break;
                    }
                    case "getBatStatus":
                        // Replies 0 at once; the battery level is delivered by the controller.
                        activity.controller.updateBatteryLevel();
                        break;
                    case "connectStatus": {
                        // The answer goes out as an `isConnected` message, and the channel reply
                        // is only 0.
                        JalleRelController controller = activity.controller;
                        JalleRelBoard jalleRelBoard = controller.board;
                        MainActivity mainActivity = controller.activity;
                        if (jalleRelBoard != null && jalleRelBoard.isConnected()) {
                            mainActivity.sendToFlutter("isConnected", true);
                            break;
                        }
                        mainActivity.sendToFlutter("isConnected", false);
                        break;
                    }
                    case "endTest": {
                        JalleRelController controller = activity.controller;
                        JalleRelBoard jalleRelBoard = controller.board;
                        MainActivity mainActivity = controller.activity;
                        if (jalleRelBoard != null && jalleRelBoard.isConnected()) {
                            // The fusion module is stopped first and then each producer. Only
                            // after that, and after a 100 ms pause, are the routes removed.
                            SensorFusionBosch sensorFusion = controller.board.getModule(SensorFusionBosch.class);
                            if (sensorFusion == null) {
                                controller.testStarted = false;
                                mainActivity.sendToFlutter("testStarted", false);
                                break;
                            }
                            try {
                                sensorFusion.stop();
                                sensorFusion.quaternion().stop();
                                sensorFusion.linearAcceleration().stop();
                            } catch (Exception e) {
                                Log.e("FallRisk", "Error stopping SensorFusion streams", e);
                            }
                            try {
                                // The pause blocks the calling thread. If it is interrupted, the
                                // interrupt flag is restored rather than dropped.
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            // Each route is removed in its own try, so a failure on the quaternion
                            // route does not skip the linear-acceleration one. On failure the
                            // field is still cleared, so the next `beginTest` does not try again.
                            try {
                                Route route = controller.quatRoute;
                                if (route != null) {
                                    route.remove();
                                    controller.quatRoute = null;
                                } else {
                                    Log.w("FallRisk", "Quaternion route was null (may not have been set yet)");
                                }
                            } catch (Exception e) {
                                Log.e("FallRisk", "Error removing quatRoute: " + e.getMessage());
                                controller.quatRoute = null;
                            }
                            try {
                                Route route = controller.linAccRoute;
                                if (route != null) {
                                    route.remove();
                                    controller.linAccRoute = null;
                                } else {
                                    Log.w("FallRisk", "Linear acceleration route was null (may not have been set yet)");
                                }
                            } catch (Exception e) {
                                Log.e("FallRisk", "Error removing linAccRoute: " + e.getMessage());
                                controller.linAccRoute = null;
                            }
                            // The test is reported as ended before `ControllerTask` code 3 starts
                            // on its own thread.
                            controller.testStarted = false;
                            mainActivity.sendToFlutter("testStarted", false);
                            new Thread(new ControllerTask(controller, 3)).start();
                            break;
                        }
                        // With no connected board the test is still reported as ended, so
                        // Flutter's state stays consistent.
                        controller.testStarted = false;
                        mainActivity.sendToFlutter("testStarted", false);
                        break;
                    }
                    case "connectDevice": {
                        final JalleRelController controller = activity.controller;
                        BluetoothAdapter bluetoothAdapter = controller.bluetoothAdapter;
                        if (bluetoothAdapter == null) {
                            Log.e("JalleRelHandler", "BluetoothAdapter is not initialized.");
                            break;
                        }
                        // The device address comes from the flattened argument string.
                        BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(argument);
                        if (remoteDevice == null) {
                            Log.e("JalleRelHandler", "Device not found. Unable to connect.");
                            break;
                        }
                        // The board object is obtained before the GATT connection opens, and the
                        // connection reports to the controller's callback. `BoardTask` code 0 then
                        // runs on the controller's executor.
                        controller.board = controller.binder.getJalleRelBoard(remoteDevice);
                        remoteDevice.connectGatt(activity, false, controller.callback);
                        final Runnable connectTask = new BoardTask(controller, 0);
                        controller.executor.execute(connectTask);
                        break;
                    }
                    default:
                        // Unknown methods get `notImplemented` and never the shared `success(0)`.
                        result.notImplemented();
                        return;
                }
                // This is the shared reply for every case that breaks out of the switch above.
                result.success(0);
                return;
            }
            default: {
                Context context = this.activity;
                // The reply is true if a pinned shortcut with this id already exists or if the
                // launcher accepted the pin request. It is false when the manager is unavailable,
                // pinning is unsupported, or an exception occurs.
                if (call.method.equals("addShortcut")) {
                    boolean pinned = false;
                    try {
                        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                        if (shortcutManager == null) {
                            Log.e("MainActivity", "ShortcutManager not available");
                        } else if (shortcutManager.isRequestPinShortcutSupported()) {
                            // An existing pinned shortcut with the same id is reported as success
                            // and not requested a second time.
                            Iterator<ShortcutInfo> iterator = shortcutManager.getPinnedShortcuts().iterator();
                            boolean exists = false;
                            while (iterator.hasNext()) {
                                if (iterator.next().getId().equals("kinometric_main")) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (exists) {
                                pinned = true;
                            } else {
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.setAction(Intent.ACTION_MAIN);
                                // The intent opens `MainActivity` in a new task and clears any
                                // activities stacked above an existing instance.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // `requestPinShortcut` returning true means the request reached
                                // the launcher, not that the user confirmed the pin.
                                pinned = shortcutManager.requestPinShortcut(new ShortcutInfo.Builder(context, "kinometric_main").setShortLabel("Kinometric").setLongLabel("Kinometric App").setIcon(Icon.createWithResource(context, R.mipmap.launcher_icon)).setIntent(intent).build(), null);
                            }
                        } else {
                            Log.w("MainActivity", "Pinned shortcuts not supported on this launcher");
                        }
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error creating shortcut: " + e.getMessage());
                    }
                    result.success(pinned);
                    return;
                }
                // Any method other than `addShortcut` is not implemented on this channel.
                result.notImplemented();
                return;
            }
        }
    }
}
