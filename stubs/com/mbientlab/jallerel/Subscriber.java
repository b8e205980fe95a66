// Stand-in for the board SDK's subscriber: receives each sample that reaches its route.
package com.mbientlab.jallerel;

public interface Subscriber {
    void apply(Data data);
}
