/*
 * Keeps one stream connection to the game server in static fields that all instances share,
 * guarded by the class lock. send queues request lines. The primary thread's write opens the
 * connection when needed and writes every queued line. read splits the incoming bytes into
 * '\n'-ended lines, decodes them and passes each to NetworkClient.handle. A failed open, write or
 * read, or the end of the stream, closes the connection with prepare, so the next queued line
 * connects again to address.
 */
package tortatro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the game server. The primary thread connects and writes the queued lines;
 * the secondary one, started with connection type 3, reads the replies. Without it the primary
 * thread also reads what has arrived.
 */
public final class NetworkThread extends Thread
{
  // The JAD's Server-Address, where login connects first.
  protected static String defaultAddress;
  protected static String address;
  // 3 runs a writing and a reading thread; 4 is set for a server index of 10 or more.
  protected static int connectionType = 3;
  // The login screen's connection mode radio, 0 or 1.
  protected static byte savedMode = 0;
  protected static byte serverType = 0;
  protected static boolean ready = false;

  private static StreamConnection connection;
  private static InputStream in;
  private static OutputStream out;
  private static Vector queue = new Vector();

  private boolean primary;
  private ByteArrayOutputStream line = new ByteArrayOutputStream();

  protected NetworkThread(boolean primary)
  {
    this.primary = primary;
  }

  protected static final void setAddress(String newAddress)
  {
    address = newAddress;
  }

  /** Opens the connection to the current address; false when it can't be had. */
  protected static final synchronized boolean canConnect()
  {
    // An open connection is reused whatever address has been set since; only after prepare does
    // the new address take effect.
    if (connection != null)
      return true;
    try
    {
      connection = (StreamConnection)Connector.open(address);
      in = connection.openInputStream();
      out = connection.openOutputStream();
      return true;
    }
    catch (Exception e)
    {
      // After a failure, in, out and connection are all null again, even if part of the open
      // succeeded.
      prepare();
      return false;
    }
  }

  /** Closes the connection, so the next send connects to the address set next. */
  protected static final synchronized void prepare()
  {
    try
    {
      if (in != null)
        in.close();
      if (out != null)
        out.close();
      if (connection != null)
        connection.close();
    }
    catch (IOException e) {
    }
    // Close errors are ignored, and the fields are cleared in every case.
    connection = null;
    in = null;
    out = null;
  }

  /** Drops the requests not sent yet. */
  protected static final void reset()
  {
    queue.removeAllElements();
    ready = false;
  }

  protected static final void shutdown()
  {
    // The queue is emptied before the close, so the writing thread finds nothing more to send.
    reset();
    prepare();
  }

  /** Queues a line made by RequestBuilder; first puts it before the waiting ones. */
  protected final void send(String data, boolean first)
  {
    // Vector's methods are synchronized, so other threads can queue lines while write empties the
    // queue.
    if (first)
      queue.insertElementAt(data, 0);
    else
      queue.addElement(data);
  }

  public final void run()
  {
    while (GameMidlet.running)
    {
      try
      {
        if (primary)
          write();
        // The primary thread also reads when there is no secondary thread.
        if (!primary || MainCanvas.secondaryNet == null)
          read();
      }
      catch (Exception e)
      {
        // Any exception is printed, and the loop carries on after the 20 ms pause.
        e.printStackTrace();
      }
      try
      {
        Thread.sleep(20L);
      }
      catch (InterruptedException e) {
      }
    }
  }

  private void write()
  {
    // A line that can't be sent is dropped; the player then sees the 4-minute idle checks.
    while (!queue.isEmpty())
    {
      // The line is removed before sending, so a failed write never tries it again.
      String data = (String)queue.elementAt(0);
      queue.removeElementAt(0);
      OutputStream stream;
      // The stream is taken under the class lock so it belongs to the connection canConnect just
      // checked; the write itself runs outside the lock, so it doesn't hold up prepare.
      synchronized (NetworkThread.class)
      {
        if (!canConnect())
          continue;
        stream = out;
      }
      try
      {
        // A prepare() on the canvas thread closes this stream, and the write then fails.
        for (int i = 0; i < data.length(); i++)
          stream.write(data.charAt(i));
        stream.flush();
      }
      catch (IOException e)
      {
        prepare();
      }
    }
  }

  private void read()
  {
    // A local copy, so prepare clearing in doesn't affect this pass.
    InputStream stream = in;
    if (stream == null)
      return;
    try
    {
      // The reading thread waits for data; the primary one takes only what has arrived.
      while (!primary || stream.available() > 0)
      {
        int b = stream.read();
        // At the end of the stream the connection closes and any partial line is discarded.
        if (b == -1)
        {
          closeIfCurrent(stream);
          return;
        }
        if (b != '\n')
        {
          line.write(b);
          continue;
        }
        // The whole line is decoded at once, so a multi-byte character that arrives split across
        // reads still decodes.
        String reply = new String(line.toByteArray(), GameMidlet.encoding);
        line.reset();
        NetworkClient.handle(reply);
      }
    }
    catch (IOException e)
    {
      closeIfCurrent(stream);
    }
  }

  private void closeIfCurrent(InputStream stream)
  {
    line.reset();
    synchronized (NetworkThread.class)
    {
      // Only the connection this stream came from is closed; if another thread has already
      // reconnected, the new connection is kept.
      if (stream == in)
        prepare();
    }
  }
}
