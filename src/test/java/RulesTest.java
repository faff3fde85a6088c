import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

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
        System.arraycopy(new short[] {500, 400, 300, 200, 100}, 0, GameScreen.scores, 0, 5);
        System.arraycopy(new String[] {"a", "b", "c", "d", "e"}, 0, GameScreen.names, 0, 5);
        assertEquals(2, slot.invoke(null, (short) 300));
        assertEquals(4, slot.invoke(null, (short) 100));
        assertEquals(-1, slot.invoke(null, (short) 99));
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
        try {
            ResourceLoader.loadBytes("missing.dat");
            fail("loadBytes of a missing file");
        } catch (IOException expected) {
        }
    }

    @Test
    public void directGraphicsDrawsAMirroredFrame() {
        int red = 0xffff0000, blue = 0xff0000ff;
        Image frame = Image.createRGBImage(new int[] {red, blue}, 2, 1, false);
        Image screen = Image.createImage(4, 1);
        DirectGraphics g = DirectUtils.getDirectGraphics(screen.getGraphics());
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        g.drawImage(frame, 2, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        int[] px = new int[4];
        screen.getRGB(px, 0, 4, 0, 0, 4, 1);
        assertArrayEquals(new int[] {red, blue, blue, red}, px);
    }
}
