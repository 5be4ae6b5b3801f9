import java.util.Timer;
import java.util.TimerTask;

/**
 * Closes the application once the delay has passed; a second toggle before then cancels it.
 */
public final class RepeatTimer {
    private final int delay;
    private Timer timer;

    public RepeatTimer(int delay) {
        this.delay = delay;
    }

    /**
     * The first call arms the timer and the next one disarms it, so calls alternate; the delay is
     * in milliseconds.
     */
    public final void toggle() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            return;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                PMM.instance.destroyApp(true);
            }
        }, delay);
    }
}
