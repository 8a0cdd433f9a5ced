/*
 * Runs the game against GameServer from stubs/, registering a fresh account wherever a test needs
 * one. Client and server are shared and the tests run in name order: t1 ends on the main menu that
 * t2's login starts from, t3 repoints NetworkThread.defaultAddress for the rest of the run, and t4
 * feeds reply lines straight to NetworkClient.handle with no socket involved.
 */
package tortatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Register, login, the server and role menus and the idle checks, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Harness.startStub();
    Harness.startGame();
  }

  @Test
  public void t1RegisterSendsThePasswordAndLoginChecksIt() throws Exception
  {
    Harness.key(Harness.down());
    Harness.key(Harness.fire());
    Harness.keys("13700000001");
    Harness.key(Harness.fire());
    Harness.key(Harness.fire());
    assertEquals("注册成功，密码已通过短信发送到13700000001", Harness.alert());
    // The exact line the client sent is in the server's log, with action 0 and '*' for password
    // and role name.
    assertTrue(Harness.stubOutput.contains("< login\\13700000001\\*\\*\\男性\\0\\2\\S60\\1.0.3\\0\\0"));
    // Waits for the SMS line, so the account exists before the login attempt.
    Harness.password("13700000001");

    Harness.key(Harness.fire());
    for (int i = 0; i < 3; i++)
      Harness.key(MainCanvas.instance.getKeyCode(Canvas.UP));
    // 111111 goes into the password field in place of the SMS password, so the server answers with
    // its wrong-password message.
    Harness.keys("111111");
    Harness.key(Harness.fire());
    Harness.key(Harness.fire());
    assertEquals("密码错误", Harness.alert());
    Harness.waitFor("main menu", () -> MainCanvas.state == 2);
  }

  @Test
  public void t2RolesAreCreatedCheckedDeletedAndEntered() throws Exception
  {
    Harness.login("13700000002");
    assertEquals("新上海滩", FrameCounter.menu.getText(0));
    Harness.key(Harness.fire());
    Harness.waitFor("the role list", () -> MainCanvas.selectMode == 2 && MainCanvas.subState == 1);
    assertEquals("1", MainCanvas.lastSlot);
    assertArrayEquals(new String[] { "无", "无", "无" }, FrameCounter.roleNames);
    assertEquals("创建", FrameCounter.menu.getText(1));

    // The create form's own checks.
    Harness.key(Harness.fire());
    ChatForm form = Harness.form();
    TextField name = (TextField)form.get(0);
    // Each pair is a name and the alert it must raise: a space, a backslash, which is the wire's
    // field separator, an empty name, and five Chinese characters, one over the limit of four.
    String[][] refused = { { "a b", "您输入了非法字符！" }, { "a\\b", "您输入了非法字符！" }, { "", "请输入角色名！" },
        { "勇敢的人们", "呢称不能超过4个汉字或8个英文！" } };
    for (int i = 0; i < refused.length; i++)
    {
      name.setString(refused[i][0]);
      Harness.command(form, "openCommand");
      assertEquals(refused[i][1], Harness.alert());
    }
    name.setString("hero");
    Harness.command(form, "openCommand");
    Harness.waitFor("hero", () -> FrameCounter.roleNames[0].equals("hero") && MainCanvas.subState == 1);
    assertEquals("进入", FrameCounter.menu.getText(1));

    Harness.key(Harness.down());
    Harness.key(Harness.fire());
    form = Harness.form();
    ((TextField)form.get(0)).setString("mage");
    Harness.command(form, "openCommand");
    Harness.waitFor("mage", () -> FrameCounter.roleNames[1].equals("mage") && MainCanvas.subState == 1);

    // Delete mage: 3 goes back from the dialog, 1 deletes.
    Harness.key(Harness.down());
    Harness.key(MainCanvas.instance.getKeyCode(Canvas.RIGHT));
    Harness.key(MainCanvas.instance.getKeyCode(Canvas.RIGHT));
    assertEquals("删除", FrameCounter.menu.getText(1));
    Harness.key(Harness.fire());
    assertEquals(4, MainCanvas.subState);
    Harness.key('3');
    assertEquals(1, MainCanvas.subState);
    Harness.key(Harness.fire());
    Harness.key('1');
    Harness.waitFor("mage deleted", () -> FrameCounter.roleNames[1].equals("无") && MainCanvas.subState == 1);
    assertEquals("hero", FrameCounter.roleNames[0]);

    Harness.key(MainCanvas.instance.getKeyCode(Canvas.UP));
    Harness.key(Harness.fire());
    Harness.waitFor("the game", () -> MainCanvas.state == 3);
    assertEquals("hero", NetworkClient.self.name);
    assertEquals(1, FrameCounter.gameMode);
  }

  @Test
  public void t3NoAnswerForFourMinutesEndsTheWait() throws Exception
  {
    // The role menu: its wait ends the session and returns to the main menu.
    FrameCounter.lastActiveTime = System.currentTimeMillis();
    // lastActiveTime was set to now just before, so the idle check cannot fire as state 7 starts;
    // after 300 ms the state must still be 7.
    MainCanvas.changeState((byte)7);
    MainCanvas.subState = 0;
    Thread.sleep(300);
    assertEquals(7, MainCanvas.state);
    // 240001 ms is four minutes and one millisecond; moving the last activity that far back is
    // enough for the idle check to end the wait.
    FrameCounter.lastActiveTime -= 240001L;
    Harness.waitFor("main menu", () -> MainCanvas.state == 2);

    // Connecting to an address where no server listens: nothing answers, the disconnect dialog shows.
    NetworkThread.defaultAddress = "socket://127.0.0.1:1";
    Harness.waitFor("main menu", () -> MainCanvas.state == 2 && MainCanvas.subState == 2);
    Harness.key(Harness.down());
    Harness.key(Harness.fire());
    Harness.keys("13700000003");
    Harness.key(Harness.fire());
    Harness.key(Harness.fire());
    Harness.waitFor("the wait", () -> MainCanvas.state == 4 && MainCanvas.subState == 0);
    // '5' is ignored during the wait: subState stays 0.
    Harness.key('5');
    assertEquals(0, MainCanvas.subState);
    FrameCounter.lastActiveTime -= 240001L;
    Harness.waitFor("the disconnect dialog", () -> MainCanvas.subState == 9);
    Harness.key('3');
    Harness.waitFor("main menu", () -> MainCanvas.state == 2);
  }

  @Test
  public void t4RepliesDriveTheMenus() throws Exception
  {
    MainCanvas.changeState((byte)7);
    // One roles reply: names, addresses, types and genders, each split on '|'. The empty middle
    // name shows as 无, and types 1|0|1 set roleTypes[2] to 1.
    NetworkClient.handle("roles\\a||c\\x|y|z\\1|0|1\\男性||女性");
    assertArrayEquals(new String[] { "a", "无", "c" }, FrameCounter.roleNames);
    assertEquals("x|y|z", MainCanvas.addresses.toString());
    assertEquals(1, GameData.roleTypes[2]);
    MainCanvas.subState = 0;
    // A msg reply while subState is 0 moves it to 1 and shows the text as an alert.
    NetworkClient.handle("msg\\角色已满");
    assertEquals(1, MainCanvas.subState);
    assertEquals("角色已满", Harness.alert());
  }
}
