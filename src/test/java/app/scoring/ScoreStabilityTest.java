/*
 * Checks DelegateHolder.scoreStability against hand-worked results, varying one config section per
 * test. cfg edits the default config JSON at dotted paths, and q builds q_diff series whose range
 * in each stretch is known. run then scores them with 50 Hz timestamps, so every expected number
 * can be traced through the curve knots in BASE. At 50 Hz a 3 s window holds 150 samples, a 5 s
 * window 250 and a 7 s window 350, which sets how long each test's data must be.
 */
package app.scoring;

import static org.junit.Assert.*;

import app.jallerel.ScoringConfig;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreStabilityTest {
    // The JSON of ScoringConfig.defaultConfig().
    private static final String BASE = "{\"version\":1,"
            + "\"scoring_curve\":{\"knots_x\":[0.00137,0.003455,0.006777,0.012668,0.02,0.03],\"knots_y\":[10,9,7,5,4,3]},"
            + "\"csv_parsing\":{\"header_rows\":3,\"q_diff_column\":5,\"sensortime_column\":7,\"sensortime_unit\":\"milliseconds\"},"
            + "\"analysis\":{\"start_row_skip\":200,\"min_samples\":300,\"target_windows_seconds\":[3,5],\"aggregation\":\"min\","
            + "\"outlier_percentile\":98,\"stable_cap_threshold\":0.005,\"stable_cap_score\":10.0},"
            + "\"stability\":{\"stable_threshold\":0.007},\"rescale\":{\"type\":\"none\"},"
            + "\"risk_thresholds\":{\"critical_below\":4,\"high_below\":6,\"moderate_below\":8,\"low_at_or_above\":8},"
            + "\"fatigue\":{\"fatigues_min_short_term\":7,\"fatigues_min_drop\":3,\"consistent_min_short_term\":7,"
            + "\"consistent_max_drop\":3,\"unstable_max_short_term\":7,\"unstable_max_drop\":2},"
            + "\"duration_penalty\":{\"3_second_only\":3,\"5_second_max\":0,\"7_second_available\":0},"
            + "\"seven_second_bonus\":{\"enabled\":true,\"max_without_7s\":7,\"tiers\":[{\"max_qdiff\":0.0015,\"score\":10},"
            + "{\"max_qdiff\":0.002,\"score\":9},{\"max_qdiff\":0.003,\"score\":8}]},"
            + "\"scoring_mode\":\"qdiff\",\"duration_scoring\":{\"knots_x\":[0,1,2,3,5,7,10],\"knots_y\":[0,2,3,5,7,8,10],"
            + "\"quality_bonus\":{\"enabled\":false,\"threshold_pct\":0.5,\"bonus\":1.0}}}";

    /**
     * Path of the seven-second bonus switch. Tests pass false so that its cap of 7 cannot clamp
     * scores they mean to check on their own.
     */
    private static final String NO7 = "seven_second_bonus.enabled";

    /** Default config with start_row_skip 0, then overrides as "section.key", value (null removes the key). */
    private static ScoringConfig cfg(Object... kv) throws JSONException {
        // start_row_skip is set to 0 before the overrides, so a test can still set it back, as
        // insufficientData does with 200.
        JSONObject j = new JSONObject(BASE);
        j.getJSONObject("analysis").put("start_row_skip", 0);
        for (int i = 0; i < kv.length; i += 2) {
            String[] path = ((String) kv[i]).split("\\.");
            JSONObject o = j;
            // Every section on the path must already exist, since getJSONObject throws
            // JSONException on a missing one. Only the last key is added, replaced or removed.
            for (int n = 0; n < path.length - 1; n++) o = o.getJSONObject(path[n]);
            Object v = kv[i + 1];
            String key = path[path.length - 1];
            // A null value removes the key. A string starting with "[" is parsed as a JSON array,
            // so "[3,10]" becomes an array rather than text.
            if (v == null) o.remove(key);
            else o.put(key, v instanceof String && ((String) v).startsWith("[") ? new JSONArray((String) v) : v);
        }
        // Missing required keys show up here, when the config is built, as JSONException.
        return new ScoringConfig(j.toString());
    }

    /** Stretches as triples (count, even-index value, odd-index value); an alternating 0/d stretch has q_diff range d. */
    private static double[] q(double... t) {
        // The counts are summed first to size the array; for example, q(160, 0, a, 240, 0, b)
        // gives 400 values.
        int n = 0;
        for (int i = 0; i < t.length; i += 3) n += (int) t[i];
        double[] r = new double[n];
        int k = 0;
        // Parity comes from the overall index k, not the stretch. A stretch starting at an odd
        // index would begin with its odd-index value, but with the even counts used here every
        // stretch starts on its even value.
        for (int i = 0; i < t.length; i += 3)
            for (int j = 0; j < t[i]; j++, k++) r[k] = k % 2 == 0 ? t[i + 1] : t[i + 2];
        return r;
    }

    /** Scores the samples at 50 Hz (20 ms apart) as the app does. */
    private static JSONObject run(ScoringConfig c, double[] data) {
        List<Double> qd = new ArrayList<>(), ms = new ArrayList<>();
        // Timestamps are 20 ms apart starting at 0, so sample i is at i * 0.02 s and 400 samples
        // span 7.98 s.
        for (int i = 0; i < data.length; i++) { qd.add(data[i]); ms.add(20.0 * i); }
        return new DelegateHolder(c).scoreStability(c.startRowSkip, qd, ms);
    }

    private static void assertScore(double expected, String risk, JSONObject r) throws JSONException {
        // The 1e-9 tolerance means rounded results such as 8.67 must match exactly.
        assertEquals(expected, r.getDouble("movement_score"), 1e-9);
        assertEquals(risk, r.getString("risk_level"));
    }

    @Test
    public void aggregationsAndRiskLevels() throws Exception {
        // 3 s window fits in the first stretch (range 0.006777 -> 7); every 5 s window reaches the second (0.012668 -> 5).
        double[] d = q(160, 0, 0.006777, 240, 0, 0.012668);
        // Window scores are 7 and 5 in every case; only their aggregation into movement_score
        // changes. min gives 5, max 7, avg and mean 6, and median 5 rather than the mean of the
        // two.
        String[][] cases = {{"min", "5", "High"}, {"max", "7", "Moderate"}, {"avg", "6", "Moderate"},
                {"mean", "6", "Moderate"}, {"median", "5", "High"}};
        for (String[] c : cases) {
            JSONObject r = run(cfg(NO7, false, "analysis.aggregation", c[0]), d);
            assertEquals(7.0, r.getJSONObject("windows").getJSONObject("3_second").getDouble("score"), 1e-9);
            assertEquals(5.0, r.getJSONObject("windows").getJSONObject("5_second").getDouble("score"), 1e-9);
            assertScore(Double.parseDouble(c[1]), c[2], r);
            assertTrue(r.isNull("duration_penalty_reason"));
        }
        // A constant range on a knot gives that knot's score. 0.02 gives 4, which is High because
        // only scores below 4 are Critical; 0.03 gives 3, which is Critical.
        assertScore(4.0, "High", run(cfg(NO7, false), q(400, 0, 0.02)));
        assertScore(3.0, "Critical", run(cfg(NO7, false), q(400, 0, 0.03)));
    }

    @Test
    public void stableCapReplacesCurveScoreBelowThreshold() throws Exception {
        // 0.004 falls between the knots (0.003455, 9) and (0.006777, 7): 9 - 2 * 0.000545 /
        // 0.003322 is about 8.672, reported as 8.67. Because 0.004 is below the stable cap
        // threshold of 0.005, the window scores stable_cap_score instead.
        double[] d = q(400, 0, 0.004); // curve alone gives 8.67
        assertScore(10.0, "Low", run(cfg(NO7, false), d));
        assertScore(6.5, "Moderate", run(cfg(NO7, false, "analysis.stable_cap_score", 6.5), d));
        // With the threshold at exactly 0.004 the cap no longer applies, so the comparison is
        // strictly below, and the curve value 8.67 returns.
        JSONObject r = run(cfg(NO7, false, "analysis.stable_cap_threshold", 0.004), d);
        assertScore(8.67, "Low", r);
        assertEquals(0.004, r.getJSONObject("windows").getJSONObject("3_second").getDouble("q_diff_range"), 1e-12);
    }

    @Test
    public void durationPenalties() throws Exception {
        double[] eightSec = q(400, 0, 0); // 3, 5 and 7 s fit, 10 s does not
        // Only the 3 s target fits in 8 s of data, so the 3_second_only penalty of 3 takes the
        // capped 10 down to 7. The 7 s window's range of 0 meets the first tier, so a seven-second
        // value of 10 caps nothing.
        JSONObject r = run(cfg("analysis.target_windows_seconds", "[3,10]"), eightSec);
        assertScore(7.0, "Moderate", r);
        assertEquals("3s_only", r.getString("duration_penalty_reason"));
        assertEquals(3.0, r.getDouble("duration_penalty"), 1e-9);
        assertEquals(10.0, r.getDouble("seven_second_bonus"), 1e-9);
        assertTrue(r.getJSONObject("windows").isNull("10_second"));

        // With 5 s also fitting but 10 s not, the 5_second_max penalty applies instead, raised
        // here from 0 to 1: 10 - 1 = 9, which is Low.
        r = run(cfg("analysis.target_windows_seconds", "[3,5,10]", "duration_penalty.5_second_max", 1), eightSec);
        assertScore(9.0, "Low", r);
        assertEquals("5s_max", r.getString("duration_penalty_reason"));
        assertEquals(1.0, r.getDouble("duration_penalty"), 1e-9);
    }

    @Test
    public void sevenSecondCapAndTiers() throws Exception {
        // Window scores are all 10 (stable cap); only the 7 s window's q_diff range picks the cap.
        double[][] tiers = {{0, 10}, {0.002, 9}, {0.003, 8}, {0.004, 7}};
        for (double[] t : tiers) {
            // A tier matches when the range is at or below its max_qdiff: 0.002 exceeds 0.0015 but
            // meets 0.002, giving 9. 0.004 matches no tier and gets 7. The final score is the
            // window score of 10 cut down to that value.
            JSONObject r = run(cfg(), q(400, 0, t[0]));
            JSONObject w7 = r.getJSONObject("windows").getJSONObject("7_second");
            assertEquals(t[0], w7.getDouble("q_diff_range"), 1e-12);
            assertEquals(350, w7.getInt("sample_count"));
            assertEquals(t[1], r.getDouble("seven_second_bonus"), 1e-9);
            // Scores at or above 8 are Low; scores below 8 are Moderate.
            assertScore(t[1], t[1] >= 8 ? "Low" : "Moderate", r);
        }
        // 6 s of data: no 7 s window, capped to max_without_7s.
        JSONObject r = run(cfg("seven_second_bonus.max_without_7s", 6.5), q(300, 0, 0));
        assertTrue(r.getJSONObject("windows").isNull("7_second"));
        assertEquals(10.0, r.getJSONObject("windows").getJSONObject("5_second").getDouble("score"), 1e-9);
        assertEquals(6.5, r.getDouble("seven_second_bonus"), 1e-9);
        assertScore(6.5, "Moderate", r);
        // 3 s and 5 s both fit, so no duration penalty applies even without a 7 s window.
        assertTrue(r.isNull("duration_penalty_reason"));
    }

    @Test
    public void fatiguePatterns() throws Exception {
        // First 3.2 s sets the 3 s score; the rest sets the 5 s and 7 s scores.
        Object[][] cases = {
                {q(160, 0, 0, 240, 0, 0.03), "fatigues", 10.0, 7.0},
                {q(160, 0, 0, 240, 0, 0.006777), "consistent", 10.0, 3.0},
                {q(160, 0, 0.012668, 240, 0, 0.03), "unstable", 5.0, 2.0},
                {q(160, 0, 0.009, 240, 0, 0.03), "declining", 6.25, 3.25}};
        // drop_3to7 is the 3 s score minus the 7 s score. fatigues: 10 - 3 = 7. consistent: 10 - 7
        // = 3, which does not reach fatigues even though fatigues_min_drop is 3. unstable:
        // 0.012668 gives 5 and a drop of 2. declining: 0.009 interpolates to about 6.245, reported
        // as 6.25, a drop of 3.25 that is too large for unstable while the short-term score is
        // below 7.
        for (Object[] c : cases) {
            JSONObject f = run(cfg(), (double[]) c[0]).getJSONObject("fatigue");
            assertEquals(c[1], f.getString("pattern"));
            assertEquals((double) c[2], f.getDouble("short_term_score"), 1e-9);
            assertEquals((double) c[3], f.getDouble("drop_3to7"), 1e-9);
            assertEquals("fatigues".equals(c[1]), f.getBoolean("flagged"));
        }
        // 300 samples give no 7 s window, so there is no drop to measure and the pattern is
        // insufficient.
        JSONObject f = run(cfg(), q(300, 0, 0)).getJSONObject("fatigue");
        assertEquals("insufficient", f.getString("pattern"));
        assertFalse(f.getBoolean("flagged"));
    }

    @Test
    public void durationModeWithAndWithoutQualityBonus() throws Exception {
        // Stable stretch (below 0.007) from 2 s to 7 s: 5 s -> 7 on the duration curve.
        double[] calm = q(100, 0.01, 0.01, 250, 0.001, 0.001, 50, 0.01, 0.01);
        // Both series keep 5 s below the 0.007 stable threshold, which scores 7 on the duration
        // curve (knot 5 -> 7). Only the 0.001 stretch earns the quality bonus of 1, making 8; the
        // 0.005 stretch stays at 7.
        double[] wobbly = q(100, 0.01, 0.01, 250, 0.005, 0.005, 50, 0.01, 0.01);
        String on = "duration_scoring.quality_bonus.enabled";
        // Each case is: series, bonus switch, expected score, and whether the bonus was applied.
        Object[][] cases = {{calm, false, 7.0, false}, {calm, true, 8.0, true}, {wobbly, true, 7.0, false}};
        for (Object[] c : cases) {
            JSONObject r = run(cfg("scoring_mode", "duration", on, c[1]), (double[]) c[0]);
            assertEquals("duration", r.getString("scoring_mode"));
            assertEquals(5.0, r.getDouble("max_stable_duration"), 1e-9);
            assertEquals((double) c[2], r.getDouble("movement_score"), 1e-9);
            assertEquals(c[3], r.getBoolean("quality_bonus_applied"));
            // Neither the 7 s cap nor a duration penalty applies in duration mode.
            assertTrue(r.isNull("seven_second_bonus"));
            assertTrue(r.isNull("duration_penalty_reason"));
        }
    }

    @Test
    public void insufficientData() throws Exception {
        ScoringConfig skip200 = cfg("analysis.start_row_skip", 200);
        // 499 rows minus 200 skipped leaves 299, one short of min_samples. test_duration is 298
        // gaps of 20 ms, which is 5.96 s.
        JSONObject r = run(skip200, q(499, 0, 0)); // 299 samples after the skip
        assertTrue(r.getBoolean("insufficient_data"));
        assertEquals(299, r.getInt("sample_count"));
        assertEquals(5.96, r.getDouble("test_duration"), 1e-9);
        assertFalse(r.has("movement_score"));

        // With exactly 300 left the data is accepted, so only fewer than min_samples counts as
        // insufficient.
        r = run(skip200, q(500, 0, 0)); // exactly min_samples
        assertFalse(r.has("insufficient_data"));
        assertEquals(300, r.getInt("sample_count"));

        // A skip equal to the row count already counts as exceeding the data, with 0 samples left.
        r = run(skip200, q(200, 0, 0));
        assertTrue(r.getBoolean("insufficient_data"));
        assertEquals("Start row exceeds data length", r.getString("reason"));
        assertEquals(0, r.getInt("sample_count"));
    }

    @Test
    public void missingRequiredKeyThrows() throws Exception {
        String[] keys = {"analysis.min_samples", "csv_parsing.sensortime_unit", "rescale.type",
                "risk_thresholds.low_at_or_above", "fatigue.unstable_max_drop", "stability"};
        for (String k : keys) {
            try {
                // fail throws AssertionError, which this catch does not take, so a config that
                // builds without the key fails the test. Removing the whole stability section must
                // also throw.
                cfg(k, null);
                fail("no JSONException without " + k);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void lastWindowKeepsItsDuration() throws Exception {
        // Only the last 3 s window is still; it ends at the recording's last sample.
        JSONObject w3 = run(cfg("analysis.outlier_percentile", 100), q(150, 0, 0.02, 150, 0, 0)).getJSONObject("windows").getJSONObject("3_second");
        // The last still window covers samples 150 to 299: 149 gaps of 20 ms give 2.98 s, and it
        // ends at the last timestamp, 5.98 s.
        assertEquals(2.98, w3.getDouble("actual_duration"), 1e-9);
        assertEquals(5.98, w3.getDouble("time_end"), 1e-9);
    }
}
