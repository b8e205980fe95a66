/*
 * A subscriber on the linear acceleration route that appends one magnitude per sample to
 * accMagnitudes and records no time. When it is given the same atomics as QuaternionRouteBuilder,
 * whichever stream delivers first sets the start time for both.
 */
package app.jallerel;

import com.mbientlab.jallerel.Data;
import com.mbientlab.jallerel.RouteBuilder;
import com.mbientlab.jallerel.RouteComponent;
import com.mbientlab.jallerel.Subscriber;
import com.mbientlab.jallerel.data.Acceleration;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Streams the magnitude of each linear acceleration sample into accMagnitudes.
 */
public final class LinearAccelerationRouteBuilder implements RouteBuilder, Subscriber {
    public final JalleRelController controller;
    public final AtomicBoolean streamsStarted;
    public final AtomicLong startTime;

    public LinearAccelerationRouteBuilder(JalleRelController controller, AtomicBoolean streamsStarted, AtomicLong startTime) {
        this.controller = controller;
        this.streamsStarted = streamsStarted;
        this.startTime = startTime;
    }

    @Override
    public void configure(RouteComponent source) {
        source.stream(this);
    }

    @Override
    public void apply(Data data) {
        // The first sample of either stream sets the start time that both share.
        if (streamsStarted.compareAndSet(false, true)) {
            // compareAndSet lets only the first sample across both streams and threads set
            // startTime.
            startTime.set(data.timestamp().getTimeInMillis());
        }
        Acceleration acc = data.value(Acceleration.class);
        // For a sample of (3, 4, 0) the magnitude is sqrt(9 + 16 + 0) = 5.0.
        controller.accMagnitudes.add(Math.sqrt(acc.x() * acc.x() + acc.y() * acc.y() + acc.z() * acc.z()));
    }
}
