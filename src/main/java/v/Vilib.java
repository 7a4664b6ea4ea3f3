/*
 * Loads the numbered PNG data files into Vpicture slots only when a picture is asked for, growing
 * the slot array as needed. Each loaded picture's alpha is recoded into opacity runs. drawPicture
 * then reads those runs to scale and blend opaque pixels into a pixel buffer, loading the picture
 * first if needed.
 */
package v;

import java.awt.image.BufferedImage;
import java.io.IOException;
import javax.imageio.ImageIO;

// A library of pictures: the data files name/N.png, loaded when first used.
public class Vilib
{
  Vdisplay m_display;
  String m_name;
  int m_first;
  Vpicture[] m_pictures = new Vpicture[0];

  // Picture i is the file of number first+i.
  public Vilib (Vdisplay display, String name, int first)
  {
    m_display = display;
    m_name = name;
    m_first = first;
  }

  public void preload (int first, int last)
  {
    for (int i=first; i<=last; i++)
      loadPicture(i);
  }

  public void unload (int first, int last)
  {
    // Unlike preload, this never grows the array, so indexes past its end are skipped.
    for (int i=first; i<=last && i<m_pictures.length; i++)
      if (m_pictures[i]!=null)
        m_pictures[i].m_rgb = null;
  }

  public void deletePicture (int i)
  {
    // Keeps the Vpicture object, so sprites holding its index still work and the next load reads
    // the file again.
    unload(i, i);
  }

  public void close ()
  {
    m_pictures = new Vpicture[0];
  }

  public Vpicture getPicture (int i)
  {
    // Grows the array to exactly i+1 slots.
    if (i>=m_pictures.length)
    {
      Vpicture[] p = new Vpicture[i+1];
      System.arraycopy(m_pictures, 0, p, 0, m_pictures.length);
      m_pictures = p;
    }
    if (m_pictures[i]==null)
      m_pictures[i] = new Vpicture();
    return m_pictures[i];
  }

  public void loadPicture (int i)
  {
    Vpicture p = getPicture(i);
    // A picture that is already loaded is not read again.
    if (p.m_rgb!=null)
      return;
    BufferedImage image;
    try
    {
      image = ImageIO.read(m_display.open(m_name+"/"+(m_first+i)+".png"));
    }
    catch (IOException e)
    {
      // A read failure becomes unchecked and ends the caller.
      throw new RuntimeException(e);
    }
    int w = image.getWidth(), h = image.getHeight();
    int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
    // Runs are counted from the right end of each row, 32 at most.
    for (int y=0; y<h; y++)
    {
      int run = 0;
      boolean opaque = false;
      for (int i0=y*w+w-1; i0>=y*w; i0--)
      {
        boolean o = (rgb[i0]>>>24)>=128;
        // Resetting at 32 keeps run at 0..31, within the low 5 bits.
        if (o!=opaque || run==32)
          run = 0;
        opaque = o;
        rgb[i0] = (rgb[i0]&0xffffff) | ((o? 0x80: 0) + run)<<24;
        run++;
      }
    }
    p.m_width = w;
    p.m_height = h;
    p.m_rgb = rgb;
  }

  // Draws picture i with its top-left at fx,fy (fixed point), scale source pixels to a
  // screen pixel, clipped to x0,y0,x1,y1.
  public void drawPicture (int i, int[] rgb, int w, int h, int x0, int y0, int x1, int y1,
                           int fx, int fy, int scale, int flags, int alpha)
  {
    loadPicture(i);
    Vpicture p = m_pictures[i];
    // Maps alpha 0..32768 to the blend range 0..256: (32768+64)>>7 = 256.
    int a = (alpha+64)>>7;
    for (int y=y0; y<y1; y++)
    {
      // Screen pixel to source pixel: for sscale 65536, fy 0 and y 10, (10<<15)*65536>>30 gives
      // row 20.
      int py = (int)(((long)((y<<15)-fy)*scale)>>30);
      if (py<0 || py>=p.m_height)
        continue;
      for (int x=x0; x<x1; x++)
      {
        int px = (int)(((long)((x<<15)-fx)*scale)>>30);
        if (px>=0 && px<p.m_width)
        {
          int d = p.m_rgb[py*p.m_width+px];
          // Run lengths never reach bit 5, so this test leaves only the opaque flag.
          if ((d>>24&0xe0)>=0x80)
            rgb[y*w+x] = Vsprite.blend(rgb[y*w+x], d, a);
        }
      }
    }
  }
}
