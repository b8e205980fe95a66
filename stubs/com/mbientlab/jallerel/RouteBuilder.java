// Stand-in for the board SDK's route builder: configures a route from its source.
package com.mbientlab.jallerel;

public interface RouteBuilder {
    void configure(RouteComponent source);
}
