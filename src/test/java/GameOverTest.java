/*
 * Builds the expected high-score table by moving the five entries down one place and putting a
 * score 10 above the old top, named "CB9  ", at the head. It then sets lives to 0, types that name
 * on the entry screen, and checks the table in memory and the record stored in tsbase.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class GameOverTest extends MidletHarness {

    @Test
    public void noLivesLeftIsGameOverAndATableScoreIsEnteredWithItsNameAndStored() throws Exception {
        toMainMenu(false);
        startStage(1);
        short[] scores = GameScreen.scores.clone();
        String[] names = GameScreen.names.clone();
        // arraycopy on overlapping ranges copies as if through a temporary array, so entries 0-3
        // move to 1-4 and the old fifth entry is dropped.
        System.arraycopy(scores, 0, scores, 1, 4);
        System.arraycopy(names, 0, names, 1, 4);
        // The hero and the expected top entry get the same score; for example, an old top of 500
        // gives 510, which beats every entry.
        scores[0] = PlayerSprite.score = (short) (scores[1] + 10);
        // The two trailing spaces are the two name places the key presses leave blank.
        names[0] = "CB9  ";
        PlayerSprite.lives = 0;
        waitUntil("game over", 3000, () -> engine().screen == 9);
        waitUntil("the name entry", 5000, () -> engine().screen == 7);
        for (int key : new int[] {UP, RIGHT, UP, UP, SOFT_RIGHT, RIGHT, DOWN, LEFT, LEFT, UP, FIRE}) {
            press(key); // B, next place, b, upper case B, next place, 9 (down from blank), back to the first, C
        }
        assertEquals(5, engine().screen);
        assertArrayEquals(scores, GameScreen.scores);
        assertArrayEquals(names, GameScreen.names);
        RecordStore rs = RecordStore.openRecordStore("tsbase", false);
        // Record 1 is read as five pairs of a short score and a UTF name, in table order.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        for (int i = 0; i < 5; i++) {
            assertEquals(scores[i], in.readShort());
            assertEquals(names[i], in.readUTF());
        }
        assertEquals("5 entries", 0, in.available());
    }
}
