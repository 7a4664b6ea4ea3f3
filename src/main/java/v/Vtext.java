/*
 * Text boxes drawn with the shared default font and colour. setText makes a single line and sizes
 * the box, while setFile wraps a file to the current width and sets the height. draw lays the
 * lines over the panel. A font must be set before any text is set.
 */
package v;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

// Lines of text in the default font and colour, m_inset pixels in from the box.
public class Vtext extends Vsprite
{
  static Vfont m_fontDefault;
  static int m_textColorDefault = 0xFFFFFFFF;

  String[] m_lines = new String[0];
  int m_fieldWidth;
  // Laid out centred by addCenterBs.
  boolean m_center;

  public static Vfont getFontDefault ()
  {
    return m_fontDefault;
  }

  public static void setFontDefault (Vfont font)
  {
    m_fontDefault = font;
  }

  public static void setTextColorDefault (int argb)
  {
    m_textColorDefault = argb;
  }

  public void setText (String s)
  {
    // The old box is marked before the size changes.
    redraw();
    m_lines = new String[] { s };
    // Holds at least m_fieldWidth digit widths: 3 digits 6 pixels wide give 18.
    int w = Math.max(m_fontDefault.stringWidth(s), m_fieldWidth*m_fontDefault.stringWidth("0"));
    setWidthHeight(w+(m_inset<<1), m_fontDefault.getHeight()+(m_inset<<1));
  }

  public void setNumber (int n)
  {
    setText(Integer.toString(n));
  }

  // Digits that the box holds whatever the number.
  public void setFieldWidth (int n)
  {
    m_fieldWidth = n;
  }

  // The text of a data file, wrapped to the width; the height follows.
  public void setFile (Vdisplay display, String name)
  {
    String text;
    try (InputStream in = display.open(name))
    {
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      // A failed read leaves one empty line.
      text = "";
    }
    // The wrap width comes from the box, so the width must be set before this call.
    int width = m_width-(m_inset<<1);
    ArrayList<String> lines = new ArrayList<String>();
    for (String paragraph: text.split("\r?\n"))
    {
      String line = "";
      for (String word: paragraph.split(" "))
      {
        String s = line.isEmpty()? word: line+" "+word;
        // A word wider than the line still goes on a line by itself.
        if (!line.isEmpty() && m_fontDefault.stringWidth(s)>width)
        {
          lines.add(line);
          s = word;
        }
        line = s;
      }
      lines.add(line);
    }
    redraw();
    m_lines = lines.toArray(m_lines);
    // Three lines, font 10, inset 2: height 34.
    m_height = lines.size()*m_fontDefault.getHeight()+(m_inset<<1);
  }

  @Override
  protected void draw (int[] rgb, int w, int h, int x0, int y0, int x1, int y1, int alpha)
  {
    super.draw(rgb, w, h, x0, y0, x1, y1, alpha);
    int fh = m_fontDefault.getHeight();
    int x = (m_sx0f>>15)+m_inset, y = (m_sy0f>>15)+m_inset;
    for (String s: m_lines)
    {
      // Lines wholly above or below the clip are skipped.
      if (y<y1 && y+fh>y0)
        m_fontDefault.drawString(rgb, w, x0, y0, x1, y1, x, y, s, fade(m_textColorDefault, alpha));
      y += fh;
    }
  }
}
