/*
 * Runs the game with no server behind it: start takes a free port and closes it again, so the
 * JAD's address points where nothing listens and every connection fails. Tests run in name order,
 * each first brought back to the main menu by toMainMenu, and zExitEndsTheMidlet is named to sort
 * last because after it no MIDlet is left to drive. Emulator messages are captured to check the
 * platform request made by the website item.
 */
package tortatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The start and the main menu's jobs, with no server running; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
  /**
   * Text of every message the emulator reports through Message, collected by the listener set in
   * start.
   */
  static Vector messages = new Vector();

  @BeforeClass
  public static void start() throws Exception
  {
    ServerSocket unused = new ServerSocket(0);
    Harness.port = unused.getLocalPort();
    unused.close();
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable t)
      {
        messages.addElement(text);
      }
    });
    Harness.startGame();
  }

  @Before
  public void toMainMenu() throws Exception
  {
    // Forces the main menu only while the MIDlet is running, then waits for state 2 with subState
    // 2 before the test presses anything.
    if (GameMidlet.running)
      MainCanvas.changeState((byte)2);
    Harness.waitFor("main menu", () -> MainCanvas.state == 2 && MainCanvas.subState == 2);
  }

  static void choose(int index) throws Exception
  {
    // Only moves down from the current item, so a target above it leaves the loop at once and the
    // assert fails; the assert also catches a press the menu missed.
    for (int i = FrameCounter.menu.getIndex(0); i < index; i++)
      Harness.key(Harness.down());
    assertEquals(index, FrameCounter.menu.getIndex(0));
    Harness.key(Harness.fire());
  }

  @Test
  public void mainMenuShowsItsItemsAndMoves() throws Exception
  {
    String[] expected = { "登录", "注册", "帮助", "关于", "退出", "官网" };
    assertNotNull(FrameCounter.msgImage);
    // Relies on toMainMenu leaving the menu on item 0.
    for (int i = 0; i < expected.length; i++)
    {
      assertEquals(i, FrameCounter.menu.getIndex(0));
      assertEquals(expected[i], FrameCounter.menu.getText(0));
      Harness.key(Harness.down());
    }
    // Six downs from item 0 end on item 5, the last: down stops there rather than wrapping, since
    // UP now gives 4.
    Harness.key(MainCanvas.instance.getKeyCode(Canvas.UP));
    assertEquals(4, FrameCounter.menu.getIndex(0));
  }

  @Test
  public void helpAndAboutShowTheirPagesAndGoBack() throws Exception
  {
    choose(2);
    assertEquals(5, MainCanvas.state);
    assertEquals("帮助", FrameCounter.menu.getText(0));
    assertTrue(MainCanvas.helpLines.length > 5);
    // '3' is KEY_NUM3 and leaves the page.
    Harness.key('3');
    Harness.waitFor("main menu", () -> MainCanvas.state == 2);

    choose(3);
    assertEquals(6, MainCanvas.state);
    StringBuffer about = new StringBuffer();
    for (int i = 0; i < MainCanvas.aboutLines.length; i++)
      about.append(MainCanvas.aboutLines[i]);
    assertTrue(about.toString(), about.toString().endsWith("版本：1.0.3"));
    Harness.key('3');
    Harness.waitFor("main menu", () -> MainCanvas.state == 2);
  }

  @Test
  public void websiteGoesToTheHost() throws Exception
  {
    choose(5);
    // The platform request reaches the listener as a message carrying the URL, while the game
    // stays on state 2.
    Harness.waitFor("the platform request", () -> messages.toString().contains("http://wap.portal.example"));
    assertEquals(2, MainCanvas.state);
  }

  @Test
  public void registerPageTakesDigitsAndChecksTheLength() throws Exception
  {
    choose(1);
    assertEquals(8, MainCanvas.state);
    Harness.keys("1380000");
    assertEquals("1380000", MainCanvas.loginForm.text);
    Harness.key(Harness.fire());
    // Fire on the number field only moves the focus, to confirm at 3; the length is checked when
    // confirm is pressed.
    assertEquals(3, MainCanvas.loginForm.focus);
    // Too short: confirm sends the focus back to the number.
    Harness.key(Harness.fire());
    assertEquals(0, MainCanvas.loginForm.focus);
    assertEquals(8, MainCanvas.state);
    // Cancel with # twice.
    Harness.key('#');
    // On this page the first # moves the focus to 4 and the second leaves; the login page uses 5
    // instead.
    assertEquals(4, MainCanvas.loginForm.focus);
    Harness.key('#');
    Harness.waitFor("main menu", () -> MainCanvas.state == 2);
  }

  @Test
  public void registerWithoutServerShowsTheDisconnectDialogAndKeepsTheAccount() throws Exception
  {
    choose(1);
    Harness.keys("13912345678");
    Harness.key(Harness.fire());
    Harness.key(Harness.fire());
    // With nothing listening on the port the connection fails and the game shows its disconnect
    // dialog, state 4 with subState 9; '1' leaves it.
    Harness.waitFor("the disconnect dialog", () -> MainCanvas.state == 4 && MainCanvas.subState == 9);
    Harness.key('1');
    Harness.waitFor("main menu", () -> MainCanvas.state == 2);

    // The account was stored in USER on confirm; the login page shows it and starts on confirm.
    choose(0);
    assertEquals("13912345678", MainCanvas.loginForm.text);
    assertEquals(4, MainCanvas.loginForm.focus);
    // A password under 6 digits sends the focus to the password field.
    MainCanvas.password = "123";
    Harness.key(Harness.fire());
    assertEquals(1, MainCanvas.loginForm.focus);
    assertEquals("123", MainCanvas.loginForm.text);
    Harness.key('#');
    Harness.key('#');
    Harness.waitFor("main menu", () -> MainCanvas.state == 2);
  }

  @Test
  public void loginPageMovesTheFocusAndChecksTheAccount() throws Exception
  {
    // Blanks the saved account so the login page opens empty with the focus on the number field.
    MainCanvas.account = "";
    MainCanvas.saveAccount();
    choose(0);
    assertEquals(0, MainCanvas.loginForm.focus);
    Harness.keys("139");
    // LEFT deletes the last character, so 139 becomes 13.
    Harness.key(MainCanvas.instance.getKeyCode(Canvas.LEFT));
    assertEquals("13", MainCanvas.loginForm.text);
    Harness.key(Harness.down());
    assertEquals(1, MainCanvas.loginForm.focus);
    assertEquals("13", MainCanvas.account);
    Harness.keys("654321");
    Harness.key(Harness.fire());
    assertEquals(4, MainCanvas.loginForm.focus);
    // An account under 11 digits sends the focus back to it.
    Harness.key(Harness.fire());
    assertEquals(0, MainCanvas.loginForm.focus);
    assertEquals("13", MainCanvas.loginForm.text);
    Harness.key('#');
    assertEquals(5, MainCanvas.loginForm.focus);
    Harness.key('#');
    Harness.waitFor("main menu", () -> MainCanvas.state == 2);
  }

  @Test
  public void accountRecordRoundTrips()
  {
    MainCanvas.account = "13800001111";
    MainCanvas.password = "secret";
    MainCanvas.savedMode = 1;
    MainCanvas.saveAccount();
    // Saving twice checks that a repeat save keeps the store readable, since loadAccount blanks
    // everything when the record count is not the expected one.
    MainCanvas.saveAccount();
    MainCanvas.account = MainCanvas.password = "x";
    MainCanvas.savedMode = 0;
    MainCanvas.loadAccount("USER");
    assertEquals("13800001111", MainCanvas.account);
    assertEquals("secret", MainCanvas.password);
    assertEquals(1, MainCanvas.savedMode);
    // A store with another record count blanks them.
    MainCanvas.loadAccount("EMPTY");
    assertEquals("", MainCanvas.account);
  }

  @Test
  public void splitTextKeepsEmptyPieces()
  {
    assertArrayEquals(new String[] { "a", "", "" }, MainCanvas.splitText("a||", '|'));
    assertArrayEquals(new String[] { "" }, MainCanvas.splitText("", '|'));
    assertArrayEquals(new String[] { "x", "y z" }, MainCanvas.splitText("x\\y z", '\\'));
  }

  @Test
  public void wrapTextKeepsEveryCharacterWithinTheWidth()
  {
    String text = "确认键游戏主菜单，７键快速补打怪的血，９键是名字显示开关abc@1def";
    String[] lines = MainCanvas.wrapText(text, 100);
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < lines.length; i++)
    {
      // Each line may overshoot 100 by the width of "@0"; joining the lines back must give the
      // text exactly, so no character is dropped or repeated at a break.
      assertTrue(lines[i], MainCanvas.font.stringWidth(lines[i]) <= 100 + MainCanvas.font.stringWidth("@0"));
      joined.append(lines[i]);
    }
    assertEquals(text, joined.toString());
    assertTrue(lines.length > 1);
  }

  @Test
  public void loadImageRebuildsThePackedPng()
  {
    Image image = MainCanvas.loadImage("/res/input.png");
    assertEquals(128, image.getWidth());
    assertEquals(100, image.getHeight());
    assertEquals(105, FrameCounter.fontImage.getWidth());
    // A missing resource gives null rather than an exception.
    assertEquals(null, MainCanvas.loadImage("/res/none.png"));
  }

  @Test
  public void zExitEndsTheMidlet() throws Exception
  {
    choose(4);
    // Both the game's flag and the emulator's current MIDlet are checked, so the test waits for
    // the emulator to drop the instance too.
    Harness.waitFor("the MIDlet to end", () -> !GameMidlet.running && MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
    assertFalse(GameMidlet.running);
  }
}
