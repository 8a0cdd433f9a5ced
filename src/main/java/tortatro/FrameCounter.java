/*
 * Holds the game screen's static state and draws it: the stage text from loadStage becomes a grid
 * of 16 px colored tiles, with the HP image, an effect image that alternates every four frames,
 * the player's name and the last chat messages in a box at the bottom. update advances frameCount,
 * which drives every animation here. handleKey switches between play (gameMode 1) and the game
 * menu panel (gameMode 6), whose entries open forms through GameMidlet.showForm. enterGame loads a
 * stage only when its number differs from the loaded one, then returns to play with the panel
 * cursor and key memory reset.
 */
package tortatro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The frame and idle counters, the shared images, the stage and the game screen. */
public final class FrameCounter
{
  protected static MenuScreen menu;
  protected static Image msgImage;
  protected static Image hpImage;
  protected static Image fontImage;
  protected static Image[] effectImages = new Image[2];

  // The loaded stage: rows of tile digits, one row a line.
  protected static String stageData;
  protected static int stage;

  protected static int frameCount;
  protected static long lastActiveTime;
  protected static int idleTicks;
  // 1 playing, 2 after login, 6 the game menu panel.
  protected static int gameMode;
  protected static boolean showProgress;

  protected static String[] roleNames = { "无", "无", "无" };
  protected static int roleCursor;
  protected static int roleScroll;
  protected static byte savedOption;

  // The entries of the game menu panel open the forms of types 6 to 9 in this order.
  private static final String[] PANEL = { "帮派盟约", "设置职称", "创建帮派", "推荐好友" };
  private static final int[] TILE_COLORS = { 0x3c7a2e, 0xb09060, 0x2e5c9a, 0x5a5a5a };
  private static int panelCursor;
  private static int lastKey = -1;

  protected static final void initImages()
  {
    // The four pieces lie side by side on the top row of msgImage, at x 0, 8, 12 and 46, each
    // starting where the last ends, so msgImage must be at least 90 px wide and 20 px tall.
    MenuScreen.images[0] = Image.createImage(msgImage, 0, 0, 8, 4, 0);
    MenuScreen.images[1] = Image.createImage(msgImage, 8, 0, 4, 8, 0);
    MenuScreen.images[2] = Image.createImage(msgImage, 12, 0, 34, 18, 0);
    MenuScreen.images[3] = Image.createImage(msgImage, 46, 0, 44, 20, 0);
  }

  /** Loads the stage from data, or from /res/map/<number>.txt when data is null. */
  protected static final void loadStage(int number, String data)
  {
    // stage is set in both cases, so enterGame then counts this number as loaded, even when the
    // text was passed in.
    stageData = data != null ? data : MainCanvas.readResource("/res/map/" + number + ".txt");
    stage = number;
  }

  /** The border of the menu screens' panel, inset px inside it. */
  protected static final void drawFrame(Graphics g, int inset)
  {
    // Edges at the panel's top (y 35) and bottom (y 241); with inset 10 each is 220 px long.
    MenuScreen.drawEdge(inset, 35, 240 - 2 * inset, false, g);
    MenuScreen.drawEdge(inset, 241, 240 - 2 * inset, false, g);
    // The login page's text is drawn in the color left here.
    g.setColor(0);
    // With inset 0 the rectangle covers x 0 to 239 and y 35 to 244.
    g.drawRect(inset, 35 + inset, 239 - 2 * inset, 209 - 2 * inset);
  }

  /** The waiting text and bar, moving with frameCount, in the current color. */
  protected static final void drawProgress(Graphics g)
  {
    // frameCount / 3 % 4 gives 0 to 3 dots, one more every three frames: frameCount 7 gives 2
    // dots.
    g.drawString("连接中" + "...".substring(0, frameCount / 3 % 4), 120, 150, Graphics.HCENTER | Graphics.TOP);
    g.drawRect(60, 175, 120, 6);
    // The bar grows 4 px a frame and wraps after 120 px: frameCount 31 gives 124 % 121 = 3 px.
    g.fillRect(60, 175, frameCount * 4 % 121, 6);
  }

  /** Draws img at x, y with a Sprite transform. */
  protected static final void drawTransformed(Graphics g, Image img, int x, int y, int transform)
  {
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 0);
  }

  protected static final void enterGame(int number)
  {
    // A stage already loaded under this number is kept, including text that was passed to
    // loadStage.
    if (stage != number)
      loadStage(number, null);
    gameMode = 1;
    closePanel(true);
    // Clearing lastKey lets the first key after entering act even if it repeats the last one.
    lastKey = -1;
  }

  protected static final void closePanel(boolean resetCursor)
  {
    if (resetCursor)
      panelCursor = 0;
  }

  /** key is a game action or a remapped key code; a held key acts once. */
  protected static final void handleKey(int key)
  {
    // The same value twice in a row acts once, unless another key or enterGame comes between.
    if (key == lastKey)
      return;
    lastKey = key;
    if (gameMode == 6)
    {
      // Keys 1 or 2 move up, 4 or 6 move down, stopping at the first and last entries; 8 opens
      // form type 6 + panelCursor, so the third entry opens type 8.
      if ((key == 1 || key == 2) && panelCursor > 0)
        panelCursor--;
      else if ((key == 4 || key == 6) && panelCursor < PANEL.length - 1)
        panelCursor++;
      else if (key == 8)
      {
        gameMode = 1;
        GameMidlet.showForm((byte)(6 + panelCursor), PANEL[panelCursor]);
        // panelCursor is kept, so the panel reopens on the entry just used.
        closePanel(false);
      }
      // Every key is consumed while the panel is open, so '0' doesn't open chat from there.
      return;
    }
    if (key == Canvas.KEY_NUM0)
      GameMidlet.showForm((byte)3, "聊天");
    else if (key == 8)
      gameMode = 6;
  }

  protected static final void update()
  {
    frameCount++;
  }

  protected static final void paint(Graphics g)
  {
    // The clip is reset to the whole 240x320 screen before the black background fill.
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    int row = 0;
    int col = 0;
    // Each char is one 16 px column and '\n' starts a new row; digits 0 to 3 pick a color, any
    // other char leaves its cell black but still moves on a column. A '2' at row 1, column 3 fills
    // x 48, y 16 with 0x2e5c9a.
    for (int i = 0; stageData != null && i < stageData.length(); i++)
    {
      char c = stageData.charAt(i);
      if (c == '\n')
      {
        row++;
        col = 0;
        continue;
      }
      if (c >= '0' && c < '0' + TILE_COLORS.length)
      {
        g.setColor(TILE_COLORS[c - '0']);
        g.fillRect(col * 16, row * 16, 16, 16);
      }
      col++;
    }

    g.drawImage(hpImage, 2, 2, 0);
    // frameCount / 4 % 2 switches between the two effect images every four frames.
    g.drawImage(effectImages[frameCount / 4 % 2], 120, 140, Graphics.HCENTER | Graphics.VCENTER);
    g.setColor(0xffffff);
    g.drawString(NetworkClient.self.name, 120, 120, Graphics.HCENTER | Graphics.BOTTOM);

    // The line height is the low five bits of fontMetrics, 0 to 31 px.
    int lineHeight = MainCanvas.fontMetrics & 0x1F;
    MenuScreen.drawFrame(0, 234, 240, 86, g);
    // addMessage keeps at most five entries, so with 16 px lines the last starts at y 300, inside
    // the box that begins at y 234.
    for (int i = 0; i < GameContext.messages.size(); i++)
    {
      String[] message = (String[])GameContext.messages.elementAt(i);
      g.setColor(message[0].equals("-1") ? 0x7a2e00 : 0);
      g.drawString(message[1], 3, 236 + i * lineHeight, 0);
    }

    if (gameMode == 6)
    {
      // The height grows with the entries: with 14 px lines it is 20 + 4 * 18 = 92 px.
      MenuScreen.drawFrame(60, 50, 120, 20 + PANEL.length * (lineHeight + 4), g);
      for (int i = 0; i < PANEL.length; i++)
      {
        g.setColor(i == panelCursor ? 0x7a2e00 : 0);
        g.drawString((i == panelCursor ? "> " : "  ") + PANEL[i], 70, 60 + i * (lineHeight + 4), 0);
      }
    }
  }
}
