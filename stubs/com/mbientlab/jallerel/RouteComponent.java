// Stand-in for the board SDK's route component: the data source of a route.
package com.mbientlab.jallerel;

public interface RouteComponent {
    void stream(Subscriber subscriber);
}
