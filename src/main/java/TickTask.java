/*
 * Timer task that scrolls the reader on each tick after the first: down by the owner's count when
 * its level is 0, otherwise up. The first run only counts.
 */
import java.util.TimerTask;

final class TickTask extends TimerTask
{
    private final Ticker owner;
    private int ticks;

    public TickTask(Ticker owner)
    {
        this.owner = owner;
        ticks = 0;
    }

    public final void run()
    {
        if (ticks > 0)
        {
            final int level = Ticker.getLevel(owner);
            if (level == 0)
            {
                MainCanvas.reader.lineDown(Ticker.getCount(owner));
            }
            else
            {
                MainCanvas.reader.lineUp(Ticker.getCount(owner));
            }
        }
        ++ticks;
    }
}
