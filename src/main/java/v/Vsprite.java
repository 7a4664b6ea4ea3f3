package v;

import java.util.Random;

// A picture, a text or a group in a tree of sprites. Numbers are 17.15 fixed point
// (32768 is 1.0) and angles are 65536 to a turn, unless said otherwise.
public class Vsprite
{
  public static int m_inset;
  static final Random m_random = new Random();

  public Vsprite m_parent, m_child, m_sibling;
  public char m_id;
  int m_z;
  int m_csum;

  // World position, for a sprite in a View3d.
  public int m_wx, m_wy, m_wz;
  // Position: the top-left in a 2D parent, the hot spot on the screen in a View3d.
  public int m_sx, m_sy;
  // Screen box in pixels, and its top-left in fixed point.
  public int m_sx0, m_sx1, m_sy0, m_sy1;
  public int m_sx0f, m_sy0f;
  // Hot spot in pixels of the picture: the bottom centre.
  public int m_xcenter, m_ycenter;

  public Vilib m_lib;
  public int m_libi = -1;
  public int m_width, m_height;
  public int m_scale = 32768;
  // Source pixels per screen pixel.
  public int m_sscale = 32768;
  int m_scaleMax = Integer.MAX_VALUE;
  public int m_alpha = 32768;
  public int m_color;

  /* ---------------- Tree ----------------- */

  // Children are kept in depth order: the larger z is drawn first.
  public void add (Vsprite s)
  {
    Vsprite prev = null;
    // >= puts s after children of equal z, so among equals the newest is drawn last, on top.
    for (Vsprite p=m_child; p!=null && p.m_z>=s.m_z; p=p.m_sibling)
      prev = p;
    link(s, prev);
  }

  public void addTail (Vsprite s)
  {
    Vsprite prev = m_child;
    while (prev!=null && prev.m_sibling!=null)
      prev = prev.m_sibling;
    link(s, prev);
  }

  public void addDeepest (Vsprite s)
  {
    // First in the list, so drawn first, beneath the rest, whatever its z.
    link(s, null);
  }

  // Links s after prev, or first when prev is null.
  void link (Vsprite s, Vsprite prev)
  {
    // A sprite has one parent, so linking it again moves it.
    if (s.m_parent!=null)
      s.off();
    s.m_parent = this;
    if (prev==null)
    {
      s.m_sibling = m_child;
      m_child = s;
    }
    else
    {
      s.m_sibling = prev.m_sibling;
      prev.m_sibling = s;
    }
  }

  public void remove (Vsprite s)
  {
    if (s.m_parent==this)
      s.off();
  }

  public void removeAll ()
  {
    while (m_child!=null)
      m_child.off();
  }

  // Children's children too.
  public void removeAllStar ()
  {
    for (Vsprite s=m_child; s!=null; s=s.m_sibling)
      s.removeAllStar();
    removeAll();
  }

  // Unlinks this sprite; its screen area is drawn again without it.
  public void off ()
  {
    if (m_parent!=null)
    {
      forget();
      Vsprite prev = null, p = m_parent.m_child;
      for (; p!=null && p!=this; p=p.m_sibling)
        prev = p;
      // A null prev with p found means this is the first child.
      if (p!=null && prev!=null)
        prev.m_sibling = m_sibling;
      else if (p!=null)
        m_parent.m_child = m_sibling;
      m_parent = null;
      m_sibling = null;
    }
  }

  // Redraws the boxes of this branch and makes it place itself again when next linked.
  void forget ()
  {
    redraw();
    // Inverted, it no longer matches the last frame's sum, so the next render places the sprite
    // again.
    m_csum = ~m_csum;
    for (Vsprite s=m_child; s!=null; s=s.m_sibling)
      s.forget();
  }

  public boolean isLinked ()
  {
    return m_parent!=null;
  }

  public void setZ (int z)
  {
    if (z!=m_z)
    {
      m_z = z;
      // Linking again unlinks first, which redraws the old place.
      if (m_parent!=null)
        m_parent.add(this);
    }
  }

  Viewport viewport ()
  {
    Vsprite s = this;
    while (s.m_parent!=null)
      s = s.m_parent;
    // Null while the branch is not under a Viewport; redraws and sounds then do nothing.
    return (s instanceof Viewport)? (Viewport)s: null;
  }

  /* ---------------- Place ----------------- */

  public void setWxyz (int x, int y, int z)
  {
    m_wx = x;
    m_wy = y;
    m_wz = z;
  }

  public int getWx () { return m_wx; }
  public int getWy () { return m_wy; }
  public int getWz () { return m_wz; }

  public void setXy (int x, int y)
  {
    m_sx = x;
    m_sy = y;
  }

  public void setXyi (int x, int y)
  {
    // Whole pixels to fixed point: 3 becomes 98304.
    setXy(x<<15, y<<15);
  }

  public int getX ()
  {
    return m_sx;
  }

  /* ---------------- Picture ----------------- */

  public void setImage (Vilib lib, int i)
  {
    if (lib!=m_lib || i!=m_libi)
    {
      m_lib = lib;
      m_libi = i;
      lib.loadPicture(i);
      Vpicture p = lib.getPicture(i);
      m_width = p.m_width;
      m_height = p.m_height;
      // For a 20x30 picture the hot spot is 10,30.
      m_xcenter = m_width>>1;
      m_ycenter = m_height;
    }
  }

  public void setImage (int i)
  {
    setImage(m_lib, i);
  }

  public void setScale (int scale) { m_scale = scale; }
  public int getScale () { return m_scale; }
  // The largest scale that a View3d gives this sprite.
  public void setScaleMax (int scale) { m_scaleMax = scale; }

  public int getWidth () { return m_width; }
  public int getHeight () { return m_height; }

  public void setWidthHeight (int w, int h)
  {
    m_width = w;
    m_height = h;
  }

  /* ---------------- Look ----------------- */

  // A panel of this colour behind the sprite; 0 for none.
  public void setColor (int argb) { m_color = argb; }

  public void setAlpha (int alpha) { m_alpha = alpha; }
  public int getAlpha () { return m_alpha; }

  public void addBs (String s)
  {
    addLine(s, false);
  }

  public void addCenterBs (String s)
  {
    addLine(s, true);
  }

  // A text line under the last one; the box grows to hold it.
  Vtext addLine (String s, boolean center)
  {
    Vtext t = new Vtext();
    t.setText(s);
    t.m_center = center;
    if (t.m_width>m_width)
    {
      // Centred lines move by half of what the box grows.
      for (Vsprite p=m_child; p!=null; p=p.m_sibling)
        if (p instanceof Vtext && ((Vtext)p).m_center)
          p.m_sx += (t.m_width-m_width)<<14;
      m_width = t.m_width;
    }
    t.setXyi(center? (m_width-t.m_width)>>1: 0, m_height);
    m_height += t.m_height;
    addTail(t);
    return t;
  }

  /* ---------------- Drawing ----------------- */

  public void redraw ()
  {
    redraw(m_sx0, m_sy0, m_sx1, m_sy1);
  }

  // Marks a screen rectangle to be drawn again by the next render.
  public void redraw (int x0, int y0, int x1, int y1)
  {
    Viewport v = viewport();
    if (v!=null && x0<x1 && y0<y1)
    {
      // An empty area is replaced; otherwise the box grows to hold both rectangles.
      if (v.m_rx0>=v.m_rx1)
      {
        v.m_rx0 = x0; v.m_ry0 = y0; v.m_rx1 = x1; v.m_ry1 = y1;
      }
      else
      {
        v.m_rx0 = Math.min(v.m_rx0, x0); v.m_ry0 = Math.min(v.m_ry0, y0);
        v.m_rx1 = Math.max(v.m_rx1, x1); v.m_ry1 = Math.max(v.m_ry1, y1);
      }
    }
  }

  // Once a frame for each linked sprite: x,y is where the hot spot goes on the screen.
  // A change since the last frame redraws the old and the new box.
  void renderChangeDetect (int x, int y, int scale)
  {
    // A cheap sum of what shapes the box. Two states with equal sums count as unchanged.
    int csum = x + (y<<1) + scale + m_width + (m_height<<4) + (m_libi<<8)
             + m_alpha + m_color;
    if (csum!=m_csum)
    {
      m_csum = csum;
      // Redrawing before and after rescale marks both the old box and the new one.
      redraw();
      rescale(x, y, scale);
      redraw();
    }
    for (Vsprite s=m_child; s!=null; s=s.m_sibling)
      s.renderChangeDetect(m_sx0f + s.m_sx + s.m_xcenter*s.m_scale,
                           m_sy0f + s.m_sy + s.m_ycenter*s.m_scale, s.m_scale);
  }

  // Places the hot spot at screen x,y with this scale.
  public void rescale (int x, int y, int scale)
  {
    if (scale>m_scaleMax)
      scale = m_scaleMax;
    // Scale must not be 0. Scale 65536 (2.0) gives 16384, half a source pixel per screen pixel.
    m_sscale = (1<<30)/scale;
    m_sx0f = x - m_xcenter*scale;
    m_sy0f = y - m_ycenter*scale;
    m_sx0 = m_sx0f>>15;
    m_sy0 = m_sy0f>>15;
    // The box ends round down, like its start.
    m_sx1 = (m_sx0f + m_width*scale)>>15;
    m_sy1 = (m_sy0f + m_height*scale)>>15;
  }

  // The clip x0,y0,x1,y1 is already cut to this sprite's box.
  protected void draw (int[] rgb, int w, int h, int x0, int y0, int x1, int y1, int alpha)
  {
    if (m_color!=0)
      drawRect(rgb, w, h, x0, y0, x1, y1, fade(m_color, alpha));
    if (m_libi!=-1)
      m_lib.drawPicture(m_libi, rgb, w, h, x0, y0, x1, y1, m_sx0f, m_sy0f, m_sscale, 0, alpha);
    drawChildren(rgb, w, h, x0, y0, x1, y1, alpha);
  }

  protected void drawChildren (int[] rgb, int w, int h, int x0, int y0, int x1, int y1, int alpha)
  {
    for (Vsprite s=m_child; s!=null; s=s.m_sibling)
    {
      // Alpha multiplies down the tree, so a child at 0 is skipped with its whole branch.
      int a = fmul(alpha, s.m_alpha);
      int sx0 = Math.max(x0, s.m_sx0), sy0 = Math.max(y0, s.m_sy0);
      int sx1 = Math.min(x1, s.m_sx1), sy1 = Math.min(y1, s.m_sy1);
      if (a>0 && sx0<sx1 && sy0<sy1)
        s.draw(rgb, w, h, sx0, sy0, sx1, sy1, a);
    }
  }

  // Fills the rectangle, blended by the colour's alpha.
  public static void drawRect (int[] rgb, int w, int h, int x0, int y0, int x1, int y1, int argb)
  {
    // 0xFF alpha gives 256, an exact copy.
    int a = (argb>>>24) + (argb>>>31);
    for (int y=y0; y<y1; y++)
      for (int i=y*w+x0, end=y*w+x1; i<end; i++)
        rgb[i] = blend(rgb[i], argb, a);
  }

  // Each channel of c0 towards c1 by t (0..32768).
  public static int bilurpRgb (int c0, int c1, int t)
  {
    int c = 0;
    for (int s=0; s<32; s+=8)
    {
      int a = (c0>>>s)&255, b = (c1>>>s)&255;
      // Every channel, alpha too, moves the same way: t=16384 takes 0 and 200 to 100.
      c |= (a + (((b-a)*t)>>15))<<s;
    }
    return c;
  }

  // src over dst by a (0..256).
  static int blend (int dst, int src, int a)
  {
    if (a>=256)
      return src;
    // Red and blue are weighted in one int and green apart. The sums stay under 2^32, and >>>
    // reads them unsigned. Below 256 the result's alpha byte is 0.
    int rb = ((src&0xff00ff)*a + (dst&0xff00ff)*(256-a))>>>8;
    int g = ((src&0xff00)*a + (dst&0xff00)*(256-a))>>>8;
    return (rb&0xff00ff) | (g&0xff00);
  }

  // The colour with its alpha scaled by alpha (0..32768).
  static int fade (int argb, int alpha)
  {
    // Alpha 16384 halves 0x80 to 0x40.
    return (fmul(argb>>>24, alpha)<<24) | (argb&0xffffff);
  }

  /* ---------------- Maths ----------------- */

  public static int fmul (int a, int b)
  {
    return (int)(((long)a*b)>>15);
  }

  public static int fdiv (int a, int b)
  {
    // b must not be 0. fdiv(32768, 65536) is 16384.
    return (int)(((long)a<<15)/b);
  }

  public static int fsin (int angle)
  {
    // 16384 is a quarter turn and gives 32768.
    return (int)Math.round(Math.sin(angle*Math.PI/32768)*32768);
  }

  public static int fcos (int angle)
  {
    return (int)Math.round(Math.cos(angle*Math.PI/32768)*32768);
  }

  public static int fatan2 (int y, int x)
  {
    // The result runs -32768..32768, half a turn either way.
    return (int)Math.round(Math.atan2(y, x)*32768/Math.PI);
  }

  public static int fabs (int a)
  {
    return (a<0)? -a: a;
  }

  // The root of a.
  public static int fsqrtl (long a)
  {
    // a is 15-bit fixed point in a long: 131072 (4.0) gives 65536 (2.0).
    return (int)Math.sqrt((double)a*32768);
  }

  // 0..32767
  public static int fran ()
  {
    return m_random.nextInt(32768);
  }

  public static int franRange (int a, int b)
  {
    // From a up to but not b: a=0, b=10 gives 0..9.
    return a + (int)(((long)(b-a)*fran())>>15);
  }

  public void sound (String name)
  {
    Viewport v = viewport();
    if (v!=null)
      v.sound(name);
  }
}
