/*
 * Runs the game's screen loop and front-end flow on a MIDP GameCanvas. run() calls updateState and
 * renderState about every 100 ms, and both dispatch on the shared static state, with subState
 * picking the step inside a state. The main menu, login or register form, connecting screen, role
 * list and help and about pages move between each other through changeState, which drops the
 * pending key and calls enterState to set the first step. The key callbacks store presses in
 * keyCode and gameAction, and each frame reads them once. Login requests are built from the static
 * account fields and sent through NetworkThread, and the account and cached images are kept in
 * record stores.
 */
package tortatro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class MainCanvas extends GameCanvas
  implements Runnable
{
  protected static String[] helpLines;
  protected static String[] aboutLines;
  protected static InputScreen loginForm;
  /**
   * Loaded and saved with the account as an int narrowed to byte; this class only stores it.
   */
  protected static byte savedMode = 0;
  // Font height in the low bits, width of a full-width character from bit 5 upward
  protected static int fontMetrics;
  protected static Font font;
  protected static boolean initialized = false;
  protected static GameData gameData;
  protected static NetworkThread primaryNet;
  protected static NetworkThread secondaryNet;
  /**
   * Current screen: 1 passes to the main menu, 2 main menu, 3 game, 4 connecting, 5 help, 6 about,
   * 7 role list, 8 login form; loadImages sets -1.
   */
  protected static byte state;
  protected static String roleName = "0";
  protected static String password = "0";
  protected static String account = "0";
  protected static String gender = "男性";
  protected static String lastSlot = "0";
  protected static String lastIndex = "0";
  /**
   * Action passed to login as set in this class: 0 register, 1 login, 2 create, 3 delete, 4 enter.
   */
  protected static byte loginMode = 0;
  protected static Graphics screenGraphics;
  protected static MainCanvas instance;
  /**
   * 1 makes a role-list confirm store the entry's value in lastSlot, 2 in lastIndex along with the
   * role name and list item.
   */
  protected static int selectMode = 0;

  /**
   * '|'-separated addresses parallel to the role-list items; updateMenu picks one by the selected
   * index.
   */
  protected static StringBuffer addresses = new StringBuffer();
  protected static String listData;
  protected static String selectedItem;
  /**
   * Game action of the key held down, written by the key callbacks and read by the run() thread,
   * hence volatile.
   */
  protected static volatile int gameAction;
  /**
   * Last mapped key, -1 when none; updateState resets it after each frame.
   */
  protected static volatile int keyCode = -1;
  /**
   * When false, run() keeps updating but skips drawing and flushing.
   */
  protected static boolean drawEnabled = true;
  protected static RecordStore pngStore;
  /**
   * Step within the current state; enterState sets 1, and 9 marks the lost-connection box in
   * states 4 and 7.
   */
  protected static int subState;
  /**
   * Maps image names to record ids in pngStore, stored as strings. It lives only in memory.
   */
  protected static Hashtable recordIndex = new Hashtable(64);

  /**
   * Creates the single canvas and the shared drawing setup. fontMetrics and font must be set
   * before loadTexts, since wrapText divides by the packed width. instance must be set before any
   * loadImage or readResource call, because both load through its class. With a full-width
   * character 16 pixels wide and height 18, fontMetrics is 18 | 16 << 5 = 530.
   */
  protected MainCanvas()
  {
    // false leaves key events going to keyPressed and keyReleased, which feed keyCode and
    // gameAction.
    super(false);

    setFullScreenMode(true);
    screenGraphics = getGraphics();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    screenGraphics.setFont(font);
    fontMetrics = font.getHeight();
    fontMetrics |= font.stringWidth("时") << 5;
    instance = this;
    loadTexts(232);
    FrameCounter.menu = new MenuScreen();
  }

  protected final void showNotify()
  {
  }

  /**
   * Loads shared images and stage data. Each group loads only while its field is still null, so
   * repeat calls skip what is already there. Any exception ends the loading silently and leaves
   * the later fields null.
   */
  protected static final void loadImages()
  {
    try
    {
      if (FrameCounter.msgImage == null)
      {
        FrameCounter.msgImage = loadImage("/res/msg.png");
        FrameCounter.hpImage = loadImage("/res/hp.png");
        FrameCounter.fontImage = loadImage("/res/font.png");
        FrameCounter.effectImages[0] = loadImage("/res/eff/25.png");
        FrameCounter.effectImages[1] = loadImage("/res/eff/26.png");
        FrameCounter.initImages();
      }

      if (FrameCounter.stageData == null)
      {
        FrameCounter.loadStage(4, null);
      }
      if (InputScreen.buttonSheet == null)
      {
        InputScreen.buttonSheet = loadImage("/res/mfont.png");
      }
    }
    catch (Exception e) {
    }
    // State -1 has no case in updateState or renderState, so the loop idles until changeState is
    // called. changeState also skips clearKey while the state is below zero.
    state = -1;
  }

  /**
   * Frame loop on its own thread. It runs until GameMidlet.running turns false, which the main
   * menu's exit item does, and then destroys the app.
   */
  public final void run()
  {
    long startTime;

    while (GameMidlet.running)
    {
      startTime = System.currentTimeMillis();

      updateState();

      if (drawEnabled)
      {
        renderState();

        flushGraphics(0, 0, 240, 320);
      }

      // Time left in a 100 ms frame. With 30 ms spent, 70 remains and the sleep is capped at 50.
      // With 70 ms spent, 30 remains and the sleep is 25. With 95 or more spent there is no sleep.
      startTime = 100L + startTime - System.currentTimeMillis();

      if (startTime > 5L) {
        try
        {
          if (startTime < 50L)
            Thread.sleep(startTime - 5L);
          else
            Thread.sleep(50L);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
    }

    GameMidlet.instance.destroyApp(true);
  }

  /**
   * Sets the first step of the newly set state. States 2 and 4 to 8 restart at subState 1, state 3
   * starts the game, and state 1 keeps its steps. Any other value falls back to the main menu at
   * subState 1.
   */
  protected final void enterState()
  {
    switch (state)
    {
    case 1:
      return;
    case 2:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
      subState = 1;

      return;
    case 3:
      startGame();

      return;
    }

    state = 2;
    subState = 1;
  }

  /**
   * Fills the role list with three slots. A slot named "无" gets two options and any other gets
   * three, and updateMenu matches the option labels with startsWith. It keeps the saved cursor and
   * scroll, switches to state 7, then resets the network and marks it ready.
   */
  protected static final void setupMenus()
  {
    String[] options1;
    String[] options2;
    String[] options3;

    if (FrameCounter.roleNames[0].equals("无"))
      options1 = new String[] { "创建", "退出" };
    else {
      options1 = new String[] { "进入", "退出", "删除" };
    }
    if (FrameCounter.roleNames[1].equals("无"))
      options2 = new String[] { "创建", "退出" };
    else {
      options2 = new String[] { "进入", "退出", "删除" };
    }
    if (FrameCounter.roleNames[2].equals("无"))
      options3 = new String[] { "创建", "退出" };
    else {
      options3 = new String[] { "进入", "退出", "删除" };
    }
    FrameCounter.menu.setItems(4, FrameCounter.roleNames, new String[][] { options1, options2, options3 });
    FrameCounter.menu.setCursor(FrameCounter.roleCursor, FrameCounter.roleScroll);
    FrameCounter.menu.setPosition(0, 0, 0);
    changeState((byte)7);

    NetworkThread.reset();
    NetworkThread.ready = true;
  }

  /**
   * Advances one frame of the current state. In state 8 a finished form sets the address back to
   * the default and clears the address list and the last slot and index. It then saves the account
   * and starts the connecting state. An exit request returns to the main menu.
   */
  private void updateState()
  {
    try
    {
      switch (state)
      {
      case 1:
        goToMainMenu();

        break;
      case 2:
        updateMainMenu();

        break;
      case 3:
        updateGame();

        break;
      case 4:
        updateConnecting();

        break;
      case 5:
      case 6:
        FrameCounter.menu.update();

        if (MenuScreen.backPressed)
          changeState((byte)2);

        break;
      case 7:
        updateMenu();

        break;
      case 8:
        loginForm.handleKey();

        if (loginForm.done)
        {
          NetworkThread.setAddress(NetworkThread.defaultAddress);

          addresses.setLength(0);
          lastSlot = "0";
          lastIndex = "0";
          saveAccount();
          changeState((byte)4);
        }
        else
        {
          if (!loginForm.exitRequested)
            break;
          changeState((byte)2);
        }
      }

      // Consumes the key so one press acts on one frame only. An exception thrown above skips this
      // reset, so the key is kept for the next frame.
      keyCode = -1;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Draws the current state to the off-screen buffer, which run() flushes afterwards. State 1
   * draws nothing, and state 8 paints the background and frame under the form page.
   */
  protected final void renderState()
  {
    switch (state)
    {
    case 1:
      return;
    case 2:
    case 5:
    case 6:
      screenGraphics.setClip(0, 0, 240, 320);
      drawMainMenu(screenGraphics);

      return;
    case 3:
      FrameCounter.paint(screenGraphics);

      return;
    case 4:
      paintConnecting(screenGraphics);

      return;
    case 7:
      paintMenu(screenGraphics);

      return;
    case 8:
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 320);
      screenGraphics.setColor(0x061b67);
      screenGraphics.fillRect(0, 35, 240, 100);
      FrameCounter.drawFrame(screenGraphics, 4);
      loginForm.drawPage(screenGraphics);
    }
  }

  /**
   * Role list steps: 1 browses, 2 and 3 log in, 4 asks to confirm a delete and 9 shows the
   * lost-connection box. Any other value, 0 after a login is sent, waits for the reply.
   */
  private void updateMenu()
  {
    switch (subState)
    {
    case 1:
      FrameCounter.menu.update();

      if ((MenuScreen.confirmPressed) && (FrameCounter.menu.itemCount != 0))
      {
        // Text 1 of the chosen item is its option label, set by setupMenus; the prefixes below
        // pick the action.
        String confirmed = FrameCounter.menu.getText(1);

        if (confirmed.startsWith("进入")) {
          subState = 2;

          if (selectMode == 2) {
            roleName = FrameCounter.menu.getText(0);
          }

          // While registering (loginMode 0) or in mode 9 the mode is kept; otherwise entering a
          // role sends action 4.
          if ((loginMode != 0) && (loginMode != 9))
            loginMode = 4;
        }
        else if (confirmed.startsWith("删除"))
        {
          subState = 4;
        }
        else if (confirmed.startsWith("创建")) {
          loginMode = 2;

          GameMidlet.showForm((byte)1, "创建人物");
        }
        else
        {
          if (confirmed.startsWith("退出")) {
            changeState((byte)2);

            return;
          }
        }

        // Every confirmed option except exit reaches this point and records the selection. So a
        // create or delete also stores the slot or index and points the network at that entry's
        // address.
        selectedItem = null;
        int selected = FrameCounter.menu.getIndex(2);
        if (selectMode == 1) {
          lastSlot = FrameCounter.menu.getValue();
        } else if (selectMode == 2) {
          lastIndex = FrameCounter.menu.getValue();
          try {
            // A numeric index of 10 or more switches the connection type to 4, which login sends
            // as "3". A non-numeric value is ignored.
            if (Integer.parseInt(lastIndex.trim()) >= 10)
              NetworkThread.connectionType = 4;
          }
          catch (Exception e) {
          }
          if (listData != null) {
            // listData and addresses are '|' lists parallel to the menu items. The same selected
            // index reads both, so each needs at least as many entries as the menu has.
            selectedItem = splitText(listData, '|')[selected];
          }
        }

        if (GameData.roleTypes != null) {
          NetworkThread.serverType = (byte)GameData.roleTypes[selected];
        }
        NetworkThread.prepare();
        // The same selected index picks the address, so addresses must hold at least as many '|'
        // entries as the menu. A shorter list throws, and updateState catches it.
        NetworkThread.setAddress(splitText(addresses.toString(), '|')[selected].trim());
      }

      break;
    case 2:
    case 3:
      // Dropping to subState 0 first makes the login run once; the default branch then waits for
      // the reply.
      subState = 0;
      login(loginMode);

      break;
    case 4:
      // keyPressed turns key 1 into -6 and key 3 into -7, so 1 confirms the delete and 3 cancels.
      // Confirming sends action 3 for the role under the cursor on the next frame.
      if (isKey(-6)) {
        loginMode = 3;
        subState = 2;
        roleName = FrameCounter.menu.getText(0);

        break;
      }
      if (isKey(-7))
        subState = 1;
      break;
    case 9:
      if ((isKey(-7)) || (isKey(-6)))
        subState = 1;
      break;
    default:
      // After 240000 ms (four minutes) without activity since login reset lastActiveTime, the game
      // data and network are dropped and the main menu returns.
      if (System.currentTimeMillis() - FrameCounter.lastActiveTime <= 240000L) break;
      GameData.reset();
      NetworkThread.shutdown();
      NetworkThread.prepare();
      changeState((byte)2);
    }

    // Unlike in updateMainMenu, this counter is not wrapped here.
    FrameCounter.frameCount += 1;
  }

  /**
   * Clears the screen and draws the current step. Step 1 shows the list, step 4 the list under the
   * delete box, step 9 only the lost-connection box, and any other step the progress display.
   */
  protected final void paintMenu(Graphics g)
  {
    g.setClip(0, 0, 240, 320);

    g.setColor(0);

    g.fillRect(0, 0, 240, 320);

    if (subState == 1)
      FrameCounter.menu.paint(g);
    else if (subState == 4) {
      FrameCounter.menu.paint(g);
      drawDialog(g, 0);
    }
    else {
      if (subState == 9) {
        drawDialog(g, 1);

        return;
      }
      g.setColor(0xffffff);
      FrameCounter.drawProgress(g);
    }
  }

  /**
   * Draws a 90 by 47 box at (69, 34). Operation 0 shows the delete prompt with its two labels, and
   * any other value shows the lost-connection text. That text is drawn once in black one pixel
   * right and down, then in white, giving a shadow. The frame reuses image 2 at the four corners,
   * three of them through drawTransformed with arguments 4, 6 and 2, joined by drawEdge runs.
   */
  protected static final void drawDialog(Graphics g, int operation)
  {
    g.setColor(0x091747);
    g.fillRect(69, 34, 90, 47);
    g.setColor(0xffffff);
    if (operation == 0) {
      g.drawString("确认删除此角色？", 75, 42, 0);
      g.drawString("删除", 75, 60, 0);
      g.drawString("返回", 121, 60, 0);
    }
    else {
      g.setColor(0);
      g.drawString("！网络连接中断！", 76, 51, 0);
      g.setColor(0xffffff);
      g.drawString("！网络连接中断！", 75, 50, 0);
    }

    g.drawImage(MenuScreen.images[2], 66, 30, 0);
    MenuScreen.drawEdge(100, 33, 28, false, g);
    FrameCounter.drawTransformed(g, MenuScreen.images[2], 128, 30, 4);
    MenuScreen.drawEdge(66, 48, 18, true, g);
    MenuScreen.drawEdge(159, 48, 18, true, g);
    FrameCounter.drawTransformed(g, MenuScreen.images[2], 66, 66, 6);
    MenuScreen.drawEdge(100, 81, 28, false, g);
    FrameCounter.drawTransformed(g, MenuScreen.images[2], 128, 66, 2);
  }

  private void goToMainMenu()
  {
    changeState((byte)2);
  }

  /**
   * Main menu steps: subState 1 builds the six-item list, and subState 2 waits for a confirm and
   * acts on the chosen index. frameCount is wrapped to 0 to 127 here.
   */
  private void updateMainMenu()
  {
    FrameCounter.frameCount = (FrameCounter.frameCount + 1) & 0x7F;

    switch (subState)
    {
    case 1:
      String[] mainOptions = { "登录", "注册", "帮助", "关于", "退出", "官网" };

      FrameCounter.menu.setItems(1, mainOptions, null);
      subState = 2;

      return;
    case 2:
      FrameCounter.menu.update();

      if (MenuScreen.confirmPressed)
      {
        switch (FrameCounter.menu.getIndex(0))
        {
        // Index 0 opens the form as a login (loginMode 1) and index 1 as a registration (loginMode
        // 0). A fresh InputScreen is built each time, so no typed text carries over.
        case 0:
          loginForm = null;
          loginForm = new InputScreen("登录");
          loginMode = 1;
          changeState((byte)8);

          break;
        case 1:
          loginMode = 0;
          loginForm = null;
          loginForm = new InputScreen("注册");
          changeState((byte)8);

          break;
        case 2:
          String[] helpTitle = { "帮助" };
          FrameCounter.menu.setItems(3, helpTitle, null);
          FrameCounter.menu.setLines(helpLines);
          changeState((byte)5);

          break;
        case 3:
          String[] aboutTitle = { "关于" };
          FrameCounter.menu.setItems(3, aboutTitle, null);
          FrameCounter.menu.setLines(aboutLines);

          changeState((byte)6);

          break;
        case 4:
          // Ends the run() loop, which then destroys the app.
          GameMidlet.running = false;

          break;
        case 5:
          openWebsite();
          // Back to subState 1, so the list is rebuilt on the next frame.
          subState = 1;
        }
      }
    }
  }

  /**
   * Asks the platform to open a fixed web address; any failure is ignored.
   */
  static final void openWebsite()
  {
    try
    {
      GameMidlet.instance.platformRequest("http://wap.portal.example");
    }
    catch (Exception e) {
    }
  }

  /**
   * Paints the main, help and about screens, which share this layout. The 60 ms sleep counts
   * toward the frame time that run() measures, so run() sleeps less afterwards.
   */
  private static final void drawMainMenu(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setColor(0x061b67);
    g.fillRect(0, 35, 240, 210);
    FrameCounter.drawFrame(g, 4);
    FrameCounter.menu.paint(g);
    try
    {
      Thread.sleep(60L);
    }
    catch (InterruptedException e) {
    }
  }

  /**
   * Connecting steps: 1 resets the font and moves on. 2 sends the login with the current
   * loginMode, deletes every record store but USER and sets game mode 2. 0 waits, and 9 waits for
   * key 1 or 3 to go back to the main menu.
   */
  private static void updateConnecting()
  {
    switch (subState)
    {
    case 1:
      screenGraphics.setFont(font);

      subState = 2;
      selectedItem = null;
      return;
    case 2:
      // subState is set to 0 before login, so if login finds no connection, its subState 9 is what
      // remains.
      subState = 0;
      login(loginMode);
      clearRecords();
      FrameCounter.gameMode = 2;

      break;
    case 9:
      if ((!isKey(-7)) && (!isKey(-6))) break;
      GameData.reset();
      NetworkThread.reset();
      changeState((byte)2);

      return;
    default:
      FrameCounter.frameCount += 1;

      // Four minutes without activity moves to the lost-connection step.
      if (System.currentTimeMillis() - FrameCounter.lastActiveTime > 240000L)
        subState = 9;
    }
  }

  /**
   * Clears the screen. In step 3 the menu is drawn, with progress only when showProgress is set;
   * other steps draw the progress display.
   */
  private static void paintConnecting(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setColor(0xffffff);

    if (subState == 9)
      drawDialog(g, 1);
    if (subState == 3) {
      FrameCounter.menu.paint(g);
      if (FrameCounter.showProgress)
        FrameCounter.drawProgress(g);
    }
    else {
      FrameCounter.drawProgress(g);
    }
  }

  private static void startGame()
  {
    FrameCounter.enterGame(3);
  }

  /**
   * A held key's game action, cleared by keyReleased, takes priority over the stored key code when
   * the game handles input.
   */
  private static void updateGame()
  {
    if (gameAction == 0)
      FrameCounter.handleKey(keyCode);
    else {
      FrameCounter.handleKey(gameAction);
    }
    FrameCounter.update();
  }

  /**
   * Splits str into lines about maxWidth wide. It first assumes charsPerLine full-width characters
   * per line, then grows each line one character at a time while substringWidth still fits, since
   * narrower characters take less room. Example: a 16-pixel full-width character and maxWidth 230
   * give 14 characters and 224 pixels a line. A 100-character string is estimated at 7 lines, plus
   * 1 for the remainder of 2, so 8.
   */
  public static final String[] wrapText(String str, int maxWidth)
  {
    int strLen = str.length();

    int charsPerLine = maxWidth / (fontMetrics >> 5 & 0x1F);
    int totalLines = strLen / charsPerLine + (strLen % charsPerLine == 0 ? 0 : 1);

    String[] lines = new String[totalLines];
    int lineEnd = 0;

    int lineIndex = 0;
    int lineWidth = charsPerLine * (fontMetrics >> 5 & 0x1F);
    int atWidth = font.stringWidth("@0");

    while (lineIndex < totalLines) {
      lineEnd += charsPerLine;
      int offset = 0;

      if (lineEnd >= strLen) {
        lines[lineIndex] = str.substring(lineEnd - charsPerLine);
        break;
      }

      int padding = 0;
      // Finds the first "@" at or after the line start. An "@" with a digit after it adds the
      // width of "@0" to the allowance.
      int markerIndex = str.indexOf("@", lineEnd - charsPerLine);

      // An "@" followed by a digit is an inline marker; allow extra width for it
      if ((markerIndex <= lineEnd) && (markerIndex + 1 > lineEnd - charsPerLine) && (markerIndex + 1 < strLen))
      {
        char c = str.charAt(markerIndex + 1);
        if ((c >= '0') && (c <= '9')) {
          padding += atWidth;
        }
      }

      boolean fits;
      while ((lineEnd < strLen) && (fits = font.substringWidth(str, lineEnd - charsPerLine - offset, charsPerLine + offset + 1) <= lineWidth + padding)) {
        lineEnd++;
        offset++;

        // Each added character moves the marker search forward. A marker found inside the line
        // widens the allowance again; otherwise markerIndex is parked at the line end, so the next
        // search starts there.
        if (markerIndex > -1) {
          markerIndex = str.indexOf("@", markerIndex + 1);
          if ((markerIndex <= lineEnd) && (markerIndex > lineEnd - charsPerLine - offset))
          {
            char c = str.charAt(markerIndex + 1);
            if ((c >= '0') && (c <= '9')) {
              padding += atWidth;
            }
          } else if ((!fits) && (markerIndex > lineEnd)) {
            lineEnd--;
            offset--;
            markerIndex = lineEnd;
          } else
          {
            markerIndex = lineEnd;
          }
        }
      }

      if (lineEnd >= strLen) {
        // The grown line reached the end of str, so the rest becomes the last line.
        lines[lineIndex] = str.substring(lineEnd - charsPerLine - offset);
        break;
      }

      // offset counts the characters added beyond charsPerLine. The next pass starts where this
      // line ends, because lineEnd already includes the offset.
      lines[lineIndex] = str.substring(lineEnd - charsPerLine - offset, lineEnd);

      lineIndex++;
    }

    // After a break, lineIndex is the index of the last filled line, so the increment turns it
    // into a line count. The array is trimmed only when fewer lines were filled than estimated.
    if (++lineIndex < totalLines) {
      String[] actualLines = new String[lineIndex];
      System.arraycopy(lines, 0, actualLines, 0, lineIndex);
      return actualLines;
    }

    return lines;
  }

  /**
   * Rebuilds the help and about lines, wrapped to width minus 2 pixels. The constructor passes
   * 232, and changeState passes 148 on entering the game. The about text ends with
   * GameMidlet.version.
   */
  protected static final void loadTexts(int width)
  {
    helpLines = null;
    aboutLines = null;

    String text = "　　如［新上海滩］服务器无法正常登陆，请登陆［原始大陆］，如果看不到服务器列表，可改为cmnet尝试.确认键游戏主菜单，７键快速补打怪的血，９键是名字显示开关，０键进入聊天室，＊键切换血、头像、等级，＃键切换钱、地图、属性，５键触发任务、过地图、ＮＰＣ对话及与其他玩家对话等操作，更多请到官方网站：www.portal.example，wap.portal.example";
    helpLines = wrapText(text, width - 2);
    aboutLines = wrapText("［失落时空］是星辰工作室历时数年原创的手机网游，星辰还将继续努力完善和更新这款产品。我们需要大家的信任和支持，无论你对[失落时空]有任何不满，请第一时间联系我们，我们将竭尽全力为您解决。www.studio.example，0000-00000000-000，版本：" + GameMidlet.version, width - 2);
  }

  /**
   * Builds and sends one login request with the given action. 0 registers, and callers in this
   * class also pass loginMode values 1 to 4. The connection type adds one field: type 3 sends "2",
   * type 4 sends "3", anything else "0".
   */
  protected static final void login(int action)
  {
    if (gameData == null) {
      gameData = new GameData();
    }
    GameData.reset();

    RequestBuilder builder = new RequestBuilder();

    builder.add("login");
    builder.add(account);

    // Action 0 is registration. The password and role name are sent as "*" and the gender is
    // reset. The order of the add calls below is the request layout.
    if (action == 0) {
      password = "*";
      roleName = "*";
      gender = "男性";
    }

    builder.add(password);
    builder.add(roleName);
    builder.add(gender);
    builder.add(String.valueOf(action));

    if (NetworkThread.connectionType == 3)
      builder.add("2");
    else if (NetworkThread.connectionType == 4)
      builder.add("3");
    else {
      builder.add("0");
    }
    builder.add("S60");

    builder.add(GameMidlet.version);

    builder.add(lastSlot);
    builder.add(lastIndex);

    String requestData = builder.build(GameMidlet.encoding);

    // The first call creates the network threads, and later calls reuse primaryNet. With
    // connection type 3 both threads start and get a second to set up before the send. If
    // canConnect fails, nothing is sent and subState becomes 9.
    if (primaryNet == null)
    {
      if (NetworkThread.connectionType == 3)
      {
        if (NetworkThread.canConnect()) {
          primaryNet = new NetworkThread(true);
          primaryNet.start();

          secondaryNet = new NetworkThread(false);
          secondaryNet.start();
          try {
            Thread.sleep(1000L); } catch (InterruptedException e) {
          }
          primaryNet.send(requestData, false);
        } else {
          subState = 9;
        }
      } else {
        primaryNet = new NetworkThread(true);
        primaryNet.start();
        primaryNet.send(requestData, false);
      }
    }
    else
    {
      primaryNet.send(requestData, false);
    }

    try
    {
      Thread.sleep(100L);
    }
    catch (InterruptedException e)
    {
    }

    // These resets restart the four-minute timeout checked by updateMenu and updateConnecting.
    FrameCounter.lastActiveTime = System.currentTimeMillis();
    FrameCounter.frameCount = 0;

    FrameCounter.idleTicks = 0;
  }

  /**
   * Splits str at every delimiter into count + 1 strings, keeping empty pieces. "a|b|c" gives
   * three pieces, "|a" gives "" and "a", "a|" gives "a" and "", and an empty string gives one
   * empty piece.
   */
  protected static final String[] splitText(String str, char delimiter)
  {
    int length = str.length();

    // The search below starts after position 0, so a leading delimiter is counted here.
    int count = (length > 0) && (str.charAt(0) == delimiter) ? 1 : 0;

    int pos = 0;
    while ((pos < length) && (pos != -1)) {
      pos = str.indexOf(delimiter, pos + 1);

      if (pos != -1) {
        count++;
      }
    }

    String[] result = new String[count + 1];

    int startPos = 0;

    pos = str.indexOf(delimiter, 0);
    int index = 0;
    // Each delimiter closes one piece. The text after the last delimiter is stored in the last
    // slot below.
    for (; (index < count + 1) && (pos != -1); pos = str.indexOf(delimiter, startPos), index++) {
      result[index] = str.substring(startPos, pos);

      startPos = pos + 1;
    }

    result[count] = str.substring(startPos);

    return result;
  }

  /**
   * Maps raw keys to the codes the screens test. Key 1 becomes -6 and key 3 becomes -7. Up or -1
   * becomes 2, and down, 6, -6 or -2 becomes 4. Fire becomes 8, left or -3 becomes 1, right or -4
   * becomes 3, and any other key is kept as it is. The game action of the same key is stored too.
   */
  protected final void keyPressed(int key)
  {
    if (key == KEY_NUM1)
      keyCode = -6;
    else if (key == KEY_NUM3) {
      keyCode = -7;

      // In game mode 6, key 3 also closes the open panel and returns to mode 1.
      if (FrameCounter.gameMode == 6) {
        FrameCounter.closePanel(true);
        FrameCounter.gameMode = 1;
      }
    } else if ((key != getKeyCode(UP)) && (key != -1)) if ((key != 6) && (key != -6) && (key != -2) && (key != getKeyCode(DOWN)))
      {
        if (key == getKeyCode(FIRE))
          keyCode = 8;
        else if ((key != getKeyCode(LEFT)) && (key != -3))
        {
          if ((key != getKeyCode(RIGHT)) && (key != -4))
            keyCode = key;
          else
            keyCode = 3;
        } else {
          keyCode = 1;
        }
      } else {
        keyCode = 4;
      }
    else keyCode = 2;

    gameAction = getGameAction(key);
  }

  /**
   * Only the game action is cleared on release; keyCode stays until a frame consumes it.
   */
  protected final void keyReleased(int key)
  {
    gameAction = 0;
  }

  /**
   * Switches state and runs its entry step. The pending key is dropped first unless the old state
   * is below zero, so the press that caused the change does not also act in the new state.
   */
  protected static final void changeState(byte newState)
  {
    try {
      if (state >= 0)
        clearKey();
      state = newState;

      instance.enterState();

      // The game view wraps the help text to the narrower width 148.
      if (newState == 3)
        loadTexts(148);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected static final void clearKey()
  {
    keyCode = -1;
  }

  protected static final boolean isKey(int key)
  {
    return keyCode == key;
  }

  /**
   * Reads a resource byte by byte into a string, one char per byte with values 0 to 255, so
   * multi-byte text is not decoded. On any error it returns what was read so far.
   */
  protected static final String readResource(String filePath)
  {
    StringBuffer content = new StringBuffer();
    DataInputStream in = null;
    try
    {
      in = new DataInputStream(instance.getClass().getResourceAsStream(filePath));
      int data = 0;

      while ((data = in.read()) != -1)
        content.append((char)data);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        in.close();
      } catch (Exception e) {
      }
    }

    return content.toString();
  }

  // Rebuilds a PNG from a packed resource: the signature, the IHDR chunk header
  // and the IEND trailer are restored around the stored bytes.
  protected static final Image loadImage(String filePath)
  {
    InputStream in = null;
    try {
      in = instance.getClass().getResourceAsStream(filePath);

      if (in == null) {
        return null;
      }

      byte[] buf = new byte[2];
      byte[] data = null;
      // readFully, because a read may return fewer bytes than asked for.
      DataInputStream din = new DataInputStream(in);
      din.readFully(buf, 0, 2);
      // Two-byte big-endian length, each byte taken as unsigned: bytes 1 and 44 give 300.
      int len = (buf[0] >= 0 ? buf[0] : 256 + buf[0]) * 256 + (buf[1] >= 0 ? buf[1] : 256 + buf[1]);

      // The array holds len + 37 bytes: 29 header bytes before the payload, len - 4 payload bytes
      // and 12 closing bytes.
      data = new byte[len + 33 + 4];
      data[0] = -119;
      data[1] = 80;
      data[2] = 78;
      data[3] = 71;
      data[4] = 13;
      data[5] = 10;
      data[6] = 26;
      data[7] = 10;
      data[8] = 0;
      data[9] = 0;
      data[10] = 0;
      data[11] = 13;
      data[12] = 73;
      data[13] = 72;
      data[14] = 68;
      data[15] = 82;
      data[16] = 0;
      data[17] = 0;
      data[18] = 0;
      // Fixed bytes and reads fill the header in order: one byte read at 19, three at 23, then len
      // - 4 bytes from 29.
      din.readFully(data, 19, 1);
      data[20] = 0;
      data[21] = 0;
      data[22] = 0;
      din.readFully(data, 23, 3);
      data[26] = 0;
      data[27] = 0;
      data[28] = 0;
      din.readFully(data, 29, len - 4);
      // The first offset after the stored bytes. With len 300 the 12 closing bytes fill offsets
      // 325 to 336.
      int index = 29 + len - 4;
      data[(index++)] = 0;
      data[(index++)] = 0;
      data[(index++)] = 0;
      data[(index++)] = 0;
      data[(index++)] = 73;
      data[(index++)] = 69;
      data[(index++)] = 78;
      data[(index++)] = 68;
      data[(index++)] = -82;
      data[(index++)] = 66;
      data[(index++)] = 96;
      data[(index++)] = -126;

      return Image.createImage(data, 0, data.length);
    }
    catch (Exception e) {
      System.out.println("load error:" + filePath);

      e.printStackTrace();
    }
    finally {
      try {
        if (in != null)
          in.close();
      } catch (IOException e) {
      }
    }
    return null;
  }

  /**
   * Deletes every record store except USER, so the saved account survives. If a delete fails with
   * a RecordStoreException, the image store is closed and PNGDB is deleted.
   */
  protected static final void clearRecords()
  {
    try
    {
      String[] rss = RecordStore.listRecordStores();

      for (int i = 0; (rss != null) && (i < rss.length); i++) {
        if (!rss[i].equals("USER")) {
          RecordStore.deleteRecordStore(rss[i]);
        }
      }
    }
    catch (RecordStoreNotFoundException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      closePngStore();
      try {
        RecordStore.deleteRecordStore("PNGDB");
      } catch (RecordStoreException e1) {
        e.printStackTrace();
      }

      e.printStackTrace();
    }
  }

  /**
   * Reads the saved account from the named store and creates an empty store when none exists. A
   * read error inside the record keeps the fields read so far.
   */
  protected static final void loadAccount(String rsName)
  {
    RecordStore rs = null;
    DataInputStream in;
    try {
      rs = RecordStore.openRecordStore(rsName, true);

      int num = rs.getNumRecords();

      // Only a store with exactly one record is read, in saveAccount's order: two UTF strings,
      // then two ints narrowed to byte. Any other record count blanks the account and password.
      if (num == 1) {
        byte[] data = rs.getRecord(1);
        in = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
          account = in.readUTF();
          password = in.readUTF();
          savedMode = (byte)in.readInt();
          FrameCounter.savedOption = (byte)in.readInt();
        }
        catch (IOException e)
        {
        }
        finally
        {
          try
          {
            in.close();
          }
          catch (IOException e) {
          }
        }
      }
      else {
        account = "";
        password = "";
      }
    }
    catch (RecordStoreNotOpenException e) {
    }
    catch (RecordStoreException e) {
    }
    finally {
      try {
        rs.closeRecordStore();
      } catch (RecordStoreException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Writes the account, password and two modes to the USER store in the order loadAccount reads
   * them. A store with exactly one record has record 1 overwritten; otherwise a new record is
   * added.
   */
  protected static final void saveAccount()
  {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("USER", true);

      int recNum = rs.getNumRecords();
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);

      byte[] data = null;
      try {
        out.writeUTF(account);
        out.writeUTF(password);

        // Written as ints; loadAccount narrows them back to bytes.
        out.writeInt(savedMode);
        out.writeInt(FrameCounter.savedOption);

        out.flush();
        data = bout.toByteArray();

        if (recNum == 1)
          rs.setRecord(1, data, 0, data.length);
        else
          rs.addRecord(data, 0, data.length);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          out.close();

          bout.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    catch (RecordStoreNotOpenException e)
    {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
    finally {
      try
      {
        rs.closeRecordStore();
      } catch (RecordStoreException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Opens or creates PNGDB once; on failure pngStore stays null.
   */
  protected static final void openPngStore()
  {
    try
    {
      if (pngStore == null)
      {
        pngStore = RecordStore.openRecordStore("PNGDB", true);
      }
    }
    catch (RecordStoreNotOpenException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
  }

  /**
   * Closes the image store and clears the field. A failed close skips the clearing, so the old
   * reference stays.
   */
  protected static final void closePngStore()
  {
    try
    {
      if (pngStore != null)
      {
        pngStore.closeRecordStore();
      }

      pngStore = null;
    }
    catch (RecordStoreNotOpenException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
  }

  /**
   * Stores data under fileName. A new name gets an added record and recordIndex keeps its id; a
   * known name has its record overwritten. A full store or any other record-store error drops the
   * write silently.
   */
  protected static final void savePng(String fileName, byte[] data)
  {
    try
    {
      if (pngStore == null)
        openPngStore();
      int recIndex = -1;
      if (recordIndex.containsKey(fileName))
        recIndex = Integer.parseInt((String)recordIndex.get(fileName));
      if (recIndex == -1)
      {
        recIndex = pngStore.addRecord(data, 0, data.length);
        recordIndex.put(fileName, String.valueOf(recIndex));
      } else {
        pngStore.setRecord(recIndex, data, 0, data.length);
      }
    }
    catch (RecordStoreFullException re)
    {
    }
    catch (RecordStoreNotOpenException re)
    {
    }
    catch (RecordStoreException re)
    {
    }
  }

  /**
   * Returns the bytes saved under fileName, or null when the name has no id or the store cannot be
   * opened.
   */
  protected static final byte[] readRecord(String fileName)
  {
    byte[] ret = null;
    int recIndex = -1;
    try
    {
      if (pngStore == null) {
        openPngStore();
      }
      if (pngStore == null) {
        return null;
      }

      if (recordIndex.containsKey(fileName)) {
        recIndex = Integer.parseInt((String)recordIndex.get(fileName));
      }
      if (recIndex == -1) {
        return null;
      }
      ret = pngStore.getRecord(recIndex);
    }
    catch (RecordStoreNotFoundException e) {
      e.printStackTrace();
      return null;
    }
    catch (RecordStoreNotOpenException re)
    {
      // The store handle has gone stale, so it is closed, then reopened by the repeated read.
      closePngStore();

      return readRecord(fileName);
    } catch (RecordStoreException re) {
      re.printStackTrace();
    }

    return ret;
  }

  /**
   * Removes a name's record and its mapping; an unknown name does nothing. The mapping is removed
   * before the record is deleted, and a store that is not open is closed and the call repeated.
   */
  protected static final void deleteRecord(String fileName)
  {
    try
    {
      int recIndex = -1;
      if (recordIndex.containsKey(fileName))
        recIndex = Integer.parseInt((String)recordIndex.get(fileName));
      if (recIndex != -1) {
        if (pngStore == null) {
          openPngStore();
        }
        recordIndex.remove(fileName);
        pngStore.deleteRecord(recIndex);
      }
    } catch (RecordStoreNotOpenException e) {
      closePngStore();
      deleteRecord(fileName);
    }
    catch (RecordStoreNotFoundException e)
    {
    }
    catch (RecordStoreException e)
    {
      e.printStackTrace();
    }
  }
}
