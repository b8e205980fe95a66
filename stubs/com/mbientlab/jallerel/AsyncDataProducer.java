// Stand-in for the board SDK's data producer: routes receive its samples while it is started.
package com.mbientlab.jallerel;

import bolts.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AsyncDataProducer {
    final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private volatile boolean started = false;

    public Task<Route> addRouteAsync(RouteBuilder builder) {
        List<Subscriber> added = new ArrayList<>();
        builder.configure(added::add);
        subscribers.addAll(added);
        return Task.forResult(new Route(this, added));
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void deliver(Data data) {
        if (started) {
            for (Subscriber subscriber : subscribers) {
                subscriber.apply(data);
            }
        }
    }

    void clear() {
        started = false;
        subscribers.clear();
    }
}
