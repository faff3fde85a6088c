/*
 * Drives GameScreen's private stage and tile code by reflection and checks the rules behind it.
 * These are the stage order with the branch after stage 6, the end past stage 17, the kind a
 * switch effect gives its target, the tile flags, the slope heights, and what a stage with no data
 * does.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rules the stage flow and the world rest on. */
public class FlowRulesTest extends MidletHarness {

    /**
     * Invokes a no-argument private method on the running engine; an exception thrown inside it
     * arrives wrapped in InvocationTargetException.
     */
    static void call(String method) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(engine());
    }

    /**
     * Writes a private static field, narrowing to byte when the field is byte-typed, because
     * setInt on a byte field throws IllegalArgumentException.
     */
    static void set(String field, int value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        if (f.getType() == byte.class) {
            f.setByte(null, (byte) value);
        } else {
            f.setInt(null, value);
        }
    }

    /**
     * Returns the stages visited from 'from' up to 17, space separated, such as "6 7 8 11 12 13 14
     * 15 16 17" for order(0, 6). branch is set first because the step after stage 6 depends on it.
     */
    static String order(int branch, int from) throws Exception {
        PlayerSprite.branch = (byte) branch;
        GameScreen.stage = (byte) from;
        String stages = "" + from;
        while (GameScreen.stage < 17) {
            call("advanceStage");
            stages += " " + GameScreen.stage;
        }
        return stages;
    }

    @Test
    public void theStagesRunInOrderAndBranchAfterSixToSevenEightOrNineTen() throws Exception {
        toMainMenu(false);
        assertEquals("6 7 8 11 12 13 14 15 16 17", order(0, 6));
        assertEquals("6 9 10 11 12 13 14 15 16 17", order(1, 6));
        // Only the first 11 characters, "1 2 3 4 5 6", are compared, so the branch drawn at stage
        // 6 does not matter here.
        assertEquals("1 2 3 4 5 6", order(-1, 1).substring(0, 11));
        // Twelve runs with branch -1. Each time advanceStage must draw 0 or 1, and the route taken
        // must match the drawn value; the 10-character prefix tells the two routes apart.
        for (int draw = 0; draw < 12; draw++) {
            String cheated = order(-1, 6).substring(0, 10);
            assertEquals("with no hero chosen a branch is drawn", PlayerSprite.branch == 0 ? "6 7 8 11 1" : "6 9 10 11 ", cheated);
        }
        // The last order call left the stage at 17, so this advance goes past the last stage.
        call("advanceStage");
        assertEquals("past the last stage the game ends", 9, engine().screen);
    }

    @Test
    public void aSwitchEffectTogglesItsTargetsMovement() throws Exception {
        startStage(4);
        Actor platform = LevelLoader.findActor((byte) 2, (byte) 14);
        set("triggerKind", 14);
        // Each row is {triggerSpeed, triggerStatus, expected platform.kind}; for example, {11, 0,
        // 3} means speed 11 from status 0 must give kind 3.
        int[][] effects = {{11, 0, 3}, {11, 3, 0}, {12, 0, 4}, {9, 3, 4}, {9, 4, 3}, {15, 0, 14}, {13, 0, 11}, {14, 0, 12}, {19, 0, 7}};
        for (int[] e : effects) {
            set("triggerSpeed", e[0]);
            set("triggerStatus", e[1]);
            call("applyTileEffects");
            assertEquals("effect " + e[0] + " from " + e[1], e[2], platform.kind);
        }
    }

    @Test
    public void tilesAreAirGroundHazardWaterOrSlopes() throws Exception {
        toMenu();
        assertEquals(3, LevelLoader.getTileFlags(0));
        assertEquals(0, LevelLoader.getTileFlags(1));
        assertEquals(2, LevelLoader.getTileFlags(3));
        assertEquals(4, LevelLoader.getTileFlags(10));
        assertEquals(1, LevelLoader.getTileFlags(4));
        // The live map and width are kept here and put back at the end, because groundYAt reads
        // these statics.
        byte[] map = LevelLoader.tileMap;
        short columns = LevelLoader.columnCount;
        // A one-row map of four tiles. The first argument of groundYAt is a pixel x along this
        // row, and the messages name the tile each case lands in.
        LevelLoader.tileMap = new byte[] {4, 7, 5, 1};
        LevelLoader.columnCount = 4;
        assertEquals("4 rises to the right", -4, LevelLoader.groundYAt(8, 5));
        assertEquals(-8, LevelLoader.groundYAt(16, 5));
        assertEquals("7 rises to the left", -8, LevelLoader.groundYAt(22, 5));
        assertEquals(0, LevelLoader.groundYAt(38, 5));
        assertEquals("5 starts at the bottom", 20, LevelLoader.groundYAt(42, 5));
        assertEquals(12, LevelLoader.groundYAt(58, 5));
        assertEquals("ground is flat", 0, LevelLoader.groundYAt(62, 5));
        assertEquals(0, LevelLoader.groundYAt(78, 5));
        LevelLoader.tileMap = map;
        LevelLoader.columnCount = columns;
    }

    @Test
    public void aMissingStageFallsBackToStageOneAndEndsTheGame() throws Exception {
        toMenu();
        choose(1);
        // cheatActive must hold before stage is forced to 18, one past the last stage, so that
        // FIRE starts it.
        waitUntil("the map", 3000, () -> engine().screen == 2 && engine().menuMode == 3 && GameScreen.cheatActive);
        GameScreen.stage = 18;
        press(FIRE);
        // Any of three screens is accepted, since game over may already have moved on to name
        // entry or the table when it is polled.
        waitUntil("game over", 15000, () -> engine().screen == 9 || engine().screen == 5 || engine().screen == 7);
        // The missing stage falls back to stage 1, and lives are left at 0.
        assertEquals(1, GameScreen.stage);
        assertEquals(0, PlayerSprite.lives);
    }
}
