/*
 * These end-to-end tests cover a new game through the map screen, hero controls and the HUD during
 * play, finishing a stage through the iris and the end text, the branch choice after stage six,
 * and the map's cheat key sequences. Each test feeds keys through the harness's press, hold and
 * release. It then polls engine fields with waitUntil under a timeout, and reads rendered pixels
 * to check the map markers and the health bar. Most tests switch hints off right after startStage
 * so that a hint text does not hold up play.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 3, 4, 10 and 18: a new game, play, finishing a stage, the map cheats. */
public class StageTest extends MidletHarness {

    /**
     * The colour of dot.png is computed once, when the class loads, and compared with map pixels.
     */
    static final int DOT = colour(ResourceLoader.loadImage("dot.png"));

    @Test
    public void aNewGameShowsTheMapWithStageOneMarkedAndSelectStartsItWithItsMusic() throws Exception {
        toMenu();
        SoundFx.enabled = true;
        choose(1);
        // The map counts as shown only when screen 2, menuMode 3 and cheatActive all hold
        // together.
        waitUntil("the map", 3000, () -> engine().screen == 2 && engine().menuMode == 3 && GameScreen.cheatActive);
        assertEquals(1, GameScreen.stage);
        // Stage 1's marker is sampled at (25, 158) and stage 2's at (51, 158).
        assertEquals("stage 1 has the large marker", DOT, pixel(25, 158));
        assertNotEquals("stage 2 a small one", DOT, pixel(51, 158));
        // The old Player is kept so that either a new Player or currentTrack 4 counts as the stage
        // music being asked for.
        Object before = music();
        press(FIRE);
        waitUntil("stage 1 in play", 10000, () -> engine().screen == 0);
        // The expected level width is written as 30 * 20, which is 600.
        assertEquals(30 * 20, LevelLoader.levelWidth);
        waitUntil("the stage's music asked for", 2000, () -> music() != before || (Integer) peek(SoundFx.class, "currentTrack") == 4);
    }

    @Test
    public void theHeroWalksJumpsCrouchesShootsAndLooksAroundTheCompanionFollowsAndTheHudShowsHealth() throws Exception {
        startStage(1);
        GameScreen.hintsOn = false;
        int x = hero().x;
        hold(RIGHT);
        waitUntil("walking", 3000, () -> hero().x > x + 40);
        release(RIGHT);
        press(UP);
        // The hero counts as airborne below y 190. It has landed when it is back at y 200 with
        // priority 0, the same priority the crouch test treats as standing.
        waitUntil("in the air", 2000, () -> hero().y < 190);
        waitUntil("landed", 3000, () -> hero().y == 200 && hero().priority == 0);
        press(DOWN);
        waitUntil("crouching", 2000, () -> hero().priority == 10);
        press(UP);
        waitUntil("standing", 2000, () -> hero().priority == 0);
        // A later lastShotTime proves a shot was fired without looking for the shot itself.
        long shot = hero().lastShotTime;
        press(KEY_5);
        waitUntil("a shot", 2000, () -> hero().lastShotTime > shot);
        hero().shotLevel = 1; // as after the jump upgrade
        hold(KEY_5);
        // Null pool slots are skipped. An active actor with minSpeed 3 is taken as the charged
        // shot.
        waitUntil("a charged shot", 4000, () -> {
            for (Actor a : PlayerSprite.actorPool) {
                if (a != null && a.active && a.minSpeed == 3) {
                    return true;
                }
            }
            return false;
        });
        release(KEY_5);
        int camX = GameScreen.camX;
        // Holding 9 must pan camX more than 40 to the right. After release, camX has to return
        // exactly and scrollPhase must drop to 0.
        hold(KEY_9);
        waitUntil("the view looking right", 3000, () -> GameScreen.camX > camX + 40);
        release(KEY_9);
        waitUntil("the view back", 4000, () -> GameScreen.camX == camX && GameScreen.scrollPhase == 0);
        assertTrue("the companion beside the hero", Math.abs(GameScreen.cameraActor.x - hero().x) < 120);
        // The reference colour comes from hudIcon. At full health, (15, 6) shows it. At health 1,
        // only the lower point (15, 15) still does.
        int hud = colour(GameScreen.hudIcon);
        assertEquals("full health bar", hud, pixel(15, 6));
        hero().health = 1;
        assertEquals("a short bar", hud, pixel(15, 15));
        assertNotEquals(hud, pixel(15, 6));
    }

    @Test
    public void pastTheExitTheIrisClosesTheEndTextShowsLivesAndScoreAndTheMapMarksTheNextStage() throws Exception {
        startStage(1);
        GameScreen.hintsOn = false;
        // A known score of 42 lets the end text be checked for "Score: 42".
        PlayerSprite.score = 42;
        // The hero is placed at x 500 so that holding right carries it into screen 11, the iris.
        hero().setPosition(500, 200);
        hold(RIGHT);
        waitUntil("the iris", 5000, () -> engine().screen == 11);
        release(RIGHT);
        // The end text must begin with text 95. The lines after this then look for the lives and
        // score in it.
        waitUntil("the stage-end text", 5000, () -> engine().screen == 3 && engine().textValue != null
                && engine().textValue.startsWith(GameScreen.getText((short) 95)));
        assertTrue(engine().textValue.contains("Lives: " + PlayerSprite.lives));
        assertTrue(engine().textValue.contains("Score: " + PlayerSprite.score));
        press(KEY_5);
        waitUntil("the map at stage 2", 3000, () -> engine().screen == 2 && engine().menuMode == 3 && GameScreen.stage == 2);
    }

    @Test
    public void afterStageSixTheHeroChoicePicksTheBranch() throws Exception {
        startStage(6);
        GameScreen.hintsOn = false;
        // Both heroes are placed before walking: the inactive one at x 540 and the active one at x
        // 480. The hero choice is screen 12.
        GameScreen.players[GameScreen.inactivePlayer].setPosition(540, 200);
        hero().setPosition(480, 200);
        hold(RIGHT);
        waitUntil("the hero choice", 8000, () -> engine().screen == 12);
        release(RIGHT);
        // RIGHT moves the choice to player 1 straight away. FIRE confirms it, and the branch leads
        // to stage 9 instead of 7.
        press(RIGHT);
        assertEquals("Amy chosen", 1, GameScreen.activePlayer);
        press(FIRE);
        waitUntil("the stage-end text", 3000, () -> engine().screen == 3);
        press(KEY_5);
        waitUntil("the map at Amy's branch", 3000, () -> engine().screen == 2 && GameScreen.stage == 9);
    }

    @Test
    public void theMapCheatsMoveOnAStageAndStopKilledEnemiesComingBack() throws Exception {
        startStage(1);
        press(SOFT_RIGHT);
        choose(1);
        waitUntil("the map", 3000, () -> engine().screen == 2 && engine().menuMode == 3);
        // Entering cheatKeysA on the map moves the stage from 1 to 2. cheatKeysB sets cheatToggle,
        // and entering it again later clears it.
        for (int key : GameScreen.cheatKeysA) {
            press(key);
        }
        assertEquals(2, GameScreen.stage);
        for (int key : GameScreen.cheatKeysB) {
            press(key);
        }
        assertTrue(GameScreen.cheatToggle);
        press(FIRE);
        waitUntil("stage 2", 10000, () -> engine().screen == 0);
        GameScreen.hintsOn = false;
        // The first type-1 actor is forced into state 6 with damage 40. After 80 ticks it must
        // still be in state 6 while the toggle is on.
        Actor plant = LevelLoader.type1Actors[0];
        plant.state = 6;
        plant.damage = 40;
        ticks(80);
        assertEquals("still dead", 6, plant.state);
        press(SOFT_RIGHT);
        choose(1);
        waitUntil("the map", 3000, () -> engine().screen == 2 && engine().menuMode == 3);
        for (int key : GameScreen.cheatKeysB) {
            press(key);
        }
        assertFalse(GameScreen.cheatToggle);
    }
}
