// Stand-in for the board SDK's acceleration sample, in g.
package com.mbientlab.jallerel.data;

public class Acceleration {
    private final float x, y, z;

    public Acceleration(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float x() { return x; }

    public float y() { return y; }

    public float z() { return z; }
}
