import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
    public final void play(String file)
    {
        try
        {
            // A missing resource or an unsupported format is ignored, so playback never stops the
            // game.
            final InputStream input = getClass().getResourceAsStream(file);
            final Player player = Manager.createPlayer(input, "audio/x-wav");
            player.addPlayerListener(this);
            player.start();
        }
        catch (Exception ex)
        {
        }
    }

    // A sound that has ended is closed, which releases its player and the stream it reads.
    public final void playerUpdate(Player player, String event, Object data)
    {
        if (PlayerListener.END_OF_MEDIA.equals(event))
        {
            player.close();
        }
    }
}
