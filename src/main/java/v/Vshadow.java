/*
 * Draws another sprite's picture as a dark, sheared, vertically squashed shadow on the ground.
 * shadow copies the source's image and scale and places this sprite offset from it by the source's
 * height. draw walks the picture's run-length rows, skipping a run unless its top three flag bits
 * reach 0x80, and darkens the screen pixels each drawn run covers.
 */
package v;

public class Vshadow extends Vsprite {

@Override
protected void draw(
	int[] rgb, int width, int height, 
	int sx0, int sy0, int sx1, int sy1,
	final int alpha
	) {
	final Vilib lib = m_lib;
	final int lib_i = m_libi;
	final Vpicture picture = lib.getPicture(lib_i);
	
	lib.loadPicture(lib_i);
	final int fscale      = m_sscale;
	// Screen pixels per source pixel in 15-bit fixed point; fscale 0x8000 gives 0x8000. A zero
	// scale would divide by zero.
	final int fscaleinv   = 0x40000000 / fscale;
	
	// Stepping four source rows per screen row squashes the shadow to a quarter height, matching
	// shadow().
	final int fscale1   = fscale << 2;
	
	final int sOffset = sy0 - (m_sy0f >> 15);

	int fty = sOffset * fscale1;
	final int[] prgb = picture.m_rgb;
	final int pwidth = picture.m_width;
	int pi, d, x0, x1;
    int fy;
	int py, p;
	// the shadow is skewed by one pixel per row
	int fx = m_sx0f + (sOffset << 15);
	int di = sy0 * width;
	while (sy0 < sy1) {
		p = (fty >> 15) * pwidth;
		fy = 0;
	    fty += fscale1;
		py = p + pwidth;
		while (p < py) {
			d = prgb[p];
			final int dd = d >> 24;
			// Low five bits of the top byte hold run length minus one, so 0x85 means six pixels.
			final int run = (dd & 0x1f) + 1;
			if ((dd & 0xe0) >= 0x80) {
				x0 = fx + fy * fscaleinv;
				x1 = x0 + run * fscaleinv;
				x0 >>= 15;
				x1 >>= 15;
				if (x0 < sx0) x0 = sx0;
				if (x1 > sx1) {
					x1 = sx1;
					// This run starts past the right edge, and any later runs lie further right.
					if (x0 >= sx1) break;
				}
				
				// darken the covered pixels to three quarters
				for (; x0 < x1; x0++) {
					pi = di + x0;
					
					d = rgb[pi];
					// The mask also clears the top byte of each darkened pixel.
					d = (d >> 2) & 0x3f3f3f;
					rgb[pi] = d + d + d;
				}
			}
			fy += run;
			p += run;
		}
		fx += 0x8000;
		di += width;
		sy0++;
	}
}


public void shadow(Vsprite s) {
	final int h = s.getWy();
	
	// Example: source height 40 puts the shadow 10 left and 20 deeper, at y zero.
	setWxyz(s.getWx() - (h >> 2), 0, s.getWz() + (h >> 1));
	
	m_libi = 0;
	setImage(s.m_lib, s.m_libi);

	setScale(s.getScale());
	final int chp4 = m_height >> 2;

	m_xcenter += chp4;
	m_ycenter = chp4;
	m_width += chp4;
	m_height = chp4;
}

public Vshadow() {
	setZ(0x7fffff);
}

}
