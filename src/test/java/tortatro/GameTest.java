/*
 * Drives the running game from end to end. The class setup starts a stub server and the game,
 * enters two more players on their own sockets, logs in, creates a role and enters the game
 * screen. All tests share that one session, so state left by one test is seen by the next: the
 * chat log, targetName, the chosen channel and the panel's entry. Each test starts back on the
 * canvas. The tests press keys and commands through Harness, then check the chat log, the lines
 * the peers received, the requests logged by the stub, and the alerts and answer pages shown.
 */
package tortatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In name order, aClosedChannelStopsItsMessages runs first and tagsSelectTheReplyChannel runs
 * last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
/** The game screen, chat, emotes and the game menu's forms, with two more players on sockets. */
public class GameTest
{
  static Harness.Peer bob;
  static Harness.Peer cat;

  @BeforeClass
  public static void start() throws Exception
  {
    Harness.startStub();
    Harness.startGame();
    // The peers enter before the player logs in as 13700000010; the SMS test expects cat's number,
    // 13700000012.
    bob = Harness.Peer.enter("13700000011", "bob");
    cat = Harness.Peer.enter("13700000012", "cat");
    Harness.login("13700000010");
    Harness.createRole("hero");
    Harness.key(Harness.fire());
    // State 3 is what the enter reply sets in NetworkClient.handle.
    Harness.waitFor("the game", () -> MainCanvas.state == 3);
  }

  @Before
  public void backToTheGame() throws Exception
  {
    // Whatever screen the previous test left open, each test starts on the canvas.
    GameMidlet.showCanvas();
    Harness.waitFor("the game screen", () -> Harness.current() == MainCanvas.instance);
  }

  static ChatForm openChat() throws Exception
  {
    // '0' on the game screen opens the chat form through FrameCounter.handleKey.
    Harness.key('0');
    return Harness.form();
  }

  static void send(ChatForm form, String target, String text) throws Exception
  {
    ((TextField)form.get(0)).setString(text);
    ((TextField)form.get(1)).setString(target);
    Harness.command(form, "sendCommand");
  }

  static String lastMessage()
  {
    // Only the text of the newest log entry, or "" when the log is empty.
    return GameContext.messages.isEmpty() ? "" : ((String[])GameContext.messages.lastElement())[1];
  }

  @Test
  public void gameScreenRuns() throws Exception
  {
    int frames = FrameCounter.frameCount;
    Thread.sleep(500);
    // More than two frames in 500 ms shows that frameCount is still advancing.
    assertTrue(FrameCounter.frameCount > frames + 2);
    assertEquals("hero", NetworkClient.self.name);
  }

  @Test
  public void publicChatIsEchoedAndRelayed() throws Exception
  {
    ChatForm form = openChat();
    ((ChoiceGroup)form.get(2)).setSelectedIndex(0, true);
    send(form, "", "");
    // An empty message only raises an alert.
    assertEquals("不能发送空消息！", Harness.alert());
    send(form, "", "hello all");
    // The player's own message is echoed into the log with the public tag, both peers receive it
    // under the player's name, and the stub logs a chat request that carries the player's id and
    // the text.
    assertEquals("【公】hero:hello all", lastMessage());
    assertTrue(bob.next().endsWith("\\hero\\【公】hero:hello all"));
    assertTrue(cat.next().endsWith("\\hero\\【公】hero:hello all"));
    Harness.waitFor("the request", () -> Harness.stubOutput.contains("< chat\\" + NetworkClient.self.id + "\\0\\-1\\0\\hello all"));
  }

  @Test
  public void privateChatReachesOnlyItsTargetAndTheReplyComesBack() throws Exception
  {
    ChatForm form = openChat();
    ((ChoiceGroup)form.get(2)).setSelectedIndex(1, true);
    send(form, "bob", "psst");
    assertEquals("【私】你对:bob说:psst", lastMessage());
    assertTrue(bob.next().endsWith("\\hero\\【私】hero对你说:psst"));
    // cat has no line waiting, so the private message reached only bob.
    assertNull(cat.next());

    // bob's reply sets targetName, so the next chat form opens set to private with bob as the
    // target, and the answer reaches him.
    bob.ask("chat\\x\\0\\hero\\6\\yes?");
    Harness.waitFor("bob's answer", () -> lastMessage().equals("【私】bob对你说:yes?"));
    assertEquals("bob", NetworkClient.targetName);
    form = openChat();
    assertEquals(1, ((ChoiceGroup)form.get(2)).getSelectedIndex());
    assertEquals("bob", ((TextField)form.get(1)).getString());
    ((TextField)form.get(0)).setString("ok");
    Harness.command(form, "sendCommand");
    assertTrue(bob.next().endsWith("【私】hero对你说:ok"));
  }

  @Test
  public void aClosedChannelStopsItsMessages() throws Exception
  {
    ChatForm form = openChat();
    ChoiceGroup channels = (ChoiceGroup)form.get(2);
    channels.setSelectedIndex(5, true);
    Harness.command(form, "closeCommand");
    assertEquals("谣言-关", channels.getString(5));
    // Closing is sent as a channel request whose fifth field is 1; opening, further down, sends 0.
    Harness.waitFor("the close", () -> Harness.stubOutput.contains("< channel\\" + NetworkClient.self.id + "\\0\\1\\1\\"));
    int count = GameContext.messages.size();
    cat.ask("chat\\x\\0\\-1\\1\\rumour");
    // bob still gets the rumour, yet half a second later the player's log is unchanged, so the
    // closed channel kept it out.
    assertTrue(bob.next().endsWith("【匿】某人:rumour"));
    Thread.sleep(500);
    assertEquals(count, GameContext.messages.size());

    Harness.command(form, "openCommand");
    assertEquals("谣言-开", channels.getString(5));
    Harness.waitFor("the open", () -> Harness.stubOutput.contains("< channel\\" + NetworkClient.self.id + "\\0\\1\\0\\"));
    cat.ask("chat\\x\\0\\-1\\1\\again");
    Harness.waitFor("the rumour", () -> lastMessage().equals("【匿】某人:again"));
    // bob's copy is consumed so that later tests don't read it.
    bob.next();
    // An unknown sender leaves no one to answer.
    assertNull(NetworkClient.targetName);
  }

  @Test
  public void emotePickerInsertsItsCell() throws Exception
  {
    ChatForm form = openChat();
    ((TextField)form.get(0)).setString("hi");
    Harness.command(form, "emoteCommand");
    Harness.waitFor("the picker", () -> Harness.current() instanceof CharPickerCanvas);
    CharPickerCanvas picker = (CharPickerCanvas)Harness.current();
    // Right, down, down and fire pick the cell one across and two down; the form then shows again
    // with that cell's code added to "hi".
    picker.keyPressed(picker.getKeyCode(Canvas.RIGHT));
    picker.keyPressed(picker.getKeyCode(Canvas.DOWN));
    picker.keyPressed(picker.getKeyCode(Canvas.DOWN));
    picker.keyPressed(picker.getKeyCode(Canvas.FIRE));
    Harness.waitFor("the chat form", () -> Harness.current() == form);
    assertTrue(((TextField)form.get(0)).getString(), ((TextField)form.get(0)).getString().contains("#f"));
  }

  @Test
  public void smsOpensInSmsModeWithTheNumberMasked() throws Exception
  {
    cat.ask("chat\\x\\0\\hero\\7\\call me");
    // cat's SMS is logged with cat's number and switches chatType to 2.
    Harness.waitFor("the SMS", () -> lastMessage().equals("【信】13700000012发:call me"));
    assertEquals(2, GameContext.chatType);
    ChatForm form = openChat();
    // The chat form then opens set to private on channel index 6, with the last four digits of the
    // number masked.
    assertEquals("1370000****", ((TextField)form.get(1)).getString());
    assertEquals(1, ((ChoiceGroup)form.get(2)).getSelectedIndex());
    assertEquals(6, ((ChoiceGroup)form.get(3)).getSelectedIndex());
    // A new SMS can't go to the masked number; the reply goes to the real one.
    ((ChoiceGroup)form.get(2)).setSelectedIndex(0, true);
    ((TextField)form.get(0)).setString("sure");
    Harness.command(form, "sendCommand");
    assertEquals("不能给此人发送短信！", Harness.alert());
    ((ChoiceGroup)form.get(2)).setSelectedIndex(1, true);
    Harness.command(form, "sendCommand");
    assertEquals("【信】hero发:sure", lastMessage());
    assertTrue(cat.next().endsWith("\\13700000010\\【信】13700000010发:sure"));
    // chatType is reset here so later tests open chat in normal mode.
    GameContext.chatType = 0;
  }

  @Test
  public void gotoIsSentNotEchoed() throws Exception
  {
    int count = GameContext.messages.size();
    ChatForm form = openChat();
    ((ChoiceGroup)form.get(2)).setSelectedIndex(0, true);
    send(form, "", "./goto 3");
    // A "./goto" text is sent as a chat request but isn't echoed into the log, and
    // NetworkClient.screen ends at 6.
    Harness.waitFor("the goto", () -> Harness.stubOutput.toString().contains("\\./goto 3"));
    assertEquals(count, GameContext.messages.size());
    assertEquals(6, NetworkClient.screen);
  }

  /** Opens entry index of the game menu and sends value in its form. */
  static ChatForm menuForm(int index, String value) throws Exception
  {
    // Fire on the game screen opens the panel, gameMode 6.
    Harness.key(Harness.fire());
    assertEquals(6, FrameCounter.gameMode);
    // The panel keeps its entry after a form opens; up to the first one.
    for (int i = 0; i < 3; i++)
      Harness.key(MainCanvas.instance.getKeyCode(Canvas.UP));
    for (int i = 0; i < index; i++)
      Harness.key(Harness.down());
    Harness.key(Harness.fire());
    ChatForm form = Harness.form();
    ((TextField)form.get(form.size() - 1)).setString(value);
    Harness.command(form, "sendCommand");
    return form;
  }

  static String page() throws Exception
  {
    Harness.waitFor("the answer page", () -> Harness.current() == ChatForm.sharedForm);
    String text = ((StringItem)ChatForm.sharedForm.get(0)).getText();
    // Reflection reaches getCommandListener on Displayable to find the ChatForm that listens on
    // the shared page, which then gets the back command.
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    listener.setAccessible(true);
    Harness.command((ChatForm)listener.invoke(ChatForm.sharedForm), "backCommand");
    return text;
  }

  @Test
  public void gameMenuOpensTheGuildFormsAndShowsTheAnswers() throws Exception
  {
    Harness.key(Harness.fire());
    assertEquals(6, FrameCounter.gameMode);
    // '3' closes the panel and returns to play.
    Harness.key('3');
    assertEquals(1, FrameCounter.gameMode);

    // Each form is first sent with an invalid value for an alert and then with a valid one for the
    // answer page; the guild is created first, so the later answers name it.
    menuForm(2, "a");
    assertEquals("帮派名不合法", Harness.alert());
    GameMidlet.showCanvas();
    menuForm(2, "龙门");
    assertEquals("帮派龙门创建成功，你是帮主", page());
    Harness.waitFor("the game screen", () -> Harness.current() == MainCanvas.instance);

    menuForm(0, "too short");
    assertEquals("盟约内容过于简单", Harness.alert());
    GameMidlet.showCanvas();
    menuForm(0, "all for one and one for all");
    assertEquals("龙门的盟约：all for one and one for all", page());

    // targetName is set directly, so the title goes to bob.
    NetworkClient.targetName = "bob";
    menuForm(1, "长老");
    assertEquals("bob在龙门的职称：长老", page());

    // A short number in the last field is refused; then field 1 gets a full number and field 0 the
    // recommender's name.
    ChatForm push = menuForm(3, "1390000");
    assertEquals("手机号或名字输入不正确", Harness.alert());
    ((TextField)push.get(1)).setString("13900001111");
    ((TextField)push.get(0)).setString("hero");
    Harness.command(push, "sendCommand");
    assertEquals("hero推荐了13900001111，已记录", page());
  }

  @Test
  public void tagsSelectTheReplyChannel()
  {
    String[] tags = { "【公】", "【私】", "【队】", "【拜】", "【帮】", "【匿】", "【信】", "" };
    // An untagged text falls to position 6, the same as the SMS tag, and tag selection never
    // changes targetName.
    int[] positions = { 0, 1, 2, 3, 4, 5, 6, 6 };
    NetworkClient.targetName = "bob";
    for (int i = 0; i < tags.length; i++)
    {
      ChatForm.selectChannelByTag(tags[i] + "x");
      assertEquals(tags[i], positions[i], ChatForm.channelIndex);
    }
    assertEquals("bob", NetworkClient.targetName);
  }
}
