package v;

// A picture of a Vilib. Each row of m_rgb is a chain of runs: the top byte of an entry holds
// the length less one of the run from there in its low 5 bits, and 0x80 for an opaque run.
public class Vpicture
{
  /**
   * Null while unloaded; Vilib.loadPicture fills it when next used.
   */
  public int[] m_rgb;
  public int m_width, m_height;
}
