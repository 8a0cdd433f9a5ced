/*
 * Starts the MIDlet and switches its screens. startApp builds the canvas once, loads the images,
 * enters state 1 and starts the canvas thread. destroyApp clears running and closes the network.
 * The static helpers put alerts, forms, the emote picker and the canvas on the display, which only
 * exists after startApp.
 */
package tortatro;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
  protected static GameMidlet instance;
  protected static volatile boolean running;
  protected static String version = "";
  // The wire encoding of the requests and replies.
  protected static String encoding = "UTF-8";
  protected static Display display;
  protected static MainCanvas canvas;
  // The last form shown by showForm; the emote picker hands its char back to it.
  protected static ChatForm form;

  public GameMidlet()
  {
    instance = this;
  }

  protected final void startApp()
  {
    // A resumed MIDlet only shows the canvas again.
    if (canvas != null)
    {
      display.setCurrent(canvas);
      return;
    }
    display = Display.getDisplay(this);
    // Without the property, version stays empty.
    if (getAppProperty("MIDlet-Version") != null)
      version = getAppProperty("MIDlet-Version");
    NetworkThread.defaultAddress = getAppProperty("Server-Address");

    canvas = new MainCanvas();
    MainCanvas.loadImages();
    MainCanvas.changeState((byte)1);
    display.setCurrent(canvas);
    // running is true before the canvas thread starts; NetworkThread.run also loops only while it
    // stays true.
    running = true;
    new Thread(canvas).start();
  }

  protected final void pauseApp()
  {
  }

  protected final void destroyApp(boolean unconditional)
  {
    running = false;
    NetworkThread.shutdown();
    notifyDestroyed();
  }

  /** Shows msg in an alert for time ms over the current screen. */
  protected static final void showAlert(String msg, int time)
  {
    Alert alert = new Alert(null, msg, null, AlertType.INFO);
    alert.setTimeout(time);
    // When an alert is already showing, the new one returns to the canvas instead of to that
    // alert.
    display.setCurrent(alert, display.getCurrent() instanceof Alert ? canvas : display.getCurrent());
  }

  /** Back to the game canvas. */
  protected static final void showCanvas()
  {
    display.setCurrent(canvas);
  }

  /** Shows the emote picker. */
  protected static final void showEmotePicker()
  {
    display.setCurrent(new CharPickerCanvas());
  }

  /** The char picked in the emote picker goes to the open form, which shows again. */
  protected static final void sendChar(char c)
  {
    // form must have been set by an earlier showForm of a type other than 4.
    form.appendChar(c);
    display.setCurrent(form);
  }

  protected static final void showForm(byte type, String title)
  {
    ChatForm chatForm = new ChatForm(type, title);
    // The ChatForm is built even for type 4, which then shows ChatForm.sharedForm (the page reply)
    // and leaves form as it was, so an emote still goes to the last chat form.
    if (type == 4)
    {
      display.setCurrent(ChatForm.sharedForm);
      return;
    }
    form = chatForm;
    display.setCurrent(chatForm);
  }
}
