import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    public final void play(String file)
    {
        try
        {
            // A missing resource or an unsupported format is ignored, so playback never stops the
            // game.
            final InputStream input = getClass().getResourceAsStream(file);
            final Player player = Manager.createPlayer(input, "audio/x-wav");
            player.start();
        }
        catch (Exception ex)
        {
        }
    }
}
