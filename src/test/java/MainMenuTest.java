/*
 * Checks that the main-menu cursor wraps, that the high-score table opens and closes, and that the
 * left soft key on the main menu writes the settings record.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class MainMenuTest extends MidletHarness {

    /**
     * Returns record 1 of the settings store, or null while the store is empty. Opening with
     * create set to true makes the store if it is absent, and the finally block closes it on both
     * paths.
     */
    static byte[] settingsRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Eon3gmsettings", true);
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void upDownMoveSelectOpensAndTheLeftSoftKeyQuitsSavingTheSettings() throws Exception {
        toMainMenu(false);
        press(DOWN);
        assertEquals(1, engine().menuCursor);
        press(UP);
        press(UP);
        // Two UPs from row 1 wrap past row 0 to the last row, and the DOWN after them wraps back
        // to row 0.
        assertEquals(engine().activeMenu.length - 1, engine().menuCursor);
        press(DOWN);
        assertEquals(0, engine().menuCursor);
        choose(4);
        waitUntil("the high-score table", 2000, () -> engine().screen == 5);
        press(SOFT_LEFT);
        waitUntil("the main menu again", 2000, () -> engine().screen == 2 && engine().menuMode == 0);
        // Closing the table writes no settings; only the quit below does.
        assertEquals(null, settingsRecord());
        press(SOFT_LEFT);
        waitUntil("the settings saved", 3000, () -> settingsRecord() != null);
        // Sound is 0 because toMainMenu(false) answered the sound question with the left soft key.
        assertArrayEquals("sound off, hints on", new byte[] {0, 1}, settingsRecord());
    }
}
