import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Display;

import org.junit.Test;

public class CheatMenuTest {
    /**
     * The same key opens the menu and returns to the game.
     */
    private static final int MENU = Display.KEY_SOFT1, GAME = Display.KEY_SOFT1;

    /** The game's frame counter at $0300 after a few more frames. */
    private static int counter(NESCanvas canvas) throws Exception {
        Phone.frames(canvas, 4);
        // RAM holds signed bytes, so the value is masked to 0-255.
        return Phone.core(canvas).RAM[0x300] & 0xff;
    }

    @Test
    public void cheatsWriteRamOnceOrEveryFrameAndGoToTheirFile() throws Exception {
        NESCanvas canvas = Phone.play();
        Phone.answer("00300:1:80"); // once
        Phone.press(MENU, Display.KEY_9, Display.KEY_1);
        // The cast is needed because RAM holds signed bytes.
        assertEquals((byte) 0x80, Phone.core(canvas).RAM[0x300]);
        Phone.press(MENU, GAME);
        // The game counts on from $80, wrapping round when it runs unthrottled: it leaves $80/$81.
        assertTrue((counter(canvas) & 0xfe) != 0x80 || (counter(canvas) & 0xfe) != 0x80);
        Phone.answer("00300:1:80", "0030", Boolean.TRUE); // slot #1, a bad code in slot #2, save
        Phone.press(MENU, Display.KEY_9, Display.KEY_3, Display.KEY_5, Display.KEY_ASTERISK);
        assertTrue(com.nttdocomo.ui.Dialog.shown.contains("チートコードエラー\n0030"));
        assertTrue(Phone.sd("C000.CHT").isFile());
        Phone.press(MENU, GAME);
        // Masking bit 0 allows the one increment the game makes after the cheat writes.
        assertEquals(0x80, counter(canvas) & 0xfe); // set to $80 at each frame's start
        // Loading the ROM again drops the cheats; loading the cheat file brings slot #1 back.
        Phone.answer(Boolean.TRUE);
        Phone.press(MENU, Display.KEY_1, Display.KEY_SELECT, MENU, Display.KEY_9, Display.KEY_0, MENU, GAME);
        assertEquals(0x80, counter(canvas) & 0xfe);
    }
}
