/*
 * A TimerTask that runs on its Timer's thread once it is scheduled. It calls led.stop(true), then
 * sends blinking_in_progress false to Flutter.
 */
package app.jallerel;

import com.mbientlab.jallerel.module.Led;

import java.util.TimerTask;

/**
 * Stops the LED pattern and tells Flutter the blinking is over.
 */
public final class LedStopTask extends TimerTask {
    public final JalleRelController controller;
    public final Led led;

    public LedStopTask(JalleRelController controller, Led led) {
        this.controller = controller;
        this.led = led;
    }

    @Override
    public void run() {
        led.stop(true);
        controller.activity.setValue("blinking_in_progress", false);
    }
}
