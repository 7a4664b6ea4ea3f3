package v;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

// The desktop platform: a window that shows the viewport's pixels and passes keys, pointer
// and resize to it; data files from the class path, sounds, and prefs in a folder (the
// system property v.prefs, else the home folder). ads() stands in for the phone's ad
// service: the desktop shows no ads.
public class Vdisplay extends Canvas
{
  Viewport m_viewport;
  Frame m_frame;
  BufferedImage m_image;
  // Pointer position while held.
  int m_mx, m_my;
  final HashMap<String,Clip> m_clips = new HashMap<String,Clip>();
  Clip m_loop;

  public Vdisplay (Viewport viewport, String title)
  {
    m_viewport = viewport;
    viewport.m_display = this;
    Vmenu.m_mouse = true;
    setPreferredSize(new Dimension(640, 360));
    addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed (KeyEvent e)
      {
        char c = key(e);
        if (c!='\0')
          m_viewport.key(c, true);
      }

      @Override
      public void keyReleased (KeyEvent e)
      {
        m_viewport.key(key(e), false);
      }
    });
    MouseAdapter mouse = new MouseAdapter()
    {
      @Override
      public void mousePressed (MouseEvent e)
      {
        m_mx = e.getX();
        m_my = e.getY();
        m_viewport.press(m_mx, m_my);
      }

      @Override
      public void mouseReleased (MouseEvent e)
      {
        m_viewport.key('\u0005', false);
      }

      @Override
      public void mouseDragged (MouseEvent e)
      {
        m_viewport.m_dragx += e.getX()-m_mx;
        m_viewport.m_dragy += e.getY()-m_my;
        m_mx = e.getX();
        m_my = e.getY();
      }

      @Override
      public void mouseWheelMoved (MouseWheelEvent e)
      {
        if (e.isShiftDown())
          m_viewport.m_wheelx += e.getWheelRotation();
        else
          m_viewport.m_wheely += e.getWheelRotation();
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
    addMouseWheelListener(mouse);
    m_frame = new Frame(title);
    m_frame.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing (WindowEvent e)
      {
        m_viewport.m_stop = true;
      }

      @Override
      public void windowIconified (WindowEvent e)
      {
        m_viewport.m_pause = true;
      }

      @Override
      public void windowDeiconified (WindowEvent e)
      {
        m_viewport.m_pause = false;
      }
    });
    m_frame.add(this);
    m_frame.pack();
    // Sized here, before the window can send a resize of its own, so that the viewport's
    // pixels are made once, on this thread.
    viewport.setWidthHeight(getWidth(), getHeight());
    addComponentListener(new ComponentAdapter()
    {
      @Override
      public void componentResized (ComponentEvent e)
      {
        m_viewport.setWidthHeight(getWidth(), getHeight());
      }
    });
    m_frame.setVisible(true);
    requestFocus();
  }

  // The viewport's key for a key event, or '\0'; control keys other than Enter and
  // Backspace have none.
  static char key (KeyEvent e)
  {
    switch (e.getKeyCode())
    {
    case KeyEvent.VK_LEFT:   return '\u0001';
    case KeyEvent.VK_RIGHT:  return '\u0002';
    case KeyEvent.VK_UP:     return '\u0003';
    case KeyEvent.VK_DOWN:   return '\u0004';
    case KeyEvent.VK_ESCAPE: return '\u0006';
    case KeyEvent.VK_END:    return '\u0007';
    }
    char c = e.getKeyChar();
    return (c==KeyEvent.CHAR_UNDEFINED || c<' ' && c!='\n' && c!='\b')? '\0': c;
  }

  // Shows the rectangle of the viewport's pixels.
  void show (int x0, int y0, int x1, int y1)
  {
    int[] rgb = m_viewport.m_rgb;
    int w = m_viewport.m_width, h = m_viewport.m_height;
    if (m_image==null || m_image.getWidth()!=w || m_image.getHeight()!=h)
    {
      DirectColorModel cm = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
      m_image = new BufferedImage(cm, Raster.createPackedRaster(new DataBufferInt(rgb, rgb.length),
        w, h, w, cm.getMasks(), null), false, null);
    }
    Graphics g = getGraphics();
    if (g!=null)
    {
      g.drawImage(m_image, x0, y0, x1, y1, x0, y0, x1, y1, null);
      g.dispose();
      Toolkit.getDefaultToolkit().sync();
    }
    if (m_viewport.m_soundOff && m_loop!=null)
    {
      m_loop.stop();
      m_loop = null;
    }
  }

  @Override
  public void update (Graphics g)
  {
    paint(g);
  }

  @Override
  public void paint (Graphics g)
  {
    if (m_image!=null)
      g.drawImage(m_image, 0, 0, null);
  }

  // A data file from the class path, or null.
  InputStream open (String name)
  {
    return Vdisplay.class.getResourceAsStream("/"+name);
  }

  // This machine's name.
  public String getPin ()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (IOException e)
    {
      return System.getProperty("user.name");
    }
  }

  public String getPlatform ()
  {
    return "desktop";
  }

  public boolean isAudioSupported ()
  {
    try
    {
      AudioSystem.getClip().close();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  // name.wav once, or looping until another loop starts; silent where there is no audio.
  void sound (String name, boolean loop)
  {
    try
    {
      Clip c = m_clips.get(name);
      if (c==null)
      {
        c = AudioSystem.getClip();
        c.open(AudioSystem.getAudioInputStream(new BufferedInputStream(open(name+".wav"))));
        m_clips.put(name, c);
      }
      if (loop && c!=m_loop)
      {
        if (m_loop!=null)
          m_loop.stop();
        m_loop = c;
        c.setFramePosition(0);
        c.loop(Clip.LOOP_CONTINUOUSLY);
      }
      else if (!loop)
      {
        c.stop();
        c.setFramePosition(0);
        c.start();
      }
    }
    catch (Exception e)
    {
    }
  }

  File prefsFile (String name)
  {
    return new File(System.getProperty("v.prefs", System.getProperty("user.home")), "."+name);
  }

  // True when saved prefs filled b.
  public boolean prefsRead (String name, byte[] b)
  {
    try (InputStream in = new FileInputStream(prefsFile(name)))
    {
      return in.readNBytes(b, 0, b.length)==b.length;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  public void prefsWrite (String name, byte[] b)
  {
    try (FileOutputStream out = new FileOutputStream(prefsFile(name)))
    {
      out.write(b);
    }
    catch (IOException e)
    {
      System.err.println(e);
    }
  }

  public int time ()
  {
    return (int)System.currentTimeMillis();
  }

  // Stand-in for the ad service.
  public void ads (boolean show)
  {
  }

  public void exit ()
  {
    for (Clip c: m_clips.values())
      c.close();
    m_frame.dispose();
  }
}
