/*
 * Plays stage 17's boss to its end. Each pass puts the hero left of the boss and fires until the
 * boss's size drops by one 20-unit segment, then checks the size left, the bonus count and, on
 * every kill but the last, a rise in type1Count. After the fight it waits for the dialogue, pages
 * it with KEY_5, then waits for the end text and for the game-over, name entry or table screen.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: the segmented boss of stage 17. */
public class BossTest extends MidletHarness {

    @Test
    public void theBossLosesASegmentPerKillSendsHelpersAndItsLastOpensTheFinalDialogueAndTheEnd() throws Exception {
        startStage(17);
        GameScreen.hintsOn = false;
        Actor boss = LevelLoader.bossActor;
        assertEquals(12, boss.spriteType);
        // The count of passes is size / 20, and bonusCount is asserted as 5 - left, so the boss
        // starts with five segments; with a size of 100 the passes run with left = 5, 4, 3, 2, 1.
        for (int segments = boss.size / 20; segments > 0; segments--) {
            int left = segments, enemies = LevelLoader.type1Count;
            waitUntil("a segment shot off", 20000, () -> {
                // The hero is moved and a shot fired only on the play screen and only while the
                // current segment is still whole, so no extra shot is fired after it falls.
                if (engine().screen == 0 && boss.size / 20 == left) {
                    hero().setPosition(boss.x - 50, 200);
                    hero().bounce = 1;
                    press(KEY_5);
                }
                return boss.size / 20 < left;
            });
            // A kill removes exactly one segment: after the pass with left = 3 the size must be
            // 40.
            assertEquals(20 * (left - 1), boss.size);
            assertEquals("segments lost", 5 - left, GameScreen.bonusCount);
            // The kill of the last segment is left out of the helper check.
            if (left > 1) {
                assertTrue("a helper sent", LevelLoader.type1Count > enemies);
            }
        }
        waitUntil("the final dialogue", 5000, () -> engine().screen == 10 && GameScreen.bonusActor.spriteType == 29);
        waitUntil("its first line", 8000, () -> GameScreen.getText((short) 66).equals(engine().textValue));
        // At most four KEY_5 presses, stopping as soon as screen 10 is left; ticks(3) gives the
        // game time to take each press.
        for (int line = 0; line < 4 && engine().screen == 10; line++) {
            press(KEY_5);
            ticks(3);
        }
        waitUntil("the end text", 10000, () -> engine().screen == 3 && engine().textValue.startsWith(GameScreen.getText((short) 111)));
        press(KEY_5);
        waitUntil("the game over, name entry or table", 5000, () -> engine().screen == 7 || engine().screen == 5);
    }
}
