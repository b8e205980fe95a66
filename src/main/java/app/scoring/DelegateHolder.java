/*
 * Wraps one untyped delegate object and gives it many unrelated roles: scoring a recording of
 * quality samples, forwarding menu, chunk and audio-sink callbacks, setting system bar icon
 * colours, and answering fixed-value offset queries. Each method casts the shared delegate field
 * to the one type it needs, so an instance only works for the methods that match what it was built
 * around. The largest path is scoreStability: it turns two parallel lists into arrays, scores
 * rolling windows and stable runs against a ScoringConfig, and applies penalties, caps and a
 * fatigue pattern. It then converts the nested result maps with toJson. Small static helpers for
 * rounding, interpolation, percentiles and timestamp lookup support that path.
 */
package app.scoring;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import audio.AudioRenderer;
import audio.SinkErrorRunnable;

import app.jallerel.ScoringConfig;

import bytes.ByteSequence;

import common.Descriptor;
import common.NamedValue;
import common.Uuids;

import decoder.Placeholder;

import drm.Event;
import drm.Result;
import drm.Settings;
import drm.State;

import keys.DefaultSerialization;

import logging.Assertions;

import manifest.SeekMap;

import menu.MenuBuilder;
import menu.MenuEntry;
import menu.MenuPopup;
import menu.MenuPopupHelper;
import menu.MenuPresenterCallback;
import menu.OpenRunnable;
import menu.SubMenuBuilder;
import menu.SubMenuController;

import org.json.JSONException;
import org.json.JSONObject;

import period.LruMap;
import period.TaskGroup;
import period.TaskRunner;

import printing.Channel;
import printing.Job;
import printing.Session;

import request.Observables;
import request.Request;
import request.RequestBody;

import segment.SeekMapSource;

import setup.Builder;

import source.Chunk;
import source.ChunkListener;
import source.KeysetMaterial;

import support.EventDispatcher;
import support.WindowHolder;

import widget.ActionMenuPresenter;
import widget.OnMenuItemClick;
import widget.TimeOffsets;

/**
 * Implements six callback interfaces on one object, but each method reads the same delegate, so a
 * given instance can serve only the callbacks whose cast matches its delegate's runtime type.
 */
public final class DelegateHolder implements SeekMapSource, ChunkListener, TimeOffsets, MenuPresenterCallback, SubMenuController, OnMenuItemClick {
    /**
     * Runtime type decides which methods are usable; a method whose cast does not match throws
     * ClassCastException, and a null delegate fails on first dereference.
     */
    public Object delegate;

    public DelegateHolder(Object delegate) {
        this.delegate = delegate;
    }

    /**
     * Maps a kind code to a fresh delegate: 15 gives a plain Object, 20 an LruMap(5, 1.0F, false),
     * 22 a SparseArray, and any other value a LinkedHashMap, which is the type addSample casts to.
     */
    public DelegateHolder(int kind) {
        switch (kind) {
            case 15:
                delegate = new Object();
                return;
            case 20:
                delegate = new LruMap(5, 1.0F, false);
                return;
            case 22:
                delegate = new SparseArray<>();
                return;
            default:
                delegate = new LinkedHashMap<>();
                return;
        }
    }

    /**
     * Leaves delegate null, so it must be assigned before any method that reads it is called.
     */
    public DelegateHolder() {}

    /**
     * Ignores the chunk argument and reports the delegate TaskGroup itself to that group's
     * listener.
     */
    @Override
    public void onChunkLoaded(Chunk chunk) {
        TaskGroup group = (TaskGroup) this.delegate;
        group.listener.onLoaded(group);
    }

    /**
     * Runs only once the group's pending count drops to zero or below, then flattens every
     * runner's tracks into one array in runner order and publishes it. With runners holding 2 and
     * 3 tracks, the array has 5 entries: the first runner's at 0-1 and the second's at 2-4. Only
     * then is onComplete called.
     */
    public void rebuildTrackGroups() {
        TaskGroup group = (TaskGroup) this.delegate;
        // Pre-decrement: with pending at 3, the first two calls return early and the third
        // performs the rebuild.
        if (--group.pending > 0) {
            return;
        }
        int totalTracks = 0;
        for (TaskRunner runner : group.runners) {
            runner.prepare();
            totalTracks += runner.tracks.length;
        }

        // Sized from the first pass, so each runner's track count must stay the same between the
        // two passes for the copy loop to fit.
        NamedValue[] tracks = new NamedValue[totalTracks];
        int num = 0;
        for (TaskRunner runner : group.runners) {
            runner.prepare();
            int count = runner.tracks.length;
            for (int j = 0; j < count; j++) {
                runner.prepare();
                tracks[num] = runner.tracks.get(j);
                num++;
            }
        }

        group.trackGroups = new KeysetMaterial(tracks);
        group.listener.onComplete(group);
    }

    /**
     * These offset answers ignore their arguments: adjustment, offset, start offset and first
     * index are 0, count and size are 1, and the duration is the total passed in.
     */
    @Override
    public long getAdjustment(long index) {
        return 0L;
    }

    @Override
    public long getCount(long first, long second) {
        return 1L;
    }

    @Override
    public long getOffset(long first, long second) {
        return 0L;
    }

    @Override
    public long getSize(long index) {
        return 1L;
    }

    @Override
    public long getDuration(long index, long totalDuration) {
        return totalDuration;
    }

    @Override
    public long getFirstIndex() {
        return 0L;
    }

    /**
     * Scales by 100, rounds half up with Math.round, then scales back: 3.14159 gives 314.159, then
     * 314, then 3.14. Binary doubles can still land below a half, so 2.675 becomes
     * 267.49999999999997 and then 2.67.
     */
    public static double round2(double value) {
        return (double) Math.round(value * 100.0) / 100.0;
    }

    /**
     * Same scale-round-unscale scheme with a factor of one million; used for qDiff spreads, which
     * are small fractions.
     */
    public static double round6(double value) {
        return (double) Math.round(value * 1000000.0) / 1000000.0;
    }

    /**
     * Piecewise-linear lookup; xs must be ascending and as long as ys. Inputs outside the knot
     * range clamp to the end y values. Example: xs {0, 1, 2}, ys {10, 6, 0}, x = 1.5 brackets lo =
     * 1, hi = 2, fraction 0.5, so the result is 6 + 0.5 * (0 - 6) = 3.
     */
    public static double interpolate(double x, double[] xs, double[] ys) {
        if (x <= xs[0]) return ys[0];
        if (x >= xs[xs.length - 1]) return ys[ys.length - 1];
        int lo = 0, hi = xs.length - 1;
        while (hi - lo > 1) {
            // Binary search keeps xs[lo] <= x < xs[hi] until the two indices are adjacent.
            int mid = (lo + hi) / 2;
            if (xs[mid] <= x) lo = mid;
            else hi = mid;
        }
        double fraction = (x - xs[lo]) / (xs[hi] - xs[lo]);
        return ys[lo] + fraction * (ys[hi] - ys[lo]);
    }

    /**
     * Percentile by linear interpolation between closest ranks, taken on a sorted clone so the
     * caller's array order is kept; data needs at least one element and p is read as 0..100.
     * Example: {1, 2, 3, 4, 5} with p = 90 gives idx 3.6, so 4 + 0.6 * (5 - 4) = 4.6.
     */
    public static double percentile(double[] data, int p) {
        double[] sorted = data.clone();
        Arrays.sort(sorted);
        if (sorted.length == 1) return sorted[0];
        double idx = (p / 100.0) * (sorted.length - 1);
        int floor = (int) Math.floor(idx);
        int ceil = (int) Math.ceil(idx);
        if (floor == ceil) return sorted[floor];
        return sorted[floor] + (idx - floor) * (sorted[ceil] - sorted[floor]);
    }

    /**
     * qDiffValues holds per-sample quality values and timestampValues the matching ms timestamps,
     * and both are expected to be the same length. Rows before startRow are dropped. Returns either
     * an insufficient_data object or the full result, and null if JSON conversion fails.
     */
    public JSONObject scoreStability(int startRow, List<Double> qDiffValues, List<Double> timestampValues) {
        // Unboxes both lists into primitive arrays; a null element throws during unboxing.
        double[] qDiffData = new double[qDiffValues.size()];
        double[] timestamps = new double[timestampValues.size()];
        for (int i = 0; i < qDiffValues.size(); i++) qDiffData[i] = qDiffValues.get(i);
        for (int i = 0; i < timestampValues.size(); i++) timestamps[i] = timestampValues.get(i);

        // Returns early, before config is read, when trimming would leave no samples; startRow
        // must not be negative or copyOfRange throws.
        if (startRow >= qDiffData.length) {
            try {
                JSONObject errorResult = new JSONObject();
                errorResult.put("insufficient_data", true);
                errorResult.put("reason", "Start row exceeds data length");
                errorResult.put("sample_count", 0);
                errorResult.put("test_duration", 0.0);
                return errorResult;
            } catch (Exception e) { return null; }
        }

        // Both arrays are trimmed by the same startRow, so quality[i] pairs with ts[i] only while
        // the two input lists have equal length.
        double[] quality = Arrays.copyOfRange(qDiffData, startRow, qDiffData.length);
        double[] ts = Arrays.copyOfRange(timestamps, startRow, timestamps.length);
        // This method requires the holder to wrap a ScoringConfig.
        ScoringConfig config = (ScoringConfig) this.delegate;

        // The minimum is a count of samples left after trimming, not a number of seconds.
        boolean hasEnough = quality.length >= config.minSamples;
        // Last minus first kept timestamp, in seconds; 0 when only one sample remains.
        double totalDuration = (ts.length > 1) ? durationSeconds(ts, 0, ts.length - 1) : 0.0;

        Map<String, Object> result;

        if (!hasEnough) {
            result = new HashMap<>();
            result.put("insufficient_data", true);
            // Example reason for 12 samples spanning 1.234 s: "Recording too short (12 samples,
            // 1.23s after warmup skip)".
            result.put("reason", "Recording too short (" + quality.length + " samples, " + round2(totalDuration) + "s after warmup skip)");
            result.put("sample_count", quality.length);
            result.put("test_duration", round2(totalDuration));
        } else {
            // Same span as totalDuration; it is 0 if a single sample remains, which later keeps
            // avgSampleRate at 0.
            double measuredDuration = durationSeconds(ts, 0, ts.length - 1);
            int totalSamples = quality.length;

            // --- Rolling window scoring ---
            Map<String, Map<String, Object>> windows = new HashMap<>();
            String scoringMode = config.scoringMode;
            int p = config.outlierPercentile;

            // Turns each window length in seconds into a sample count: the index of the first
            // timestamp at least wSec after the first one. With ts {0, 500, 1000, ...} and wSec 1,
            // the target 1000 ms sits at index 2, so windows hold 2 samples. This assumes a fairly
            // steady sample rate, since the count is read from the start of the recording.
            for (int wSec : config.targetWindowsSeconds) {
                String wKey = wSec + "_second";
                Integer wSamples = findIndexAtTime(ts, wSec);

                // The key is still stored with a null value, so the response lists every
                // configured window even when the recording never reaches it.
                if (wSamples == null || wSamples > quality.length) {
                    windows.put(wKey, null);
                    continue;
                }

                Map<String, Object> bestWindow = null;
                double bestScore = -1.0;

                // Slides one sample at a time over every start position and scores each chunk by
                // its spread, the p-th percentile minus the minimum. Each step copies and sorts a
                // chunk, so cost grows with samples times window size.
                for (int startIdx = 0; startIdx <= quality.length - wSamples; startIdx++) {
                    double[] chunk = Arrays.copyOfRange(quality, startIdx, startIdx + wSamples);

                    double chunkMin = chunk[0];
                    for (int k = 1; k < chunk.length; k++) if (chunk[k] < chunkMin) chunkMin = chunk[k];

                    double chunkP = percentile(chunk, p);
                    double chunkQDiff = chunkP - chunkMin;
                    // The spread is mapped through the curve knots, then clamped to 0..10; with
                    // knots x {0, 0.1} and y {10, 0}, a spread of 0.05 scores 5.
                    double score = interpolate(chunkQDiff, config.curveKnotsX, config.curveKnotsY);
                    score = Math.max(0.0, Math.min(10.0, score));

                    // Apply minimum qDiff rule
                    if (chunkQDiff < config.stableCapThreshold) {
                        // Replaces the curve score outright, whether it is higher or lower, and is
                        // not re-clamped, so the configured cap value passes through as is.
                        score = config.stableCapScore;
                    }

                    // Strict comparison keeps the earliest window among equal scores; any score of
                    // 0 or more beats the -1 start.
                    if (score > bestScore) {
                        // Track the best window
                        double actualDuration = durationSeconds(ts, startIdx, Math.min(startIdx + wSamples, ts.length - 1));
                        double windowStart = durationSeconds(ts, 0, startIdx);
                        bestScore = score;
                        bestWindow = new HashMap<>();
                        bestWindow.put("score", round2(score));
                        bestWindow.put("raw_score", round2(score));
                        bestWindow.put("actual_duration", round2(actualDuration));
                        bestWindow.put("time_start", round2(windowStart));
                        bestWindow.put("time_end", round2(windowStart + actualDuration));
                        bestWindow.put("q_diff_range", round6(chunkQDiff));
                        bestWindow.put("sample_count", wSamples);
                    }
                }

                windows.put(wKey, bestWindow);
            }

            // --- Stability analysis ---
            double stabilityThreshold = config.stableThreshold;
            // A sample is stable only when strictly below the threshold. The percentage keeps one
            // decimal: 7 stable of 9 gives 777.7 before rounding, then 778, then 77.8.
            boolean[] stabilityMask = new boolean[quality.length];
            int stableCount = 0;
            for (int i = 0; i < quality.length; i++) {
                stabilityMask[i] = quality[i] < stabilityThreshold;
                if (stabilityMask[i]) stableCount++;
            }
            double percentStable = (quality.length > 0)
                ? Math.round((double) stableCount * 100.0 / quality.length * 10.0) / 10.0
                : 0.0;

            // --- Max continuous stable run ---
            int maxContinuousStart = -1, maxContinuousEnd = -1, currentStart = -1;
            double maxContinuousDuration = 0.0;

            for (int i = 0; i < stabilityMask.length; i++) {
                if (stabilityMask[i]) {
                    if (currentStart == -1) currentStart = i;
                } else if (currentStart != -1) {
                    double stretchDur = durationSeconds(ts, currentStart, i);
                    if (stretchDur > maxContinuousDuration) {
                        maxContinuousDuration = stretchDur;
                        maxContinuousStart = currentStart;
                        maxContinuousEnd = i;
                    }
                    currentStart = -1;
                }
            }
            // A run still open at the end is timed only to the final sample. A single trailing
            // stable sample therefore lasts 0 s and, under the strict comparison, is never
            // recorded.
            if (currentStart != -1) {
                double stretchDur = durationSeconds(ts, currentStart, stabilityMask.length - 1);
                if (stretchDur > maxContinuousDuration) {
                    maxContinuousDuration = stretchDur;
                    maxContinuousStart = currentStart;
                    maxContinuousEnd = stabilityMask.length - 1;
                }
            }

            Double stableMeanQDiff = null;
            // Averages quality from the run's start up to, but not including, its end index. For a
            // closed run that end index is the first unstable sample, and for a trailing run it is
            // the last sample. The mean stays null when no run had a positive duration.
            if (maxContinuousStart != -1 && maxContinuousEnd != -1 && maxContinuousEnd > maxContinuousStart) {
                double sum = 0; int count = 0;
                for (int i = maxContinuousStart; i < maxContinuousEnd; i++) { sum += quality[i]; count++; }
                if (count > 0) stableMeanQDiff = sum / count;
            }
            // Estimates stable time as the stable share of samples times the measured span,
            // assuming even spacing: 7 of 9 samples over 4.0 s gives about 3.11 s.
            double totalStableTime = (stableCount > 0) ? (double) stableCount * measuredDuration / quality.length : 0.0;

            // --- 7-second forced window ---
            if (config.sevenSecondBonusEnabled) {
                boolean has7Window = false;
                for (int w : config.targetWindowsSeconds) { if (w == 7) { has7Window = true; break; } }
                if (!has7Window) {
                    Map<String, Object> bestSeven = null;
                    Integer sevenSamples = findIndexAtTime(ts, 7);
                    if (sevenSamples != null && sevenSamples <= quality.length) {
                        double best7Score = -1.0;
                        for (int startIdx = 0; startIdx <= quality.length - sevenSamples; startIdx++) {
                            double[] chunk7 = Arrays.copyOfRange(quality, startIdx, startIdx + sevenSamples);
                            double min7 = chunk7[0];
                            for (int k = 1; k < chunk7.length; k++) if (chunk7[k] < min7) min7 = chunk7[k];
                            double p7 = percentile(chunk7, p);
                            double qDiff7 = p7 - min7;
                            double score7 = interpolate(qDiff7, config.curveKnotsX, config.curveKnotsY);
                            score7 = Math.max(0.0, Math.min(10.0, score7));
                            if (qDiff7 < config.stableCapThreshold) score7 = config.stableCapScore;

                            if (score7 > best7Score) {
                                best7Score = score7;
                                double actual7Duration = durationSeconds(ts, startIdx, Math.min(startIdx + sevenSamples, ts.length - 1));
                                double window7Start = durationSeconds(ts, 0, startIdx);
                                bestSeven = new HashMap<>();
                                bestSeven.put("score", round2(score7));
                                bestSeven.put("raw_score", round2(score7));
                                bestSeven.put("actual_duration", round2(actual7Duration));
                                bestSeven.put("time_start", round2(window7Start));
                                bestSeven.put("time_end", round2(window7Start + actual7Duration));
                                bestSeven.put("q_diff_range", round6(qDiff7));
                                bestSeven.put("sample_count", sevenSamples);
                            }
                        }
                        windows.put("7_second", bestSeven);
                    } else {
                        windows.put("7_second", null);
                    }
                }
            }

            // --- Movement score calculation (branches by scoring mode) ---
            double movementScore;
            double penalty = 0.0;
            String penaltyReason = null;
            Double sevenBonus = null;
            boolean appliedQualityBonus = false;

            // Any mode other than exactly "duration", including null, takes the window-mode
            // branch.
            if ("duration".equals(scoringMode)) {
                // Duration mode: movement score from the longest stable stretch
                movementScore = interpolate(maxContinuousDuration, config.durationKnotsX, config.durationKnotsY);
                movementScore = Math.max(0.0, Math.min(10.0, movementScore));

                // Quality bonus: if the stable stretch has a low mean qDiff
                if (config.qualityBonusEnabled && stableMeanQDiff != null) {
                    // The bonus bar is a fraction of the stability threshold: with threshold 0.02
                    // and pct 0.5, the run's mean must be under 0.01. The sum is clamped back to
                    // 10.
                    double qualityThreshold = stabilityThreshold * config.qualityBonusThresholdPct;
                    if (stableMeanQDiff < qualityThreshold) {
                        movementScore = movementScore + config.qualityBonus;
                        movementScore = Math.max(0.0, Math.min(10.0, movementScore));
                        appliedQualityBonus = true;
                    }
                }
            } else {
                // Window mode: movement score from rolling windows
                List<Double> windowScores = new ArrayList<>();
                for (int w : config.targetWindowsSeconds) {
                    Map<String, Object> wData = windows.get(w + "_second");
                    if (wData != null && wData.get("score") != null) {
                        windowScores.add(((Number) wData.get("score")).doubleValue());
                    }
                }

                if (windowScores.isEmpty()) {
                    movementScore = 0.0;
                } else {
                    // Recognised values are "min", "max", "avg" and "mean"; any other value, null
                    // included, falls back to the minimum.
                    String agg = config.aggregation;
                    if ("min".equals(agg)) movementScore = Collections.min(windowScores);
                    else if ("max".equals(agg)) movementScore = Collections.max(windowScores);
                    else if ("avg".equals(agg) || "mean".equals(agg)) {
                        double sum = 0;
                        for (double s : windowScores) sum += s;
                        movementScore = sum / windowScores.size();
                    } else movementScore = Collections.min(windowScores);
                }

                // Sorts a copy so the config's own order is kept. With no configured windows, 5
                // and 3 stand in as the largest and smallest keys.
                int[] windowSecs = config.targetWindowsSeconds.clone();
                Arrays.sort(windowSecs);
                int largestWindow = windowSecs.length > 0 ? windowSecs[windowSecs.length - 1] : 5;
                int smallestWindow = windowSecs.length > 0 ? windowSecs[0] : 3;

                // For windows {3, 5, 7}, scoring 3 and 5 but not 7 gives the "5s_max" penalty, and
                // scoring only 3 gives "3s_only". If none scored, the "5s_max" penalty applies to
                // a score of 0. The reason labels are fixed strings whatever the configured
                // lengths are.
                boolean hasLargest = windows.get(largestWindow + "_second") != null;
                boolean hasSmallestOnly = windows.get(smallestWindow + "_second") != null;

                if (hasSmallestOnly) {
                    for (int w : windowSecs) {
                        if (w != smallestWindow && windows.get(w + "_second") != null) { hasSmallestOnly = false; break; }
                    }
                }

                if (hasSmallestOnly) { penalty = config.penalty3SecondOnly; penaltyReason = "3s_only"; }
                else if (!hasLargest && !hasSmallestOnly) { penalty = config.penalty5SecondMax; penaltyReason = "5s_max"; }

                // Subtracts only a positive penalty and floors the result at 0.
                if (penalty > 0) movementScore = Math.max(0.0, movementScore - penalty);
            }

            // --- 7-second cap ---
            if (config.sevenSecondBonusEnabled && !"duration".equals(scoringMode)) {
                Map<String, Object> seven = windows.get("7_second");
                double bonus7 = config.maxWithout7s; // Start at default
                if (seven != null && seven.get("q_diff_range") != null) {
                    // Reads the spread already rounded to six decimals when the window was stored.
                    double qDiff7 = ((Number) seven.get("q_diff_range")).doubleValue();
                    for (int i = 0; i < config.tierMaxQdiff.length; i++) {
                        if (qDiff7 <= config.tierMaxQdiff[i]) {
                            bonus7 = config.tierScore[i];
                            break;
                        }
                    }
                    sevenBonus = bonus7;
                    movementScore = Math.min(movementScore, bonus7);
                } else {
                    movementScore = Math.min(movementScore, bonus7);
                    sevenBonus = bonus7;
                }
            }

            // --- Get individual window scores for response ---
            double avgSampleRate = (measuredDuration > 0) ? (double) totalSamples / measuredDuration : 0.0;
            // Reads fixed 3, 5 and 7 second keys whatever lengths are configured; the 7 entry may
            // come from the forced block.
            Map<String, Object> w3 = windows.get("3_second");
            Map<String, Object> w5 = windows.get("5_second");
            Map<String, Object> w7 = windows.get("7_second");
            Double score3 = w3 != null ? ((Number) w3.get("score")).doubleValue() : null;
            Double score5 = w5 != null ? ((Number) w5.get("score")).doubleValue() : null;
            Double score7 = w7 != null ? ((Number) w7.get("score")).doubleValue() : null;

            // --- Fatigue pattern ---
            Map<String, Object> fp = new HashMap<>();
            // Needs both the 3 and 7 second scores. Short-term is the better of the 3 and 5 second
            // scores, and the drop is short-term minus the 7-second score, so 8.0 against 5.0
            // drops 3.0. Rules are tried in order: fatigues, consistent, unstable, then declining.
            if (score3 != null && score7 != null) {
                double shortTerm = score5 != null ? Math.max(score3, score5) : score3;
                double drop3to7 = round2(shortTerm - score7);
                Double drop5to7 = (score5 != null) ? Double.valueOf(round2(score5 - score7)) : null;
                String pattern;
                if (shortTerm >= config.fatiguesMinShortTerm && drop3to7 > config.fatiguesMinDrop) pattern = "fatigues";
                else if (shortTerm >= config.consistentMinShortTerm && drop3to7 <= config.consistentMaxDrop) pattern = "consistent";
                else if (shortTerm < config.unstableMaxShortTerm && drop3to7 <= config.unstableMaxDrop) pattern = "unstable";
                else pattern = "declining";
                fp.put("short_term_score", round2(shortTerm));
                fp.put("drop_3to7", drop3to7);
                fp.put("drop_5to7", drop5to7);
                fp.put("pattern", pattern);
                fp.put("flagged", "fatigues".equals(pattern));
            } else {
                fp.put("pattern", "insufficient");
                fp.put("flagged", false);
            }

            // --- Result ---
            Map<String, Object> stability = new HashMap<>();
            // Stability figures keep one decimal; percent_stable is also repeated at the top level
            // of the result.
            stability.put("percent_stable", percentStable);
            stability.put("total_stable_time", Math.round(totalStableTime * 10.0) / 10.0);
            stability.put("continuous_duration", Math.round(maxContinuousDuration * 10.0) / 10.0);
            stability.put("threshold_used", stabilityThreshold);

            result = new HashMap<>();
            result.put("movement_score", round2(movementScore));
            result.put("test_duration", round2(measuredDuration));
            result.put("sample_count", totalSamples);
            result.put("avg_sample_rate", Math.round(avgSampleRate * 10.0) / 10.0);
            result.put("windows", windows);
            result.put("stability", stability);
            result.put("percent_stable", percentStable);
            result.put("fatigue", fp);
            result.put("duration_penalty", penalty);
            result.put("duration_penalty_reason", penaltyReason);
            result.put("scoring_mode", scoringMode);
            result.put("max_stable_duration", round2(maxContinuousDuration));
            result.put("seven_second_bonus", sevenBonus);
            result.put("quality_bonus_applied", appliedQualityBonus);
            result.put("stable_stretch_mean_qdiff", stableMeanQDiff != null ? round6(stableMeanQDiff) : null);
            // Compares the unrounded score against the thresholds in order, so they are expected
            // to satisfy criticalBelow <= highBelow <= moderateBelow; a score of 2.5 with
            // criticalBelow 3 is Critical.
            result.put("risk_level", movementScore < config.criticalBelow ? "Critical" : movementScore < config.highBelow ? "High" : movementScore < config.moderateBelow ? "Moderate" : "Low");
        }

        // Conversion can fail, for example on a NaN or infinite double, which JSONObject rejects;
        // the failure is logged and null is returned.
        try {
            return toJson(result);
        } catch (Exception e) {
            Log.e("BalanceScorer", "Error converting result to JSON: " + e.getMessage());
            return null;
        }
    }

    // --- Helpers ---

    public static double durationSeconds(double[] ts, int startIdx, int endIdx) {
        // Timestamps are in milliseconds: indices at 500 and 1500 ms give 1.0 s. It returns 0
        // instead of throwing when the start is not before the end or the end is past the array.
        if (startIdx >= endIdx || endIdx >= ts.length) return 0.0;
        return (ts[endIdx] - ts[startIdx]) / 1000.0;
    }

    /**
     * Lower-bound binary search for the first timestamp at or after ts[0] + targetSec seconds;
     * timestamps must ascend. Because it counts from index 0, the returned index also serves as a
     * window's sample count.
     */
    public static Integer findIndexAtTime(double[] ts, double targetSec) {
        if (ts.length - 1 <= 0) return null; // Fewer than two samples
        double targetMs = ts[0] + targetSec * 1000.0;
        // Find index where ts[i] >= targetMs
        int lo = 0, hi = ts.length;
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (ts[mid] < targetMs) lo = mid + 1;
            else hi = mid;
        }
        // Null when the target lies past the last timestamp, meaning the recording is too short
        // for that window.
        if (lo >= ts.length) return null;
        return lo;
    }

    /**
     * Recurses into nested maps, whose keys must be Strings for the unchecked cast. Lists and
     * other values are put as they are, and null values become JSONObject.NULL, so their keys stay
     * present.
     */
    public static JSONObject toJson(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                json.put(entry.getKey(), JSONObject.NULL);
            } else if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nested = (Map<String, Object>) value;
                json.put(entry.getKey(), toJson(nested));
            } else {
                json.put(entry.getKey(), value);
            }
        }
        return json;
    }

    /**
     * The getClass call is used only to dereference payload, so a null payload throws; otherwise
     * the shared default state is returned for any descriptor.
     */
    public State getDefaultState(Descriptor descriptor) {
        descriptor.payload.getClass();
        return State.defaultState;
    }

    /**
     * Builds the request from the params of the delegate Observables and attaches a newly
     * constructed body.
     */
    public Request createRequest() {
        Map params = ((Observables) delegate).getParams();
        RequestBody body = new RequestBody();
        Request request = new Request(params);
        request.body = body;
        return request;
    }

    /**
     * Ignores the index and hands back the delegate itself.
     */
    @Override
    public SeekMap getSeekMap(long index) {
        return (SeekMap) delegate;
    }

    /**
     * Refuses the presenter's own root menu. Any other menu must be a SubMenuBuilder with a
     * non-null parentItem, or the cast or getClass call throws. The answer then comes from the
     * presenter's callback, or false if there is none.
     */
    @Override
    public boolean canSelect(MenuBuilder subMenu) {
        ActionMenuPresenter presenter = (ActionMenuPresenter) this.delegate;
        MenuBuilder menuBuilder = presenter.menu;
        if (subMenu == menuBuilder) {
            return false;
        }
        ((SubMenuBuilder) subMenu).parentItem.getClass();
        MenuPresenterCallback callback = presenter.callback;
        return callback != null && callback.canSelect(subMenu);
    }

    public Settings getInner() {
        return (Settings) this.delegate;
    }

    /**
     * These three are fixed answers: the event handlers do nothing and isEnabled reports false for
     * any name.
     */
    public void onCues(Event event) {}

    public void onLoadStarted(Event event) {}

    public boolean isEnabled(String name) {
        return false;
    }

    /**
     * Has no effect beyond checking that delegate is a non-null ActionMenuView.
     */
    @Override
    public void onMenuClosed(MenuBuilder menu) {
        ((ActionMenuView) this.delegate).getClass();
    }

    /**
     * A submenu change first closes the whole menu tree from its root; only afterwards is the
     * presenter's callback, if set, told of the change.
     */
    @Override
    public void onMenuModeChange(MenuBuilder menu, boolean allMenusClosing) {
        if (menu instanceof SubMenuBuilder) {
            ((SubMenuBuilder) menu).parentMenu.getRootMenu().close(false);
        }

        MenuPresenterCallback presenterCallback = ((ActionMenuPresenter) this.delegate).callback;
        if (presenterCallback != null) {
            presenterCallback.onMenuModeChange(menu, allMenusClosing);
        }
    }

    /**
     * Returns Long.MIN_VALUE + 1 whatever the arguments are.
     */
    @Override
    public long getUnsetTime(long first, long second) {
        // Marker for an unset time
        return -9223372036854775807L;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Keys samples by their first timestamp, and the first sample stored for a timestamp wins.
     * Samples with no timestamps are skipped. Needs the LinkedHashMap delegate from the kind
     * constructor, whose iteration follows insertion order.
     */
    public void addSample(Sample sample) {
        long[] timestamps = sample.timestamps;
        if (timestamps.length > 0) {
            Map map = (LinkedHashMap) this.delegate;
            if (!map.containsKey(timestamps[0])) {
                map.put(sample.timestamps[0], sample);
            }
        }
    }

    @Override
    public long getStartOffset(long first, long second) {
        return 0L;
    }

    public Placeholder getEmpty() {
        return null;
    }

    /**
     * Logs the error first, then posts a SinkErrorRunnable to the dispatcher's handler so
     * listeners hear of it on that handler's thread; with no handler the error is only logged.
     */
    public void onSinkError(Exception exception) {
        Assertions.error("MediaCodecAudioRenderer", "Audio sink error", exception);
        EventDispatcher eventDispatcher = ((AudioRenderer) this.delegate).eventDispatcher;
        Handler handler = eventDispatcher.handler;
        if (handler != null) {
            handler.post(new SinkErrorRunnable(eventDispatcher, exception, 8));
        }
    }

    /**
     * Sends the message with the session's job id as an "onHtmlError" call over the job channel's
     * method channel.
     */
    public void reportHtmlError(String errorMessage) {
        Session session = (Session) this.delegate;
        Job job = session.job;
        Channel channel = job.channel;
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("error", errorMessage);
        arguments.put("job", job.id);
        channel.methodChannel.invokeMethod("onHtmlError", arguments);
    }

    public UUID getUuid() {
        return Uuids.DEFAULT;
    }

    /**
     * Clears every pending callback on the handler, since a null token matches all of them. It
     * then finds the menu's entry and schedules an OpenRunnable 200 ms ahead, tagged with the menu
     * as token so cancelOpen can remove it. For entries [A, B, C], menu B passes C and menu C
     * passes null. An unknown menu schedules nothing, but earlier callbacks are still cleared.
     */
    @Override
    public void scheduleOpen(MenuBuilder menu, MenuPopup menuPopup) {
        MenuPopupHelper popupHelper = (MenuPopupHelper) this.delegate;
        Handler handler = popupHelper.handler;
        handler.removeCallbacksAndMessages(null);
        List<MenuEntry> nodes = popupHelper.entries;
        int menuIndex = -1;
        int size = nodes.size();
        for (int i = 0; i < size; ++i) if (menu == nodes.get(i).menu) {
            menuIndex = i;
            break;
        }
        if (menuIndex != -1) {
            int i = menuIndex + 1;
            final OpenRunnable runnable = new OpenRunnable(this, i < nodes.size() ? nodes.get(i) : null, menuPopup, menu);
            long uptime = SystemClock.uptimeMillis() + 200L;
            popupHelper.handler.postAtTime(runnable, menu, uptime);
        }
    }

    /**
     * Removes only callbacks tagged with this menu, leaving those of other menus in place.
     */
    @Override
    public void cancelOpen(MenuBuilder menu, MenuPopup menuPopup) {
        ((MenuPopupHelper) this.delegate).handler.removeCallbacksAndMessages(menu);
    }

    public int getVersion() {
        return 1;
    }

    /**
     * A listener, if present, must be a DelegateHolder around a Toolbar or the casts throw; the
     * item is never dispatched and false is always returned.
     */
    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
        OnMenuItemClick listener = ((ActionMenuView) this.delegate).onMenuItemClickListener;
        if (listener != null) {
            ((Toolbar) ((DelegateHolder) listener).delegate).getClass();
        }
        return false;
    }

    /**
     * Sets or clears the light-navigation bit both in the decor view's legacy flags, when a window
     * is present, and through the insets controller, which must be non-null. OR and AND-NOT change
     * only that bit, and the mask argument limits setSystemBarsAppearance to the same bit.
     */
    public void setLightNavigationBars(boolean useLightIcons) {
        WindowHolder windowHolder = (WindowHolder) this.delegate;
        WindowInsetsController insetsController = (WindowInsetsController) windowHolder.insetsController;
        Window window = (Window) windowHolder.window;
        if (useLightIcons) {
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            insetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
    }

    /**
     * Same two-path update as setLightNavigationBars, applied to the status-bar bit.
     */
    public void setLightStatusBars(boolean useLightIcons) {
        WindowHolder windowHolder = (WindowHolder) this.delegate;
        WindowInsetsController insetsController = (WindowInsetsController) windowHolder.insetsController;
        Window window = (Window) windowHolder.window;
        if (useLightIcons) {
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            insetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        } else {
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
    }

    /**
     * A null access argument throws with a message; otherwise the holder wraps the ByteSequence
     * that ByteSequence.copyOf builds from the bytes.
     */
    public static DelegateHolder wrapSecret(byte[] bytes, DefaultSerialization access) {
        if (access == null) {
            throw new NullPointerException("SecretKeyAccess required");
        }
        return new DelegateHolder(ByteSequence.copyOf(bytes));
    }

    public static Result build(Builder builder) {
        new WindowHolder(2);
        builder.getClass();
        new HashMap<>();
        throw null;
    }
}
