/*
 * The Flutter host activity. configureFlutterEngine creates the controller and then both method
 * channels: the sensor channel is served by ChannelCallHandler kind 0, and the shortcut channel by
 * kind 1. Replies to Flutter go through sendToFlutter, which any thread may call because it hops
 * to the UI thread. onDestroy unbinds the controller, which serves as the service connection.
 */
package com.efsi.kinometric;

import app.jallerel.ChannelCallHandler;
import app.jallerel.JalleRelController;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {
    public static final String SENSOR_CHANNEL = "kinometric/sensor";
    public static final String SHORTCUT_CHANNEL = "kinometric/shortcut";

    public JalleRelController controller;
    private MethodChannel sensorChannel;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Created before the handlers are registered, so incoming calls always find a controller.
        controller = new JalleRelController(this);
        sensorChannel = new MethodChannel(flutterEngine.getDartExecutor(), SENSOR_CHANNEL);
        sensorChannel.setMethodCallHandler(new ChannelCallHandler(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor(), SHORTCUT_CHANNEL).setMethodCallHandler(new ChannelCallHandler(this, 1));
    }

    @Override
    protected void onDestroy() {
        // Unbinds the controller before the activity is torn down. This assumes
        // configureFlutterEngine has run and set controller.
        getApplicationContext().unbindService(controller);
        super.onDestroy();
    }

    /** Invokes name on the sensor channel, on the main thread. */
    public void sendToFlutter(final String name, final Object value) {
        // sensorChannel is set only in configureFlutterEngine; before that, the posted call throws
        // on the UI thread.
        runOnUiThread(() -> sensorChannel.invokeMethod(name, value));
    }

    public void setValue(String key, Object value) {
        // Sends key as the method name, exactly like sendToFlutter.
        sendToFlutter(key, value);
    }
}
