/*
 * Keeps the cursor, scroll and option of one list menu and draws it using the font's line height.
 * setItems resets all of these for a new list. update reads the remapped keys once a frame and
 * moves cursor (the row on screen) and scroll (the first row shown); scroll + cursor is the chosen
 * item that getIndex, getText and getValue read back. Type 3 pages only scroll, line by line,
 * while types 1 and 4 show eight rows. The static helpers draw frames, edges, bars and button
 * frames from the pieces cut out of msg.png.
 */
package tortatro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The list menu of the menu states. Type 1 is a plain list, type 3 a titled text page that
 * scrolls by line, type 4 a list whose items each offer options, chosen with left and right.
 */
public final class MenuScreen
{
  // Set by update from the remapped keys: fire or '1' confirms, '3' goes back.
  protected static boolean confirmPressed;
  protected static boolean backPressed;
  // Pieces of msg.png cut by FrameCounter.initImages: horizontal edge, vertical edge, corner,
  // button.
  protected static Image[] images = new Image[4];

  private static final int ROWS = 8;

  protected int itemCount;
  private int type;
  private String[] items;
  private String[][] options;
  private String[] lines;
  private int cursor;
  private int scroll;
  private int option;
  private int x;
  private int y;

  protected final void setItems(int type, String[] items, String[][] options)
  {
    this.type = type;
    this.items = items;
    this.options = options;
    itemCount = items.length;
    // lines is cleared, so a type 3 page shows no text until setLines is called.
    lines = null;
    setCursor(0, 0);
    option = 0;
  }

  protected final void setLines(String[] lines)
  {
    this.lines = lines;
  }

  /** cursor is the row on screen, scroll the index of the first row shown. */
  protected final void setCursor(int cursor, int scroll)
  {
    this.cursor = cursor;
    this.scroll = scroll;
  }

  protected final void setPosition(int x, int y, int option)
  {
    this.x = x;
    this.y = y;
    this.option = option;
  }

  protected final void update()
  {
    // Both flags are recomputed on every call, so each is true only in the frame its key is seen.
    confirmPressed = MainCanvas.isKey(8) || MainCanvas.isKey(-6);
    backPressed = MainCanvas.isKey(-7);
    // A page scrolls over its lines and shows as many as fit in 200 px; a list scrolls over its
    // items and shows eight rows.
    int count = type == 3 ? (lines == null ? 0 : lines.length) : itemCount;
    int rows = type == 3 ? pageRows() : ROWS;

    if (MainCanvas.isKey(2))
    {
      // Up moves the cursor until the top row and then scrolls; a page only scrolls. Any change of
      // item resets the option to the first.
      if (type == 3 || cursor == 0)
      {
        if (scroll > 0)
          scroll--;
      }
      else
        cursor--;
      option = 0;
    }
    else if (MainCanvas.isKey(4))
    {
      if (type == 3)
      {
        // A page scrolls until its last line is on screen: 30 lines with 12 rows stop at scroll
        // 18.
        if (scroll + rows < count)
          scroll++;
      }
      else if (cursor < Math.min(rows, count) - 1)
        cursor++;
      else if (scroll + cursor < count - 1)
        scroll++;
      option = 0;
    }
    else if (type == 4 && MainCanvas.isKey(1) && option > 0)
      option--;
    else if (type == 4 && MainCanvas.isKey(3) && option < options[scroll + cursor].length - 1)
      option++;
  }

  /** The lines of a text page that fit its 200 px. */
  private static int pageRows()
  {
    return 200 / (MainCanvas.fontMetrics & 0x1F);
  }

  /** 0 gives the row on screen, 1 the option, 2 the item's index in the list. */
  protected final int getIndex(int which)
  {
    if (which == 0)
      return cursor;
    if (which == 1)
      return option;
    // The index in the full list: cursor 3 with scroll 2 gives 5.
    return scroll + cursor;
  }

  /** 0 gives the chosen item, 1 its chosen option. */
  protected final String getText(int which)
  {
    if (which == 0)
      return items[scroll + cursor];
    return options[scroll + cursor][option];
  }

  /** The chosen item's number in the list, counted from 1. */
  protected final String getValue()
  {
    // Index 5 gives "6".
    return String.valueOf(scroll + cursor + 1);
  }

  protected final void paint(Graphics g)
  {
    // A list row is the font height plus 4 px; all drawing is offset by the x and y from
    // setPosition.
    int lineHeight = (MainCanvas.fontMetrics & 0x1F) + 4;
    int top = y + 45;
    g.setColor(0xffffff);
    if (type == 3)
    {
      // The title is items[0], centered; lines start one line below it and use the bare font
      // height, without the list's 4 px.
      g.drawString(items[0], 120 + x, top, Graphics.HCENTER | Graphics.TOP);
      for (int i = scroll; lines != null && i < lines.length && i < scroll + pageRows(); i++)
        g.drawString(lines[i], 5 + x, top + (i - scroll + 1) * (lineHeight - 4), 0);
      return;
    }
    for (int i = scroll; i < itemCount && i < scroll + ROWS; i++)
    {
      int rowTop = top + (i - scroll) * lineHeight;
      // Only the chosen row gets the highlight bar and shows its options.
      boolean chosen = i == scroll + cursor;
      if (chosen)
      {
        g.setColor(0x2f5fbf);
        g.fillRect(20 + x, rowTop - 2, 200, lineHeight);
        g.setColor(0xffffff);
      }
      if (type == 1)
      {
        g.drawString(items[i], 120 + x, rowTop, Graphics.HCENTER | Graphics.TOP);
        continue;
      }
      g.drawString(items[i], 24 + x, rowTop, 0);
      for (int j = 0; chosen && j < options[i].length; j++)
      {
        // Options sit 36 px apart from x 110, and the chosen one is boxed: option 2 is boxed at
        // 182 + x.
        if (j == option)
          g.drawRect(110 + x + j * 36, rowTop - 2, 34, lineHeight - 1);
        g.drawString(options[i][j], 112 + x + j * 36, rowTop, 0);
      }
    }
  }

  /** An edge of len px from the edge pieces, across or (vertical) down. */
  protected static final void drawEdge(int x, int y, int len, boolean vertical, Graphics g)
  {
    Image piece = images[vertical ? 1 : 0];
    int step = vertical ? piece.getHeight() : piece.getWidth();
    // Only whole pieces are drawn, and a remainder shorter than a piece stays undrawn: len 220
    // with an 8 px piece draws 27 pieces, 216 px.
    for (int i = 0; i + step <= len; i += step)
      g.drawImage(piece, vertical ? x : x + i, vertical ? y + i : y, 0);
  }

  /** A one-pixel line of len px in the current color, across or (vertical) down. */
  protected static final void drawBar(int x, int y, int len, boolean vertical, Graphics g)
  {
    // len - 1 makes the line exactly len pixels, because drawLine includes both end points.
    if (vertical)
      g.drawLine(x, y, x, y + len - 1);
    else
      g.drawLine(x, y, x + len - 1, y);
  }

  /** A filled box with a border, the background of a dialog. */
  protected static final void drawFrame(int x, int y, int w, int h, Graphics g)
  {
    g.setColor(0xd6cda5);
    g.fillRect(x, y, w, h);
    g.setColor(0x091747);
    // The border is drawn at w - 1 by h - 1 so it stays inside the filled box; dark blue remains
    // the current color afterwards.
    g.drawRect(x, y, w - 1, h - 1);
  }

  /** Frame number frame of the button piece, 44x20 px each. */
  protected static final void drawButtonIcon(Graphics g, int x, int y, int frame)
  {
    g.drawRegion(images[3], frame * 44, 0, 44, 20, 0, x, y, 0);
  }
}
