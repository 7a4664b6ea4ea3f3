/*
 * Drives the main menu, its About and Help panels and the layout after a resize through the Game
 * helper, reading sprite screen rectangles and pixels of the drawn window. The static helpers are
 * also used by the match and save tests: ids joins the m_id of each child, child finds a child by
 * library index, and panel returns the last child of App with the menu background colour.
 */
package app;

import static java.awt.event.KeyEvent.CHAR_UNDEFINED;
import static java.awt.event.KeyEvent.VK_2;
import static java.awt.event.KeyEvent.VK_8;
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_UP;
import static java.awt.event.KeyEvent.VK_X;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static app.Game.until;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import v.Vmenu;
import v.Vsprite;

class MenuTest
{
    @TempDir Path prefs;

    static String ids(Vsprite s)
    {
        String ids="";
        // For the main menu this gives "NSHAE".
        for(s=s.m_child;s!=null;s=s.m_sibling) ids+=s.m_id;
        return ids;
    }

    static Vsprite child(Vsprite parent,int libi)
    {
        // The first child with that library index, or null.
        for(Vsprite s=parent.m_child;s!=null;s=s.m_sibling) if(s.m_libi==libi) return s;
        return null;
    }

    // The About window, the help text or the top scores: the newest panel on the screen.
    static Vsprite panel(App app)
    {
        Vsprite panel=null;
        // The loop goes on past a match, so the last matching child wins.
        for(Vsprite s=app.m_child;s!=null;s=s.m_sibling) if(s.m_color==App.MENUCOLORBG) panel=s;
        return panel;
    }

    @Test
    void startShowsTheTitleOverTheTilesAndTheMainMenuInReadableText() throws Exception
    {
        try(Game g=new Game(prefs))
        {
            assertEquals("NSHAE",ids(g.menu()));
            Vsprite item=g.menu().m_child;
            // the last fade step is drawn a frame after the menu's alpha is set
            until(()->{
                // The fade is done once over 50 pixels of the first item's rectangle are pure
                // white.
                BufferedImage shot=g.shot();
                int white=0;
                for(int y=item.m_sy0;y<item.m_sy1;y++)
                    for(int x=item.m_sx0;x<item.m_sx1;x++) if((shot.getRGB(x,y)&0xffffff)==0xffffff) white++;
                return white>50;
            });
            BufferedImage shot=g.shot();
            Vsprite title=child(g.app,0);
            // The title's pixel is checked two pixels in from its corner, and the window corner
            // shows the tiles' colour.
            assertEquals(0xE09040,shot.getRGB(title.m_sx0+2,title.m_sy0+2)&0xffffff);
            assertEquals(0x206090,shot.getRGB(2,2)&0xffffff);
        }
    }

    @Test
    void keysMoveTheSelectionFireOrAPressTakesItAndMenusFadeAndLayOut() throws Exception
    {
        try(Game g=new Game(prefs))
        {
            Vmenu m=g.menu();
            // Down and 8 both move the selection one down, N to S to H.
            g.key(VK_DOWN,CHAR_UNDEFINED);
            until(()->m.getSelected().m_id=='S');
            g.key(VK_8,'8');
            until(()->m.getSelected().m_id=='H');
            g.key(VK_2,'2');
            g.key(VK_UP,CHAR_UNDEFINED);
            g.key(VK_UP,CHAR_UNDEFINED);
            until(()->m.getSelected().m_id=='N');
            // a press off the items takes nothing
            g.click(2,2);
            // Down from N giving S, with the menu still linked, shows the press off the items
            // neither moved the selection nor took an item.
            g.key(VK_DOWN,CHAR_UNDEFINED);
            until(()->m.getSelected().m_id=='S');
            assertTrue(m.isLinked());

            // About hides the menu and shows a panel with six children; X closes it and brings the
            // menu back.
            g.choose('A');
            until(()->!m.isLinked() && panel(g.app)!=null);
            assertEquals(6,ids(panel(g.app)).length());
            g.key(VK_X,'x');
            until(()->m.isLinked() && panel(g.app)==null);

            Frame frame=(Frame)g.display.getParent();
            frame.setSize(400,300);
            // After the resize the menu must be centred again, e.g. 200 wide starts at 100.
            until(()->g.app.m_width==400 && m.isLinked() && m.m_sx0==(400-m.m_width)/2);

            for(int i=0;i<4;i++) g.key(VK_UP,CHAR_UNDEFINED);
            // Enter takes the selected item: the menu fades below full alpha, then the settings
            // menu fades in.
            g.key(VK_ENTER,'\n');
            until(()->m.getAlpha()<32768);
            g.menu('S');
        }
    }

    @Test
    void helpScrollsByKeysAndDragAndTheCloseButtonLeaves() throws Exception
    {
        try(Game g=new Game(prefs))
        {
            g.choose('H');
            until(()->panel(g.app)!=null);
            Vsprite help=panel(g.app);
            // The help text is taller than the window, so it scrolls.
            assertTrue(help.getHeight()>g.app.m_height);
            g.key(VK_DOWN,CHAR_UNDEFINED);
            // Down scrolls it up (m_sy below 0) and 2 scrolls it back to the top.
            until(()->help.m_sy<0);
            g.key(VK_2,'2');
            until(()->help.m_sy==0);
            // Dragging from y 200 to y 150 moves the text up 50 pixels; m_sy keeps 15 fraction
            // bits, so it reads -50<<15 = -1638400.
            g.display.dispatchEvent(new MouseEvent(g.display,MouseEvent.MOUSE_PRESSED,0,0,20,200,1,false));
            g.display.dispatchEvent(new MouseEvent(g.display,MouseEvent.MOUSE_DRAGGED,0,0,20,150,1,false));
            until(()->help.m_sy==-50<<15);
            g.display.dispatchEvent(new MouseEvent(g.display,MouseEvent.MOUSE_RELEASED,0,0,20,150,1,false));
            // The child with library index 4 is the close button.
            Vsprite close=child(g.app,4);
            g.click(close.m_sx0+2,close.m_sy0+2);
            g.menu('N');
            // Closing removes both the text and the button.
            assertTrue(!help.isLinked() && !close.isLinked());
        }
    }
}
