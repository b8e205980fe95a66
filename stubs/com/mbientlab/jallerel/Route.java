// Stand-in for the board SDK's route: the subscribers that one route builder added to a producer.
package com.mbientlab.jallerel;

import java.util.List;

public class Route {
    private final AsyncDataProducer producer;
    private final List<Subscriber> subscribers;

    Route(AsyncDataProducer producer, List<Subscriber> subscribers) {
        this.producer = producer;
        this.subscribers = subscribers;
    }

    public void remove() {
        producer.subscribers.removeAll(subscribers);
    }
}
