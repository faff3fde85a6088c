/*
 * Checks the help and about text pages, the sound and hints switches with their save and load, and
 * the picture gallery. Paging is read through GameScreen's private textCursor and textEnd, music
 * through SoundFx's private player, and each gallery picture by the colour of its first pixel.
 */
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 15, 16, 17: each test starts and ends on the main menu. */
public class MenuTest extends MidletHarness {

    /**
     * If the sound question is still showing, this answers it with sound on. Otherwise the
     * previous test must have left the main menu open, and the assertion checks that.
     */
    @Before
    public void onTheMainMenu() throws Exception {
        if (engine().screen == 1) {
            toMainMenu(true);
        }
        assertTrue(engine().screen == 2 && engine().menuMode == 0);
    }

    /**
     * Unboxes a private field read through peek; a field that is not an int throws
     * ClassCastException here.
     */
    static int text(String field) throws Exception {
        return (Integer) peek(GameScreen.class, field);
    }

    /** Pages through the shown text with the key; returns the number of pages. */
    static int pageThrough(int key) throws Exception {
        waitUntil("the first page", 2000, () -> engine().screen == 6 && text("textEnd") > 0);
        int pages = 1;
        // Paging goes on while text remains past textEnd, capped at 30 pages.
        while (text("textEnd") < engine().textValue.length() && pages < 30) {
            int end = text("textEnd");
            press(key);
            // A new page must start where the last one ended and reach further; for example, after
            // a first page ending at 120, textCursor is 120 and textEnd is above 120.
            waitUntil("the next page", 2000, () -> text("textCursor") == end && text("textEnd") > end);
            pages++;
        }
        // One press past the last page returns to the start, which is waited for before the text
        // is closed.
        press(key);
        waitUntil("the first page again", 2000, () -> text("textCursor") == 0);
        press(SOFT_LEFT);
        waitUntil("the main menu", 2000, () -> engine().screen == 2);
        return pages;
    }

    @Test
    public void helpAndAboutAreTextPagesScrolledPageByPage() throws Exception {
        choose(7);
        String help = engine().textValue;
        assertTrue(help.contains(GameScreen.getText((short) 112)) && help.contains(GameScreen.getText((short) 113)));
        assertTrue("help has several pages", pageThrough(DOWN) > 1);
        choose(6);
        assertTrue(engine().textValue.contains(GameScreen.version));
        pageThrough(KEY_5);
    }

    @Test
    public void soundAndHintsSwitchOffAndOnAndAreSavedAndReadBack() throws Exception {
        // Text index 13 opens the options, and the cursor lands first on item 14, which FIRE shows
        // to be the sound switch.
        choose(13);
        assertEquals(14, engine().activeMenu[engine().menuCursor]);
        press(FIRE);
        assertFalse(SoundFx.enabled);
        assertTrue(music() == null || music().getState() != Player.STARTED);
        press(DOWN);
        press(FIRE);
        assertFalse(GameScreen.hintsOn);
        // Saved with both switches off, so loadSettings below must bring back off and off even
        // though both are switched on again in between.
        GameScreen.saveSettings();
        press(FIRE);
        press(UP);
        Player before = music();
        press(FIRE);
        assertTrue(SoundFx.enabled && GameScreen.hintsOn);
        assertTrue("music asked for", music() != before || music().getState() == Player.STARTED);
        GameScreen.loadSettings();
        assertFalse(SoundFx.enabled || GameScreen.hintsOn);
        // Both are set back on by hand, so the next test starts as the main menu was.
        SoundFx.enabled = GameScreen.hintsOn = true;
        press(SOFT_LEFT);
        assertEquals(engine().menuMain, engine().activeMenu);
    }

    @Test
    public void galleryBrowsesThePicturesAndShowsTheirText() throws Exception {
        // The two pictures must differ in colour, or the colour checks could not tell which one is
        // shown.
        int c1 = colour(ResourceLoader.loadImage("c1.png")), c2 = colour(ResourceLoader.loadImage("c2.png"));
        assertNotEquals(c1, c2);
        choose(5);
        waitUntil("c1.png", 3000, () -> engine().screen == 13 && GameScreen.cutsceneImage != null
                && colour(GameScreen.cutsceneImage) == c1);
        press(RIGHT);
        waitUntil("c2.png", 3000, () -> GameScreen.cutsceneIndex == 1 && colour(GameScreen.cutsceneImage) == c2);
        // RIGHT on the last picture wraps to index 0, and LEFT on the first goes to the last.
        press(RIGHT);
        waitUntil("c1.png after the last", 3000, () -> GameScreen.cutsceneIndex == 0 && colour(GameScreen.cutsceneImage) == c1);
        press(LEFT);
        waitUntil("the last before the first", 3000, () -> colour(GameScreen.cutsceneImage) == c2);
        // SOFT_RIGHT shows the picture's text, flagged by confirmYes. The first FIRE only hides
        // it; the second FIRE leaves the gallery and clears the image.
        press(SOFT_RIGHT);
        assertTrue("the text shown", GameScreen.confirmYes);
        press(FIRE);
        assertFalse(GameScreen.confirmYes);
        assertEquals(13, engine().screen);
        press(FIRE);
        assertEquals(2, engine().screen);
        assertNull(GameScreen.cutsceneImage);
    }
}
