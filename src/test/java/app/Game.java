package app;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import v.Vdisplay;
import v.Vmenu;
import v.Vsprite;

// Test helper: the game as Main starts it, keeping its prefs in a folder of the test's own;
// keys and pointer presses go in through the window.
class Game implements AutoCloseable
{
    final App app=new App();
    final Vdisplay display;
    final Thread thread=new Thread(app);

    Game(Path prefs)
    {
        // Set before the game is built, so every run of one test reads and writes the same
        // temporary folder.
        System.setProperty("v.prefs",prefs.toString());
        display=new Vdisplay(app,App.APPTITLE);
        thread.start();
        // The constructor returns only once the main menu, with 'N' first, is fully faded in, so
        // each test starts from it.
        menu('N');
    }

    static void until(BooleanSupplier b)
    {
        // Polls every 10 ms and fails the test after 15 seconds rather than letting it hang.
        for(long t=System.currentTimeMillis()+15000;!b.getAsBoolean();)
        {
            if(System.currentTimeMillis()>t) fail("timed out");
            try { Thread.sleep(10); } catch(InterruptedException e) { fail(e); }
        }
    }

    // The menu on the screen, faded in, whose first item is first.
    Vmenu menu(char first)
    {
        // An alpha of 32768 is 1.0 in the 15-bit fixed point, the end of the fade.
        until(()->{ Vmenu m=menu(); return m!=null && m.m_child.m_id==first && m.getAlpha()==32768; });
        return menu();
    }

    Vmenu menu()
    {
        for(Vsprite s=app.m_child;s!=null;s=s.m_sibling)
            if(s instanceof Vmenu && s!=app.m_menu) return (Vmenu)s;
        return null;
    }

    void key(int code,char c)
    {
        hold(code,c,true);
        hold(code,c,false);
    }

    void hold(int code,char c,boolean down)
    {
        display.dispatchEvent(new KeyEvent(display,down? KeyEvent.KEY_PRESSED: KeyEvent.KEY_RELEASED,
            System.currentTimeMillis(),0,code,c));
    }

    void click(int x,int y)
    {
        for(int id: new int[] { MouseEvent.MOUSE_PRESSED,MouseEvent.MOUSE_RELEASED })
            display.dispatchEvent(new MouseEvent(display,id,System.currentTimeMillis(),0,x,y,1,false));
    }

    // A pointer press on the item of the menu on the screen.
    void choose(char id)
    {
        for(Vsprite s=menu().m_child;s!=null;s=s.m_sibling)
            if(s.m_id==id)
            {
                // Presses the centre of the item's screen rectangle.
                click((s.m_sx0+s.m_sx1)/2,(s.m_sy0+s.m_sy1)/2);
                return;
            }
        fail("no item "+id);
    }

    // What the window shows.
    BufferedImage shot()
    {
        BufferedImage image=new BufferedImage(app.m_width,app.m_height,BufferedImage.TYPE_INT_RGB);
        display.paint(image.getGraphics());
        return image;
    }

    @Override
    public void close() throws InterruptedException
    {
        // close returns only after the game thread has ended.
        app.m_stop=true;
        thread.join();
    }
}
