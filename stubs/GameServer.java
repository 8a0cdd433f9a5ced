// A stand-in for the game's server, which can't be had: a plain Java server on localhost that
// the client in src/ talks to. It keeps accounts, roles, guilds and chat in memory, answering
// from what it is sent. Start: java stubs/GameServer.java [stubs/server.properties]
// Wire: one message a line in UTF-8, fields joined by '\' (see the README).

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public class GameServer
{
  static String[] servers;
  static String address;
  // account -> password
  static Hashtable passwords = new Hashtable();
  // account + "\\" + server number -> String[3] of role names ("" for an empty slot)
  static Hashtable roles = new Hashtable();
  // role name -> Role, for every role of every account
  static Hashtable allRoles = new Hashtable();
  // guild name -> Guild
  static Hashtable guilds = new Hashtable();
  // recommended phone -> recommender
  static Hashtable recommended = new Hashtable();
  // the players in the game
  static Vector players = new Vector();
  static int nextId = 1;
  static Random random = new Random();

  static class Role
  {
    String id, name, gender, account;
    Guild guild;
    String title = "";
  }

  static class Guild
  {
    String name, pact = "";
    Role leader;
  }

  static class Player extends Thread
  {
    Socket socket;
    OutputStream out;
    Role role;
    // the channel ids that this player has closed
    Hashtable closed = new Hashtable();

    Player(Socket socket)
    {
      this.socket = socket;
    }

    public void run()
    {
      try
      {
        out = socket.getOutputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null)
        {
          System.out.println("< " + line);
          handle(this, line.split("\\\\", -1));
        }
      }
      catch (Exception e) {
      }
      players.remove(this);
      try { socket.close(); } catch (Exception e) { }
    }

    synchronized void reply(String line)
    {
      try
      {
        System.out.println("> " + line);
        out.write((line + "\n").getBytes("UTF-8"));
        out.flush();
      }
      catch (Exception e) {
      }
    }
  }

  public static void main(String[] args) throws Exception
  {
    Properties settings = new Properties();
    settings.load(new InputStreamReader(new FileInputStream(args.length > 0 ? args[0] : "stubs/server.properties"), "UTF-8"));
    int port = Integer.parseInt(System.getProperty("port", settings.getProperty("port")));
    servers = settings.getProperty("servers").split(",");
    address = System.getProperty("address", settings.getProperty("address"));
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    System.out.println("stand-in game server on port " + port);
    while (true)
      new Player(server.accept()).start();
  }

  static String field(String[] f, int i)
  {
    return i < f.length ? f[i] : "";
  }

  static synchronized void handle(Player p, String[] f)
  {
    if (f[0].equals("login"))
      login(p, field(f, 1), field(f, 2), field(f, 3), field(f, 4), field(f, 5), field(f, 9), field(f, 10));
    else if (p.role != null)
      game(p, f[0], field(f, 3), field(f, 4), field(f, 5));
  }

  // login\account\password\roleName\gender\action\conn\S60\version\slot\index
  static void login(Player p, String account, String password, String name, String gender, String action,
      String slot, String index)
  {
    if (action.equals("0"))
    {
      if (passwords.containsKey(account))
      {
        p.reply("msg\\该号码已注册");
        return;
      }
      String made = String.valueOf(100000 + random.nextInt(900000));
      passwords.put(account, made);
      System.out.println("SMS to " + account + ": your password is " + made);
      p.reply("msg\\注册成功，密码已通过短信发送到" + account);
      return;
    }
    if (!passwords.containsKey(account))
    {
      p.reply("msg\\帐号不存在");
      return;
    }
    if (!passwords.get(account).equals(password))
    {
      p.reply("msg\\密码错误");
      return;
    }
    if (action.equals("1"))
    {
      StringBuffer addresses = new StringBuffer(), types = new StringBuffer(), entries = new StringBuffer();
      for (int i = 0; i < servers.length; i++)
      {
        String sep = i == 0 ? "" : "|";
        addresses.append(sep).append(address);
        types.append(sep).append(0);
        entries.append(sep).append("流畅");
      }
      p.reply("servers\\" + String.join("|", servers) + "\\" + addresses + "\\" + types + "\\" + entries);
      return;
    }
    String key = account + "\\" + slot;
    String[] slots = (String[])roles.get(key);
    if (slots == null)
      roles.put(key, slots = new String[] { "", "", "" });
    int chosen = -1;
    try
    {
      chosen = Integer.parseInt(index) - 1;
    }
    catch (NumberFormatException e) {
    }
    if (action.equals("2"))
    {
      if (chosen < 0 || chosen > 2 || slots[chosen].length() > 0)
        for (chosen = 0; chosen < 2 && slots[chosen].length() > 0; chosen++);
      if (allRoles.containsKey(name))
        p.reply("msg\\该名字已被使用");
      else if (slots[chosen].length() > 0)
        p.reply("msg\\角色已满");
      else
      {
        Role role = new Role();
        role.id = String.valueOf(nextId++);
        role.name = name;
        role.gender = gender;
        role.account = account;
        allRoles.put(name, role);
        slots[chosen] = name;
      }
    }
    else if (action.equals("3"))
    {
      for (int i = 0; i < 3; i++)
        if (slots[i].equals(name))
        {
          slots[i] = "";
          allRoles.remove(name);
        }
    }
    else if (action.equals("4") && chosen >= 0 && chosen < 3)
    {
      if (slots[chosen].length() > 0 && slots[chosen].equals(name))
      {
        p.role = (Role)allRoles.get(name);
        players.add(p);
        p.reply("enter\\" + p.role.id + "\\" + p.role.name);
        return;
      }
      p.reply("msg\\角色不存在");
    }
    StringBuffer types = new StringBuffer(), entries = new StringBuffer();
    for (int i = 0; i < 3; i++)
    {
      Role role = (Role)allRoles.get(slots[i]);
      types.append(i == 0 ? "" : "|").append(role == null ? 0 : 1);
      entries.append(i == 0 ? "" : "|").append(role == null ? "" : role.gender);
    }
    p.reply("roles\\" + String.join("|", slots) + "\\" + address + "|" + address + "|" + address + "\\" + types + "\\"
        + entries);
  }

  static Player online(String nameOrAccount)
  {
    for (int i = 0; i < players.size(); i++)
    {
      Player q = (Player)players.elementAt(i);
      if (q.role.name.equals(nameOrAccount) || q.role.account.equals(nameOrAccount))
        return q;
    }
    return null;
  }

  // cmd\id\0\a\b\c
  static void game(Player p, String cmd, String a, String b, String c)
  {
    Role me = p.role;
    if (cmd.equals("channel"))
    {
      if (b.equals("1"))
        p.closed.put(a, a);
      else
        p.closed.remove(a);
    }
    else if (cmd.equals("chat"))
      chat(p, a, b, c);
    else if (cmd.equals("bp"))
    {
      if (me.guild != null)
        p.reply("page\\创建帮派\\你已有帮派：" + me.guild.name);
      else if (guilds.containsKey(a))
        p.reply("page\\创建帮派\\帮派名已存在：" + a);
      else
      {
        Guild guild = new Guild();
        guild.name = a;
        guild.leader = me;
        guilds.put(a, guild);
        me.guild = guild;
        me.title = "帮主";
        p.reply("page\\创建帮派\\帮派" + a + "创建成功，你是帮主");
      }
    }
    else if (cmd.equals("league"))
    {
      if (me.guild == null || me.guild.leader != me)
        p.reply("page\\帮派盟约\\只有帮主能设置盟约");
      else
      {
        me.guild.pact = a;
        p.reply("page\\帮派盟约\\" + me.guild.name + "的盟约：" + a);
      }
    }
    else if (cmd.equals("setrank"))
    {
      Role target = (Role)allRoles.get(a);
      if (me.guild == null || me.guild.leader != me)
        p.reply("page\\设置职称\\只有帮主能设置职称");
      else if (target == null || (target.guild != null && target.guild != me.guild))
        p.reply("page\\设置职称\\" + a + "不能加入你的帮派");
      else
      {
        target.guild = me.guild;
        target.title = b;
        p.reply("page\\设置职称\\" + a + "在" + me.guild.name + "的职称：" + b);
      }
    }
    else if (cmd.equals("push"))
    {
      if (recommended.containsKey(a))
        p.reply("page\\推荐好友\\" + a + "已被推荐过");
      else
      {
        recommended.put(a, b);
        p.reply("page\\推荐好友\\" + b + "推荐了" + a + "，已记录");
      }
    }
  }

  // Channel ids: 0 public, 1 rumour, 3 team, 4 brothers, 5 guild, 6 private, 7 SMS. The stand-in
  // has no teams: the team and brother channels reach every player, as public does.
  static void chat(Player p, String target, String channel, String text)
  {
    Role me = p.role;
    String line;
    String from = me.name;
    // A line such as ./goto is a command to the server, not a message: it isn't relayed.
    if (text.startsWith("./"))
      return;
    if (channel.equals("6") || channel.equals("7"))
    {
      Player q = online(target);
      if (q == null)
      {
        p.reply("msg\\" + target + "不在线");
        return;
      }
      if (channel.equals("7"))
      {
        from = me.account;
        line = "【信】" + from + "发:" + text;
      }
      else
        line = "【私】" + me.name + "对你说:" + text;
      if (!q.closed.containsKey(channel))
        q.reply("chat\\" + me.id + "\\" + from + "\\" + line);
      return;
    }
    if (channel.equals("5") && me.guild == null)
    {
      p.reply("msg\\你还没有帮派");
      return;
    }
    if (channel.equals("1"))
      line = "【匿】某人:" + text;
    else
      line = (channel.equals("5") ? "【帮】" : channel.equals("3") ? "【队】" : channel.equals("4") ? "【拜】" : "【公】")
          + me.name + ":" + text;
    for (int i = 0; i < players.size(); i++)
    {
      Player q = (Player)players.elementAt(i);
      if (q != p && !q.closed.containsKey(channel) && (!channel.equals("5") || q.role.guild == me.guild))
        q.reply("chat\\" + me.id + "\\" + from + "\\" + line);
    }
  }
}
