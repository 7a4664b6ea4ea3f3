package app;

import v.Vector;
import v.View3d;
import v.Vilib;
import v.Vphob;
import v.Vshadow;

public class Player extends Vphob {
	
	static final boolean HARD = false;
	
	static final int STATE_STILL = 0,
		STATE_MOVE = 1,
		STATE_MOVE_START = 2,
		STATE_MOVE_STOP = 3,
		STATE_RETURN = 4,
		STATE_SERVE_WAIT = 5,
		STATE_SERVE = 6,
		STATE_LOSE = 7,
		STATE_WIN = 8,
		STATE_HOME = 9;
	
	// First animation frame of each state.
	static final short[] m_state0 = {
		49, // still
		51, // move
		50, // move start
		60, // move stop
		61, // return
		71, // serve wait
		74, // serve
		86, // lose
		81, // win
		49 // home
	};
	
	static final int
		SERVEHIT = 75,
		MOVE = 10920;
	static final int
		COURTSERVE = 32760,
		COURTRHIT = 114688,
		COURTRHITFAR = 180224;
	
	static final int FRAMEPERSEC = 10, FRAMESKIP = 1;
	/**
	 * One frame in 17.15 seconds: 32768 / 10 = 3276.
	 */
	static final int FRAMETIME = (1 << 15) / FRAMEPERSEC;
	
	// Ball hit types.
	static final int
		HITFLY = 0,
		HITNORMAL = 1,
		HITSPIKE = 2;
	
	// Graphics.
	Vshadow m_shadow;
	int m_anim0, m_a;
	
	// State.
	int m_state, m_t;
	int m_wx0, m_wx1;
	
	// Ball.
	Vphob m_ball;
	
	// Ai.
	boolean m_near, m_manual, m_narrow, m_robot;
	int m_servex, m_level;
	int m_accx;
	
	Player m_op;
	int m_scoredif;
	
	int m_dx, m_dy;
	
	boolean m_bounce;
	
	void animate(int i) {
		m_t -= FRAMETIME;
		// Frame numbers are given relative to 49 so one state table serves every character sheet
		// starting at m_anim0.
		m_a = m_anim0 + (i - 49);
		if (m_a != m_libi) {
			setImage(m_a);
		}
	}
	
	void animateUntil(int anim, int animEnd, int stateEnd) {
		// Frames advance once per FRAMETIME; at animEnd the state switches instead of advancing.
		if (m_t >= FRAMETIME) {
			if (anim >= animEnd) {
				state(stateEnd);
			}
			else {
				// Animate.
				animate(anim + 1);
			}
		}
	}
	
	void hit(int type) {
		Vector velocity = m_ball.m_velocity;
		int vz = velocity.m_z;
		int px = m_wx;
		
		// Pick the x range to wait in after the hit.
		if ((px >= -61440 && px <= 61440) || (m_scoredif >= 0 && fran() >= 16384)) {
			m_wx0 = -COURTRHIT;
			m_wx1 = +COURTRHIT;
		}
		else {
			// Above level 0 the mirror point is clamped to the central band, keeping the wait band
			// nearer the middle.
			if (m_level > 0) {
				if (px < -61440) {
					px = -61440;
				}
				else if (px > 61440) {
					px = 61440;
				}
			}
			// Band start is clamped to [-COURTRHIT, 49152] so the band never leaves the court.
			m_wx0 = franRange(-px - 131072, -px + 131072);
			if (m_wx0 < -COURTRHIT) {
				m_wx0 = -COURTRHIT;
			}
			else if (m_wx0 > 49152) {
				m_wx0 = 49152;
			}
			m_wx1 = m_wx0 + 65536;
		}
		
		if (type == HITFLY) {
			// Play sound.
			if (m_anim0 == 49 && fran() > 16384) {
				sound("grunt_female");
			}
			else if (m_anim0 == 91 && fran() > 16384) {
				sound("grunt_male");
			}
			else {
				sound("hit");
			}
			
			// Bounce.
			m_ball.m_gravity = GRAVITY;
			// A pass, not a shot: straight up with a unit z velocity whose sign keeps the ball's z
			// direction.
			m_ball.setVelocity(0, 539783, vz < 0? -1: 1);
		}
		else {
			if (fran() < 16384) {
				sound("bounce");
			}
			else {
				sound("hit");
			}
			
			// Gravity for hit.
			if (m_level < 2) {
				m_ball.m_gravity = -539783;
			}
			else {
				m_ball.m_gravity = GRAVITY;
			}
			
			// Distance between opponent and the ball.
			int dz = m_ball.getWz() - m_op.getWz();
			if (dz < 0) {
				dz = -dz;
			}
			
			// Angle range.
			int rhit = COURTRHITFAR;
			if (m_narrow && m_wz > -1801680) {
				rhit = COURTRHIT;
			}
			// Angle limits aim at either sideline at the opponent's distance; swapped so angle1 <=
			// angle2 whatever the sign of dz.
			int angle2 = fatan2(rhit - m_ball.getWx(), dz);
			int angle1 = fatan2(-rhit - m_ball.getWx(), dz);
			int tmp;
			if (angle1 > angle2) {
				tmp = angle1;
				angle1 = angle2;
				angle2 = tmp;
			}
			int angle;
			
			if (m_robot) {
				// Distance (horizontal) to opponent.
				int dxOpp = m_op.getWx() - m_ball.getWx();
				int angleBlock = fatan2(dxOpp, dz);
				int dBlock = 0;
				if (m_level == 0) {
					dBlock = 91;
				}
				else if (m_level == 1) {
					dBlock = franRange(182, 455);
				}
				else {
					dBlock = franRange(455, 910);
				}
				
				// Select shot direction away from the opponent.
				if (angleBlock - angle1 < dBlock) {
					angle = franRange(angleBlock + dBlock, angle2);
				}
				else if (angle2 - angleBlock < dBlock) {
					angle = franRange(angle1, angleBlock - dBlock);
				}
				else {
					// Picks from the range with the blocked width removed, then shifts past the
					// gap so the opponent's angle is skipped.
					angle = franRange(angle1, angle2 - (dBlock << 1));
					if (angle > angleBlock - dBlock) {
						angle += dBlock << 1;
					}
				}
			}
			else if (vz != 0) {
				// Angle from the ball's offset to the player.
				angle = (m_ball.m_wx - m_wx) >> 4;
				if (angle < angle1) {
					angle = angle1;
				}
				else if (angle > angle2) {
					angle = angle2;
				}
			}
			else {
				// Serve direction.
				if (m_servex < 0) {
					angle = angle1; // left
				}
				else if (m_servex > 0) {
					angle = angle2; // right
				}
				else {
					angle = 0;
				}
			}
			
			// Distance to target.
			dz = m_ball.m_wz - (-1801680);
			if (dz < 0) {
				dz = -dz;
			}
			dz += 491520;
			dz += (141960 - m_ball.m_wy) << 1;
			dz = fdiv(dz, fcos(angle));
			if (dz < 0) {
				dz = -dz;
			}
			
			// Vertical angle.
			int lob1 = 0;
			// At level 0 lob grows with sideways angle, so wide shots rise higher.
			if (m_level == 0) {
				lob1 = angle; // Lob more on extreme angles.
				if (lob1 < 0) {
					lob1 = -lob1;
				}
			}
			lob1 += 1820;
			if (vz == 0) {
				// Lob more for serve.
				lob1 += 455;
			}
			int lob2 = 2912; // 16 degrees
			int lob;
			if (m_robot) {
				// Robot.
				lob = franRange(lob1, lob2);
			}
			else if (type == HITSPIKE) {
				lob = 910; // 5 degrees
			}
			else {
				lob = franRange(lob1, lob2);
			}
			
			// Velocity.
			long m = dz;
			m *= -m_ball.m_gravity;
			int hitSpeed = fsqrtl(m / fsin(lob << 1));
			velocity.m_y = fmul(fsin(lob), hitSpeed);
			vz = fmul(fcos(lob), hitSpeed);
			velocity.m_x = fmul(fsin(angle), vz);
			vz = fmul(fcos(angle), vz);
			// Forces z velocity to point away from the hitter's side.
			if ((vz < 0 && m_wz < -1801680) ||
				(vz > 0 && m_wz > -1801680)) {
				vz = -vz;
			}
			velocity.m_z = vz;
		}
	}
	
	public Player(View3d parent, Vilib lib, int anim, int height, int wx, int wy, int wz, Vphob ball, boolean shadow) {
		m_ball = ball;
		// 1 << 13 is a quarter in fixed point.
		m_cfr = 1 << 13;
		m_robot = false;
		
		// Graphics.
		m_anim0 = anim;
		setImage(lib, anim);
		// Sprite scaled so its on-screen height is height.
		setScale(height / getHeight());
		
		// Position.
		setWxyz(wx, wy, wz);
		setZ(wz);
		parent.add(this);
		// m_near marks the side with z below -1801680; move applies depth limits only to that
		// side.
		if (wz < -1801680) {
			m_near = true;
		}
		if (shadow) {
			m_shadow = new Vshadow();
			m_shadow.shadow(this);
			parent.add(m_shadow);
		}
		m_narrow = parent.getWidth() <= 320;
	}
	
	void lose() {
		m_velocity.m_y = 269891;
		state(STATE_LOSE);
	}
	
	// Move player sprite.
	void move(int mx, int my, int dt) {
		
		// Speed.
		int m;
		// Robot speed grows with level and drops when ahead; the human always gets dt * 10.
		if (m_robot) {
			if (m_level == 0) {
				if (m_scoredif > 0) {
					m = dt * 3;
				}
				else {
					m = dt << 2;
				}
			}
			else if (m_level == 1) {
				if (m_scoredif > 0) {
					m = dt << 2;
				}
				else {
					m = dt * 5;
				}
			}
			else {
				if (m_scoredif > 0) {
					m = dt * 5;
				}
				else {
					m = dt * 6;
				}
			}
		}
		else {
			m = dt * 10;
		}
		
		// Direction; kept unchanged while in the air or in the jump frames.
		if (m_wy <= 2730 && (m_a - m_anim0 + 49 < 65 || m_a - m_anim0 + 49 > 67)) {
			if (mx < 0) {
				m_dx = -1;
			}
			else if (mx > 0) {
				m_dx = +1;
			}
			else {
				m_dx = 0;
			}
			if (my < 0) {
				m_dy = -1;
			}
			else if (my > 0) {
				m_dy = +1;
			}
			else {
				m_dy = 0;
			}
		}
		else {
			mx = m_dx;
			my = m_dy;
		}
		
		if (m_accx != 0) {
			m = fmul(m, m_accx);
		}
		
		// Distance delta.
		int dx = mx * m;
		int dz = my * m;
		
		int px = getWx() + dx;
		int pz = getWz() - dz;
		
		// Horizontal court limit.
		if (px < -245760) {
			px = -245760;
		}
		if (px > 245760) {
			px = 245760;
		}
		
		// Depth court limit.
		if (m_near) {
			if (pz > -1834448) {
				pz = -1834448;
			}
			else if (pz < -2293200) {
				pz = -2293200;
			}
		}
		setWxyz(px, getWy(), pz);
		// Depth order is updated only when moving in depth.
		if (my != 0) {
			setZ(pz);
		}
	}
	
	void serve() {
		m_velocity.m_z = 0;
		state(STATE_HOME);
	}
	
	boolean serving() {
		return (m_state == STATE_SERVE || m_state == STATE_SERVE_WAIT || m_state == STATE_HOME);
	}
	
	// Set new state.
	void state(int state) {
		m_state = state;
		animate(m_state0[state]);
		m_t = 0;
	}

	// Move player.
	void step(int dt, boolean hit, int mx, int my) {
		// Offset from the ball to the player.
		int by = m_wy + 163840, bz = m_wz;
		m_v.set(m_wx, by, bz);
		m_v.sub(m_ball.m_position);
		int dz = m_v.m_z;
		if (m_wz < -1801680) {
			dz = -dz;
		}
		
		// Unless pressing -1, the human drifts toward the back line until z reaches -2290470.
		if (!m_robot && my != -1 && bz > -2290470) {
			my = 1;
		}
		
		m_t += dt;
		int anim = m_a - m_anim0 + 49;
		Vector velocity = m_ball.m_velocity;
		int vz = velocity.m_z;
		
		// Ball is coming towards the player.
		boolean hitable = (vz < 0 && bz < -1801680) ||
			(vz > 0 && bz > -1801680);
		// After a bounce flag the ball cannot be returned until the next serve clears it.
		if (m_bounce) {
			hitable = false;
		}
		
		// Calculate the time and x offset of the ball when it reaches the player's position.
		int timeend = 0;
		int dx = 0;
		if (hitable) {
			// Time until the ball reaches the player's depth, and the x miss at that moment.
			timeend = fdiv(m_v.m_z, vz);
			dx = -m_v.m_x + fmul(velocity.m_x, timeend);
			
			// Auto fire for the human player when the ball comes within reach.
			if (!m_manual && !m_robot && dx >= -65520 && dx < 65520) {
				// A unit z velocity marks a pass from HITFLY: rising means wait, falling means hit
				// now.
				if (vz == -1 || vz == 1) {
					if (velocity.m_y > 0) {
						hitable = false;
						timeend = 327680;
					}
					else {
						timeend = 0;
					}
				}
				if (m_state != STATE_RETURN && timeend >= 0 && timeend <= 13104) {
					hit = true;
				}
			}
		}
		
		boolean ballhit = false;
		// Contact needs the ball incoming, still in front, close in depth or time, and falling.
		if (hitable && dz > 0 && (dz <= 5 * MOVE || timeend <= dt) && velocity.m_y < 0 && !m_bounce) {
			int reach = 49140;
			// Reach is wider near the sidelines, 5 * MOVE instead of 49140.
			if (m_wx < -122880 || m_wx > 122880) {
				reach = 5 * MOVE;
			}
			int adx = dx;
			if (adx < 0) {
				adx = -adx;
			}
			int hitHeightMin = getWy();
			int hitHeightMax = hitHeightMin + (16 * MOVE);
			int ballHeight = m_ball.getWy();
			if (vz < -1 || vz > 1) {
				ballHeight += fmul(velocity.m_y, timeend);
			}
			if (adx <= reach && ballHeight >= hitHeightMin && ballHeight <= hitHeightMax) {
				ballhit = true;
			}
			else {
				ballhit = false;
			}
		}
		
		// Robot.
		if (m_robot && m_state != STATE_HOME) {
			mx = 0;
			my = 0;
			hit = false;
			if (m_state == STATE_SERVE_WAIT) {
				// Robot serves after about a second, once the opponent stands still.
				if (m_t > (2 << 14) && m_op.m_state == STATE_STILL) {
					hit = true;
				}
			}
			int bwz = m_ball.m_wz;
			if (hitable) {
				// Ball is in hit zone. Get ready and hit it.
				if (vz == -1 || vz == 1) {
					if (velocity.m_y > 0) {
						timeend = 327680;
					}
					else {
						timeend = 0;
					}
				}
				if (m_state == STATE_RETURN) {
					if (ballhit && (vz == -1 || vz == 1)) {
						// Sometimes miss when ahead.
						if (m_scoredif > 1) {
							if (fran() > 16384) {
								ballhit = false;
							}
						}
					}
				}
				else {
					if (timeend >= 0 && timeend <= 13104) {
						state(STATE_RETURN);
					}
				}
				if (dx < -MOVE) {
					mx = -1;
				}
				else if (dx > MOVE) {
					mx = +1;
				}
			}
			else {
				// Zero gravity marks a ball placed for serve.
				if (m_ball.m_gravity == 0) {
					// Serve - wait near the center of the court.
					m_wx0 = -COURTSERVE;
					m_wx1 = +COURTSERVE;
				}
				if (m_wx < m_wx0) {
					mx = 1;
				}
				else if (m_wx > m_wx1) {
					mx = -1;
				}
			}
		}
		
		// Hit ball.
		if (ballhit) {
			// Passes and balls at racket height near the body are returned; any other contact
			// makes the ball bounce off the player.
			if ((vz >= -1 && vz <= 1) ||
				(m_v.m_y <= MOVE && m_state == STATE_RETURN && m_v.m_x >= -2 * MOVE && m_v.m_x <= 2 * MOVE)) {
				if (m_state == STATE_RETURN && ((vz != -1 && vz != 1) || m_v.m_y <= 5 * MOVE)) {
					if (m_wy > MOVE) {
						// Spike when in the air.
						hit(HITSPIKE);
					}
					else {
						hit(HITNORMAL);
					}
				}
			}
			else {
				// Ball hits the player.
				mx = 1;
				hit(HITFLY);
				if (m_state == STATE_STILL) {
					if (m_anim0 == 49) {
						sound("grunt_female");
					}
					else if (m_anim0 == 91) {
						sound("grunt_male");
					}
				}
			}
		}
		
		switch (m_state) {
		
		case STATE_STILL:
			move(mx, my, dt);
			if (m_wy < 16380) {
				if (hit) {
					// Return.
					state(STATE_RETURN);
				}
				else if (mx != 0 || my != 0) {
					// Run.
					state(STATE_MOVE);
				}
			}
			break;
		
		case STATE_MOVE:
			move(mx, my, dt);
			if (hit) {
				// Return.
				state(STATE_RETURN);
			}
			else if (mx == 0 && my == 0) {
				// Stop moving.
				if (m_t > 8192) {
					state(STATE_MOVE_STOP);
				}
			}
			else {
				// Run animation.
				if (anim == 59) {
					// Loop back to the first run frame.
					wait(50);
				}
				else {
					wait(anim);
				}
			}
			break;
		
		case STATE_MOVE_STOP:
			move(mx, my, dt);
			if (hit) {
				// Return.
				state(STATE_RETURN);
			}
			else {
				animateUntil(anim, 60, STATE_STILL);
			}
			break;
		
		case STATE_RETURN:
			move(mx, my, dt);
			// Jump starts only on frame 65 after one frame time, and not against a pass.
			if (anim == 65 && m_t >= FRAMETIME && (vz != -1 && vz != 1) && hit) {
				// Jump.
				m_velocity.m_y = 539783;
				m_velocity.m_z = 67472;
				sound("miss");
			}
			// Resetting m_t holds frame 66 at the top of the jump.
			if (anim == 66 && m_wy > 32760) {
				// Hold frame while high in the air.
				m_t = 0;
			}
			else {
				animateUntil(anim, 70, STATE_STILL);
			}
			break;
		
		case STATE_SERVE_WAIT:
			if (anim < 73) {
				wait(anim);
			}
			else {
				if (hit || mx != 0 || my != 0) {
					// Serve direction.
					m_servex = mx;
					state(STATE_SERVE);
				}
			}
			break;
		
		case STATE_SERVE:
			// The ball leaves at frame SERVEHIT.
			if (anim == SERVEHIT && m_t >= FRAMETIME) {
				hit(HITNORMAL);
			}
			animateUntil(anim, 80, STATE_STILL);
			break;
		
		case STATE_LOSE:
			if (anim < 90) {
				wait(anim);
			}
			break;
		
		case STATE_WIN:
			if (anim < 85) {
				wait(anim);
			}
			break;
		
		// Move back to home position.
		case STATE_HOME:
			int px = getWx();
			int pz = getWz();
			// Compute direction.
			if (px < -32760) {
				mx = 1;
			}
			else if (px > 32760) {
				mx = -1;
			}
			else {
				mx = 0;
			}
			my = 0;
			// Home is within 32760 of center in x and, on the near side, behind z -2290470.
			if (m_near && pz > -2290470) {
				my = 1;
			}
			m_dx = mx;
			m_dy = my;
			if (mx != 0 || my != 0) {
				// Run to home position.
				move(mx, my, dt);
				if (anim < 59) {
					wait(anim);
				}
				else {
					wait(50);
				}
			}
			else {
				// Place the ball and go to serve state.
				m_bounce = false;
				m_op.m_bounce = false;
				// Ball is placed in front of and beside the server, toward the net.
				if (m_near) {
					pz += 16380;
					px += 32760;
				}
				else {
					pz -= 16380;
					px -= 32760;
				}
				m_ball.setWxyz(px, 131072, pz);
				m_ball.setVelocity(0, 0, 0);
				m_ball.m_gravity = 0;
				state(STATE_SERVE_WAIT);
			}
			break;
		}
		
		// Step physics.
		if (m_velocity.magnitudeApprox() > 2730 || m_wy > 2730) {
			super.step(dt);
		}
		
		// Sync with shadow.
		if (m_shadow != null) {
			m_shadow.shadow(this);
		}
	}
	
	// Advance to the next animation frame when a frame time has passed.
	void wait(int anim) {
		if (m_t >= FRAMETIME) {
			animate(anim + 1);
		}
	}
	
	void wait2(int anim) {
		if (m_t >= (FRAMETIME << 1)) {
			// Keeps one frame time of surplus so the next frame comes after one more frame time.
			m_t = FRAMETIME;
			animate(anim + 1);
		}
	}
	
	void win() {
		m_velocity.m_y = 539783;
		state(STATE_WIN);
	}
}
