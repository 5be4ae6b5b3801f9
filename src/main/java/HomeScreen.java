/*
 * Shows a menu list in a panel half the screen size, centred by a quarter-screen origin, and hands
 * the chosen item's position to the reader as a command; back resumes the reader, and errors from
 * the command are ignored.
 */
import javax.microedition.lcdui.Graphics;

public final class HomeScreen extends ListScreen
{
    public HomeScreen(Graphics gfx)
    {
        super(gfx);
        contentWidth = MainCanvas.screenWidth / 2;
        contentHeight = MainCanvas.screenHeight / 2;
        originX = MainCanvas.screenWidth / 4;
        originY = MainCanvas.screenHeight / 4;
    }

    public final void showScreen()
    {
        MainCanvas.setScreen(9);
        paintMenu();
    }

    final void onConfirm()
    {
        stopAnimator();
        try
        {
            MainCanvas.reader.handleCommand(items[selected].position);
        }
        catch (Exception ex)
        {
        }
    }

    final void onBack()
    {
        MainCanvas.reader.resume();
    }
}
