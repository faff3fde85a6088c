import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules behind jobs 5, 6 and 9, each one a fault the game could have. */
public class HeroRulesTest extends MidletHarness {

    /**
     * Looks up the tile under the middle of the hero's width at his y; flags 2 mark a hazard tile.
     */
    static boolean onHazardTile() {
        PlayerSprite h = hero();
        return LevelLoader.getTileFlags(LevelLoader.tileMap[LevelLoader.tileIndexAt(h.x + (h.frameWidth >> 1), h.y)]) == 2;
    }

    /** Catches a lost world check (the hazard tile killing in the mountains) or a fall that no longer kills. */
    @Test
    public void aFallAlwaysKillsTheHazardTileOnlyOutsideTheMountains() throws Exception {
        HeroJobsTest.play(1);
        HeroJobsTest.put(400, 200);
        HeroJobsTest.walk(LEFT, "the fall into the pit", () -> hero().priority == 8); // col 19
        // A new game starts with 3 lives, so the first death leaves 2.
        waitUntil("a life lost", 5000, () -> PlayerSprite.lives == 2 && hero().priority != 8);
        HeroJobsTest.put(460, 200);
        HeroJobsTest.walk(RIGHT, "death on the hazard tile", () -> hero().priority == 8); // col 24, jungle
        waitUntil("a life lost", 5000, () -> PlayerSprite.lives == 1 && hero().priority != 8);

        HeroJobsTest.play(7); // mountains
        HeroJobsTest.put(320, 200);
        // It is an array so that the lambda can change it.
        boolean[] onIt = {false};
        HeroJobsTest.walk(RIGHT, "across the hazard tile (col 18) to the jump upgrade (col 20)", () -> {
            // The |= keeps it true once any poll has found him on the tile.
            onIt[0] |= onHazardTile();
            return hero().shotLevel == 1;
        });
        assertTrue("stood on the hazard tile", onIt[0]);
        assertEquals("no life lost", 3, PlayerSprite.lives);
    }

    /** Catches a touch that hurts every tick instead of once per invulnerable spell. */
    @Test
    public void anEnemyStillTouchingTheHeroDoesNoHarmWhileHeIsInvulnerable() throws Exception {
        HeroJobsTest.play(1);
        Actor enemy = LevelLoader.type1Actors[0];
        enemy.lifetime = 127; // no shots meanwhile
        HeroJobsTest.put(240, 200);
        synchronized (engine()) {
            hero().setPosition(enemy.x, 200); // right on the enemy
        }
        waitUntil("the touch", 2000, () -> hero().health < 5);
        boolean touching = false;
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            // Health and the touch are read within one gap between ticks. The loop ends when the
            // spell ends or after 3 s.
            synchronized (engine()) { // between ticks
                if (hero().groundTileX < 0) {
                    break;
                }
                touching |= GameScreen.touches(hero(), enemy);
                assertEquals("hurt once", 4, hero().health);
            }
            Thread.sleep(5);
        }
        assertTrue("still touching while invulnerable", touching);
    }

    /** Catches the health item used up for nothing. */
    @Test
    public void theHealthItemStaysWhenTheHeroIsAtFullHealth() throws Exception {
        HeroJobsTest.play(1);
        Actor health = LevelLoader.type3Actors[1]; // item 20, col 21
        HeroJobsTest.put(400, 200);
        // 4 px past the item's right edge, so he has walked over all of it.
        HeroJobsTest.walk(RIGHT, "the hero past the health item", () -> hero().x >= health.x + health.frameWidth + 4);
        assertTrue("left where it was", health.active && !health.paused);
        assertEquals(5, hero().health);
    }

    /** Catches a shot that bursts away from the wall that stopped it. */
    @Test
    public void eonsShotBurstsAtTheWallThatStopsIt() throws Exception {
        HeroJobsTest.play(1);
        HeroJobsTest.put(150, 200); // facing the raised ground (cols 9-11, row 9), at the shot's height
        Actor[] burst = {null};
        hold(KEY_5); // the burst is brief: no pause before looking
        release(KEY_5);
        waitUntil("the shot's burst", 2000, () -> {
            for (Actor a : LevelLoader.type5Actors) {
                if (a != null && a.active && a.spriteType == 31) {
                    burst[0] = a;
                }
            }
            return burst[0] != null;
        });
        // 180 is the left edge of column 9 (9 × 20).
        assertEquals("at the wall's left edge", 180, burst[0].x);
    }
}
