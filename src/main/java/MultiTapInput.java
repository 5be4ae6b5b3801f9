/*
 * Multi-tap text entry for a search query: each number key, with '#' as an eleventh, cycles
 * through its own row of glyph codes, and the chosen glyph goes into the shared codes buffer.
 * handleKey updates that buffer and two off-screen strips, the candidate row in textImage and the
 * typed text in bufferImage. redraw puts these on screen with the title, prompt, soft keys and, on
 * pointer devices, a keypad grid. pushCode adjusts neighbouring codes by their classifyCode
 * classes and recomputes whether the buffer is full. The soft keys either leave for the screen
 * chosen by mode or pass the codes to the reader's search.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MultiTapInput
{
    private Image textImage;
    private Image bufferImage;
    private Graphics graphics;
    private Graphics textGraphics;
    private Graphics bufferGraphics;
    private int index;
    private int lastKey;
    private int repeatCount;
    /**
     * handleKey reads it but never sets it; only markActivity and handlePointer do. A press of the
     * same key within 1000 ms of it cycles that key's glyphs instead of starting a new character.
     */
    private long lastKeyTime;
    /**
     * Static, so typed text and position outlive instances and setMode calls; position is the
     * index of the last code, -1 when empty.
     */
    private static int[] codes = new int[30];
    private static int position = -1;
    private static int[][] keyChars;
    /**
     * Highest valid repeat index for each row of keyChars, one less than the row length.
     */
    private static int[] keyCharCounts;
    private static int panelWidth = 128;
    private boolean full;
    private KeypadGrid keypad;
    private boolean hasKeypad;
    private int mode;

    public MultiTapInput(Graphics gfx)
    {
        lastKey = 0;
        repeatCount = 0;
        full = false;
        hasKeypad = true;
        this.graphics = gfx;
        // Both strips are one text line high and span the screen between the left and right
        // margins.
        panelWidth = MainCanvas.screenWidth - 2 * Theme.leftMargin;
        textImage = Image.createImage(panelWidth, MainCanvas.layout.lineHeight);
        textGraphics = textImage.getGraphics();
        bufferImage = Image.createImage(panelWidth, MainCanvas.layout.lineHeight);
        bufferGraphics = bufferImage.getGraphics();
        // Assigns as well as tests, so the on-screen keypad exists only when the device reports
        // pointer support, and hasKeypad mirrors that.
        if ((hasKeypad = PMM.game.hasPointerEvents()))
        {
            keypad = new KeypadGrid(this.graphics, 0);
        }
    }

    private void redraw()
    {
        graphics.drawImage(Theme.bannerImage, 0, 0, 0);
        graphics.drawImage(textImage, Theme.leftMargin, Theme.topMargin, 0);
        graphics.drawImage(bufferImage, Theme.leftMargin, Theme.topMargin + textImage.getHeight(), 0);
        graphics.setColor(Theme.highlightColor);
        graphics.setStrokeStyle(0);
        graphics.drawRect(Theme.leftMargin, Theme.topMargin + textImage.getHeight(), panelWidth, MainCanvas.layout.lineHeight);
        MainCanvas.layout.drawWrappedText(graphics, StringTable.searchPrompt, StringTable.searchPrompt.length, Theme.leftMargin, Theme.topMargin + 2 * textImage.getHeight(), panelWidth);
        MainCanvas.layout.drawAlignedText(graphics, StringTable.searchTitle, StringTable.searchTitle.length - 1, Theme.topMargin, 0, MainCanvas.screenWidth - 2 * Theme.topMargin, 0, false);
        MenuScreen.drawSoftKeys(graphics, 0, 2);
        if (hasKeypad)
        {
            keypad.paintKeys();
        }
        PMM.game.repaint();
    }

    /**
     * Code 256 matches neither pushCode branch, so this only clears the buffer strip and redraws
     * it from the existing codes.
     */
    public final void setMode(int mode)
    {
        MainCanvas.setScreen(3);
        this.mode = mode;
        textGraphics.setColor(Theme.sampledColor);
        textGraphics.fillRect(0, 0, panelWidth, textImage.getHeight());
        bufferGraphics.setColor(Theme.sampledColor);
        bufferGraphics.fillRect(0, 0, panelWidth, bufferImage.getHeight());
        pushCode(256);
        redraw();
    }

    static
    {
        keyChars = new int[][] {
                {151, 156, 181}, {160, 158, 159, 188, 152, 184, 189, 172, 2, 161, 154, 155, 180}, {190, 191, 192}, {193, 194, 195}, {196, 197, 198}, {199, 200, 201}, {202, 203, 204},
                {205, 206, 207, 208}, {209, 210, 211}, {212, 213, 214, 215}, {162, 163, 164, 165, 166, 167, 168, 169, 170, 171}
        };
        keyCharCounts = new int[] {
                2, 12, 2, 2, 2, 2, 2, 3, 2, 3, 9
        };
    }

    static int classifyCode(int n)
    {
        if (n <= 4 | n >= 151)
        {
            return 1;
        }
        switch (n)
        {
            case 51:
            case 52:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 149:
            case 150:
            case 117:
            case 118:
            case 119:
            case 120:
                return 2;
            default:
                return 4;
        }
    }

    /**
     * Codes below 255 overwrite the entry at position and may adjust it together with its
     * predecessor. 255 signals that position has just moved back, and may undo that adjustment on
     * the new last code. Example: a class 4 code 21 followed by a class 2 code becomes 23, since
     * (21+1)%4 is 2; deleting the follower turns 23 back into 21 because (23+1)%4 is 0.
     */
    private void pushCode(int code)
    {
        if (code < 255)
        {
            codes[position] = code;
            if (position > 0)
            {
                int previous = codes[position - 1];
                int current = codes[position];
                if (classifyCode(current) > 1 && classifyCode(previous) == 4)
                {
                    // When the previous code is class 4 with (previous+1)%4 of 2 or 3, both codes
                    // step up (previous by 2, current by 1); otherwise an odd current code is
                    // bumped to the next even value.
                    if ((previous + 1) % 4 > 1)
                    {
                        previous += 2;
                        ++current;
                    }
                    else if (current % 2 == 1)
                    {
                        ++current;
                    }
                }
                codes[position - 1] = previous;
                codes[position] = current;
            }
        }
        else if (code == 255 && position >= 0)
        {
            index = codes[position];
            if (classifyCode(index) == 4)
            {
                if ((index + 1) % 4 < 2)
                {
                    codes[position] -= 2;
                }
            }
        }
        bufferGraphics.setColor(Theme.sampledColor);
        bufferGraphics.fillRect(0, 0, panelWidth, bufferImage.getHeight());
        // The buffer counts as full once drawAlignedText reports overflow or position passes 28, which
        // keeps position inside the 30-entry array.
        full = (MainCanvas.layout.drawAlignedText(bufferGraphics, codes, position, 0, 0, panelWidth, 0, false) | position > 28);
    }

    /**
     * '#' becomes 58, so codes 48..58 index keyChars rows 0..10.
     */
    public final void handleKey(int keyCode, int gameAction)
    {
        if (keyCode == Canvas.KEY_POUND)
        {
            keyCode = 58;
        }
        if (keyCode > 47 && keyCode < 59)
        {
            // A different key, or a pause of over a second, starts a new character: position
            // advances unless the buffer is full, and the test below then takes the key with
            // repeatCount 0.
            if (lastKeyTime < System.currentTimeMillis() - 1000L | lastKey != keyCode)
            {
                lastKey = 0;
                repeatCount = 0;
                if (!full)
                {
                    ++position;
                }
            }
            if (lastKey == keyCode)
            {
                // The same key again steps to its next glyph and wraps to the first after the
                // last; e.g. key 7 cycles indexes 0..3.
                if (++repeatCount > keyCharCounts[keyCode - Canvas.KEY_NUM0])
                {
                    repeatCount = 0;
                }
            }
            else
            {
                repeatCount = 0;
                lastKey = keyCode;
            }
            // When full, nothing is drawn or stored, so extra keys are dropped.
            if (!full)
            {
                // The whole row is redrawn with the current glyph's cell highlighted and a 2 px
                // gap after each glyph, and the chosen glyph replaces the code at position.
                final int row = keyCode - Canvas.KEY_NUM0;
                textGraphics.setColor(Theme.sampledColor);
                textGraphics.fillRect(0, 0, panelWidth, textImage.getHeight());
                int x = 0;
                for (index = 0; index <= keyCharCounts[row]; ++index)
                {
                    final short glyphWidth = MainCanvas.layout.glyphWidths[keyChars[row][index]];
                    if (index == repeatCount)
                    {
                        textGraphics.setColor(Theme.sampledColor + Theme.highlightColor);
                        textGraphics.fillRect(x, 0, glyphWidth, textImage.getHeight());
                        textGraphics.setColor(Theme.sampledColor);
                    }
                    MainCanvas.layout.drawGlyph(textGraphics, keyChars[row][index], x, 0);
                    x += glyphWidth + 2;
                }
                pushCode(keyChars[row][repeatCount]);
                redraw();
            }
        }
        else if (keyCode != -8 && gameAction != Canvas.RIGHT && keyCode != Canvas.KEY_STAR)
        {
            // Here the right soft key or fire searches, while the left soft key or any other code
            // below -5 leaves.
            if (MenuScreen.isRightSoftKey(keyCode) | gameAction == Canvas.FIRE)
            {
                performAction(1);
                return;
            }
            if (MenuScreen.isLeftSoftKey(keyCode) | keyCode < -5)
            {
                performAction(0);
                return;
            }
        }
        else
        {
            // Code -8, the RIGHT game action and '*' delete the last code; repeat state is reset
            // so the next key starts a new character.
            repeatCount = 0;
            lastKey = keyCode;
            if (position >= 0)
            {
                --position;
                pushCode(255);
            }
        }
        redraw();
    }

    public final void markActivity()
    {
        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Action 0 returns to the main menu for mode 0 or to the reader for mode 1. Action 1 searches
     * only when at least two codes are present and passes their count. Other values, such as -1
     * and 2 from regionAt, do nothing.
     */
    private void performAction(int action)
    {
        if (action == 0)
        {
            switch (mode)
            {
                case 0:
                    MainCanvas.mainMenu.refresh();
                    return;
                case 1:
                    MainCanvas.reader.refresh();
                    return;
            }
            return;
        }
        else if (action == 1)
        {
            if (position > 0)
            {
                try
                {
                    MainCanvas.reader.startSearch(codes, position + 1, mode);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Only type 1 events count. The keypad maps the point to a key code, which goes through
     * handleKey. The timestamp is set after that, so a second tap on the same key within a second
     * cycles its glyphs. The same point is then checked against the bottom soft-key regions.
     */
    public final void handlePointer(int type, int x, int y)
    {
        if (type == 1)
        {
            handleKey(keypad.keyAt(x, y), 0);
            lastKeyTime = System.currentTimeMillis();
            performAction(MenuScreen.regionAt(x, y));
        }
    }
}
