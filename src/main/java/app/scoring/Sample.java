/*
 * Stores the timestamps array exactly as the constructor receives it.
 */
package app.scoring;

/** One sensor sample; addSample keys it by its first timestamp. */
public class Sample {
    public long[] timestamps;

    public Sample(long... timestamps) {
        this.timestamps = timestamps;
    }
}
