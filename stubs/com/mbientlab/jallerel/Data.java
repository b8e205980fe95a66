// Stand-in for the board SDK's sample: the board time it was taken and its value.
package com.mbientlab.jallerel;

import java.util.Calendar;

public class Data {
    private final long timeMs;
    private final Object value;

    public Data(long timeMs, Object value) {
        this.timeMs = timeMs;
        this.value = value;
    }

    public Calendar timestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        return calendar;
    }

    public <T> T value(Class<T> type) {
        return type.cast(value);
    }
}
