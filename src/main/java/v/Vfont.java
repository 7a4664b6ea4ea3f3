package v;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// A bitmap font. The file: the height, the first character and the count of characters in a
// byte each, a byte of width for each character, then for each character a row of bits for
// each pixel row, 16 bits big-endian with the leftmost pixel in the top bit.
public class Vfont
{
  int m_height, m_first;
  int[] m_widths = new int[0];
  char[][] m_rows;

  public boolean open (Vdisplay display, String name)
  {
    InputStream in0 = display.open(name);
    if (in0==null)
      return false;
    try (DataInputStream in = new DataInputStream(in0))
    {
      m_height = in.readUnsignedByte();
      m_first = in.readUnsignedByte();
      // A short file ends in an IOException and gives false.
      int n = in.readUnsignedByte();
      m_widths = new int[n];
      m_rows = new char[n][m_height];
      for (int i=0; i<n; i++)
        m_widths[i] = in.readUnsignedByte();
      for (int i=0; i<n; i++)
        for (int y=0; y<m_height; y++)
          m_rows[i][y] = in.readChar();
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  public int getHeight ()
  {
    return m_height;
  }

  int charWidth (char c)
  {
    // c is a char, so a character below m_first wraps to a large value and gets width 0.
    c -= m_first;
    return (c<m_widths.length)? m_widths[c]: 0;
  }

  // A tab goes on to the next multiple of four digits.
  int advance (int x, char c)
  {
    if (c=='\t')
    {
      // Four widths of '0': with '0' 6 pixels wide a tab is 24, and x=30 goes to 48.
      int tab = charWidth('0')<<2;
      return (x/tab+1)*tab;
    }
    return x + charWidth(c);
  }

  public int stringWidth (String s)
  {
    int x = 0;
    for (int i=0; i<s.length(); i++)
      x = advance(x, s.charAt(i));
    return x;
  }

  // Draws s with its top-left at x,y in pixels, clipped to x0,y0,x1,y1.
  void drawString (int[] rgb, int w, int x0, int y0, int x1, int y1, int x, int y, String s, int argb)
  {
    // Alpha 0..255 becomes blend's 0..256. The top bit adds one, so 0xFF gives 256 and the colour
    // is copied exactly.
    int a = (argb>>>24) + (argb>>>31);
    int left = 0;
    for (int i=0; i<s.length(); i++)
    {
      char ch = s.charAt(i);
      int g = ch-m_first, xg = x+left;
      // Rows begin where the clip begins. A character outside the font draws nothing but still
      // advances.
      for (int r=Math.max(0, y0-y); g>=0 && g<m_widths.length && r<m_height && y+r<y1; r++)
        for (int c=Math.max(0, x0-xg); c<m_widths[g] && xg+c<x1; c++)
          if ((m_rows[g][r]<<c & 0x8000)!=0)
            rgb[(y+r)*w+xg+c] = Vsprite.blend(rgb[(y+r)*w+xg+c], argb, a);
      left = advance(left, ch);
    }
  }
}
