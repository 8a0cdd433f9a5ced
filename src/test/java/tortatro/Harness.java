/*
 * Drives the game for end-to-end tests: startStub runs stubs/GameServer.java as a child java
 * process on a free port and gathers its printed lines in stubOutput, and startGame boots the
 * MIDlet in the headless emulator inside this JVM, so tests read its static fields directly. key
 * presses and releases on MainCanvas.instance with pauses sized to a tick, and every check polls
 * through waitFor. login and createRole chain these steps from the main menu to a role, and Peer
 * plays a second player over a raw socket. port must be set before startGame or any Peer.
 */
package tortatro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts the stand-in server and the game in the headless emulator, and plays keys into it. */
final class Harness
{
  static int port;
  /**
   * Every line the server process prints, stdout and stderr merged, added by the reader thread in
   * startStub; Vector is synchronized, so tests can search it meanwhile. It only grows, which
   * password relies on.
   */
  static Vector stubOutput = new Vector();

  /** The stand-in server from stubs/, on a free port, as its README command starts it. */
  static void startStub() throws Exception
  {
    ServerSocket probe = new ServerSocket(0);
    port = probe.getLocalPort();
    probe.close();
    // GameServer.main prefers these system properties over server.properties, so it binds this
    // port and hands the client this address. stderr is merged so one reader drains both streams.
    final Process stub = new ProcessBuilder("java", "-Dport=" + port, "-Daddress=socket://127.0.0.1:" + port,
        "stubs/GameServer.java", "stubs/server.properties").redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
    final BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
    new Thread(() -> {
      try
      {
        for (String line; (line = out.readLine()) != null;)
          stubOutput.addElement(line);
      }
      catch (Exception e) {
      }
    }).start();
    waitFor("stand-in started", () -> stubOutput.toString().contains("port " + port));
  }

  /** The game from tortatro.jad, its server address pointed at the stand-in's port. */
  static void startGame() throws Exception
  {
    String jad = new String(Files.readAllBytes(Paths.get("tortatro.jad")), StandardCharsets.UTF_8);
    File file = File.createTempFile("tortatro", ".jad");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    out.write(jad.replaceAll("127.0.0.1:\\d+", "127.0.0.1:" + port).getBytes(StandardCharsets.UTF_8));
    out.close();
    // The system class loader gives the MIDlet the classes the tests load, so MainCanvas.state and
    // the other statics read here are the game's own.
    Headless.main(new String[] { "--propertiesjad", file.getPath(), "--appclassloader", "system", "tortatro.GameMidlet" });
    waitFor("main menu", () -> MainCanvas.state == 2 && FrameCounter.menu.itemCount == 6);
  }

  /** Waits for condition, then for the tick that was running to end, as a player would. */
  static void waitFor(String what, Callable condition) throws Exception
  {
    // Polls every 20 ms for at most 8 s; a condition returning null or anything but Boolean.TRUE
    // counts as not yet, and an exception from it ends the wait at once.
    for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20))
      if (Boolean.TRUE.equals(condition.call()))
      {
        Thread.sleep(150);
        return;
      }
    throw new AssertionError("timed out waiting for " + what);
  }

  /** Presses and releases a key on the canvas, long enough for one tick to take it. */
  static void key(int code) throws Exception
  {
    MainCanvas.instance.keyPressed(code);
    Thread.sleep(130);
    MainCanvas.instance.keyReleased(code);
    Thread.sleep(120);
  }

  /**
   * Each character is sent as a key code; MIDP's digit keys use their characters' codes, so '7' is
   * 55, KEY_NUM7, and '#' is KEY_POUND.
   */
  static void keys(String digits) throws Exception
  {
    for (int i = 0; i < digits.length(); i++)
      key(digits.charAt(i));
  }

  static int fire()
  {
    return MainCanvas.instance.getKeyCode(Canvas.FIRE);
  }

  static int down()
  {
    return MainCanvas.instance.getKeyCode(Canvas.DOWN);
  }

  /** The text of the next alert shown. */
  static String alert() throws Exception
  {
    waitFor("an alert", () -> GameMidlet.display.getCurrent() instanceof Alert);
    String text = ((Alert)GameMidlet.display.getCurrent()).getString();
    waitFor("the alert to end", () -> !(GameMidlet.display.getCurrent() instanceof Alert));
    return text;
  }

  static Displayable current()
  {
    return GameMidlet.display.getCurrent();
  }

  /** The form that is shown next. */
  static ChatForm form() throws Exception
  {
    waitFor("a form", () -> current() instanceof ChatForm);
    return (ChatForm)current();
  }

  static Object field(Object owner, String name) throws Exception
  {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /** Chooses the named command of a ChatForm, as its soft key would. */
  static void command(ChatForm form, String name) throws Exception
  {
    form.commandAction((Command)field(form, name), current());
  }

  static String password(String account) throws Exception
  {
    String prefix = "SMS to " + account + ": your password is ";
    waitFor("the SMS for " + account, () -> stubOutput.toString().contains(prefix));
    // Scans from the newest line back, so an account with several SMS lines yields the latest
    // password. The loop needs no bound: waitFor proved a match exists and the Vector never
    // shrinks.
    for (int i = stubOutput.size() - 1; ; i--)
      if (((String)stubOutput.elementAt(i)).startsWith(prefix))
        return ((String)stubOutput.elementAt(i)).substring(prefix.length());
  }

  /** From the main menu: registers account and logs in with its password, to the server list. */
  static void login(String account) throws Exception
  {
    // Down and fire pick the main menu's second item; after the number, two fires move the focus
    // to confirm and submit, and alert() consumes the registration reply.
    key(down());
    key(fire());
    keys(account);
    key(fire());
    key(fire());
    alert();
    key(fire());
    waitFor("the login page", () -> MainCanvas.state == 8);
    // Up to the password field, clear what was saved there, then confirm twice.
    for (int i = 0; i < 3; i++)
      key(MainCanvas.instance.getKeyCode(Canvas.UP));
    for (int i = 0; i < 11; i++)
      key(MainCanvas.instance.getKeyCode(Canvas.LEFT));
    keys(password(account));
    key(fire());
    key(fire());
    // The server list and the role list both use state 7 and subState 1 and differ only in
    // selectMode.
    waitFor("the server list", () -> MainCanvas.state == 7 && MainCanvas.subState == 1 && MainCanvas.selectMode == 1);
  }

  /** From the server list: enters the first server and creates a role named name in slot 1. */
  static void createRole(String name) throws Exception
  {
    key(fire());
    waitFor("the role list", () -> MainCanvas.selectMode == 2 && MainCanvas.subState == 1);
    key(fire());
    ChatForm form = form();
    ((javax.microedition.lcdui.TextField)form.get(0)).setString(name);
    command(form, "openCommand");
    waitFor("the role " + name, () -> FrameCounter.roleNames[0].equals(name) && MainCanvas.subState == 1);
  }

  /** A second player on a plain socket, speaking the wire format. */
  static final class Peer
  {
    Socket socket;
    BufferedReader in;
    OutputStream out;

    Peer() throws Exception
    {
      socket = new Socket("127.0.0.1", port);
      // Reads fail after 3 s rather than hang; next lowers this to 1 s, and the lower limit stays
      // for later reads in ask too.
      socket.setSoTimeout(3000);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      out = socket.getOutputStream();
    }

    String ask(String line) throws Exception
    {
      out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
      return line.startsWith("login") ? in.readLine() : null;
    }

    /** The next line sent to this player, or null when none comes within a second. */
    String next() throws Exception
    {
      socket.setSoTimeout(1000);
      try
      {
        return in.readLine();
      }
      catch (java.net.SocketTimeoutException e)
      {
        return null;
      }
    }

    /** Registers account, creates the role name in slot 1 of server 1 and enters the game. */
    static Peer enter(String account, String name) throws Exception
    {
      Peer peer = new Peer();
      // Fields: account, password, role name, gender, action, connection, platform, version,
      // server and role index. Action 0 registers, so password and name are '*' and the server
      // prints the new password; actions 2 and 4 below create the role and enter, each ask reading
      // one reply line.
      peer.ask("login\\" + account + "\\*\\*\\男性\\0\\2\\S60\\1\\0\\0");
      String pw = password(account);
      peer.ask("login\\" + account + "\\" + pw + "\\" + name + "\\男性\\2\\2\\S60\\1\\1\\1");
      peer.ask("login\\" + account + "\\" + pw + "\\" + name + "\\男性\\4\\2\\S60\\1\\1\\1");
      return peer;
    }
  }
}
