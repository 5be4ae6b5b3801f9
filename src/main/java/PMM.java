/*
 * MIDlet entry point that keeps the display, itself and the single MainCanvas in statics for other
 * classes. startApp creates the canvas once and starts its thread only on the first call;
 * destroyApp clears the statics and reports destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMM extends MIDlet {
    static MainCanvas game;
    static PMM instance = null;
    static Display display;
    private boolean started;

    public PMM()
    {
        game = null;
        display = Display.getDisplay(this);
        instance = this;
    }

    public void startApp()
    {
        if (game == null)
        {
            game = new MainCanvas();
        }
        if (!started)
        {
            new Thread(game).start();
            started = true;
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        game = null;
        instance = null;
        notifyDestroyed();
    }
}
