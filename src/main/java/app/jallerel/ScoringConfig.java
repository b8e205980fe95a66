/*
 * Turns a JSON parameter document into immutable scoring settings. Required sections and keys are
 * read with get* calls, so a missing key or a wrong type throws JSONException from the
 * constructor. Optional sections and keys fall back to built-in values through has and opt* calls.
 * Because every field is final, each branch must assign every field, which is why the fallbacks
 * are repeated. defaultConfig parses an embedded JSON literal of the same shape and returns null
 * instead of throwing.
 */
package app.jallerel;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds scoring configuration loaded from JSON parameter file.
 */
public final class ScoringConfig {

    /**
     * Scoring curve knots for interpolation
     */
    public final double curveKnotsX[];
    public final double curveKnotsY[];

    /** CSV parsing settings */
    public final int headerRows;
    /**
     * Column indices are copied exactly as given, with no range check.
     */
    public final int qDiffColumn;
    public final int sensorTimeColumn;

    /** Analysis settings */
    public final int startRowSkip;
    public final int minSamples;
    /**
     * The default config lists 3 and 5 seconds here.
     */
    public final int targetWindowsSeconds[];
    public final String aggregation;
    public final int outlierPercentile;
    /**
     * Set to 0.005 and 10.0 when the keys are absent or not numeric.
     */
    public final double stableCapThreshold;
    public final double stableCapScore;

    /** Stability settings */
    public final double stableThreshold;

    /** Risk thresholds */
    public final int criticalBelow;
    public final int highBelow;
    public final int moderateBelow;

    /** Fatigue settings */
    public final double fatiguesMinShortTerm;
    public final double fatiguesMinDrop;
    public final double consistentMinShortTerm;
    public final double consistentMaxDrop;
    public final double unstableMaxShortTerm;
    public final double unstableMaxDrop;

    /** Duration penalty - default 3s=3, 5s=0 */
    public final double penalty3SecondOnly;
    public final double penalty5SecondMax;

    /** Scoring mode, default "qdiff" */
    public final String scoringMode;

    /** Duration → Score curve knots */
    public final double durationKnotsX[];
    public final double durationKnotsY[];

    /** Quality bonus settings */
    public final boolean qualityBonusEnabled;
    public final double qualityBonusThresholdPct;
    public final double qualityBonus;

    /** Enable 7-second window bonus (default true) */
    public final boolean sevenSecondBonusEnabled;

    /** "max_without_7s" setting (default 7.0) */
    public final double maxWithout7s;

    /** Q-diff tiers and their scores */
    public final double tierMaxQdiff[];
    public final int tierScore[];

    /**
     * Parse ScoringConfig from JSON string.
     */
    public ScoringConfig(String jsonData) throws JSONException {
        // Malformed text throws JSONException here, before any field is set.
        JSONObject json = new JSONObject(jsonData);

        // Parse scoring curve
        JSONObject curve = json.getJSONObject("scoring_curve");
        JSONArray kx = curve.getJSONArray("knots_x");
        JSONArray ky = curve.getJSONArray("knots_y");
        this.curveKnotsX = new double[kx.length()];
        this.curveKnotsY = new double[ky.length()];
        for (int i = 0; i < kx.length(); i++) this.curveKnotsX[i] = kx.getDouble(i);
        for (int i = 0; i < ky.length(); i++) this.curveKnotsY[i] = ky.getDouble(i);

        // Parse CSV parsing settings
        JSONObject csv = json.getJSONObject("csv_parsing");
        this.headerRows = csv.getInt("header_rows");
        this.qDiffColumn = csv.getInt("q_diff_column");
        this.sensorTimeColumn = csv.getInt("sensortime_column");
        // The unit is read only so that a missing key fails; the value is discarded.
        csv.getString("sensortime_unit");

        // Parse analysis settings
        JSONObject analysis = json.getJSONObject("analysis");
        this.startRowSkip = analysis.getInt("start_row_skip");
        this.minSamples = analysis.getInt("min_samples");
        JSONArray windows = analysis.getJSONArray("target_windows_seconds");
        this.targetWindowsSeconds = new int[windows.length()];
        for (int i = 0; i < windows.length(); i++) this.targetWindowsSeconds[i] = windows.getInt(i);
        this.aggregation = analysis.getString("aggregation");
        this.outlierPercentile = analysis.getInt("outlier_percentile");
        this.stableCapThreshold = analysis.optDouble("stable_cap_threshold", 0.005);
        this.stableCapScore = analysis.optDouble("stable_cap_score", 10.0);

        // Parse stability settings
        JSONObject stability = json.getJSONObject("stability");
        this.stableThreshold = stability.getDouble("stable_threshold");

        // Parse rescale settings (type not used, but field exists in JSON)
        json.getJSONObject("rescale").getString("type");

        // Parse risk thresholds
        JSONObject risk = json.getJSONObject("risk_thresholds");
        this.criticalBelow = risk.getInt("critical_below");
        this.highBelow = risk.getInt("high_below");
        this.moderateBelow = risk.getInt("moderate_below");
        // Presence check only; low_at_or_above is not stored.
        risk.getInt("low_at_or_above");

        // Parse fatigue settings
        JSONObject fatigue = json.getJSONObject("fatigue");
        this.fatiguesMinShortTerm = fatigue.getDouble("fatigues_min_short_term");
        this.fatiguesMinDrop = fatigue.getDouble("fatigues_min_drop");
        this.consistentMinShortTerm = fatigue.getDouble("consistent_min_short_term");
        this.consistentMaxDrop = fatigue.getDouble("consistent_max_drop");
        this.unstableMaxShortTerm = fatigue.getDouble("unstable_max_short_term");
        this.unstableMaxDrop = fatigue.getDouble("unstable_max_drop");

        // Parse duration penalty settings (optional - defaults to 3s=3, 5s=0)
        if (json.has("duration_penalty")) {
            JSONObject penalty = json.getJSONObject("duration_penalty");
            this.penalty3SecondOnly = penalty.optDouble("3_second_only", 3.0);
            this.penalty5SecondMax = penalty.optDouble("5_second_max", 0.0);
        } else {
            this.penalty3SecondOnly = 3.0;
            this.penalty5SecondMax = 0.0;
        }

        // Parse scoring mode
        this.scoringMode = json.optString("scoring_mode", "qdiff");

        // Parse duration scoring settings
        if (json.has("duration_scoring")) {
            JSONObject durScoring = json.getJSONObject("duration_scoring");

            // Parse duration curve knots
            JSONArray durKx = durScoring.getJSONArray("knots_x");
            JSONArray durKy = durScoring.getJSONArray("knots_y");
            this.durationKnotsX = new double[durKx.length()];
            this.durationKnotsY = new double[durKy.length()];
            for (int i = 0; i < durKx.length(); i++) this.durationKnotsX[i] = durKx.getDouble(i);
            for (int i = 0; i < durKy.length(); i++) this.durationKnotsY[i] = durKy.getDouble(i);

            // Parse quality bonus settings
            if (durScoring.has("quality_bonus")) {
                JSONObject bonus = durScoring.getJSONObject("quality_bonus");
                // Each bonus key falls back on its own: enabled false, threshold 0.5, bonus 1.0.
                this.qualityBonusEnabled = bonus.optBoolean("enabled", false);
                this.qualityBonusThresholdPct = bonus.optDouble("threshold_pct", 0.5);
                this.qualityBonus = bonus.optDouble("bonus", 1.0);
            } else {
                this.qualityBonusEnabled = false;
                this.qualityBonusThresholdPct = 0.5;
                this.qualityBonus = 1.0;
            }
        } else {
            // Default duration scoring values
            this.durationKnotsX = new double[]{0, 1, 2, 3, 5, 7, 10};
            this.durationKnotsY = new double[]{0, 2, 3, 5, 7, 8, 10};
            this.qualityBonusEnabled = false;
            this.qualityBonusThresholdPct = 0.5;
            this.qualityBonus = 1.0;
        }

        // Parse seven second bonus settings
        if (json.has("seven_second_bonus")) {
            JSONObject sevenBonus = json.getJSONObject("seven_second_bonus");
            // Even when the section exists, enabled defaults to true and max_without_7s defaults
            // to 7.0.
            this.sevenSecondBonusEnabled = sevenBonus.optBoolean("enabled", true);
            this.maxWithout7s = sevenBonus.optDouble("max_without_7s", 7.0);

            // Parse tiers for Q-diff based scoring
            if (sevenBonus.has("tiers")) {
                JSONArray tiers = sevenBonus.getJSONArray("tiers");
                this.tierMaxQdiff = new double[tiers.length()];
                this.tierScore = new int[tiers.length()];
                // Every tier object must have both max_qdiff and score, or parsing throws.
                for (int i = 0; i < tiers.length(); i++) {
                    JSONObject tier = tiers.getJSONObject(i);
                    this.tierMaxQdiff[i] = tier.getDouble("max_qdiff");
                    this.tierScore[i] = tier.getInt("score");
                }
            } else {
                // Default tiers
                this.tierMaxQdiff = new double[]{0.0015, 0.002, 0.003};
                this.tierScore = new int[]{10, 9, 8};
            }
        } else {
            // Default 7-second bonus settings
            this.sevenSecondBonusEnabled = true;
            this.maxWithout7s = 7.0;
            this.tierMaxQdiff = new double[]{0.0015, 0.002, 0.003};
            this.tierScore = new int[]{10, 9, 8};
        }


    }

    /**
     * Create the built-in default ScoringConfig; returns null if it cannot be parsed.
     */
    public static ScoringConfig defaultConfig() {
        try {
            // The literal also carries version and 7_second_available, which the constructor never
            // reads.
            String defaultJson = "{" +
                    "\"version\": 1," +
                    "\"scoring_curve\": {" +
                    "  \"knots_x\": [0.00137, 0.003455, 0.006777, 0.012668, 0.02, 0.03]," +
                    "  \"knots_y\": [10, 9, 7, 5, 4, 3]" +
                    "}," +
                    "\"csv_parsing\": {" +
                    "  \"header_rows\": 3," +
                    "  \"q_diff_column\": 5," +
                    "  \"sensortime_column\": 7," +
                    "  \"sensortime_unit\": \"milliseconds\"" +
                    "}," +
                    "\"analysis\": {" +
                    "  \"start_row_skip\": 200," +
                    "  \"min_samples\": 300," +
                    "  \"target_windows_seconds\": [3, 5]," +
                    "  \"aggregation\": \"min\"," +
                    "  \"outlier_percentile\": 98," +
                    "  \"stable_cap_threshold\": 0.005," +
                    "  \"stable_cap_score\": 10.0" +
                    "}," +
                    "\"stability\": {" +
                    "  \"stable_threshold\": 0.007" +
                    "}," +
                    "\"rescale\": {" +
                    "  \"type\": \"none\"" +
                    "}," +
                    "\"risk_thresholds\": {" +
                    "  \"critical_below\": 4," +
                    "  \"high_below\": 6," +
                    "  \"moderate_below\": 8," +
                    "  \"low_at_or_above\": 8" +
                    "}," +
                    "\"fatigue\": {" +
                    "  \"fatigues_min_short_term\": 7," +
                    "  \"fatigues_min_drop\": 3," +
                    "  \"consistent_min_short_term\": 7," +
                    "  \"consistent_max_drop\": 3," +
                    "  \"unstable_max_short_term\": 7," +
                    "  \"unstable_max_drop\": 2" +
                    "}," +
                    "\"duration_penalty\": {" +
                    "  \"3_second_only\": 3," +
                    "  \"5_second_max\": 0," +
                    "  \"7_second_available\": 0" +
                    "}," +
                    "\"seven_second_bonus\": {" +
                    "  \"enabled\": true," +
                    "  \"max_without_7s\": 7," +
                    "  \"tiers\": [" +
                    "    {\"max_qdiff\": 0.0015, \"score\": 10}," +
                    "    {\"max_qdiff\": 0.002, \"score\": 9}," +
                    "    {\"max_qdiff\": 0.003, \"score\": 8}" +
                    "  ]" +
                    "}," +
                    "\"scoring_mode\": \"qdiff\"," +
                    "\"duration_scoring\": {" +
                    "  \"knots_x\": [0, 1, 2, 3, 5, 7, 10]," +
                    "  \"knots_y\": [0, 2, 3, 5, 7, 8, 10]," +
                    "  \"quality_bonus\": {\"enabled\": false, \"threshold_pct\": 0.5, \"bonus\": 1.0}" +
                    "}" +
                    "}";

            // Each call parses the literal again and returns a new instance.
            return new ScoringConfig(defaultJson);
        } catch (JSONException e) {
            Log.e("ScoringConfig", "Failed to create default config: " + e.getMessage());
            // Callers get null rather than an exception, so getScoringConfig can store and return
            // null.
            return null;
        }
    }
}
