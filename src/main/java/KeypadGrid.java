/*
 * Lays out a 3 by 4 touch keypad in the lower half of the screen. It turns a touch into a key code
 * and paints each cell's label, row by row, from one of two 12-entry label tables. keyAt records
 * the touched cell, and the next paintKeys fills that cell.
 */
import javax.microedition.lcdui.Graphics;

public final class KeypadGrid {
   private static final int[][] groupsDefault = new int[][]{{160, 158, 159, 188, 152}, {190, 191, 192}, {193, 194, 195}, {196, 197, 198}, {199, 200, 201}, {202, 203, 204}, {205, 206, 207, 208}, {209, 210, 211}, {212, 213, 214, 215}, {186, 159, 159}, new int[0], {163, 164, 165}};
   private static final int[][] groupsAlt = new int[][]{{163}, {164}, {165}, {166}, {167}, {168}, {169}, {170}, {171}, {159, 159, 186}, {162}, new int[0]};
   private int[][] layout;
   private Graphics graphics;
   private ClipRect area;
   private int rowHeight;
   private int colWidth;
   private int selectedIndex = -1;

   public final int keyAt(int x, int y) {
      int dx = x - this.area.getX();
      int dy = y - this.area.getY();
      // Column plus three per row, offset from 49: column 1 of row 2 gives 49 + 1 + 6 = 56, the
      // code for '8'.
      int key = 1 + dx / this.colWidth + dy / this.rowHeight * 3 + 48;
      this.selectedIndex = key - 49;
      // the last row maps to '*', '0' and '#'
      if (key == 58) {
         key = 42;
      }

      if (key == 59) {
         key = 48;
      }

      if (key == 60) {
         key = 35;
      }

      return key;
   }

   public KeypadGrid(Graphics graphics, int variant) {
      this.graphics = graphics;
      // Starts at half the screen height and ends topMargin above the bottom; cell sizes use
      // integer division.
      this.area = new ClipRect(Theme.leftMargin, MainCanvas.screenHeight / 2, Theme.panelWidth + Theme.gap, MainCanvas.screenHeight / 2 - Theme.topMargin);
      this.colWidth = this.area.getWidth() / 3;
      this.rowHeight = this.area.getHeight() / 4;
      switch(variant) {
      case 0:
         this.layout = groupsDefault;
         return;
      case 1:
         this.layout = groupsAlt;
      // Any other variant leaves layout unset.
      default:
      }
   }

   public final void paintKeys() {
      this.graphics.setColor(Theme.sampledColor);
      this.graphics.fillRect(this.area.getX(), this.area.getY(), this.area.getWidth(), this.area.getHeight());
      this.graphics.setColor(Theme.highlightColor);

      for(int row = 0; row < 4; ++row) {
         for(int column = 0; column < 3; ++column) {
            // Only the cell that matches selectedIndex is filled, and the initial -1 matches none.
            MainCanvas.layout.drawBoxedText(this.graphics, this.layout[row * 3 + column], this.area.getX() + column * this.colWidth, this.area.getY() + row * this.rowHeight, this.colWidth, this.rowHeight, row * 3 + column == this.selectedIndex);
         }
      }

   }
}
