/*
 * Plays the volleyball game through the Game helper, each test in a fresh window whose prefs sit
 * in the test's own folder, and checks App, Player and ball fields by polling with until. The
 * static start helper walks from the main menu through the settings into play and stops at the
 * serve wait. The static land helper puts the ball at rest at a chosen point and runs one ball
 * step, so App's landing rules judge it. The last test builds App without the game thread and
 * calls initOnce, so scoring, saving and the top scores run in the test's own thread.
 */
package app;

import static java.awt.event.KeyEvent.CHAR_UNDEFINED;
import static java.awt.event.KeyEvent.VK_9;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_ESCAPE;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_X;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static app.Game.until;
import static app.MenuTest.ids;
import static app.MenuTest.panel;

import java.awt.Frame;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import v.Vdisplay;
import v.Vsprite;

class MatchTest
{
    @TempDir Path prefs;

    // Start Game from the settings, until the player waits to serve.
    static void start(Game g)
    {
        // N on the main menu opens the settings, and g.menu('S') waits for that menu to be fully
        // faded in, so choose reads the settings items' positions and not the main menu's.
        g.choose('N');
        g.menu('S');
        g.choose('S');
        Player p=g.app.m_player;
        // Both fields are read afresh on each poll: the serve-wait state and m_a at least 24
        // beyond m_anim0.
        until(()->p.m_state==Player.STATE_SERVE_WAIT && p.m_a-p.m_anim0>=24);
    }

    @Test
    void settingsCycleLevelPlayerAndModeAndBackReturns() throws Exception
    {
        try(Game g=new Game(prefs))
        {
            App app=g.app;
            g.choose('N');
            // The settings items in order: S starts, L, P and M cycle a setting, B goes back.
            assertEquals("SLPMB",ids(g.menu('S')));
            // Each L press moves the level on, 0 to 1 to 2 and back to 0, and both the opponent
            // and the player must follow it before the next press.
            for(int level: new int[] { 1,2,0 })
            {
                g.choose('L');
                until(()->app.m_opponent.m_level==level && app.m_player.m_level==level);
            }
            // P switches m_anim0 between 91 and 49.
            g.choose('P');
            until(()->app.m_player.m_anim0==91);
            g.choose('P');
            until(()->app.m_player.m_anim0==49);
            // M cycles through three modes: manual only, robot, then neither.
            g.choose('M');
            until(()->app.m_player.m_manual && !app.m_player.m_robot);
            g.choose('M');
            until(()->app.m_player.m_robot);
            g.choose('M');
            until(()->!app.m_player.m_manual && !app.m_player.m_robot);
            // B returns to the main menu, whose first item is N.
            g.choose('B');
            g.menu('N');
        }
    }

    @Test
    void aResizeInTheSettingsBeforeAnyGameKeepsStartGame() throws Exception
    {
        try(Game g=new Game(prefs))
        {
            App app=g.app;
            g.choose('N');
            g.menu('S');
            ((Frame)g.display.getParent()).setSize(400,300);
            // After the resize the menu must be centred again, e.g. a menu 200 wide starts at
            // (400-200)/2 = 100.
            until(()->app.m_width==400 && g.menu()!=null && g.menu().m_sx0==(400-g.menu().m_width)/2);
            g.choose('S');
            // Start still works after the resize: play begins, the 3D scene is linked and no menu
            // is left.
            until(()->app.m_state==App.STATE_VBALL && app.m_v3d.isLinked() && g.menu()==null);
        }
    }

    @Test
    void playShowsTheBeachTheServedBallFliesAndThePlayerMoves() throws Exception
    {
        try(Game g=new Game(prefs))
        {
            App app=g.app;
            start(g);
            // Starting play links the scene, both score displays, the opponent and the ball.
            assertTrue(app.m_v3d.isLinked() && app.m_scorevNear.isLinked() && app.m_scorevFar.isLinked());
            assertTrue(app.m_opponent.isLinked() && app.m_ball.isLinked());
            // the player's shadow darkens the sand to three quarters, once the beach is drawn
            Vsprite shadow=app.m_player.m_shadow;
            // The shadow's pixel is polled, not read once, since the beach may not be drawn yet.
            until(()->(g.shot().getRGB(shadow.m_sx0+1,shadow.m_sy0)&0xffffff)==0xAE9C6C);

            // Enter serves; a z gain of over 65536 with the ball above the ground shows it left
            // the hand.
            int wz=app.m_ball.m_wz;
            g.key(VK_ENTER,'\n');
            until(()->app.m_ball.m_wz>wz+65536 && app.m_ball.m_wy>0);
            assertEquals(0,app.m_scoreFar);       // the served ball, not the far side's next serve
            int wx=app.m_player.m_wx;
            // The right key is held, not tapped, until the player has moved over 32768, then
            // released so it is not left down.
            g.hold(VK_RIGHT,CHAR_UNDEFINED,true);
            until(()->app.m_player.m_wx>wx+32768);
            g.hold(VK_RIGHT,CHAR_UNDEFINED,false);
        }
    }

    @Test
    void nineEscAndTheTouchButtonOpenTheMenuAndResumeKeepsTheRally() throws Exception
    {
        try(Game g=new Game(prefs))
        {
            App app=g.app;
            start(g);
            int wx=app.m_ball.m_wx, wz=app.m_ball.m_wz;
            // 9 opens the in-game menu, which adds R and has it selected.
            g.key(VK_9,'9');
            assertEquals("NRSHAE",ids(g.menu('N')));
            assertEquals('R',g.menu().getSelected().m_id);
            // Escape closes the menu; the ball's unchanged x and z and the serve wait show play
            // was paused, not reset.
            g.key(VK_ESCAPE,CHAR_UNDEFINED);
            until(()->app.m_state==App.STATE_VBALL && g.menu()==null);
            assertTrue(app.m_ball.m_wx==wx && app.m_ball.m_wz==wz && app.m_player.m_state==Player.STATE_SERVE_WAIT);
            // A press just inside the on-screen menu button opens the menu again; Game.menu skips
            // that button, so it finds the new menu.
            g.click(app.m_menu.m_sx0+2,app.m_menu.m_sy0+2);
            g.menu('N');
            g.choose('R');
            until(()->app.m_state==App.STATE_VBALL);
        }
    }

    // The ball stops at x, y, z during a rally.
    static void land(App app,int y,int z)
    {
        // Both players are set still, then the ball is put at x 0 with no velocity and moved one
        // step of 512, so only the landing rules act on it.
        app.m_player.state(Player.STATE_STILL);
        app.m_opponent.state(Player.STATE_STILL);
        app.m_ball.setWxyz(0,y,z);
        app.m_ball.m_velocity.set(0,0,0);
        app.ballMove(app.m_ball,512);
    }

    @Test
    void aWonMatchShowsTheWinTheAboutWindowTheTopScoresAndTheMenu() throws Exception
    {
        try(Game g=new Game(prefs))
        {
            App app=g.app;
            start(g);
            g.key(VK_9,'9');
            g.menu('N');
            // while the game waits in the menu, the near side scores its second point
            app.m_scoreNear=1;
            // The landing in the far court makes it 2:0, two points with a lead of two, so the
            // player turns to the win state.
            land(app,0,-1000000);
            assertEquals(Player.STATE_WIN,app.m_player.m_state);
            // Resuming after the win shows the About panel; X closes it and a different panel, the
            // top scores, follows.
            g.choose('R');
            until(()->panel(app)!=null);
            Vsprite about=panel(app);
            g.key(VK_X,'x');
            until(()->panel(app)!=null && panel(app)!=about);
            // The top entry reads near<<8|far, here 2<<8 = 512 for 2:0.
            assertEquals(2<<8,app.prefRead(App.PREFS_TOP));
            // Enter leads to a main menu without R, as there is no match to resume.
            g.key(VK_ENTER,'\n');
            assertEquals("NSHAE",ids(g.menu('N')));
        }
    }

    @Test
    void aPointNeedsTheBallDownOnASideAndAMatchTwoPointsWithALeadOfTwo()
    {
        // The display is built and initOnce called by hand, and no thread is started, so each land
        // call runs at once.
        System.setProperty("v.prefs",prefs.toString());
        App app=new App();
        new Vdisplay(app,App.APPTITLE);
        app.initOnce();
        land(app,100000,-1000000);               // still in the air
        assertEquals(0,app.m_scoreNear+app.m_scoreFar);
        land(app,0,-1000000);                    // down in the far court
        // The near side scores, gets the serve, and its player serves.
        assertTrue(app.m_scoreNear==1 && app.m_serve==0 && app.m_player.serving());
        byte[] saved=new byte[App.PREFS_N];
        // The point is saved at once: the byte after PREFS_SCORE holds the near score.
        assertTrue(app.m_display.prefsRead("beachvball",saved) && saved[App.PREFS_SCORE+1]==1);
        land(app,100000,-3200000);               // past the near end
        assertTrue(app.m_scoreFar==1 && app.m_serve==1 && app.m_opponent.serving());
        land(app,0,-1000000);
        // At 2:1 the lead is one, so the match goes on.
        assertTrue(app.m_scoreNear==2 && !app.gameOver());
        land(app,0,-1000000);
        // At 3:1 the lead is two, so the match is over.
        assertTrue(app.m_scoreNear==3 && app.gameOver());
        // With the player still in its end state, a landing adds nothing: the far score stays 1.
        app.m_ball.setWxyz(0,0,-2500000);        // down in the near court, after the end
        app.ballMove(app.m_ball,512);
        assertEquals(1,app.m_scoreFar);
        // Once the player is out of the end state, landings count again, on top of the 3:1.
        app.m_player.state(Player.STATE_STILL);
        land(app,0,-2500000);                    // down in the near court
        assertTrue(app.m_scoreFar==2 && app.m_serve==1 && app.m_opponent.serving());

        // The score is set to 3:1 at level 0 for the first top entry.
        app.m_scoreFar=1;
        app.topInsert();                         // 3:1 at Easy
        app.m_opponent.m_level=2;
        app.m_scoreNear=2;
        app.m_scoreFar=0;
        app.topInsert();                         // 2:0 at Hard ranks first
        // Entries sit four apart, each with near<<8|far at +0 and the level at +2; 2:0 at level 2
        // comes first, 3:1 moves to +4, and +8 holds no third.
        assertEquals(2<<8,app.prefRead(App.PREFS_TOP));
        assertEquals(2,app.prefRead(App.PREFS_TOP+2));
        assertEquals(3<<8|1,app.prefRead(App.PREFS_TOP+4));
        assertFalse(app.prefRead(App.PREFS_TOP+8)!=0);
        app.m_display.exit();
    }
}
