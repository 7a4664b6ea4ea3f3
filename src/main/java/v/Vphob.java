/*
 * Moves a sprite under fixed-point gravity and bounces it off flat ground. Each step call copies
 * the sprite's world coordinates into m_position, integrates in slices, then writes the result
 * back through setWxyz. Each slice runs calcForces, then velocity and position updates, then
 * belowGround, whose collision normal, tangent and grounded flag feed the next slice's forces. The
 * scratch vector m_u is shared between calcForces and step.
 */
package v;

public class Vphob extends Vsprite {

public static final int GRAVITY		     = -1079566;
static final int m_friction        = 0x2000;
static final int m_drag            = 0;

Vector m_acceleration	= new Vector();
public
int    m_cfr	= 0x5000;

/* ---------------- Public methods  ----------------- */

public Vector getPosition() {
	return m_position;
}

public void setPosition(int x, int y, int z) {
	m_position.set(x, y, z);
}


public void setVelocity(int x, int y, int z) {
	m_velocity.set(x, y, z);
}



public static final boolean FLAT = true;

public int m_pHeight;

public boolean m_grounded;

Vector m_collisionNormal  = new Vector();
Vector m_collisionTangent = new Vector();
Vector m_forces         = new Vector();
		  

public int m_gravity = GRAVITY;
		
public Vector m_position        = new Vector();
	   Vector m_u               = new Vector();
public Vector m_v               = new Vector();
	   
public Vector m_velocity        = new Vector();
public Vector m_wind			= new Vector();


/* ----------------  Helpers  ----------------- */

boolean belowGround() {
	if (FLAT) {
		final boolean hit;
		
		// Check for hitting the ground
		final int x = m_position.m_x;
		final int z = m_position.m_z;
		final int y = getElev(x, z);
		// Height above the terrain; a negative value means the body sank in, so it is clamped to
		// zero and the body is lifted onto the surface.
		m_pHeight = m_position.m_y - y;
		if (m_pHeight < 0) {
			// Below the ground: flat collision with the ground level
			m_pHeight = 0;
			m_position.m_y = y;
			final Vector normal = m_collisionNormal;
			normal.set(0, 0x8000, 0);
			
			// The double cross product (n×v)×n gives the part of the velocity lying in the ground
			// plane; negated and normalized, it points against the sliding motion.
			m_collisionTangent.crossProduct(normal, m_velocity);
			m_collisionTangent.crossProduct(m_collisionTangent, normal);
			m_collisionTangent.negate();
			m_collisionTangent.normalize();
			
			hit = true;
		} else {
			hit = false;
		}
		return hit;
	} else {
		return false;
	}
}


/**
 * Flat terrain at height zero; belowGround reads this per position.
 */
int getElev(int x, int z) {
	return 0;
}

/**
 * Calculate the external forces (gravity, plus friction
 * along the collision tangent when on the ground)
 * and thus the acceleration vector.
 */
 
public void calcForces() {
	m_forces.set(0, m_gravity, 0);
	if (m_grounded) {
		// Projects the negated force onto the normal to get the ground's support, then adds
		// friction along the tangent scaled by that support's magnitude.
		final Vector A = m_u;
		A.set(m_forces);
		A.negate();
			
		final int dp = A.dotProduct(m_collisionNormal);
		A.set(m_collisionNormal);
		A.multiply(dp);
			
		final int fn = fmul(m_friction, A.magnitude());	
		A.mulAdd(m_collisionTangent, fn);
		m_forces.add(A);
	}
	m_acceleration.set(m_forces);
}

/* ----------------  Engine methods ----------------- */

// largest integration step
private static final int TIME_STEP         = 0x0200;

/**
 * Slices longer than TIME_STEP are split, e.g. 0x500 runs as 0x200, 0x200, 0x100; a negative count
 * runs once and leaves millis at zero.
 */
public void step(int millis) {
	m_position.set(m_wx, m_wy, m_wz);
	while (millis != 0) {
		int dt = millis;
		if (dt > TIME_STEP) {
			dt = TIME_STEP;
		}
		millis -= dt;
	    
	    calcForces();
	    
	    m_velocity.mulAdd(m_acceleration, dt);
		m_position.mulAdd(m_velocity, dt);
	    
	    // Read by calcForces in the next slice, so friction lags contact by one slice.
	    m_grounded = belowGround();
	    if (m_grounded) {
	    	final int vrn = m_velocity.dotProduct(m_collisionNormal);
	    	// Only motion into the ground gets an impulse; a body already leaving keeps its
	    	// velocity.
	    	if (vrn < 0) {
		    	int fImpulse = -fmul(0x8000 + m_cfr, vrn);
		    	final Vector tmp = m_u;
		    	tmp.set(m_collisionNormal);
		    	tmp.multiply(fImpulse);
		    	
		        m_velocity.add(tmp);
		        // Remaining sliding speed along the tangent is damped by m_friction.
		        final int vrt = m_velocity.dotProduct(m_collisionTangent);
		        if (vrt != 0) {
		        	m_v.set(m_collisionTangent);
		        	fImpulse = -vrt;
		        	m_v.multiply(fmul(m_friction, fImpulse));
		        	
		        	m_velocity.add(m_v);
		        }
	    	}
    	}
	}
	setWxyz(m_position.m_x, m_position.m_y, m_position.m_z);
}

}
