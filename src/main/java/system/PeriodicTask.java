/*
 * Runs one Runnable on the main-thread handler that reposts itself, so ticks never overlap.
 * start() sets finishTime from the uptime clock before the first post.
 */
package system;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * After delay, calls onTick every interval on the main thread until duration has passed since start(),
 * then onFinish. cancel() stops it with no onFinish.
 */
public abstract class PeriodicTask {
    private final long delay, interval, duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long finishTime;
    private boolean cancelled;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The deadline is checked before onTick, so a run at or past finishTime finishes
            // instead of ticking. A delay at or over duration gives no tick at all.
            if (SystemClock.uptimeMillis() >= finishTime) {
                onFinish();
                return;
            }
            onTick();
            // onTick may call cancel() while this run is executing, when removeCallbacks has
            // nothing queued to remove; the flag stops the repost.
            if (!cancelled) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public PeriodicTask(long delay, long interval, long duration) {
        this.delay = delay;
        this.interval = interval;
        this.duration = duration;
    }

    public abstract void onTick();

    public abstract void onFinish();

    public void start() {
        cancelled = false;
        finishTime = SystemClock.uptimeMillis() + duration;
        handler.postDelayed(tick, delay);
    }

    public void cancel() {
        cancelled = true;
        handler.removeCallbacks(tick);
    }
}
