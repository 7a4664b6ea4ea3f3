/*
 * Unit checks of the v package: fixed-point vectors, where 32768 is one, a bouncing ball, root,
 * sine and angle, and the depth order of a sprite's children.
 */
package v;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VTest
{
    @Test
    void vectorsKeepTheirValueWhenAnOperandIsTheResult()
    {
        Vector a=new Vector(), b=new Vector();
        a.set(32768,0,0);
        b.set(0,32768,0);
        // a is both operand and result, and x × y must still give z.
        a.crossProduct(a,b);
        assertTrue(a.m_x==0 && a.m_y==0 && a.m_z==32768);
        a.set(0,0,0);
        // A zero vector stays zero when normalised.
        a.normalize();
        assertEquals(0,a.magnitude());
        // (3,0,4) has length 5 and normalises to one, within 2.
        a.set(3<<15,0,4<<15);
        a.normalize();
        assertEquals(32768,a.magnitude(),2);
    }

    @Test
    void aBallFallingStraightDownBouncesUp()
    {
        Vphob ball=new Vphob();
        ball.setWxyz(0,32768,0);
        ball.setVelocity(0,-5<<15,0);
        // At most 40 steps of 512 to let the ball fall and turn upward.
        for(int i=0;i<40 && ball.m_velocity.m_y<0;i++) ball.step(512);
        assertTrue(ball.getWy()>=0 && ball.m_velocity.m_y>0 && ball.m_velocity.m_x==0 && ball.m_velocity.m_z==0);
    }

    @Test
    void rootSineAndAngleKeepTheFixedPoint()
    {
        // √16 = 4; fsin(16384) = 1 and fatan2(1,1) = 8192 fit 65536 to a full turn.
        assertEquals(4<<15,Vsprite.fsqrtl(16L<<15));
        assertEquals(32768,Vsprite.fsin(16384));
        assertEquals(8192,Vsprite.fatan2(1,1));
    }

    @Test
    void childrenStayInDepthOrder()
    {
        Vsprite parent=new Vsprite(), shadow=new Vshadow(), far=new Vsprite(), near=new Vsprite(),
                tile=new Vsprite();
        far.setZ(-100);
        near.setZ(-200);
        parent.add(near);
        parent.add(shadow);
        parent.add(far);
        parent.addDeepest(tile);
        // The deepest tile comes first, then the shadow, then far and near.
        assertTrue(parent.m_child==tile && tile.m_sibling==shadow && shadow.m_sibling==far && far.m_sibling==near);
        // Changing a z moves the sprite into place again.
        near.setZ(0);
        assertTrue(shadow.m_sibling==near && near.m_sibling==far && far.m_sibling==null);
        near.add(new Vsprite());
        // Removal reaches the grandchild too and unlinks each child.
        parent.removeAllStar();
        assertTrue(parent.m_child==null && near.m_child==null && !near.isLinked());
    }
}
