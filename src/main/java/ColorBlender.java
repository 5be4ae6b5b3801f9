/*
 * Loads one chapter resource into a byte array, breaks it into rows that fit the text area, and
 * draws those rows as bitmap-font glyphs, with embedded pictures, justified lines, a title band, a
 * centred chapter number and a scroll bar. Data flows from open, restoreState or a chapter change
 * into loadChapter, then into layoutPage, which fills rowOffsetTable and picks startPos, then into
 * drawPage and drawRows, which paint from startPos. Search highlight, selection and findRow all
 * use one counter scale, a blob index plus one. layoutPage must run after each new blob and before
 * drawRows reads the table. The key and pointer handlers move startPos or switch modes and then
 * redraw, and the chapter and offset are kept in the "Position" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ColorBlender
{
  private Graphics graphics;

  // Soft key menu types
  private int leftSoftKey;
  private int rightSoftKey;
  /**
   * Chooses where goBack leaves to: 2 shows the chapter index, 6 calls selectIndex(1), and any
   * other value refreshes the main menu.
   */
  private int returnScreen;

  // Text layout and rendering
  BitmapFont font;
  private Ticker animationTicker;
  private FrameTimer frameTimer;

  // Line rendering buffer
  private int[] lineBuffer;

  // Chapter data
  private byte[] blob;
  /**
   * Left open after loadChapter and closed only when the next chapter is loaded.
   */
  private InputStream chapterStream;
  private InputStream searchStream;
  /**
   * Blob index of the first glyph shown. layoutPage turns it into startPos, drawRows updates it
   * from the top row, and savePage stores it.
   */
  private int offset;
  private int chapter;
  /**
   * Number of the chapter resource being searched, which can differ from chapter; drawProgress
   * also scales its bar by it.
   */
  private int part;

  // Display and scrolling
  private int visibleRows;
  /**
   * Entries 1 to rowCount - 1 hold each row's start index in blob, and entry 0 is unused. A
   * negative entry marks a row that continues a picture, stored as -(picture * 1000 + pixel
   * offset). Entry rowCount holds blob.length - 1 as an end marker.
   */
  private int[] rowOffsetTable;
  private int rowCount;
  private int currentRow;
  /**
   * Row shown at the top of the area, kept at 1 or more and no higher than rowCount - visibleRows.
   */
  private int startPos;

  private RecordStore positionStore;

  // Layout geometry
  private int areaWidth;
  private int areaHeight;
  private int viewWidth;
  private int viewHeight;

  // Line layout
  private int lineWidth;
  private int lineX;
  private int lineY;
  private int lineChars;
  /**
   * Read cursor into blob, shared by layoutPage and drawRows.
   */
  private int scriptContent;
  private int glyphStart;
  private int lineBreak;
  private int spaceStep;
  private int spaceRemainder;
  private int currentChar;
  private int lineCols;
  /**
   * Reused by several methods as a loop counter, a drawn height and a row index.
   */
  private int strY;

  // Search state
  private int[] searchPattern;
  private boolean searchFlag;
  private boolean highlightMatch;
  /**
   * Inside searchText this counts the bytes read from the current part, so after a byte is read it
   * equals that byte's index plus one, the same counter scale drawRows uses.
   */
  private int patternLen;
  private int matchCount;
  /**
   * Bytes read after the first matched byte in the current attempt, including skipped codes and
   * the one extra byte.
   */
  private int readChars;
  /**
   * Number of pattern codes to match; while a match is drawn it briefly holds the highlighted span
   * length.
   */
  private int matchIndex;
  private int soundCounter;

  // Selection state
  private boolean selectingStart;
  private boolean selectingEnd;
  /**
   * Both ends are on the counter scale, so selStart - 1 is the blob index of the first selected
   * glyph.
   */
  private int selStart;
  private int selEnd;
  private int selRow;
  private int selEndRow;

  int zoomLevel;

  private Image backBuffer;
  /**
   * First paragraph of the chapter, indexed by blob position so that slot 0 stays unused; drawn as
   * the title in the top band.
   */
  private int[] lineCodeBuf;
  private int lineCodeCount;

  /**
   * Sets up a reader that draws into g. offset 1 starts at blob index 1, and rowOffsetTable allows
   * up to 4096 rows.
   */
  public ColorBlender(Graphics g)
  {
    searchFlag = false;
    highlightMatch = false;
    selectingEnd = false;
    matchIndex = 0;
    soundCounter = 0;
    lineCodeCount = 0;

    chapterStream = null;

    lineBuffer = new int[128];
    viewWidth = MainCanvas.screenWidth;
    viewHeight = MainCanvas.screenHeight;
    this.graphics = g;
    font = new BitmapFont();
    offset = 1;
    rowOffsetTable = new int[4096];
    animationTicker = new Ticker(500, 1);
    frameTimer = new FrameTimer(graphics, 100, 2, true);
    leftSoftKey = 0;
    rightSoftKey = 10;

    lineCodeBuf = new int[512];
  }

  /**
   * Records the return screen and soft keys, then loads chapter c from its first glyph. Any
   * exception is swallowed, so a failed load leaves the previous blob and rows in place.
   */
  public final void open(int c, int back, int left, int right)
  {
    returnScreen = back;

    leftSoftKey = left;

    rightSoftKey = right;
    try {
	    chapter = c;

	    offset = 1;

	    openChapter(chapter);

    } catch (Exception e) {
    }
  }

  /**
   * Lays out and redraws the current blob at the current offset without reloading it.
   */
  public final void resume()
  {
	MainCanvas.setScreen(1);
    try {
      layoutPage();
    } catch (Exception e) {
    }
  }

  /**
   * The arguments are not used. Chapter and offset come from the "Position" store only when it
   * holds exactly two records, in the order savePage writes them; otherwise chapter 1 is opened at
   * offset 1.
   */
  public final void restoreState(int c, int back, int right)
  {
    returnScreen = 0;
    leftSoftKey = 0;
    rightSoftKey = 10;
    try {

    offset = 1;

    chapter = 1;

    positionStore = FrameTimer.openStore("Position");

    if(FrameTimer.getRecordCount(positionStore) == 2) {
        chapter = Integer.parseInt(FrameTimer.getRecord(positionStore, 1));
        offset = Integer.parseInt(FrameTimer.getRecord(positionStore, 2));
    }

    FrameTimer.closeStore(positionStore);

    openChapter(chapter);
    } catch (Exception e) {
    }
  }

  /**
   * Mixes two packed RGB ints with weight alfa for c1 and 255 - alfa for c2. Red and blue share
   * one multiply under mask 0xff00ff and are shifted back by 8. Green and the top byte are moved
   * down 8 first, and the 0xff00ff00 mask keeps their products' high bytes already in place.
   * Example: c1 0xFF0000, c2 0, alfa 128 gives 255 * 128 >> 8 = 127, so 0x7F0000. Because the
   * weights add to 255, alfa 255 turns 0xFF into 0xFE.
   */
  static public int alphaBlend(int c1, int c2, int alfa)
  {
	  int r1 = alfa & 0xff;
	  int r2 = 255 - r1;
	  return (((c1 & 0xff00ff) * r1 + (c2 & 0xff00ff) * r2) >> 8) & 0xff00ff | (((c1 >>> 8) & 0xff00ff) * r1 + ((c2 >>> 8) & 0xff00ff) * r2) & 0xff00ff00;
  }

  private void drawProgress()
  {
	  if(!highlightMatch)
	  {
	      graphics.drawImage(Theme.sheetImage, (viewWidth - 48) / 2, (viewHeight - 48) / 2, Graphics.TOP | Graphics.LEFT);
	  	graphics.setColor(0);
	      graphics.fillRect((viewWidth - 48) / 2, viewHeight / 2 + 24, 48, 4);
	  }
	graphics.setColor(Theme.highlightColor);
    // The fill is 46 * part / chapterCount pixels inside the 48 px frame: part 3 of 12 gives 11 px.
    // The frame is drawn only before highlightMatch is set, so later calls just extend the fill.
    graphics.fillRect((viewWidth - 48) / 2 + 1, viewHeight / 2 + 25, 46 * part / MainCanvas.chapterCount, 2);

	// serviceRepaints makes the bar appear at once, since searchText keeps running on the same
	// thread.
	PMM.game.repaint();
    PMM.game.serviceRepaints();
  }

  /**
   * Paints the banner and the cached title band, then the chapter number, the soft keys and the
   * text rows. Chapters outside 1 to chapterCount get no number.
   */
  private void drawPage()
  {
	graphics.drawImage(Theme.bannerImage, 0, 0, 0);
	graphics.drawImage(backBuffer, 0, 0, 0);

    if((chapter > 0) && (chapter < MainCanvas.chapterCount + 1))
    {
      int number = chapter;
      lineCols = -1;
      lineWidth = 0;
      // Digits come out lowest first as glyph codes 162 + digit and are reversed afterwards;
      // chapter 47 gives 169, 166, reversed to 166, 169. lineCols ends as the last index, not the
      // count.
      do
      {
        int digit = number % 10 + 162;
        lineBuffer[++lineCols] = digit;
        lineWidth += MainCanvas.layout.glyphWidths[digit];
        number /= 10;
      } while(number != 0);

      StreamUtil.reverseRange(lineBuffer, 0, lineCols);

      // Centres the number across the screen and its line height vertically inside the bottom band
      // of height topMargin.
      lineX = (viewWidth/2) - (lineWidth/2);
      MainCanvas.layout.drawAlignedText(graphics, lineBuffer, lineCols, lineX, viewHeight - Theme.topMargin + (Theme.topMargin - MainCanvas.layout.lineHeight) / 2, lineWidth, 0, false);
  }
    MenuScreen.drawSoftKeys(graphics, leftSoftKey, rightSoftKey);
    drawRows();
  }

  /**
   * Paints visibleRows rows starting at startPos inside the clipped text area. Each row is either
   * a picture slice or a line of glyphs with optional justification and highlighting.
   */
  private void drawRows()
  {
    currentRow = startPos;
    lineY = Theme.topMargin;
    scriptContent = 1;

    graphics.setClip(Theme.leftMargin, Theme.topMargin, areaWidth + Theme.gap, areaHeight);

    graphics.setColor(Theme.sampledColor);
    graphics.fillRect(0, 0, viewWidth, viewHeight);

	// Keeps offset at the top row's start so savePage stores it. A picture continuation row at the
	// top has a negative entry and leaves offset unchanged.
	if (rowOffsetTable[currentRow] > 0)
      offset = scriptContent = rowOffsetTable[currentRow];

    // Set from the row's start index and raised by one before each glyph, so the glyph at blob
    // index i gets counter i + 1.
    int offsetCounter = 1;
    do
    {
      if (rowOffsetTable[currentRow] > 0)
        offsetCounter = scriptContent = rowOffsetTable[currentRow];
      // code 253 embeds an image, negative table entries continue an image over following rows
      if( (253 == (blob[scriptContent] + 256)) | (rowOffsetTable[currentRow] < 0) )
      {
       try
       {
       // A head row reads the picture number from the next byte and draws from the top of the
       // picture. A continuation row decodes its entry instead; -3024 means picture 3 from source
       // y 24.
       if(253 == (blob[scriptContent] + 256))
       {
         final Image image = Image.createImage("/ix/i" + Integer.toString(blob[++scriptContent]) + ".bin");
         glyphStart = image.getHeight();
         // The drawn height is limited to the space left below lineY, and the width to areaWidth,
         // centred.
         strY = glyphStart > areaHeight - lineY + Theme.topMargin ? areaHeight - lineY + Theme.topMargin: glyphStart;

         glyphStart = areaWidth > image.getWidth() ? image.getWidth() : areaWidth;

    	 lineX = (areaWidth - glyphStart) / 2 + Theme.leftMargin + Theme.gap;

         graphics.drawRegion(image, 0, 0, glyphStart, strY, 0, lineX, lineY , 0);
         scriptContent++;
       } else {
          final Image image = Image.createImage("/ix/i" + Integer.toString( - rowOffsetTable[currentRow] / 1000) + ".bin");
          glyphStart = image.getHeight() - (- rowOffsetTable[currentRow] % 1000);
          strY = glyphStart > areaHeight - lineY + Theme.topMargin ? areaHeight - lineY + Theme.topMargin: glyphStart;

          glyphStart = areaWidth > image.getWidth() ? image.getWidth() : areaWidth;

          lineX = (areaWidth - glyphStart) / 2 + Theme.leftMargin + Theme.gap;

          graphics.drawRegion(image, 0, - rowOffsetTable[currentRow] % 1000, glyphStart, strY, 0, lineX, lineY , 0);
       }

       // A picture uses its drawn height divided by the line height, plus one, as rows. For a 50
       // px slice with 12 px lines that is 5 rows, so the continuation rows that follow its head
       // are skipped.
       glyphStart = strY/font.lineHeight + 1;

       currentRow = currentRow + glyphStart;
       lineY = lineY + glyphStart * font.lineHeight;

      } catch (Exception e) {
      }
      }else
      {
    	lineX = Theme.leftMargin;
        lineChars = 0;
        // The row length is the next entry minus this start, which is why layoutPage writes the
        // end marker.
        lineCols = rowOffsetTable[currentRow + 1]-scriptContent;
        lineWidth = spaceStep = spaceRemainder = strY = 0;
        while( lineCols > strY )
        {
        	currentChar = blob[scriptContent++];
         if(currentChar < 0)
        	 currentChar = currentChar + 256;

         // glyph code 151 separates words
         if(currentChar == 151)
        	 lineChars++;

         lineBuffer[strY] = currentChar;
         lineWidth = lineWidth + font.glyphWidths[currentChar];
         strY++;
        }
        // justify the line unless it ends a paragraph
        if (lineChars > 1)
	         if(currentChar != 255)
	         {
			     	// A justified row ends with the separator that layoutPage broke on. Its width
			     	// is dropped, and the spare width is spread over the remaining gaps with the
			     	// remainder going one pixel each to the first gaps. With 9 px spare over 4
			     	// gaps, the first gap gets 3 and the others 2.
			     	lineChars--;
					lineCols--;
					     lineWidth = lineWidth - font.glyphWidths[151];
					     spaceStep = (areaWidth - lineWidth)/lineChars;
					     spaceRemainder = (areaWidth - lineWidth)%lineChars;
	         }

         StreamUtil.reorderLine(lineBuffer, lineBuffer, lineCols);

      strY = 0;

      while( lineCols > strY )
      {
       glyphStart = lineX;
       offsetCounter++;
       lineX += font.glyphWidths[lineBuffer[strY]];

       // No justification is applied while selecting, so glyph positions match adjustSelection,
       // which measures unjustified widths.
       if(!selectingStart & !selectingEnd)
         if(lineBuffer[strY] == 151)
         {
           lineX = lineX + spaceStep;
           if(spaceRemainder-- > 0)
             lineX++;
         }

         // Highlights counters from patternLen to patternLen + matchIndex - 1, but only while the
         // searched part is the chapter on screen.
         if(highlightMatch)
         {
           if( (chapter == part) & (offsetCounter >= patternLen) & (offsetCounter < patternLen + matchIndex) )
           {
              graphics.setColor(Theme.highlightColor);
              graphics.fillRect(glyphStart, lineY, lineX - glyphStart, font.lineHeight);
		   }
         }

         if(selectingStart)
         {
           if(offsetCounter == selStart)
           {
              graphics.setColor(Theme.highlightColor);
              graphics.fillRect(glyphStart, lineY, lineX - glyphStart, font.lineHeight);
		   }
         } else
         if(selectingEnd)
         {
           if((offsetCounter >= selStart) & (offsetCounter <= selEnd))
           {
              graphics.setColor(Theme.highlightColor);
              graphics.fillRect(glyphStart, lineY, lineX - glyphStart, font.lineHeight);
           }
         }

         // lineX already includes any added space, so the glyph is drawn against the right side of
         // its widened cell.
         font.drawGlyph(graphics, lineBuffer[strY], lineX - font.glyphWidths[lineBuffer[strY]], lineY);
         strY++;
      }

      lineY = lineY + font.lineHeight;
      currentRow++;
     }
    } while(currentRow - startPos < visibleRows);

    if (visibleRows < rowCount - 1)
    {
        // Bar size and position are scaled by the number of real rows. With 20 visible rows out of
        // 100 and areaHeight 300, the size is 60, and startPos 41 puts the bar at 40 * 300 / 100 =
        // 120.
        int barSize = visibleRows * areaHeight / (rowCount - 1);
        int barPos = (startPos - 1) * areaHeight / (rowCount - 1);
	      ScrollBar.drawScrollBar(graphics, barSize, barPos);
    }
    graphics.setClip(0, 0, viewWidth, viewHeight);
    PMM.game.repaint();
    // The search highlight shows for this one paint only.
    highlightMatch = false;
  }

  /**
   * Rebuilds the title band, breaks the whole blob into rows by width, reserves rows for pictures,
   * finds the row that holds offset, clamps the view and redraws. It has to run again after any
   * change of chapter, font or area size.
   */
  private void layoutPage() throws IOException
  {
    backBuffer = null;
    backBuffer = Image.createImage(viewWidth, Theme.topMargin);
    backBuffer.getGraphics().drawRegion(Theme.bannerImage, 0, 0, viewWidth, Theme.topMargin, 0, 0, 0, 0);

    areaWidth = Theme.panelWidth;
    areaHeight = Theme.panelHeight;
    visibleRows = areaHeight / font.lineHeight;

    // the first paragraph is also kept as the title line
    boolean save = true;
    // Layout starts at blob index 1, so byte 0 is never shown.
    currentRow = scriptContent = 1;

    byte picture;

    do {
        rowOffsetTable[currentRow++] = scriptContent;
        lineBreak = lineCols = lineWidth = 0;

        do{
         // currentRow was already advanced, so currentRow - 1 is the row being filled. Bytes read
         // again after a rewind can match once more, and then the later row wins.
         if( scriptContent == offset ) startPos = currentRow - 1;

         lineCols++;
         currentChar = blob[scriptContent++];
         if(currentChar < 0)
        	 currentChar = currentChar + 256;

            if (save) lineCodeBuf[scriptContent-1] = currentChar;

            if(currentChar == 151)
            {
                // Remembers the column of the last word separator, the place to break back to when
                // the row overflows.
                lineBreak = lineCols;
            } else
            if(currentChar == 0xFD)
            {
              // The picture is loaded only for its height. It needs height / lineHeight + 1 rows
              // in total, and each row after the first gets a negative entry with its pixel
              // offset. A 50 px picture with 12 px lines gives entries for offsets 12, 24, 36 and
              // 48.
              picture = blob[scriptContent++];
                        final Image image = Image.createImage("/ix/i" + Integer.toString(picture) + ".bin");
              int imageRows = image.getHeight()/font.lineHeight + 1;
              strY = 1;

              while(strY < imageRows)
              {
                 rowOffsetTable[currentRow++] = -(picture * 1000 + strY * font.lineHeight);
                strY++;
              }
              break;
            }

              lineWidth = lineWidth + font.glyphWidths[currentChar];
            if(areaWidth < lineWidth)
            {
	              // With no separator on the row, only the overflowing glyph is pushed to the next
	              // row. Otherwise the cursor rewinds to just after the separator; with lineCols
	              // 20 and lineBreak 14 it steps back 6 bytes.
	              if(lineBreak == 0)
	                scriptContent--;
	              else
	                scriptContent -= lineCols - lineBreak;
              break;
            }

        } while(currentChar != 0xFF);

        // Copying the title stops at the first paragraph end, or once the cursor has passed index
        // 256, and lineCodeCount takes the last copied index.
        if(currentChar==0xFF|scriptContent>256)
        {
        	if(save)
        		lineCodeCount = scriptContent - 1;
            save = false;
        }

    } while(scriptContent < blob.length - 1);

    rowCount = currentRow;
    // This end marker, the index of the closing 0, lets the last row's length be taken as the next
    // entry minus its own start, the same as for every other row.
    rowOffsetTable[rowCount] = blob.length - 1;

    // visibleRows is limited to the real row count. That keeps rowCount - visibleRows at 1 or
    // more, so clamping startPos never goes below row 1.
    if (rowCount - 1 < visibleRows)
    	visibleRows = rowCount - 1;
    if (startPos + visibleRows > rowCount)
      startPos = rowCount - visibleRows;

    frameTimer.stop();

    // The title is drawn into the cached band. When drawAlignedText returns true, frameTimer is
    // started with the same codes and a one-line clip of the same width.
    if(MainCanvas.layout.drawAlignedText(backBuffer.getGraphics(), lineCodeBuf, lineCodeCount, Theme.topMargin, 0, viewWidth - 2 * Theme.topMargin, 0, true))
    	frameTimer.start(lineCodeBuf, lineCodeCount, new ClipRect(Theme.topMargin, 0, viewWidth - 2 * Theme.topMargin, MainCanvas.layout.lineHeight), 0, Theme.bannerImage);

    drawPage();
  }

  /**
   * Replaces the blob with resource c, sized by available() and read in full, lays it out, and
   * starts that chapter's sound resource.
   */
  private void loadChapter(int c) throws IOException
  {
         chapter = c;

	     if (chapterStream != null)
	     {
	         chapterStream.close();
	         chapterStream = null;
	     }

         chapterStream = this.getClass().getResourceAsStream(MainCanvas.chapterPath + c + ".bin");

         blob = null;

         blob = new byte[chapterStream.available()];

         new DataInputStream(chapterStream).readFully(blob);

         layoutPage();

         SoundPlayer player = new SoundPlayer();
         player.play("/sndx/snd" + c + ".bin");
         soundCounter = 0;
  }

  /**
   * Leaving search or selection mode only resets the soft keys and redraws. Otherwise the position
   * is saved for chapters 1 to chapterCount, the timer stops and the return screen is shown.
   */
  private void goBack ()
  {
        leftSoftKey = 0;
        rightSoftKey = 10;

        if(searchFlag)
        {
          searchFlag=false;
          this.drawPage();
          return;
        }

        if(selectingStart|selectingEnd)
        {
          selectingStart=false;
          selectingEnd=false;
          this.drawPage();
          return;
        }

        if ((chapter > 0) && (chapter <= MainCanvas.chapterCount))
            savePage();

        frameTimer.stop();
        switch (returnScreen)
        {
          case 2:
          {
        	  MainCanvas.chapterIndex.showScreen();
	        break;
          }
          case 6:
          {
            MainCanvas.chapterIndex.selectIndex(1);
            break;
          }
          default:
          {
            MainCanvas.mainMenu.refresh();
            break;
          }
        }
  }

  /**
   * While a search is active the right soft key finds the next match; otherwise search entry is
   * opened in mode 1.
   */
  private void onSelect ()
  {
        if (searchFlag)
            searchText();
        else
        	MainCanvas.searchEntry.setMode(1);
  }

  /**
   * Steps through three states. The first press starts the selection at the top row's first glyph
   * with soft keys 11 and 1. The second press fixes the start and places the end one past it. The
   * third press passes the selected bytes to the dialer.
   */
  private void selectText ()
  {
  if (selectingStart)
  {
      selectingStart = false;
      selectingEnd = true;
      selEnd = selStart + 1;
      selEndRow = selRow;

      new MessageScreen().show(StringTable.selectEndMessage, true);
  } else
  if (selectingEnd)
  {
      // send the selected part
      frameTimer.stop();
      // selStart - 1 turns the counter into a blob index.
      MainCanvas.dialScreen.showDialer(StreamUtil.decodeRange(blob, selStart - 1, selEnd));
      return;
  } else
  {
	   leftSoftKey = 11;
	   rightSoftKey = 1;
       selectingStart = true;
       selStart = rowOffsetTable[startPos] + 1;
       selRow = startPos;

       new MessageScreen().show(StringTable.selectStartMessage, true);
  }
      // Relayout redraws the page with the new soft keys and selection mode.
      try
      {
          layoutPage();
      } catch (IOException e) {
      }
  }

  /**
   * Clears any running search before loading, so the right soft key opens search entry again.
   */
  private void openChapter(int c) throws IOException
  {
    searchFlag = false;
    loadChapter(c);
    MainCanvas.setScreen(1);
  }

  public final void refresh()
  {
    MainCanvas.setScreen(1);
    try {
      layoutPage();
    } catch (IOException e) {
    }
  }

  /**
   * Reads the searched part one byte at a time until the pattern matches, moving through later
   * parts at each 0 byte. A match loads its chapter if needed, scrolls to it and highlights it.
   * searchFlag stays set so the next call continues after that match.
   */
  private void searchText()
  {
    try
    {
      drawProgress();
      highlightMatch = true;
      searchFlag = true;
      do
      {
        currentChar = searchStream.read();
        patternLen++;
        if (currentChar == 0)
        {
          // end of chapter, continue with the next one
          part++;
          if (part <= MainCanvas.chapterCount)
          {
            searchStream.close();
            searchStream = openPart(part);
            drawProgress();
          }
          patternLen = 0;
        } else
        if (currentChar == searchPattern[0])
        {
          matchCount = 0;
          readChars = 0;
          // The bytes after the first matched one are read again unless they hold a match.
          searchStream.mark(Integer.MAX_VALUE);
          while (true)
          {
            currentChar = searchStream.read();
            patternLen++;
            readChars++;
            // codes in these ranges are skipped while matching
            if (currentChar >= 125 && currentChar <= 136 || currentChar >= 85 && currentChar <= 88)
              continue;
            matchCount++;
            // Stops after reading one byte past a full match, or at the first byte that differs.
            if (matchCount >= matchIndex || currentChar != searchPattern[matchCount])
              break;
          }
          // A match is kept when the extra byte read after it ends the chapter.
          if (currentChar == 0 && matchCount < matchIndex)
          {
            part++;
            if (part <= MainCanvas.chapterCount)
            {
              searchStream.close();
              searchStream = openPart(part);
              drawProgress();
            }
            patternLen = 0;
          } else
          if (matchCount == matchIndex)
          {
            // patternLen counts bytes read in the current part, so subtracting readChars gives the
            // counter of the first matched glyph. matchIndex briefly holds the highlight length.
            // Both are restored afterwards, and the next search reads on from the extra byte.
            patternLen -= readChars;
            matchIndex = readChars;
            if (chapter != part)
              loadChapter(part);
            highlightMatch = true;
            // findRow returns the row after the one holding the first match, and updateRow puts
            // that holding row at the top.
            updateRow(findRow(patternLen));
            searchStream.reset();
            searchStream.skip(readChars - 1);
            patternLen += readChars - 1;
            matchIndex = searchPattern.length;
            return;
          } else
          {
            searchStream.reset();
            patternLen -= readChars;
          }
        }
      } while (part <= MainCanvas.chapterCount);
      new MessageScreen().show(StringTable.notFoundMessage, true);
      goBack();
    } catch (Exception e) {
    }
  }

  /**
   * Copies the first length codes of pattern and starts from part 1. Soft keys 5 and 4 let the
   * user go back or find the next match. On the first search searchStream is null, and the
   * exception from close is caught.
   */
  public final void startSearch(int[] pattern, int length, int mode)
  {
    MainCanvas.setScreen(1);
    returnScreen = mode;
    searchPattern = null;
    searchPattern = new int[length];
    System.arraycopy(pattern, 0, searchPattern, 0, length);
    try {
      searchStream.close();
    } catch (Exception e) {
    }
    part = 1;
    patternLen = 0;
    matchIndex = length;
    leftSoftKey = 5;
    rightSoftKey = 4;
    try {
      searchStream = openPart(1);
      searchText();
    } catch (Exception e) {
    }
  }

  // A part is searched from memory, where a partial match that fails can be read again.
  private InputStream openPart(int p) throws IOException
  {
    InputStream in = getClass().getResourceAsStream(MainCanvas.chapterPath + p + ".bin");
    byte[] data = new byte[in.available()];
    new DataInputStream(in).readFully(data);
    in.close();
    return new ByteArrayInputStream(data);
  }

  /**
   * Moves the active end of the selection one counter later, with no bound, and redraws.
   */
  private void growSelection()
  {
    if (selectingStart)
      selStart++;
    else
    if (selectingEnd)
      selEnd++;

    drawRows();
  }

  /**
   * Moves the active end one counter earlier and redraws.
   */
  private void shrinkSelection()
  {
    if (selectingStart)
      selStart--;
    else
    if (selectingEnd)
      selEnd--;

    drawRows();
  }

  // pos is on the counter scale, one past a blob index, so the row that holds it is the one
  // before the row returned.
  private int findRow(int pos)
  {
    // Scans from row 1 until an entry is at least pos or the end marker is reached. Picture
    // continuation entries are negative and are always passed. With rows at 1, 30 and 58, pos 35
    // returns 3.
    strY = 0;
    while( (pos > rowOffsetTable[++strY]) & (strY < rowCount) );

    return strY;
  }

  /**
   * Shows row k - 1 at the top, clamped to the valid range, and records its start as offset.
   */
  private void updateRow(int k)
  {
    startPos = k - 1;
    // startPos is clamped to row 1, as row 0 is unused, and so the last screen stays full.
    if (startPos<=0)
      startPos=1;
    if (startPos+visibleRows>rowCount)
      startPos=rowCount-visibleRows;

    offset = rowOffsetTable[startPos];
    drawRows();
  }

  /**
   * Moves the view rows toward the chapter start, stopping at row 1.
   */
  public final void lineDown(int rows)
  {
      startPos -= rows;
      if (startPos<=0)
    	  startPos=1;
      drawRows();
  }

  /**
   * Moves the view rows toward the chapter end, stopping where the last screen is still full.
   */
  public final void lineUp(int rows)
  {
       startPos += rows;

       if(startPos + visibleRows > rowCount)
      	  startPos=rowCount - visibleRows;

       drawRows();
  }

  /**
   * Turns a tap into a counter. The row comes from y, and the walk goes from that row's start
   * adding unjustified glyph widths until the right edge reaches x. The index after that glyph is
   * its counter. With a left margin of 4, 6 px glyphs and x = 15, it returns start + 2. A tap
   * outside the area returns at unchanged.
   */
  private int adjustSelection (int at, int x, int y)
  {
        if (new ClipRect(Theme.leftMargin, Theme.topMargin, areaWidth, areaHeight).contains(x, y))
        {
        int pos = startPos + ((y - Theme.topMargin) / font.lineHeight);

        at = rowOffsetTable[pos];
        int xl = Theme.leftMargin;
        for(;;)
        {
           int code = blob[at++];
           if(code < 0)
              code = code + 256;

              xl = xl + font.glyphWidths[code];
           if(xl >= x)
              break;
    	}
        }
        return at;
  }

  private void pageUp()
  {
	  lineDown(visibleRows);
  }

  private void pageDown()
  {
    lineUp(visibleRows);
  }

  private void nextChapter()
  {
      if((chapter < MainCanvas.chapterCount) && (chapter >= 0))
      {
        offset = 1;
        try {
        // This loads chapter + 1. The bound keeps it within chapterCount.
        loadChapter(++chapter);
          } catch(Exception e) {
      }
      }
      drawRows();
  }

  /**
   * Loads the previous chapter number from its first glyph whenever chapter is in 1 to
   * chapterCount.
   */
  private void prevChapter()
  {
      if( (chapter > 0) && (chapter <= MainCanvas.chapterCount) )
      {
         offset = 1;
         try{
	      loadChapter(--chapter);
          } catch(Exception e) {
      	}
      }
	  drawRows();
  }

  /**
   * The key tests are separate ifs, so one event can run both an action branch and a key-code
   * branch. The same holds for the returns only in the later branches.
   */
  public final void handleKeyEvent(int keyCode, int action) throws IOException
  {
  	 if(action == Canvas.UP)
  	 {
       if (selectingStart|selectingEnd)
       {
         if(selectingStart)
         {
             // Moving the start up one row subtracts the length of the row above, keeping roughly
             // the same column. The view scrolls once the start row rises above the middle of the
             // screen.
             if (selRow > 0)
             {
               selRow --;
               selStart -= rowOffsetTable[selRow + 1] - rowOffsetTable[selRow];
             }
             if( selRow < startPos + visibleRows / 2 )
                 lineDown(1);
         } else
         if(selectingEnd)
         {
             if (selEndRow > 0)
             {
               selEndRow --;
               selEnd -= rowOffsetTable[selEndRow + 1] - rowOffsetTable[selEndRow];
             }
             // The end scrolls the view only when it comes within two rows of the top.
             if( selEndRow < startPos + 2 )
                lineDown(1);
         }
         drawRows();
       } else {
    	   lineDown(1);
       }
    }
    if(action == Canvas.DOWN)
  	 {
       if (selectingStart|selectingEnd)
       {
         if(selectingStart)
         {
             // Moving down adds the length of the row being left, and stops at the last real row.
             if (selRow < rowCount - 1)
             {
               selRow ++;
               selStart += rowOffsetTable[selRow] - rowOffsetTable[selRow - 1];
             }
             if( selRow > startPos + visibleRows / 2 )
                 lineUp(1);
         } else
         if(selectingEnd)
         {
             if (selEndRow < rowCount - 1)
             {
               selEndRow ++;
               selEnd += rowOffsetTable[selEndRow] - rowOffsetTable[selEndRow - 1];
             }
             if( selEndRow > startPos + visibleRows - 2 )
                 lineUp(1);
         }
         drawRows();
       } else {
    	 lineUp(1);
       }
    }
    if(action == Canvas.RIGHT)
  	 {
       if (selectingStart|selectingEnd)
       {
           growSelection();
       } else {
       nextChapter();
       }
    }
    if(action == Canvas.LEFT)
  	 {
       if (selectingStart|selectingEnd)
       {
           shrinkSelection();
       } else {
       prevChapter();
       }
    }

    if(keyCode == Canvas.KEY_NUM9)
    {
      pageDown();
    }

    if(keyCode == Canvas.KEY_NUM3)
    {
      pageUp();
    }

    if(keyCode == Canvas.KEY_NUM1)
    {
      cycleZoom();
    }

    if(keyCode == Canvas.KEY_NUM7)
    {
        MainCanvas.advanceFrame();
        layoutPage();
    }

    // Saves the current position, then opens the help chapter from its first glyph.
    if(keyCode == Canvas.KEY_NUM0)
    {
        savePage();
      offset = 1;
      loadChapter(MainCanvas.helpChapter);
    }

    if(keyCode == Canvas.KEY_POUND)
    {
      MainCanvas.chapterIndex.selectIndex(1);
      return;
    }

    if(action == Canvas.FIRE)
    {
      if((chapter > 0) && (chapter <= MainCanvas.chapterCount))
        savePage();

      frameTimer.stop();
      MainCanvas.mainMenu.refresh();
      return;
    }

    if(keyCode == Canvas.KEY_STAR | MenuScreen.isRightSoftKey(keyCode))
    {
      handleKey(1);
      return;
    }

    // Key codes below -5 are handled like the left soft key.
    if(MenuScreen.isLeftSoftKey(keyCode) | (keyCode < -5))
    {
      handleKey(0);
      return;
    }
  }

  /**
   * Stores the chapter as record 1 and the offset as record 2. They are updated in place when
   * exactly two records exist and appended otherwise, which is the layout restoreState reads.
   */
  private void savePage()
  {
    positionStore = FrameTimer.openStore("Position");
    if (FrameTimer.getRecordCount(positionStore) == 2) {
        FrameTimer.setRecord(positionStore, Integer.toString(chapter), 1);
        FrameTimer.setRecord(positionStore, Integer.toString(offset), 2);
    } else {
        FrameTimer.addRecord(positionStore, Integer.toString(chapter));
        FrameTimer.addRecord(positionStore, Integer.toString(offset));
    }
    FrameTimer.closeStore(positionStore);
  }

  /**
   * Cycles zoomLevel through 1 to scaleLevel. A new font changes glyph widths and line height, so
   * the rows have to be laid out again.
   */
  private void cycleZoom ()
    {
        if(zoomLevel == MainCanvas.scaleLevel)
          zoomLevel = 1;
        else
          zoomLevel++;
        try {
          visibleRows = font.loadFont(zoomLevel);
          layoutPage();
        } catch (Exception e) {
        }
    }

  /**
   * Command 2 selects text, 3 searches, 4 zooms, 5 advances the frame and relays out, and 6 opens
   * the index. Others only switch the screen.
   */
  public final void handleCommand(int command)
	{
		  MainCanvas.setScreen(1);

		  switch(command)
		  {
			case 2:
			  selectText();
			  return;
		    case 3:
		      onSelect();
			  return;
		    case 4:
				cycleZoom();
				return;
		    case 5:
			  MainCanvas.advanceFrame();
		      try {
		       layoutPage();
		      } catch (IOException e) {
		      }
			  return;
			case 6:
			  MainCanvas.chapterIndex.selectIndex(1);
			  break;
			default:
			  break;
		  }
	}

  /**
   * key 0 acts on the left soft key's meaning and key 1 on the right one's. Left 0, 5 and 11 go
   * back and 7 saves settings. Right 1 selects, 4 searches, 6 exits and 10 opens the popup menu.
   */
  private void handleKey (int key)
  {
      if (key == 0)
      {
          switch (leftSoftKey)
          {
           case 0:
           case 5:
           case 11:
              {
                goBack();
                 break;
              }
           case 7:
              {
                MainCanvas.saveSettings();
                return;
              }
           default:
              break;
          }
          return;
        }
            if (key == 1)
            {
	            switch (rightSoftKey)
	            {
	              case 1:
	                {
	                  selectText();
	                    return;
	                }
	              case 4:
	              {
	                onSelect();
	                break;
	              }
	              case 6:
	              {
	                MainCanvas.exitApp();
	                return;
	              }
	              case 10:
	                  {
	                        frameTimer.stop();
	                      HomeScreen popup = MainCanvas.popupMenu;

                try
                {
                 popup.init = 1;
                 popup.buildItems();
                 popup.itemCount = 5;
                 popup.items = null;
                 // Slot 0 stays empty, and items 1 to 5 take labels 0 to 4 with positions 2 to 6.
                 popup.items = new ScrollBar[popup.itemCount + 1];

                 for(int i = 1; i <= popup.itemCount; i++)
                 {
                       popup.items[i] = new ScrollBar(StringTable.menuLabels[i - 1].length + 1);
                       popup.items[i].buffer = StringTable.menuLabels[i - 1];
                       popup.items[i].position = i + 1;
                 }
                            popup.backgroundImage = null;
                            popup.backgroundImage = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
                            Graphics g = popup.backgroundImage.getGraphics();

                            g.drawImage(MainCanvas.getBackImage(), 0, 0, 0);
                            g.drawRegion(Theme.bannerImage, 0, MainCanvas.screenHeight - Theme.topMargin, MainCanvas.screenWidth, Theme.topMargin, 0, 0, MainCanvas.screenHeight - Theme.topMargin, 0);

                            // The border is 1/50 of the screen width, 4 px at 240, and the
                            // highlight frame surrounds the centred half-size panel by that much.
                            int bord = MainCanvas.screenWidth / 50;
                            g.setColor(Theme.highlightColor);

                            g.fillRoundRect(MainCanvas.screenWidth / 4 - bord, MainCanvas.screenHeight / 4 - bord, MainCanvas.screenWidth / 2 + bord * 2, MainCanvas.screenHeight / 2 + bord * 2, bord, bord);
                            g.setColor(Theme.sampledColor);

                            g.fillRoundRect(popup.originX, popup.originY, popup.contentWidth, popup.contentHeight, bord, bord);
                } finally {
                    // Shows the popup even if building its background threw.
                    popup.showScreen();
                }
	                      break;
	                  }
	              default:
	                  break;
	            }
            }
  }

  /**
   * Any pointer event first stops the ticker. Type 1 moves the selection end or jumps by the
   * scroll bar, then passes the tapped region to handleKey. Types 3 to 8 map to paging, chapter or
   * selection steps, frame advance and zoom. Type 9 starts the ticker.
   */
  public void handlePointer(int type, int x, int y)
  {
   if(animationTicker.running)
      animationTicker.stop();

   switch(type)
   {
    case 1:
      try {

   if(selectingStart|selectingEnd)
   {
     if (new ClipRect(Theme.leftMargin, Theme.topMargin, areaWidth, areaHeight).contains(x, y))
     {
       if (selectingStart)
       {
        	   selStart = adjustSelection(selStart, x, y);
        	   // findRow returns the row after the one holding the counter, hence the minus one.
        	   selRow = findRow(selStart) - 1;

        	   drawRows();
       } else
        if (selectingEnd)
       {
    	   selEnd = adjustSelection(selEnd, x, y);
           selEndRow = findRow(selEnd) - 1;

           drawRows();
       }
     }
   }

    if(ScrollBar.contains(x, y))
     {
      // Scales the tap's height in the area to a row; with areaHeight 300 and rowCount 200, a tap
      // 150 px down gives row 100, and row 99 is shown on top.
      updateRow((y - Theme.topMargin) * rowCount / areaHeight);
      return;
     }

	   handleKey(MenuScreen.regionAt(x, y));
	   return;

      }  catch(Exception ignored){
        return;
      }

    case 2:
       return;

    case 3:
       pageDown();
       return;

    case 4:
       pageUp();
       return;

    case 5:
      if(selectingStart|selectingEnd)
      {
        shrinkSelection();
        return;
      }
      prevChapter();
      return;

    case 6:
      if(selectingStart|selectingEnd)
      {
        growSelection();
        return;
      }
      nextChapter();
      return;

    case 7:
        MainCanvas.advanceFrame();
        try {
        layoutPage();
        } catch (IOException e) {
        }
        return;

    case 8:
      cycleZoom();
      break;

    case 9:
        if(Theme.contains(x, y))
        {
         // The ticker direction is 1 for the lower half of the screen and 0 for the upper half.
         if(y > viewHeight / 2)
    	 {
   		  animationTicker.start((byte) 1);
   		  return;
    	 }
    	 animationTicker.start((byte) 0);
    	 return;
        }
        break;

    case 10:
         return;

    default:
         break;
   }
  }

  /**
   * Leaves every field at its default, so graphics, lineBuffer and rowOffsetTable stay null;
   * layout and drawing need the constructor that takes a Graphics.
   */
  public ColorBlender()
  {
  }
}
