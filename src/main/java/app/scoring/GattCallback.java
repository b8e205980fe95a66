package app.scoring;

/** One sensor sample; addSample keys it by its first timestamp. */
public class GattCallback {
    public long[] timestamps;

    public GattCallback(long... timestamps) {
        this.timestamps = timestamps;
    }
}
