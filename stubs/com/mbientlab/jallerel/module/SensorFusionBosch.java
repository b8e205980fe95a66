// Stand-in for the board SDK's sensor fusion module: once configured and started it plays the
// recording named by the system property jallerel.recording (CSV rows: ms, w, x, y, z, ax, ay, az)
// on its own thread, paced by the rows' times, into its quaternion and linear acceleration
// producers, until stopped or the recording ends.
package com.mbientlab.jallerel.module;

import com.mbientlab.jallerel.AsyncDataProducer;
import com.mbientlab.jallerel.Data;
import com.mbientlab.jallerel.data.Acceleration;
import com.mbientlab.jallerel.data.Quaternion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class SensorFusionBosch {
    public enum Mode { NDOF }

    public enum AccRange { AR_2G }

    public enum GyroRange { GR_250DPS }

    private final AsyncDataProducer quaternion = new AsyncDataProducer();
    private final AsyncDataProducer linearAcceleration = new AsyncDataProducer();
    private Mode mode = null;
    private Thread player = null;

    public ConfigEditor configure() {
        return new ConfigEditor();
    }

    public AsyncDataProducer quaternion() {
        return quaternion;
    }

    public AsyncDataProducer linearAcceleration() {
        return linearAcceleration;
    }

    public synchronized void start() {
        if (mode != null && player == null) {
            player = new Thread(this::play, "jallerel-fusion");
            player.setDaemon(true);
            player.start();
        }
    }

    public void stop() {
        Thread stopping;
        synchronized (this) {
            stopping = player;
            player = null;
        }
        if (stopping != null && stopping != Thread.currentThread()) {
            stopping.interrupt();
            try {
                stopping.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void play() {
        List<String> rows;
        try {
            rows = Files.readAllLines(Paths.get(System.getProperty("jallerel.recording", "")));
        } catch (IOException e) {
            return;
        }
        long start = System.currentTimeMillis();
        Long firstMs = null;
        for (String row : rows) {
            String[] f = row.split(",");
            if (f.length < 8 || !Character.isDigit(f[0].trim().charAt(0))) {
                continue;
            }
            long ms = Long.parseLong(f[0].trim());
            if (firstMs == null) {
                firstMs = ms;
            }
            long time = start + ms - firstMs;
            try {
                Thread.sleep(Math.max(0L, time - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            quaternion.deliver(new Data(time, new Quaternion(value(f, 1), value(f, 2), value(f, 3), value(f, 4))));
            linearAcceleration.deliver(new Data(time, new Acceleration(value(f, 5), value(f, 6), value(f, 7))));
        }
    }

    private static float value(String[] fields, int index) {
        return Float.parseFloat(fields[index].trim());
    }

    public final class ConfigEditor {
        private Mode editedMode = null;

        public ConfigEditor mode(Mode value) { editedMode = value; return this; }

        public ConfigEditor accRange(AccRange value) { return this; }

        public ConfigEditor gyroRange(GyroRange value) { return this; }

        public void commit() {
            mode = editedMode;
        }
    }
}
