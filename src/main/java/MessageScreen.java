/*
 * Full-screen canvas that shows a glyph-code message in a rounded panel over the scaled
 * background. show stores the message, makes this canvas current and forces an immediate paint.
 * When dismissable, any key or touch returns the display to PMM.game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageScreen extends Canvas {
   private int[] items;
   private Image background;
   private boolean dismissable;

   public MessageScreen() {
      this.setFullScreenMode(true);
      this.background = Image.createImage(MainCanvas.getBackImage());
   }

   protected final void paint(Graphics graphics) {
      // The border is 1/50 of the width, e.g. 4 pixels at 240, and it frames a panel over the
      // middle half of the screen.
      int border = MainCanvas.screenWidth / 50;
      graphics.drawImage(GestureDetector.scaleImage(this.background, MainCanvas.screenWidth, MainCanvas.screenHeight, true, true), 0, 0, 0);
      graphics.setColor(Theme.highlightColor);
      graphics.fillRoundRect(MainCanvas.screenWidth / 4 - border, MainCanvas.screenHeight / 4 - border, MainCanvas.screenWidth / 2 + border * 2, MainCanvas.screenHeight / 2 + border * 2, border, border);
      graphics.setColor(Theme.sampledColor);
      graphics.fillRoundRect(MainCanvas.screenWidth / 4, MainCanvas.screenHeight / 4, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, border, border);
      // items must be set by show before any paint.
      MainCanvas.layout.drawWrappedText(graphics, this.items, this.items.length, MainCanvas.screenWidth / 4, MainCanvas.screenHeight / 4, MainCanvas.screenWidth / 2);
   }

   public final void show(int[] items, boolean dismissable) {
      this.items = items;
      this.dismissable = dismissable;
      PMM.display.setCurrent(this);
      this.repaint();
      // Waits for the paint so the message is on screen before returning.
      this.serviceRepaints();
   }

   public static void returnToMenu() {
      PMM.display.setCurrent(PMM.game);
   }

   protected final void keyPressed(int keyCode) {
      if (this.dismissable) {
         PMM.display.setCurrent(PMM.game);
      }

   }

   protected final void pointerPressed(int x, int y) {
      if (this.dismissable) {
         PMM.display.setCurrent(PMM.game);
      }

   }
}
