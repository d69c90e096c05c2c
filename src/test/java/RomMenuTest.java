/*
 * Checks the ROM list from the user's side. The test game, once selected, shows its backdrop and
 * answers the up key. A placeholder row is refused, and its file is made again when it is missing
 * and the prompt is answered yes. A name set with the right soft key is stored and offered again
 * after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;

import org.junit.Test;

public class RomMenuTest {
    @Test
    public void selectedRomPlaysAndReadsThePad() throws Exception {
        NESCanvas canvas = Phone.play();
        NESCore core = Phone.core(canvas);
        // This is the colour the game's $21 backdrop shows at that screen point.
        assertEquals(0x60a0ff, canvas.getScreenRGB(120, 100));
        Display.keyPressed(Display.KEY_UP);
        Phone.frames(canvas, 3);
        // The game stores pad 1's bits from $0310 on, so $0314 holds the fifth read, which is Up.
        assertEquals(1, core.RAM[0x314] & 1);
        Display.keyReleased(Display.KEY_UP);
        Phone.frames(canvas, 3);
        assertEquals(0, core.RAM[0x314] & 1);
    }

    @Test
    public void placeholderIsRefusedAndMissingFilesAreRemade() throws Exception {
        Phone.start();
        // Down and Select pick the second row, whose file is 003.NES as the later steps show.
        Phone.press(Display.KEY_DOWN, Display.KEY_SELECT);
        assertEquals("NESファイルではありません。", Phone.lastDialog());
        assertTrue(Phone.sd("003.NES").delete());
        Phone.answer(Boolean.TRUE);
        Phone.press(Display.KEY_DOWN, Display.KEY_SELECT);
        assertTrue(Phone.sd("003.NES").isFile());
    }

    @Test
    public void renamedRomIsListedAndKept() throws Exception {
        Phone.start();
        Phone.answer("Mario");
        Phone.press(Display.KEY_SOFT2);
        // The name sits at scratchpad bytes 1000 to 1029, and trim also strips the padding zero
        // bytes.
        assertEquals("Mario", new String(Phone.scratchpad(1000, 30)).trim());
        Phone.restart();
        Phone.press(Display.KEY_SOFT2);
        assertEquals("Mario", Canvas.lastEntryText);
    }
}
