// Stand-in for the board SDK's quaternion sample.
package com.mbientlab.jallerel.data;

public class Quaternion {
    private final float w, x, y, z;

    public Quaternion(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float w() { return w; }

    public float x() { return x; }

    public float y() { return y; }

    public float z() { return z; }
}
