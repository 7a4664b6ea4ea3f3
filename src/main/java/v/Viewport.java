package v;

// The screen: the root of the sprites, drawn into m_rgb and shown by the display.
public abstract class Viewport extends Vsprite implements Runnable
{
  public Vdisplay m_display;
  // ms of the last frame
  public int m_tlast;
  // Pointer press in pixels (0: none), its movement while held, and wheel steps.
  public int m_mousex, m_mousey, m_dragx, m_dragy, m_wheelx, m_wheely;
  public boolean m_soundOff, m_stop, m_pause;

  int[] m_rgb = new int[0];
  // The area to draw again.
  int m_rx0, m_ry0, m_rx1, m_ry1;
  long m_time;
  final StringBuffer m_keys = new StringBuffer();
  final boolean[] m_down = new boolean[256];

  public boolean isRunning ()
  {
    return !m_stop;
  }

  // From the display: a pointer press at x,y is the key '\u0005' followed by x and y.
  void press (int x, int y)
  {
    synchronized (m_keys)
    {
      m_keys.append('\u0005').append((char)x).append((char)y);
    }
    m_down[5] = true;
  }

  // From the display: a key goes down or up.
  void key (char c, boolean down)
  {
    if (down)
    {
      synchronized (m_keys)
      {
        m_keys.append(c);
      }
    }
    m_down[c&255] = down;
  }

  // The next key typed, or '\0'; for a pointer press m_mousex and m_mousey are set with it.
  public char keyGet ()
  {
    synchronized (m_keys)
    {
      if (m_keys.length()==0)
        return '\0';
      char c = m_keys.charAt(0);
      if (c=='\u0005')
      {
        m_mousex = m_keys.charAt(1);
        m_mousey = m_keys.charAt(2);
        m_keys.delete(0, 3);
      }
      else
        m_keys.deleteCharAt(0);
      return c;
    }
  }

  // k was typed now or is still held.
  public boolean keyPress (char got, char k)
  {
    return got==k || keyDown(k);
  }

  public boolean keyDown (char k)
  {
    return m_down[k&255];
  }

  public void render ()
  {
    renderChangeDetect(0, 0, 32768);
    int x0 = Math.max(m_rx0, 0), y0 = Math.max(m_ry0, 0);
    int x1 = Math.min(m_rx1, m_width), y1 = Math.min(m_ry1, m_height);
    m_rx0 = m_rx1 = 0;
    if (x0<x1 && y0<y1)
    {
      drawRect(m_rgb, m_width, m_height, x0, y0, x1, y1, 0xFF000000);
      draw(m_rgb, m_width, m_height, x0, y0, x1, y1, m_alpha);
      m_display.show(x0, y0, x1, y1);
    }
  }

  // Waits until ms have passed since the last call.
  public void waitMs (int ms)
  {
    long now = System.currentTimeMillis();
    if (now<m_time+ms)
    {
      try
      {
        Thread.sleep(m_time+ms-now);
      }
      catch (InterruptedException e)
      {
      }
      now = System.currentTimeMillis();
    }
    m_tlast = (int)(now-m_time);
    m_time = now;
  }

  @Override
  public void sound (String name)
  {
    if (!m_soundOff)
      m_display.sound(name, false);
  }

  // Loops until another background sound starts.
  public void soundBkg (String name)
  {
    if (!m_soundOff)
      m_display.sound(name, true);
  }

  // Fatal.
  public void error (String s)
  {
    System.err.println("Error: "+s);
    m_stop = true;
  }

  public void addCenter (Vsprite s)
  {
    s.setXyi((m_width-s.m_width)>>1, (m_height-s.m_height)>>1);
    add(s);
  }

  @Override
  public void setWidthHeight (int w, int h)
  {
    super.setWidthHeight(w, h);
    m_rgb = new int[w*h];
  }
}
