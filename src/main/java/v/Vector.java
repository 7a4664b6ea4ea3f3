package v;

// A 3D vector of 17.15 fixed point numbers.
public class Vector
{
  public int m_x, m_y, m_z;

  public void set (int x, int y, int z)
  {
    m_x = x;
    m_y = y;
    m_z = z;
  }

  public void set (Vector v)
  {
    set(v.m_x, v.m_y, v.m_z);
  }

  public void add (Vector v)
  {
    m_x += v.m_x;
    m_y += v.m_y;
    m_z += v.m_z;
  }

  public void sub (Vector v)
  {
    m_x -= v.m_x;
    m_y -= v.m_y;
    m_z -= v.m_z;
  }

  public void negate ()
  {
    set(-m_x, -m_y, -m_z);
  }

  public void multiply (int s)
  {
    set(Vsprite.fmul(m_x,s), Vsprite.fmul(m_y,s), Vsprite.fmul(m_z,s));
  }

  // this += v*s
  public void mulAdd (Vector v, int s)
  {
    m_x += Vsprite.fmul(v.m_x,s);
    m_y += Vsprite.fmul(v.m_y,s);
    m_z += Vsprite.fmul(v.m_z,s);
  }

  public int dotProduct (Vector v)
  {
    long d = (long)m_x*v.m_x + (long)m_y*v.m_y + (long)m_z*v.m_z;
    // Each product has 30 fraction bits and the shift brings it back to 15, so 1.0·1.0 is 2^30>>15
    // = 32768.
    return (int)(d>>15);
  }

  // this = a x b; a or b may be this.
  public void crossProduct (Vector a, Vector b)
  {
    // Longs keep the 30-bit products from overflowing, and all three are worked out before set, so
    // a or b may be this.
    long x = (long)a.m_y*b.m_z - (long)a.m_z*b.m_y;
    long y = (long)a.m_z*b.m_x - (long)a.m_x*b.m_z;
    long z = (long)a.m_x*b.m_y - (long)a.m_y*b.m_x;
    set((int)(x>>15), (int)(y>>15), (int)(z>>15));
  }

  // Length 1.0; a zero vector stays zero.
  public void normalize ()
  {
    int m = magnitude();
    if (m!=0)
      set(Vsprite.fdiv(m_x,m), Vsprite.fdiv(m_y,m), Vsprite.fdiv(m_z,m));
  }

  public int magnitude ()
  {
    // The root of summed fixed-point squares is again fixed point: (32768,0,0) gives 32768.
    return (int)Math.sqrt((double)m_x*m_x + (double)m_y*m_y + (double)m_z*m_z);
  }

  // The largest part plus a quarter of the others: within about 15% of the length.
  public int magnitudeApprox ()
  {
    int x = Vsprite.fabs(m_x), y = Vsprite.fabs(m_y), z = Vsprite.fabs(m_z);
    int max = Math.max(x, Math.max(y, z));
    // (32768,32768,0) gives 32768+8192 = 40960 against a true 46341.
    return max + ((x+y+z-max)>>2);
  }
}
