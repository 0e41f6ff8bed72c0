package backends;

import android.content.Context;

import com.google.android.datatransport.runtime.time.Clock;

/**
 * A context with a wall clock and a monotonic clock.
 */
public final class ContextHolder {
    public final Context context;
    public final Clock wallClock;
    public final Clock monotonicClock;

    public ContextHolder(Context context, Clock wallClock, Clock monotonicClock) {
        this.context = context;
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
    }
}
