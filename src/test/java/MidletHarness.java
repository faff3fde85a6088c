import java.util.concurrent.Callable;

import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, in this JVM, so that Game.instance,
 * Game.gameCanvas and GameScreen's statics are the running game's; keys go to Game.gameCanvas.
 * Each test class gets a JVM of its own (surefire reuseForks=false).
 */
public abstract class MidletHarness {

    /**
     * Negative codes are the directions, fire and soft keys; the number keys use their character
     * codes, for example KEY_0 = 48 = '0'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_5 = 53, KEY_7 = 55, KEY_9 = 57, STAR = 42, POUND = 35;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Game's statics outlive a test class's methods, so the MIDlet starts only once per JVM.
        if (Game.instance == null) {
            // An in-memory record store starts empty in every JVM.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Game"});
        }
        // Screen 1 with introStep at menuRows is the sound question ready for an answer.
        waitUntil("the sound question", 20000, () -> Game.gameCanvas != null
                && engine().screen == 1 && engine().introStep == GameScreen.menuRows);
    }

    public static GameScreen engine() {
        return Game.gameCanvas.engine;
    }

    public static PlayerSprite hero() {
        // Only valid once activePlayer is 0 or above, which startStage waits for.
        return GameScreen.players[GameScreen.activePlayer];
    }

    public static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition that came true late still passes.
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /** Waits a number of game ticks (the canvas runs one tick per paint). */
    public static void ticks(int n) throws Exception {
        // Waits n × (screenOffsetX + 15) ms; the product is worked out as a long.
        Thread.sleep(n * (GameScreen.screenOffsetX + 15L));
    }

    /** Reads a private static field the game keeps (text paging, the sound player). */
    public static Object peek(Class<?> owner, String field) throws Exception {
        java.lang.reflect.Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** SoundFx's player; a new or started one means music was asked for (with no audio device it cannot start). */
    public static javax.microedition.media.Player music() throws Exception {
        return (javax.microedition.media.Player) peek(SoundFx.class, "player");
    }

    /** The colour of a picture's first pixel (every placeholder picture is one flat colour). */
    public static int colour(javax.microedition.lcdui.Image image) {
        int[] px = new int[1];
        image.getRGB(px, 0, 1, 0, 0, 1, 1);
        return px[0];
    }

    /** Paints the game's current screen and reads one pixel of it. */
    public static int pixel(int x, int y) {
        // Paints into an offscreen image the size of the game's screen.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(Level.width, Level.height);
        engine().paint(screen.getGraphics());
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0];
    }

    public static void hold(int key) {
        Game.gameCanvas.keyPressed(key);
    }

    public static void release(int key) {
        Game.gameCanvas.keyReleased(key);
    }

    public static void press(int key) throws Exception {
        hold(key);
        // The pauses give the game time to see the key held, and then released, before the next
        // step.
        Thread.sleep(60);
        release(key);
        Thread.sleep(60);
    }

    /** Answers the sound question and waits for the main menu. */
    public static void toMainMenu(boolean sound) throws Exception {
        press(sound ? SOFT_RIGHT : SOFT_LEFT);
        waitUntil("the main menu", 5000, () -> engine().screen == 2 && engine().menuMode == 0);
    }

    /** From wherever the game is: a menu that holds New game (the main menu, or the pause menu in play). */
    public static void toMenu() throws Exception {
        if (engine().screen == 1) {
            toMainMenu(true);
        }
        // In play, the right soft key opens the pause menu, which holds New game.
        if (engine().screen == 0) {
            press(SOFT_RIGHT);
        }
        // On the map, the left soft key goes back to the menu.
        if (engine().screen == 2 && engine().menuMode == 3) {
            press(SOFT_LEFT);
        }
    }

    /** Moves the menu cursor to the item showing the given text and selects it. */
    public static void choose(int textIndex) throws Exception {
        // At most 10 moves; if the item is never found, whatever is under the cursor gets
        // selected.
        for (int i = 0; i < 10 && engine().activeMenu[engine().menuCursor] != textIndex; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu: a new game, the map moved on to the stage by its cheat, and the stage started. */
    public static void startStage(int stage) throws Exception {
        toMenu();
        choose(1);
        waitUntil("the map", 5000, () -> engine().screen == 2 && engine().menuMode == 3 && GameScreen.cheatActive);
        while (GameScreen.stage < stage) {
            int before = GameScreen.stage;
            // Past stage 6 the cheat follows the branch: 0 leads to 7 and 8, and 1 leads to 9 and
            // 10.
            if (before == 6 && stage < 11) {
                PlayerSprite.branch = (byte) (stage < 9 ? 0 : 1); // the branch, as the hero choice sets it
            }
            for (int key : GameScreen.cheatKeysA) {
                // No pauses here, so all the cheat keys arrive as one quick sequence.
                hold(key);
                release(key);
            }
            waitUntil("the cheat", 2000, () -> GameScreen.stage > before);
        }
        waitUntil("the map drawn", 2000, () -> GameScreen.cheatActive);
        press(FIRE);
        // activePlayer is 0 or above once the stage has its hero.
        waitUntil("stage " + stage, 15000, () -> engine().screen == 0 && GameScreen.activePlayer >= 0);
        ticks(3);
    }
}
