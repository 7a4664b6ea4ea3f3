package v;

public class View3d extends Vsprite
{
  static final int SCALEMAX = 45875;
  static final int m_zmax = 134217728;
  int m_pitchSin;
  public int m_xorigin, m_yorigin;

  long m_D = 512;
  int m_pitchCos = (1<<15);

  Vector m_v = new Vector();

  public void moveOrigin (int dx, int dy)
  {
    // The deltas are whole units, so they are shifted into 15-bit fixed point.
    m_xorigin += (dx<<15);
    m_yorigin += (dy<<15);
  }

  // This is a view3d. It handles the fact that our children do not move
  // relative to each other, so unless our origin moves, a particular child's
  // change will only affect it's own position.
  @Override
  void renderChangeDetect (int x, int y, int scale)
  {
    int csum = m_wx + m_wy + m_wz
                     + m_xorigin + m_yorigin + m_width + m_height
                     + m_pitchSin + m_pitchCos;
    if (csum != m_csum)
    {
      m_csum = csum;
      // Redrawing before and after the rescale covers both the old and the new screen area.
      redraw();
      rescale(x, y, scale);
      redraw();
      // If we changed, pretend that all of our children changed too.
      for (Vsprite child=m_child; child!=null; child=child.m_sibling)
      {
        // Storing the current checksum keeps the per-child branch from redrawing every child again
        // on the next pass.
        child.m_csum = (child.m_wx<<1) + (child.m_wy>>4)
                     + child.m_wz + (child.m_libi<<8);
        setScreenCoords(child);
      }
    }
    else
    { // Now handle our children one by one as usual.
      for (Vsprite child=m_child; child!=null; child=child.m_sibling)
      {
        csum = (child.m_wx<<1) + (child.m_wy>>4) + child.m_wz + (child.m_libi<<8);
        if (csum != child.m_csum)
        {
          child.m_csum = csum;
          child.redraw();
          setScreenCoords(child);
          child.redraw();
        }
      }
    }
  }

  // tan is the tangent of half the horizontal field of view
  // width is how many units wide the view is
  // Set the field-of-view based on a half-angle tangent and a view width
  public void setFovDiv2Tan (int tan, int width)
  {
    m_D = width<<15;
    m_D <<= 30;
    // m_D holds (width/2)/tan with 30 extra fraction bits, so dividing by ze (15 fraction bits)
    // leaves D/z with 15. For example, width 320 and tan 1.0 (32768) give 320<<45 / 65536 =
    // 160<<30.
    m_D /= (tan<<1);
  }

  // For this 3D view, set it's location on the 2D display
  public void setOrigin (int x,int y)
  {
    m_xorigin = x;
    m_xorigin <<= 15;
    m_yorigin = y;
    m_yorigin <<= 15;
  }

  // v is a vector from us to p in world coordinates
  public void setScreenCoords (Vsprite p)
  {
    m_v.set(p.m_wx-m_wx, p.m_wy-m_wy, p.m_wz-m_wz);
    Vector v=m_v;
    int z = v.m_z;
    int y = v.m_y;
    int s = m_pitchSin;
    int c = m_pitchCos;
    // This rotates about the x axis by the pitch, turning y and z into eye coordinates.
    v.m_z = fmul(z,c) + fmul(y,s);
    v.m_y = fmul(-z,s) + fmul(y,c);
    int ze =  v.m_z;
    // The upper bound is 4096 in 15-bit fixed point, the same value as m_zmax. Points at or behind
    // the eye are never projected.
    if (ze>0 && ze<m_zmax)
    {
      // (xe,ye,ze) is the position of p in 3D screen coordinates.
      int xe = v.m_x;
      int ye = v.m_y;
      long dOverZ = m_D;
      dOverZ /= ze;
      // (xs,ys) is the position of p in 2D screen coordinates.
      int xs = (int)((xe*dOverZ)>>15);
      int ys = (int)((ye*dOverZ)>>15);

      int dim = m_width;
      if (dim>m_height)
        dim=m_height;
      // This is the smaller screen side divided by 360, clamped to between 1.0 and 1.4. For
      // example, 480 gives 43690, about 1.33.
      int scalebig = (dim<<15)/360;
      if (scalebig<32768)
        scalebig=32768;
      else if (scalebig > SCALEMAX)
        scalebig = SCALEMAX;
      xs = fmul(xs,scalebig);
      ys = fmul(ys,scalebig);
      xs += m_xorigin;
      // Screen y grows downward, so the eye y is subtracted.
      ys = m_yorigin - ys;

      // scale of sprite.
      int scale = (int)((p.m_scale*dOverZ)>>15);
      // Display objects more nearly the same size.
      scale = fmul(scale, scalebig);
      // Scales within about 5% of 1.0 snap to exactly 1.0.
      if (scale>31130 && scale<34406)
        scale=32768;

      p.m_sx = xs;
      p.m_sy = ys;
      p.rescale (xs, ys, scale);
    }
    else
    {
      // We are behind the plane of the view, so skip updating it.
      p.m_sx0 = p.m_sx1 = p.m_sy0 = p.m_sy1 = 0;
    }
  }

  // The angle is measured starting from the xz plane (where z is almost vertical
  // when scrolling down) towards positive y. Turning to look up is a negative angle.
  public void setTilt (int angle)
  {
    angle = -angle;
    m_pitchSin = fsin(angle);
    m_pitchCos = fcos(angle);     
  }
}
