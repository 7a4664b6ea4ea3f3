package v;

// A menu: items one under another, each with its letter in m_id, and one of them selected.
public class Vmenu extends Vsprite
{
  // A pointer is present.
  public static boolean m_mouse;
  static int m_colorDefault;

  public Vsprite m_selected;

  public Vmenu ()
  {
    m_color = m_colorDefault;
  }

  public static void setColorDefault (int argb)
  {
    m_colorDefault = argb;
  }

  public Vtext add (String s)
  {
    Vtext t = addLine(s, false);
    t.m_id = s.charAt(0);
    if (m_selected==null)
      m_selected = t;
    return t;
  }

  // A button of picture i that stands for the key.
  public void addTouch (int key, int i)
  {
    Vsprite s = new Vsprite();
    s.setImage(m_lib, i);
    s.m_id = (char)key;
    s.setXyi(m_width, 0);
    m_width += s.m_width;
    m_height = Math.max(m_height, s.m_height);
    addTail(s);
  }

  public void select (char id)
  {
    for (Vsprite s=m_child; s!=null; s=s.m_sibling)
      if (s.m_id==id)
        m_selected = s;
  }

  public Vsprite getSelected ()
  {
    return m_selected;
  }

  // The text of the selected item, also when it stands in a button.
  public Vtext getSelectedText ()
  {
    Vsprite s = m_selected;
    if (!(s instanceof Vtext))
      for (s=s.m_child; !(s instanceof Vtext); s=s.m_sibling);
    return (Vtext)s;
  }

  static boolean inside (Vsprite s, int x, int y)
  {
    return x>=s.m_sx0 && x<s.m_sx1 && y>=s.m_sy0 && y<s.m_sy1;
  }

  // A press at x,y falls on this menu.
  public boolean pick (int x, int y)
  {
    return isLinked() && inside(this, x, y);
  }

  // The letter of the item taken by fire or by a press on it; back and end pass; up and down
  // move the selection; else '\0'.
  public char key (char c, int mousex, int mousey)
  {
    Vsprite s = m_selected;
    char id = '\0';
    if (c=='\u0006' || c=='\u0007')
      return c;
    if (c=='\u0005' && (mousex!=0 || mousey!=0))
    {
      for (s=m_child; s!=null && !inside(s, mousex, mousey); s=s.m_sibling);
      if (s==null)
        return '\0';
      id = s.m_id;
    }
    else if (c=='\u0005' || c=='\n' || c==' ' || c=='5' || c=='0')
      id = s.m_id;
    else if (c=='\u0003' || c=='2')
    {
      for (Vsprite p=m_child; p!=m_selected; p=p.m_sibling)
        s = p;
    }
    else if ((c=='\u0004' || c=='8') && s.m_sibling!=null)
      s = s.m_sibling;
    if (s!=m_selected)
    {
      m_selected.redraw();
      s.redraw();
      m_selected = s;
    }
    return id;
  }

  @Override
  protected void draw (int[] rgb, int w, int h, int x0, int y0, int x1, int y1, int alpha)
  {
    super.draw(rgb, w, h, x0, y0, x1, y1, alpha);
    // The selected item is lit.
    Vsprite s = m_selected;
    if (s!=null && x0<s.m_sx1 && s.m_sx0<x1 && y0<s.m_sy1 && s.m_sy0<y1)
      drawRect(rgb, w, h, Math.max(x0, s.m_sx0), Math.max(y0, s.m_sy0),
               Math.min(x1, s.m_sx1), Math.min(y1, s.m_sy1), fade(0x50FFFFFF, alpha));
  }
}
