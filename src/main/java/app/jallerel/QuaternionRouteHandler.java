/*
 * The continuation for the task that adds the quaternion route. When that task completes, it
 * stores the route in quatRoute and then starts the quaternion producer, the linear acceleration
 * producer and sensor fusion, in that order. It returns null, so the chain continues with no
 * result.
 */
package app.jallerel;

import bolts.Continuation;
import bolts.Task;

import com.mbientlab.jallerel.AsyncDataProducer;
import com.mbientlab.jallerel.Route;
import com.mbientlab.jallerel.module.SensorFusionBosch;

/**
 * Keeps the quaternion route, then starts both producers and sensor fusion.
 */
public final class QuaternionRouteHandler implements Continuation<Route, Void> {
    public final JalleRelController controller;
    public final AsyncDataProducer quaternion;
    public final AsyncDataProducer linearAcceleration;
    public final SensorFusionBosch sensorFusion;

    public QuaternionRouteHandler(JalleRelController controller, AsyncDataProducer quaternion, AsyncDataProducer linearAcceleration, SensorFusionBosch sensorFusion) {
        this.controller = controller;
        this.quaternion = quaternion;
        this.linearAcceleration = linearAcceleration;
        this.sensorFusion = sensorFusion;
    }

    @Override
    public Void then(Task<Route> task) {
        // The route is stored before streaming starts, so quatRoute is already set when the first
        // samples can arrive.
        controller.quatRoute = task.getResult();
        quaternion.start();
        linearAcceleration.start();
        sensorFusion.start();
        return null;
    }
}
