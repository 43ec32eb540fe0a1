// Stand-in for the platform's metrics helper: timing contexts usable in try-with-resources.
package com.daltetra.dip;

import com.codahale.metrics.Timer;

public class DSSMetrics {

    public static TimeCtx timeCtx(Timer timer) {
        return new TimeCtx(timer.time());
    }

    /** Stops the wrapped timer context on close; never throws a checked exception. */
    public static class TimeCtx implements AutoCloseable {
        private final Timer.Context ctx;

        TimeCtx(Timer.Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void close() {
            ctx.stop();
        }
    }
}
