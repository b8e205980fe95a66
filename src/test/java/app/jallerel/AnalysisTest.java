/*
 * Checks the controller's analysis methods through the sensor channel. The sample buffers are
 * either filled directly with synthetic data, or scoring is run on a CSV or JSON file. The
 * replies, and the messages later sent to Flutter, are then compared with known values. Because
 * record appends to the buffers, a test clears them before it fills them again.
 */
package app.jallerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    /**
     * Copies the singleton map into a HashMap because Collections.singletonMap is immutable and
     * some callers put a second key afterwards.
     */
    static Map<String, Object> args(String key, Object value) {
        return new HashMap<>(Collections.singletonMap(key, value));
    }

    /** Fills the buffers as a 50 Hz test would: pitch dips to -30 degrees every 2 s, acceleration peaks every 25 samples. */
    static void record(JalleRelController controller, int samples) {
        for (int i = 0; i < samples; i++) {
            // sin(πi/50) repeats every 100 samples, which is 2 s at 20 ms apiece. Only its
            // positive half is kept and squared, so the pitch reaches -30 degrees at i = 25, 125
            // and 225 and rests at 0 in between.
            double pitch = Math.toRadians(-30 * Math.pow(Math.max(0, Math.sin(Math.PI * i / 50)), 2));
            controller.quaternions.add(new ArrayList<>(Arrays.asList(Math.cos(pitch / 2), 0.0, Math.sin(pitch / 2), 0.0)));
            controller.timestamps.add(i * 20.0);
            // Every 25th sample peaks, at 2.0 before the halfway point and at 1.6 after it. With
            // 300 samples, peaks 0 to 125 are 2.0 and peaks 150 to 275 are 1.6, so the fatigue
            // ratio is 2.0 / 1.6 = 1.25.
            controller.accMagnitudes.add(i % 25 == 0 ? (i < samples / 2 ? 2.0 : 1.6) : 1.0);
        }
    }

    @Test
    public void sitStandCountsRepetitionsAndFatigue() {
        Host host = new Host(true, true);
        record(host.controller, 19);
        // Nineteen samples are too few to analyse, so the reply holds only a sample count of 0.
        assertEquals(Collections.singletonMap("samples", 0), host.sensor("analyzeSitStand", null));
        host.controller.quaternions.clear();
        host.controller.timestamps.clear();
        host.controller.accMagnitudes.clear();
        record(host.controller, 300);
        Map result = (Map) host.sensor("analyzeSitStand", null);
        assertEquals(300, result.get("samples"));
        assertEquals(3, result.get("estimated_reps"));
        assertEquals(30.0, result.get("pitch_range_deg"));
        assertEquals(1.25, result.get("fatigue_ratio"));
        assertEquals(2.0, result.get("acc_max"));
    }

    @Test
    public void stepCountFindsThePeaksOfTheMiddleOfTheRecording() {
        Host host = new Host(true, true);
        record(host.controller, 9);
        assertEquals(0, host.sensor("estimateStepCount", null));
        host.controller.accMagnitudes.clear();
        host.controller.timestamps.clear();
        record(host.controller, 500);
        // 500 samples carry 20 acceleration peaks (0, 25, ..., 475), of which 13 are expected to
        // be counted.
        assertEquals(13, host.sensor("estimateStepCount", null));
    }

    @Test
    public void csvIsScoredWithTheConfigSetFromFlutter() throws Exception {
        Host host = new Host(true, true);
        JSONObject result = new JSONObject((String) host.sensor("analyzeCsvFile", args("filePath", "example/balance.csv")));
        assertEquals("qdiff", result.getString("scoring_mode"));
        for (String key : new String[]{"movement_score", "windows", "stability", "fatigue", "risk_level"}) {
            assertTrue(key, result.has(key));
        }
        String duration = new String(Files.readAllBytes(Paths.get("example/duration-config.json")), "UTF-8");
        host.sensor("setScoringConfig", args("configJson", duration));
        // The duration config switches the scoring mode. Malformed JSON, and a config whose
        // "rescale" key is renamed, each leave the mode at qdiff instead.
        assertEquals("duration", host.controller.scoringConfig.scoringMode);
        host.sensor("setScoringConfig", args("configJson", "{not json"));
        assertEquals("qdiff", host.controller.scoringConfig.scoringMode);
        host.sensor("setScoringConfig", args("configJson", duration.replace("\"rescale\"", "\"rescaled\"")));
        assertEquals("qdiff", host.controller.scoringConfig.scoringMode);

        File headersOnly = File.createTempFile("empty", ".csv");
        // Three lines followed by a row with a non-number in its sixth field. Scoring this fails
        // with ANALYSIS_FAILED, just as a missing file does.
        Files.write(headersOnly.toPath(), "a\nb\nc\n1,2,3,4,5,x,7,8\n".getBytes("UTF-8"));
        assertEquals("error:ANALYSIS_FAILED", host.sensor("analyzeCsvFile", args("filePath", headersOnly.getPath())));
        assertEquals("error:ANALYSIS_FAILED", host.sensor("analyzeCsvFile", args("filePath", "example/missing.csv")));
    }

    @Test
    public void recordedDataIsScoredOnItsOwnThreadAndToldToFlutter() throws Exception {
        Host host = new Host(true, true);
        JSONObject recorded = new JSONObject(new String(Files.readAllBytes(Paths.get("example/recorded.json")), "UTF-8"));
        List<Object> changes = new ArrayList<>();
        List<Object> timestamps = new ArrayList<>();
        for (int i = 0; i < recorded.getJSONArray("changes").length(); i++) {
            changes.add(recorded.getJSONArray("changes").get(i));
            timestamps.add(recorded.getJSONArray("timestamps").get(i));
        }
        Map<String, Object> arguments = args("changes", Arrays.asList(0.002, 0.003));
        arguments.put("timestamps", Arrays.asList(0, 40));
        // The call answers 0 at once. The result arrives later as a separate analysisResult
        // message, which told waits for, and two samples yield insufficient_data.
        assertEquals(0, host.sensor("analyzeRecordedData", arguments));
        assertTrue(host.told("analysisResult", 1).get(0).contains("\"insufficient_data\":true"));
        arguments.put("changes", changes);
        arguments.put("timestamps", timestamps);
        assertEquals(0, host.sensor("analyzeRecordedData", arguments));
        // told returns every analysisResult message so far, so index 1 is the second run. The
        // method name and the space after it are cut off to leave the JSON.
        JSONObject result = new JSONObject(host.told("analysisResult", 2).get(1).substring("analysisResult ".length()));
        assertEquals(360, result.getInt("sample_count"));
        assertTrue(result.has("movement_score"));
    }
}
