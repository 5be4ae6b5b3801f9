/*
 * Collects a number, capped at MainCanvas.chapterCount, from number keys or an on-screen keypad.
 * It draws the prompt, value box, soft keys and keypad onto the shared canvas graphics and then
 * repaints PMM.game. setMode must be called first: it stores which screen cancel refreshes and
 * switches MainCanvas to screen 6. Submitting opens the reader at the typed value.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class NumberInputScreen {
   private int value = 0;
   private Graphics canvasGraphics;
   private int labelY;
   private int lineHeight;
   private int maxWidth;
   private boolean clamped = false;
   private KeypadGrid keypad;
   private boolean hasKeypad = true;
   private int mode;

   public NumberInputScreen(Graphics graphics) {
      this.canvasGraphics = graphics;
      this.lineHeight = Font.getDefaultFont().getHeight();
      this.maxWidth = MainCanvas.screenWidth - 2 * Theme.leftMargin;
      this.hasKeypad = PMM.game.hasPointerEvents();
      if (this.hasKeypad) {
         this.keypad = new KeypadGrid(this.canvasGraphics, 1);
      }

   }

   private void render() {
      this.canvasGraphics.drawImage(Theme.bannerImage, 0, 0, 0);
      // The value box sits 10 pixels below the wrapped prompt, whose height drawWrappedText
      // returns.
      this.labelY = 10 + Theme.topMargin + MainCanvas.layout.drawWrappedText(this.canvasGraphics, StringTable.numberPrompt, StringTable.numberPrompt.length, Theme.leftMargin, Theme.topMargin, this.maxWidth);
      int textWidth = this.canvasGraphics.getFont().stringWidth(" " + this.value);
      this.canvasGraphics.setColor(Theme.highlightColor);
      this.canvasGraphics.setStrokeStyle(0);
      // An 80 pixel box centred on screen, with the value text centred inside it.
      this.canvasGraphics.drawRect((MainCanvas.screenWidth - 80) / 2, this.labelY, 80, this.lineHeight);
      this.canvasGraphics.setColor(0);
      this.canvasGraphics.drawString(" " + this.value, (MainCanvas.screenWidth - textWidth) / 2, this.labelY, 0);
      MenuScreen.drawSoftKeys(this.canvasGraphics, 0, 3);
      if (this.hasKeypad) {
         this.keypad.paintKeys();
      }

      PMM.game.repaint();
   }

   public final void setMode(int mode) {
      this.mode = mode;
      MainCanvas.setScreen(6);
      this.render();
   }

   public final void handleKey(int keyCode, int action) {
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
         if (this.clamped) {
            this.value = 0;
            this.clamped = false;
         }

         this.value = 10 * this.value + (keyCode - Canvas.KEY_NUM0);
      } else if (keyCode == -8 | action == Canvas.LEFT | keyCode == Canvas.KEY_STAR) {
         this.value /= 10;
      } else {
         if (MenuScreen.isRightSoftKey(keyCode) | action == Canvas.FIRE) {
            this.performAction(1);
            return;
         }

         if (MenuScreen.isLeftSoftKey(keyCode) | keyCode < -5) {
            this.performAction(0);
            return;
         }
      }

      // Caps input at chapterCount and remembers that the value was cut.
      if (this.value > MainCanvas.chapterCount) {
         // With chapterCount 12, typing 1 then 5 gives 15, which is cut to 12; the clamped flag
         // makes the next digit, say 3, start over at 3 instead of giving 123.
         this.value = MainCanvas.chapterCount;
         this.clamped = true;
      }

      this.render();
   }

   public final void handlePointer(int type, int x, int y) {
      if (type == 1) {
         // Each press is first fed to the keypad as a key and then checked against the soft-key
         // regions.
         this.handleKey(this.keypad.keyAt(x, y), 0);
         this.performAction(MenuScreen.regionAt(x, y));
      }

   }

   /**
    * Action 0 cancels according to mode and action 1 submits the value to the reader.
    */
   private void performAction(int action) {
      // Any action other than 0 or 1 does nothing.
      if (action == 0) {
         switch (this.mode) {
            case 0:
               MainCanvas.mainMenu.refresh();
               return;
            case 1:
               MainCanvas.reader.refresh();
            default:
         }
      } else {
         if (action == 1) {
            MainCanvas.reader.open(this.value, 0, 0, 10);
         }
      }
   }
}
