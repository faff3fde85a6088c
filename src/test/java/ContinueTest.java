/*
 * Saves a game by moving one stage on the map, then overwrites lives, score, shot level, gauge and
 * stage in memory. It then selects the menu item with text index 3 and checks that each value
 * comes back as saved, with branch -1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 13: Continue loads the saved game from the record store. */
public class ContinueTest extends MidletHarness {

    @Test
    public void continueLoadsLivesScoreBranchStageAndUpgradesAndShowsTheMap() throws Exception {
        toMenu();
        choose(1);
        waitUntil("the map", 3000, () -> engine().screen == 2 && engine().menuMode == 3);
        PlayerSprite.lives = 5;
        PlayerSprite.score = 321;
        GameScreen.players[0].shotLevel = 1;
        GameScreen.gaugeHeight = 200;
        // One pass over cheatKeysA moves the map from stage 1 to stage 2, which the next assertion
        // confirms.
        for (int key : GameScreen.cheatKeysA) {
            press(key); // moving on a stage saves the game
        }
        assertEquals(2, GameScreen.stage);
        // Each field is given a value unlike the saved one, so a load that skipped any field fails
        // its own assertion.
        PlayerSprite.lives = 1;
        PlayerSprite.score = 0;
        GameScreen.players[0].shotLevel = 0;
        GameScreen.gaugeHeight = 400;
        GameScreen.stage = 1;
        press(SOFT_LEFT);
        choose(3);
        waitUntil("the map of the saved game", 10000, () -> engine().screen == 2 && engine().menuMode == 3);
        assertEquals(2, GameScreen.stage);
        assertEquals(5, PlayerSprite.lives);
        assertEquals(321, PlayerSprite.score);
        assertEquals(-1, PlayerSprite.branch);
        assertEquals(1, GameScreen.players[0].shotLevel);
        assertEquals(200, GameScreen.gaugeHeight);
    }
}
