/*
 * Calls GameScreen's private score-table methods through reflection, and checks how ResourceLoader
 * treats files that are not there. The score test overwrites the first five entries of the shared
 * static scores and names arrays and leaves them changed.
 */
import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class RulesTest extends MidletHarness {

    @Test
    public void aScorePlacesAboveAnEqualOneAndPushesTheLastOut() throws Exception {
        Method slot = GameScreen.class.getDeclaredMethod("findScoreSlot", short.class);
        Method insert = GameScreen.class.getDeclaredMethod("insertScore", short.class, String.class);
        slot.setAccessible(true);
        insert.setAccessible(true);
        // The table is seeded in descending order, 500 down to 100.
        System.arraycopy(new short[] {500, 400, 300, 200, 100}, 0, GameScreen.scores, 0, 5);
        System.arraycopy(new String[] {"a", "b", "c", "d", "e"}, 0, GameScreen.names, 0, 5);
        // An equal score takes the slot ahead of the existing one: 300 gets slot 2, before "c". A
        // score of 100 gets slot 4, and 99 fits nowhere, giving -1.
        assertEquals(2, slot.invoke(null, (short) 300));
        assertEquals(4, slot.invoke(null, (short) 100));
        assertEquals(-1, slot.invoke(null, (short) 99));
        // Inserting 300 at slot 2 shifts "c" and "d" down and drops "e". Inserting 99 changes
        // nothing.
        insert.invoke(null, (short) 300, "new");
        insert.invoke(null, (short) 99, "low");
        assertArrayEquals(new short[] {500, 400, 300, 300, 200}, GameScreen.scores);
        assertArrayEquals(new String[] {"a", "b", "new", "c", "d"}, GameScreen.names);
    }

    @Test
    public void aMissingFileIsNoImageNoBytesAndNotThere() {
        assertNull(ResourceLoader.loadImage("missing.png"));
        assertNull(ResourceLoader.readBytes("missing.dat"));
        assertFalse(ResourceLoader.exists("missing.dat"));
        // Unlike readBytes, which returns null, loadBytes reports a missing file by throwing
        // IOException.
        try {
            ResourceLoader.loadBytes("missing.dat");
            fail("loadBytes of a missing file");
        } catch (IOException expected) {
        }
    }
}
