// Stand-in for the board SDK's LED module: keeps the pattern it was given and whether it plays.
package com.mbientlab.jallerel.module;

public class Led {
    public enum Color { BLUE }

    public enum PatternPreset { BLINK }

    public volatile boolean playing = false;
    public PatternEditor pattern = null;

    public PatternEditor editPattern(Color color, PatternPreset preset) {
        return new PatternEditor(color, preset);
    }

    public void play() {
        playing = pattern != null;
    }

    public void stop(boolean clear) {
        playing = false;
        if (clear) {
            pattern = null;
        }
    }

    public final class PatternEditor {
        public final Color color;
        public final PatternPreset preset;
        public short riseTime, fallTime, highTime, pulseDuration;
        public byte repeatCount;

        PatternEditor(Color color, PatternPreset preset) {
            this.color = color;
            this.preset = preset;
        }

        public PatternEditor riseTime(short value) { riseTime = value; return this; }

        public PatternEditor fallTime(short value) { fallTime = value; return this; }

        public PatternEditor highTime(short value) { highTime = value; return this; }

        public PatternEditor pulseDuration(short value) { pulseDuration = value; return this; }

        public PatternEditor repeatCount(byte value) { repeatCount = value; return this; }

        public void commit() {
            pattern = this;
        }
    }
}
