/*
 * Exercises stage objects and on-screen text: a switch and its door, moving and plate-driven
 * platforms, breakable blocks, water, hints and a letterboxed dialogue. Each test places the hero
 * with setPosition, feeds keys, and waits on fields of the stage actors and of GameScreen. The
 * helper type2 fetches an actor from loader group 2 by sprite type. The helper textShown tells
 * whether a text box is up by reading GameScreen's private textInput flag.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 7 and 8: switches, platforms, blocks and water; hints and dialogues. */
public class WorldTest extends MidletHarness {

    /**
     * Callers use the result without a null check, so the stage must hold an actor of that sprite
     * type.
     */
    static Actor type2(int spriteType) {
        return LevelLoader.findActor((byte) 2, (byte) spriteType);
    }

    static boolean textShown() throws Exception {
        // Reflection is needed because textInput is private. The flag is read from the current
        // engine instance.
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("textInput");
        f.setAccessible(true);
        return f.getBoolean(engine());
    }

    @Test
    public void aSwitchShowsItsTargetAndOpensTheDoor() throws Exception {
        startStage(3);
        GameScreen.hintsOn = false;
        Actor door = type2(16);
        // The hero is placed at x 140, and 10 ticks let it settle before camX is recorded.
        // Pressing 5 should then pan the view more than 40 toward the door.
        hero().setPosition(140, 200);
        ticks(10);
        int camX = GameScreen.camX;
        press(KEY_5);
        waitUntil("the view on the door", 3000, () -> GameScreen.camX > camX + 40);
        // The door counts as open once animId is 1 and frameHeight has shrunk below 10.
        waitUntil("the door open", 5000, () -> door.animId == 1 && door.frameHeight < 10);
        waitUntil("the view back", 5000, () -> GameScreen.scrollPhase == 0);
        hold(RIGHT);
        waitUntil("through the door", 5000, () -> hero().x > door.x + 40);
        release(RIGHT);
    }

    @Test
    public void aMovingPlatformCarriesTheHero() throws Exception {
        startStage(3);
        GameScreen.hintsOn = false;
        Actor lift = type2(13);
        // The hero is dropped 8 to the right of the lift's x, at its height. hitBlock is taken as
        // standing on it.
        hero().setPosition(lift.x + 8, lift.y);
        waitUntil("on the platform", 2000, () -> hero().hitBlock);
        // Carried up means the hero is above y 160 and at the same y as the lift.
        waitUntil("carried up", 5000, () -> hero().y < 160 && hero().y == lift.y);
    }

    @Test
    public void aPlateStartsItsPlatformWhileAHeroStandsOnIt() throws Exception {
        startStage(4);
        GameScreen.hintsOn = false;
        Actor platform = type2(14);
        // The platform is idle as kind 0. With the hero on the plate at x 120, it switches to kind
        // 3 and leaves startX.
        assertEquals(0, platform.kind);
        hero().setPosition(120, 200);
        waitUntil("the platform moving", 5000, () -> platform.kind == 3 && platform.x != platform.startX);
        waitUntil("the view back", 5000, () -> GameScreen.scrollPhase == 0);
        hold(RIGHT);
        // Once the hero is past x 150, off the plate, kind must be back to 0.
        waitUntil("off the plate, the platform stopped", 5000, () -> hero().x > 150 && platform.kind == 0);
        release(RIGHT);
    }

    @Test
    public void amysDashBreaksTheBlocksAndSheWadesThroughWater() throws Exception {
        startStage(4);
        GameScreen.hintsOn = false;
        // KEY_0 switches to the second hero, spriteType 1.
        press(KEY_0);
        assertEquals("Amy", 1, hero().spriteType);
        Actor block = type2(19);
        // Starting 60 to the left of the block leaves room for the dash. DOWN curls her (priority
        // 4) and KEY_5 dashes.
        hero().setPosition(block.x - 60, 200);
        press(DOWN);
        waitUntil("curled", 2000, () -> hero().priority == 4);
        press(KEY_5);
        waitUntil("the block broken", 3000, () -> block.animId == 1);
        press(UP);
        hold(RIGHT);
        waitUntil("past the blocks", 5000, () -> hero().x > block.x + 30);
        release(RIGHT);

        // A second stage in the same test checks that the switched hero still leads on stage 5.
        startStage(5);
        GameScreen.hintsOn = false;
        assertEquals("Amy leads on stage 5", 1, hero().spriteType);
        hero().setPosition(130, 200);
        // A one-element array is used because the lambda cannot assign a captured local. It
        // remembers whether any poll saw her in water at y 200.
        boolean[] wet = {false};
        hold(RIGHT);
        waitUntil("across the water", 5000, () -> {
            wet[0] |= hero().isInWater() && hero().y == 200;
            return hero().x > 230;
        });
        release(RIGHT);
        assertTrue("waded on the water's surface", wet[0]);
    }

    @Test
    public void hintsShowWhileHintsAreOn() throws Exception {
        startStage(1);
        // With hints on, walking right brings up text 40. For 5 ticks after that, the hero's x
        // must not change. DOWN closes the text.
        GameScreen.hintsOn = true;
        hold(RIGHT);
        waitUntil("the first hint", 3000, () -> textShown());
        release(RIGHT);
        assertEquals(GameScreen.getText((short) 40), engine().textValue);
        int x = hero().x;
        ticks(5);
        assertEquals("play waits under the hint", x, hero().x);
        press(DOWN);
        assertFalse(textShown());

        // The stage is restarted with hints off, and walking past x 90 must show no text.
        startStage(1);
        GameScreen.hintsOn = false;
        hold(RIGHT);
        waitUntil("past the hint", 3000, () -> hero().x > 90);
        release(RIGHT);
        assertFalse(textShown());
    }

    @Test
    public void aDialogueIsLetterboxedAndAmyJoinsAfterIt() throws Exception {
        startStage(2);
        GameScreen.hintsOn = false;
        // Before the partner joins, KEY_0 leaves activePlayer at 0.
        press(KEY_0);
        assertEquals("no switch before Amy joins", 0, GameScreen.activePlayer);
        hold(RIGHT);
        waitUntil("the dialogue", 4000, () -> engine().screen == 10);
        release(RIGHT);
        waitUntil("the first line", 6000, () -> textShown() && GameScreen.getText((short) 60).equals(engine().textValue));
        // The dialogue is letterboxed when fadeTop is above 0 and fadeBottom reaches at least
        // screenHeight.
        assertTrue("letterboxed", GameScreen.fadeTop > 0 && GameScreen.fadeBottom >= GameScreen.screenHeight);
        for (int line = 61; line <= 63; line++) {
            press(KEY_5);
            // The line number is copied into an effectively final local so the lambda can use it.
            // Each KEY_5 press should show text 61, 62 and then 63.
            short next = (short) line;
            waitUntil("line " + line, 2000, () -> GameScreen.getText(next).equals(engine().textValue));
        }
        // The final press ends the dialogue on screen 10. After that, partnerUnlocked lets KEY_0
        // switch to player 1.
        press(KEY_5);
        waitUntil("back in play", 4000, () -> engine().screen == 0);
        assertTrue(GameScreen.partnerUnlocked);
        press(KEY_0);
        assertEquals("switched to Amy", 1, GameScreen.activePlayer);
    }
}
