/*
 * Runs on whatever thread executes it. It reads the controller's scoring config at run time,
 * scores the two lists as doubles with a DelegateHolder built from that config, starting past
 * config.startRowSkip, and sends the JSON text as analysisResult. Any exception along the way,
 * including a bad list element, is logged and sent as analysisError instead.
 */
package app.jallerel;

import android.util.Log;

import app.scoring.DelegateHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Kind 5 scores a recording's changes and timestamps with the controller's current scoring
 * config and tells Flutter the JSON result, or that the analysis failed.
 */
public final class AnalysisTask implements Runnable {
    public final JalleRelController controller;
    public final List changes;
    public final List timestamps;
    public final int kind;

    public AnalysisTask(JalleRelController controller, List changes, List timestamps, int kind) {
        this.controller = controller;
        this.changes = changes;
        this.timestamps = timestamps;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            ScoringConfig config = controller.getScoringConfig();
            JSONObject result = new DelegateHolder(config).scoreStability(config.startRowSkip, toDoubles(changes), toDoubles(timestamps));
            controller.activity.sendToFlutter("analysisResult", result.toString());
        } catch (Exception e) {
            Log.e("AnalyzeRecorded", "Error analyzing recorded data: " + e.getMessage());
            // String.valueOf sends the text "null" when the exception has no message.
            controller.activity.sendToFlutter("analysisError", String.valueOf(e.getMessage()));
        }
    }

    // Numbers from Flutter arrive as Integer or Double.
    private static List<Double> toDoubles(List values) {
        List<Double> doubles = new ArrayList<>();
        for (Object value : values) {
            // A non-Number element throws ClassCastException and a null list throws
            // NullPointerException; run catches both and reports analysisError.
            doubles.add(((Number) value).doubleValue());
        }
        return doubles;
    }
}
