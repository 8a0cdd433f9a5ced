/*
 * Sends the game's requests and applies the server's replies to the shared state. send joins six
 * fields with RequestBuilder, records the command in pendingRequest and queues the line on the
 * primary network thread. handle is called with each reply line that a network thread reads. It
 * clears pendingRequest, dispatches on the first field and updates the player, the chat log, the
 * menus or the screens. Server and role lists go through showList, which also fills MainCanvas's
 * address buffer and list data.
 */
package tortatro;

import javax.microedition.lcdui.Form;

/**
 * The game's requests and the handling of the server's replies. A reply is one line of fields
 * joined by '\': msg (a notice), servers and roles (the menus of state 7, '|' lists), enter (the
 * game starts), chat (an incoming message) and page (an answer shown in the shared form).
 */
public final class NetworkClient
{
  protected static GameData self;
  // The sender of the last incoming message, where the chat form replies to.
  protected static String targetName;
  // Open ("开") or closed ("关") per slot, in the slots that ChatForm reads.
  protected static String[] channelStates = { "开", "开", "开", "开", "开", "开", "开", "开" };
  protected static int tick;
  // The command of the last request that has no reply yet.
  protected static String pendingRequest;
  protected static int screen;
  protected static int screenIndex;

  protected static final void send(String cmd, String id, String zero, String a, String b, String c, boolean first)
  {
    RequestBuilder builder = new RequestBuilder();
    builder.add(cmd);
    builder.add(id);
    builder.add(zero);
    builder.add(a);
    builder.add(b);
    builder.add(c);
    // pendingRequest is set before the line is queued, and any reply clears it, whatever its type.
    pendingRequest = cmd;
    MainCanvas.primaryNet.send(builder.build(GameMidlet.encoding), first);
  }

  protected static final void handle(String reply)
  {
    // fields[0] is the reply type; every index that a type reads below must be present in the
    // line.
    String[] fields = MainCanvas.splitText(reply, '\\');
    String type = fields[0];
    pendingRequest = null;

    if (type.equals("msg"))
    {
      GameMidlet.showAlert(fields[1], 2000);
      // A notice ends the wait: connecting returns to the main menu, the role menu to its list.
      if (MainCanvas.state == 4)
        MainCanvas.changeState((byte)2);
      else if (MainCanvas.state == 7)
        MainCanvas.subState = 1;
    }
    else if (type.equals("servers") || type.equals("roles"))
    {
      // A servers reply gives mode 1 and a roles reply gives mode 2.
      showList(type.equals("servers") ? 1 : 2, fields);
    }
    else if (type.equals("enter"))
    {
      self.id = fields[1];
      self.name = fields[2];
      // The id and name are set before state 3, so the game screen draws the new name.
      MainCanvas.changeState((byte)3);
    }
    else if (type.equals("chat"))
    {
      // The sender id goes into the log, fields[2] becomes the reply target, and the text's tag
      // picks the chat channel.
      GameContext.addMessage(fields[1], fields[3]);
      targetName = fields[2];
      ChatForm.selectChannelByTag(fields[3]);
      // Channel 6 opens the next chat form in SMS mode; any other channel resets chatType to 0.
      GameContext.chatType = ChatForm.channelIndex == 6 ? 2 : 0;
    }
    else if (type.equals("page"))
    {
      // Every page reply replaces sharedForm with a new form, titled fields[1] and holding
      // fields[2], which showForm type 4 then displays.
      ChatForm.sharedForm = new Form(fields[1]);
      ChatForm.sharedForm.append(fields[2]);
      GameMidlet.showForm((byte)4, fields[1]);
    }
  }

  /** fields: type, names, addresses, types and entries, each a '|' list with one per item. */
  private static void showList(int mode, String[] fields)
  {
    String[] names = MainCanvas.splitText(fields[1], '|');
    String[] types = MainCanvas.splitText(fields[3], '|');
    MainCanvas.selectMode = mode;
    // fields[2] replaces the whole address buffer, and fields[4] is kept unsplit in listData.
    MainCanvas.addresses.setLength(0);
    MainCanvas.addresses.append(fields[2]);
    MainCanvas.listData = fields[4];
    GameData.roleTypes = new int[types.length];
    for (int i = 0; i < types.length; i++)
      GameData.roleTypes[i] = Integer.parseInt(types[i]);

    if (mode == 2)
    {
      // Roles always fill exactly three slots, and a missing or empty name shows "无": with two
      // names, slot 2 gets "无".
      for (int i = 0; i < 3; i++)
        FrameCounter.roleNames[i] = i < names.length && names[i].length() > 0 ? names[i] : "无";
      MainCanvas.setupMenus();
      return;
    }
    // Every server gets the same two options, and the menu opens at its top with the first option
    // chosen before state 7.
    String[][] options = new String[names.length][];
    for (int i = 0; i < names.length; i++)
      options[i] = new String[] { "进入", "退出" };
    FrameCounter.menu.setItems(4, names, options);
    FrameCounter.menu.setCursor(0, 0);
    FrameCounter.menu.setPosition(0, 0, 0);
    MainCanvas.changeState((byte)7);
  }
}
