/*
 * Checks that startup finishes loading, then moves through the sound question to the main menu
 * with sound enabled.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends MidletHarness {

    @Test
    public void logoLoadingAndSoundQuestionLeadToTheMainMenuWithMusic() throws Exception {
        assertEquals(GameScreen.menuRows, engine().introStep);
        assertTrue("the data was loaded", GameScreen.players[0] != null && Actor.frameData != null);
        toMainMenu(true);
        assertTrue(SoundFx.enabled);
        // On arrays, assertEquals compares by reference, so activeMenu must be the menuMain array
        // itself.
        assertEquals(engine().menuMain, engine().activeMenu);
    }
}
