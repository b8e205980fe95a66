// Stand-in for the media library's segment index: counts, offsets and durations of segments.
package widget;

public interface TimeOffsets {
    long getAdjustment(long index);

    long getCount(long first, long second);

    long getOffset(long first, long second);

    long getSize(long index);

    long getDuration(long index, long totalDuration);

    long getFirstIndex();

    long getUnsetTime(long first, long second);

    boolean isReady();

    long getStartOffset(long first, long second);
}
