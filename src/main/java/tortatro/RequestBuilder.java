/*
 * Joins request fields with '\' and turns the finished line into a string of one char per byte,
 * which NetworkThread writes out.
 */
package tortatro;

import java.io.UnsupportedEncodingException;

/** Builds one request line: the fields joined by '\', ended by '\n'. */
public final class RequestBuilder
{
  private StringBuffer buffer = new StringBuffer();

  protected final void add(String field)
  {
    if (buffer.length() > 0)
      buffer.append('\\');
    // A null field becomes empty but keeps its place: a, null and b give a, an empty field and b,
    // joined by two separators.
    buffer.append(field == null ? "" : field);
  }

  /**
   * Encodes the line in the given encoding and returns its bytes as chars, one char a byte, as
   * NetworkThread writes them.
   */
  protected final String build(String encoding)
  {
    byte[] data;
    try
    {
      data = buffer.append('\n').toString().getBytes(encoding);
    }
    catch (UnsupportedEncodingException e)
    {
      // The '\n' was appended before the failing getBytes, so the default encoding still ends the
      // line.
      data = buffer.toString().getBytes();
    }
    StringBuffer out = new StringBuffer(data.length);
    for (int i = 0; i < data.length; i++)
      out.append((char)(data[i] & 0xFF));
    return out.toString();
  }
}
