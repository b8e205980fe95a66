/*
 * Subscriber on the quaternion route. For each sample it appends the quaternion, its distance from
 * the previous quaternion and its time since the shared start to the controller's parallel
 * buffers, which ControllerTask later turns into windows. When rotationTest is on, it also derives
 * a heading in degrees and feeds it to trackRotation. The controller fields it writes are read
 * elsewhere without locks shown here.
 */
package app.jallerel;

import com.mbientlab.jallerel.Data;
import com.mbientlab.jallerel.RouteBuilder;
import com.mbientlab.jallerel.RouteComponent;
import com.mbientlab.jallerel.Subscriber;
import com.mbientlab.jallerel.data.Quaternion;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Streams each quaternion into the controller's buffers: the quaternion, its change from the
 * previous one and its time in ms from the shared start time. With the rotation test on, the
 * heading also drives the rotation count.
 */
public final class QuaternionRouteBuilder implements RouteBuilder, Subscriber {
    public final JalleRelController controller;
    public final AtomicReference referenceHolder;
    public final AtomicBoolean streamsStarted;
    public final AtomicLong startTime;

    public QuaternionRouteBuilder(JalleRelController controller, AtomicReference referenceHolder, AtomicBoolean streamsStarted, AtomicLong startTime) {
        this.controller = controller;
        this.referenceHolder = referenceHolder;
        this.streamsStarted = streamsStarted;
        this.startTime = startTime;
    }

    @Override
    public void configure(RouteComponent source) {
        source.stream(this);
    }

    @Override
    public void apply(Data data) {
        long now = data.timestamp().getTimeInMillis();
        // Only the first sample across both streams sets startTime, so the times of both streams
        // count from the same instant.
        if (streamsStarted.compareAndSet(false, true)) {
            startTime.set(now);
        }
        // With startTime 1000 and a sample at 1250 ms, time is 250.0.
        double time = now - startTime.get();
        Quaternion q = data.value(Quaternion.class);
        // A new list for every sample, because it is both stored in quaternions and kept as the
        // reference for the next sample.
        ArrayList<Double> quat = new ArrayList<>();
        quat.add((double) q.w());
        quat.add((double) q.x());
        quat.add((double) q.y());
        quat.add((double) q.z());
        // Euclidean distance of the four components from the previous quaternion, 0 for the first.
        ArrayList<Double> previous = (ArrayList<Double>) referenceHolder.getAndSet(quat);
        double change = 0.0;
        if (previous != null) {
            for (int i = 0; i < 4; i++) {
                double d = quat.get(i) - previous.get(i);
                change += d * d;
            }
            // Previous (1, 0, 0, 0) and current (0.8, 0.6, 0, 0) give differences -0.2 and 0.6, so
            // the change is sqrt(0.04 + 0.36) ≈ 0.632.
            change = Math.sqrt(change);
        }
        // The three buffers grow together, one entry each per sample, which keeps their indices
        // aligned.
        controller.quaternions.add(quat);
        controller.samples.add(change);
        controller.timestamps.add(time);
        if (controller.rotationTest) {
            // Yaw from the quaternion, in the range -180 to 180 degrees. q = (0.7071, 0, 0,
            // 0.7071) gives atan2(1, 0) = 90 degrees.
            double heading = Math.toDegrees(Math.atan2(2.0 * (q.w() * q.z() + q.x() * q.y()), 1.0 - 2.0 * (q.y() * q.y() + q.z() * q.z())));
            trackRotation(heading, time);
        }
    }

    /**
     * The first heading is the base; the turn since the base is unwrapped through lastAngle. Past
     * 20 degrees a rotation is under way, and at a full 360 degrees it is counted and the base
     * moves to the current heading.
     */
    public void trackRotation(double heading, double time) {
        JalleRelController c = controller;
        // An empty rotationSamples marks the first heading, which becomes both the base and the
        // last angle, so its delta is 0.
        if (c.rotationSamples.isEmpty()) {
            c.baseAngle = heading;
            c.lastAngle = heading;
        }
        c.rotationSamples.add(heading);
        c.rotationTimestamps.add(time);
        // Unwraps across the ±180 seam. Going from 170 to -170 gives a delta of -340, which
        // becomes +20, a small turn rather than nearly a full one.
        double delta = heading - c.lastAngle;
        if (delta > 180.0) {
            delta -= 360.0;
        } else if (delta < -180.0) {
            delta += 360.0;
        }
        c.lastAngle = heading;
        // The signed sum means turning back cancels earlier turning, and a rotation in either
        // direction counts.
        c.rotationAngle += delta;
        // Starts a rotation once the net turn passes 20 degrees either way; rotationStart is the
        // sample time truncated to whole ms.
        if (!c.inRotation && Math.abs(c.rotationAngle) > 20.0) {
            c.inRotation = true;
            c.rotationPhase = 1;
            c.rotationStart = (long) time;
        }
        // At ±360 the turn is counted. Zeroing rotationAngle makes the next rotation count from
        // this heading, and the next 20-degree crossing starts a new one.
        if (Math.abs(c.rotationAngle) >= 360.0) {
            c.rotationCount++;
            c.rotationEnd = (long) time;
            c.baseAngle = heading;
            c.rotationAngle = 0.0;
            c.inRotation = false;
            c.rotationPhase = 0;
        }
    }
}
