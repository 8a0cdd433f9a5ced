/*
 * Keeps the last five chat messages for the game screen and the mode that the next chat form opens
 * in.
 */
package tortatro;

import java.util.Vector;

/** The game's chat state and message log. */
public final class GameContext
{
  // 2 opens the next chat form in SMS mode.
  protected static int chatType = 0;
  // The newest messages last, each { sender id, text }; "-1" is the player's own.
  protected static Vector messages = new Vector();

  protected static final void addMessage(String senderId, String text)
  {
    messages.addElement(new String[] { senderId, text });
    // A sixth message drops the oldest, so the log never holds more than five.
    if (messages.size() > 5)
      messages.removeElementAt(0);
  }
}
