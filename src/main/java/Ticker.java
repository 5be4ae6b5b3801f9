/*
 * Runs a TickTask on a java.util.Timer every 500 ms. start toggles: it stops a running ticker, or
 * else stores the level and schedules ticks from now. TickTask reads level and count through the
 * static accessors.
 */
import java.util.Timer;

public final class Ticker {
    public boolean running = false;

    private Timer timer;
    private TickTask task;
    private int period = 500;
    private int count = 1;
    private byte level;

    public Ticker(int first, int second) {
    }

    public final void start(byte level) {
        if (running) {
            stop();
        } else {
            this.level = level;
            timer = new Timer();
            task = new TickTask(this);
            timer.schedule(task, 0L, period);
            running = true;
        }
    }

    /**
     * Must follow a start, which creates the timer and the task.
     */
    public final void stop() {
        task.cancel();
        timer.cancel();
        running = false;
    }

    static byte getLevel(Ticker ticker) {
        return ticker.level;
    }

    static int getCount(Ticker ticker) {
        return ticker.count;
    }
}
