import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 5, 6 and 9 played on the stages' own enemies, items and save points (see the stage facts in each test). */
public class HeroJobsTest extends MidletHarness {

    /** Starts a stage from wherever the running game is (game over included), with hints off. */
    static void play(int stage) throws Exception {
        // Screen 9 is game over; it can be followed by the name entry (7) and the score table (5).
        waitUntil("the game over to pass", 5000, () -> engine().screen != 9);
        if (engine().screen == 7) {
            press(FIRE); // name entry done
        }
        if (engine().screen == 5) {
            press(SOFT_LEFT); // score table closed
        }
        GameScreen.hintsOn = false;
        startStage(stage);
        // scrollPhase 0 means the camera has stopped moving.
        waitUntil("the camera", 3000, () -> GameScreen.scrollPhase == 0);
    }

    /** Setup: puts the hero at (x, y) standing, and waits for the camera to come to him. */
    static void put(int x, int y) throws Exception {
        // Holding the engine's lock makes the move land between ticks, so no tick sees the hero
        // half set.
        synchronized (engine()) {
            hero().setPosition(x, y);
            hero().setState((byte) 0);
        }
        // The camera counts as on the hero once he is more than 40 px inside both of its edges.
        waitUntil("the camera on the hero", 3000, () -> hero().x > GameScreen.camX + 40 && hero().x < GameScreen.camRight - 40);
    }

    /** Holds a key until the condition holds (bounded), then lets go. */
    static void walk(int key, String what, Callable<Boolean> until) throws Exception {
        // The finally block lets go of the key even on a timeout, so no later step starts with it
        // held.
        hold(key);
        try {
            waitUntil(what, 5000, until);
        } finally {
            release(key);
        }
    }

    /**
     * Counts only active actors of the type among the first n slots; inactive slots are skipped.
     */
    static int count(Actor[] actors, int n, int spriteType) {
        int c = 0;
        for (int i = 0; i < n; i++) {
            c += actors[i].active && actors[i].spriteType == spriteType ? 1 : 0;
        }
        return c;
    }

    @Test
    public void enemiesMoveHurtTheHeroByTouchAndShotAndEonsShotsKillThemForScoreAnItemAndABreak() throws Exception {
        play(1);
        Actor enemy = LevelLoader.type1Actors[0]; // kind 5 at col 16: health 2, score 10, drops item 23, back after 150 ticks
        enemy.lifetime = 127; // holds its first shot back, so the touch is what hurts first
        put(240, 200);
        int x0 = enemy.x;
        waitUntil("the enemy walking", 2000, () -> enemy.x != x0);

        walk(RIGHT, "the touch hurting", () -> hero().health < 5);
        assertEquals(4, hero().health);
        // While he is invulnerable, groundTileX stays at 0 or above; it goes below 0 when the
        // spell ends.
        assertTrue("invulnerable for a while", hero().groundTileX >= 0);
        waitUntil("the invulnerability to end", 3000, () -> hero().groundTileX < 0);

        put(240, 200); // left of where the enemy turns: only its shots reach
        // A lifetime of 1 stops holding its shots back.
        enemy.lifetime = 1;
        waitUntil("a shot flying at the hero", 10000, () -> {
            for (Actor shot : EnemyAi.actors) {
                // A weight of -1 marks an enemy's shot.
                if (shot != null && shot.active && shot.weight == -1) {
                    return true;
                }
            }
            return false;
        });
        waitUntil("the shot hurting", 3000, () -> hero().health == 3);

        short score = PlayerSprite.score;
        // maxSpeed holds the enemy's score value, 10 here.
        short value = enemy.maxSpeed;
        int items = count(LevelLoader.type3Actors, LevelLoader.type3Count, 23);
        long end = System.currentTimeMillis() + 5000;
        // Fires until the enemy dies (state 6), for at most 5 s.
        while (enemy.state != 6 && System.currentTimeMillis() < end) {
            press(KEY_5);
            Thread.sleep(250); // Eon shoots at most every 300 ms
        }
        assertEquals("killed", 6, enemy.state);
        assertEquals(score + value, PlayerSprite.score);
        assertEquals("its item dropped", items + 1, count(LevelLoader.type3Actors, LevelLoader.type3Count, 23));
        // Gives 15 s for the return after 150 ticks.
        waitUntil("the enemy back", 15000, () -> enemy.state == 0);
        assertEquals("full health again", 2, enemy.health);
    }

    @Test
    public void itemsHealRaiseJumpsFlyScoreWithALifeAndShortenAmysDash() throws Exception {
        play(1);
        Actor life = LevelLoader.type3Actors[0]; // item 23 on the raised ground, col 10
        byte lives = PlayerSprite.lives;
        put(180, 180);
        walk(RIGHT, "the score item taken", () -> !life.active);
        assertEquals(8, PlayerSprite.score);
        assertEquals("a life every spawnInterval (1) of them", lives + 1, PlayerSprite.lives);

        Actor health = LevelLoader.type3Actors[1]; // item 20, col 21
        hero().health = 2; // hurt
        put(400, 200);
        walk(RIGHT, "the health item taken", () -> !health.active);
        assertEquals(5, hero().health);

        play(2);
        put(280, 200);
        walk(RIGHT, "the jump upgrade", () -> hero().shotLevel == 1); // item 21, col 15

        play(4);
        press(KEY_0);
        waitUntil("Amy", 3000, () -> GameScreen.activePlayer == 1 && GameScreen.scrollPhase == 0);
        short gauge = GameScreen.gaugeHeight;
        put(322, 200); // past the blocks
        walk(RIGHT, "the dash item", () -> !LevelLoader.type3Actors[0].active); // item 24, col 17
        // The dash item halves the gauge, for example 400 becomes 200.
        assertEquals(gauge / 2, GameScreen.gaugeHeight);

        play(5); // Amy starts
        press(KEY_0);
        waitUntil("Eon", 3000, () -> GameScreen.activePlayer == 0 && GameScreen.scrollPhase == 0);
        put(340, 200);
        walk(RIGHT, "the feather", () -> !LevelLoader.type3Actors[0].active); // item 22, col 18
        // The feather sets priority 18 and the flying flag.
        assertEquals(18, hero().priority);
        assertTrue(GameScreen.flying);
    }

    @Test
    public void aSavePointSetsTheRestartDeathCostsALifeAndNoLivesLeftIsGameOver() throws Exception {
        play(1);
        PlayerSprite.lives = 2;
        put(400, 200);
        // Touching the save point moves the restart point (startX, startY) to (440, 200).
        walk(RIGHT, "the save point", () -> hero().startX == 440); // kind 27, col 22
        assertEquals(200, hero().startY);

        hero().health = 1; // one touch from death
        put(240, 200);
        // Priority 8 marks the hero dying; it changes again once he has restarted.
        walk(RIGHT, "death by the enemy (or the pit behind it)", () -> hero().priority == 8);
        waitUntil("the restart", 5000, () -> PlayerSprite.lives == 1 && hero().priority != 8);
        synchronized (engine()) { // the tick that restarted him has ended
            assertEquals(440, hero().x);
            assertEquals(200, hero().y);
            assertEquals("health back", 5, hero().health);
        }

        walk(RIGHT, "the hazard tile", () -> hero().priority == 8); // col 24
        waitUntil("game over", 5000, () -> engine().screen == 9);
        assertEquals(0, PlayerSprite.lives);
    }
}
