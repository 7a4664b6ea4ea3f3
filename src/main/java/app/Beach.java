/*
 * Renders a beach backdrop into the pixel buffer. Sky rows are filled with a gradient down to the
 * top of the waves. Below that, a wave strip from the current image and picture 8 beneath it are
 * tiled across the clip, aligned to the horizontal origin, and child views are drawn last.
 */
package app;

import v.View3d;
import v.Vilib;

public class Beach extends View3d {
	
	public static final int YCENTER = 170;
	
	// Sky gradient colors.
	static final int
		SKYTOP = 0xFF005995,
		SKYBOT = 0xFF3399FF;
	
	static final int
		BEACHW = 160,
		BEACHY = 200,
		WAVEH = 32;
	
	@Override
	protected void draw(int[] rgb, int w, int h, int x0, int y0, int x1, int y1, int alpha) {
		// Origins are shifted right by 15 to get pixels; the wave strip ends 30 pixels above the
		// vertical origin.
		int dw2 = (m_yorigin >> 15) - 30;
		int dw1 = dw2 - WAVEH;
		
		// Sky.
		int scale = 512;
		// Makes the blend weight (dw1 - y) * scale run from 0 at the wave top to 32768 at row 0;
		// for example, dw1 = 128 gives scale 256.
		if (dw1 > 64) {
			scale = 32768 / dw1;
		}
		int yEnd = dw1;
		if (yEnd > y1) {
			yEnd = y1;
		}
		for (int y = y0; y < yEnd; y++) {
			drawRect(rgb, w, h, x0, y, x1, y + 1,
				bilurpRgb(SKYBOT, SKYTOP, (dw1 - y) * scale));
		}
		
		int ya = y0;
		if (ya < dw1) {
			ya = dw1;
		}
		int yb = y1;
		if (yb > dw2) {
			yb = dw2;
		}
		int ys = ya;
		if (ys < dw2) {
			ys = dw2;
		}
		
		// Align the tiles to the horizontal origin.
		int xa = x0;
		// Steps the first tile left until it starts at or before x0, then forward until it ends
		// past x0.
		int dwtmp = (m_xorigin >> 15) - (BEACHW >> 1);
		while (dwtmp > x0) {
			dwtmp -= BEACHW;
		}
		int xb = dwtmp + BEACHW;
		while (xb <= x0) {
			dwtmp += BEACHW;
			xb += BEACHW;
		}
		if (xb > x1) {
			xb = x1;
		}
		
		int xs = dwtmp << 15;
		while (xa < xb) {
			
			// Wave strip.
			if (ya < yb) {
				m_lib.drawPicture(m_libi,
					rgb, w, h,
					xa, ya,
					xb, yb,
					xs, dw1 << 15,
					32768, 0,
					32768);
			}
			
			// Below the waves.
			if (ys < y1) {
				m_lib.drawPicture(8,
					rgb, w, h,
					xa, ys,
					xb, y1,
					xs, dw2 << 15,
					32768, 0,
					32768);
			}
			
			xa = xb;
			xb += BEACHW;
			xs += BEACHW << 15;
			if (xb > x1) {
				xb = x1;
			}
		}
		
		drawChildren(rgb, w, h, x0, y0, x1, y1, alpha);
	}
	
	@Override
	public void setImage(Vilib lib, int index) {
		m_lib = lib;
		// Only the wave rows are redrawn, and only when the picture index changes.
		if (index != m_libi) {
			m_libi = index;
			int dw2 = (m_yorigin >> 15) - 30;
			int dw1 = dw2 - WAVEH;
			redraw(0, dw1, m_width, dw2);
		}
	}
	
	@Override
	public void setWidthHeight(int w, int h) {
		if (w != m_width || h != m_height) {
			setOrigin(w >> 1, h - YCENTER);
			super.setWidthHeight(w, h);
		}
	}
}
