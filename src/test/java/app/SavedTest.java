/*
 * Checks what the game keeps in the .beachvball file of the test's own prefs folder across runs:
 * sound, the settings, the PREFS_PIN value and a match left unfinished. Each test runs Game two
 * times over the same folder, or writes the file first, so the second run sees what the first
 * left; saved reads the raw bytes.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static app.Game.until;
import static app.MenuTest.ids;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedTest
{
    @TempDir Path prefs;

    byte[] saved() throws Exception
    {
        return Files.readAllBytes(prefs.resolve(".beachvball"));
    }

    @Test
    void soundTogglesAndIsRemembered() throws Exception
    {
        boolean off;
        try(Game g=new Game(prefs))
        {
            // On the main menu S toggles the sound; the second run must load the flipped value.
            off=g.app.m_soundOff;
            g.choose('S');
            until(()->g.app.m_soundOff!=off);
        }
        try(Game g=new Game(prefs))
        {
            assertEquals(!off,g.app.m_soundOff);
        }
    }

    @Test
    void settingsAndThePinSeedLastAcrossRuns() throws Exception
    {
        int pin;
        try(Game g=new Game(prefs))
        {
            App app=g.app;
            // PREFS_PIN is set nonzero on the first run and must come back unchanged.
            pin=app.prefRead(App.PREFS_PIN);
            assertNotEquals(0,pin);
            g.choose('N');
            g.menu('S');
            g.choose('L');
            until(()->app.m_opponent.m_level==1);
            g.choose('P');
            until(()->app.m_player.m_anim0==91);
            g.choose('M');
            until(()->app.m_player.m_manual);
        }
        try(Game g=new Game(prefs))
        {
            App app=g.app;
            // The level, player and mode chosen in the first run are loaded in the second.
            assertTrue(app.m_opponent.m_level==1 && app.m_player.m_anim0==91 && app.m_player.m_manual);
            assertEquals(pin,app.prefRead(App.PREFS_PIN));
        }
    }

    @Test
    void exitAndClosingTheWindowSaveAndTheUnregisteredCopyLosesItsScore() throws Exception
    {
        // a match left by killing the program after a point
        byte[] left=new byte[App.PREFS_N];
        // Far 1, near 2, with the serve at 1.
        left[App.PREFS_SCORE]=1;
        left[App.PREFS_SCORE+1]=2;
        left[App.PREFS_SERVE]=1;
        Files.write(prefs.resolve(".beachvball"),left);
        try(Game g=new Game(prefs))
        {
            // A saved match adds R to the main menu.
            assertEquals("NRSHAE",ids(g.menu()));
            assertTrue(g.app.m_scoreFar==1 && g.app.m_scoreNear==2 && g.app.m_serve==1);
            assertTrue(g.app.eval());
            // E ends the game thread and disposes of the window within 15 seconds.
            g.choose('E');
            g.thread.join(15000);
            assertFalse(g.thread.isAlive() || g.display.isDisplayable());
        }
        // After the exit the score and serve bytes are all zero.
        assertEquals(0,saved()[App.PREFS_SCORE]+saved()[App.PREFS_SCORE+1]+saved()[App.PREFS_SERVE]);

        try(Game g=new Game(prefs))
        {
            // No R now, as no match was left.
            assertEquals("NSHAE",ids(g.menu()));
            g.choose('N');
            g.menu('S');
            g.choose('L');
            until(()->g.app.m_opponent.m_level==1);
            Frame frame=(Frame)g.display.getParent();
            // Closing the window also ends the thread and saves: the byte at PREFS_FLAGS+1 reads
            // 1, as the level set just before.
            frame.dispatchEvent(new WindowEvent(frame,WindowEvent.WINDOW_CLOSING));
            g.thread.join(15000);
            assertFalse(g.thread.isAlive() || g.display.isDisplayable());
        }
        assertEquals(1,saved()[App.PREFS_FLAGS+1]);
    }
}
