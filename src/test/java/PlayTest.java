/*
 * Each test puts the game into play on stage 1 and then checks pausing. The right soft key and the
 * canvas's hideNotify both lead to the same pause menu, and showNotify brings sound back. Engine
 * state lives on through the harness between tests, so the setup first copes with whatever screen
 * an earlier test left.
 */
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 14 and 19: each test starts in play on stage 1. */
public class PlayTest extends MidletHarness {

    @Before
    public void inPlay() throws Exception {
        // The checks run in this order so that a screen 2 reached from the first branch is still
        // dismissed by the second.
        if (engine().screen == 1) {
            toMainMenu(true);
            startStage(1);
        }
        if (engine().screen == 2) {
            press(FIRE);
        }
        waitUntil("play", 2000, () -> engine().screen == 0);
    }

    /**
     * The pause menu is screen 2 in menuMode 1, with the cursor on entry 0, and that entry must be
     * id 2.
     */
    static void assertPauseMenu() {
        assertEquals(2, engine().screen);
        assertEquals(1, engine().menuMode);
        assertEquals(0, engine().menuCursor);
        assertEquals("Resume first", 2, engine().activeMenu[0]);
    }

    @Test
    public void aSoftKeyPausesAndResumeGoesBackToPlay() throws Exception {
        press(SOFT_RIGHT);
        assertPauseMenu();
        press(FIRE);
        assertEquals(0, engine().screen);
        // Seeing the hero move proves play really resumed, not just that the screen value changed.
        int x = hero().x;
        hold(RIGHT);
        waitUntil("the hero walking again", 2000, () -> hero().x > x);
        release(RIGHT);
    }

    @Test
    public void hideNotifyMutesAndPausesShowNotifyAsksForTheMenuMusic() throws Exception {
        // Sound is switched on first so that hideNotify turning it off can be seen.
        SoundFx.enabled = true;
        Game.gameCanvas.hideNotify();
        assertFalse(SoundFx.enabled);
        assertTrue("muted", (Boolean) peek(SoundFx.class, "muted"));
        assertTrue(music() == null || music().getState() != Player.STARTED);
        assertPauseMenu();
        // Pausing records 0, the play screen, as the screen to return to.
        assertEquals(0, engine().returnScreen);
        Player before = music();
        Game.gameCanvas.showNotify();
        assertTrue("the sound setting back on", SoundFx.enabled);
        assertFalse("no longer muted", (Boolean) peek(SoundFx.class, "muted"));
        // This passes if a new Player was made or the same one is now STARTED.
        assertTrue("music asked for", music() != before || music().getState() == Player.STARTED);
        assertPauseMenu();
    }
}
