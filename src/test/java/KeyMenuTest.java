import static org.junit.Assert.assertEquals;

import com.nttdocomo.ui.Display;

import org.junit.Test;

/**
 * Pressing a key in the menu and in the game differ. The menu takes whole presses through
 * Phone.press. The game reads a held key, so it gets keyPressed, frames, then keyReleased.
 */
public class KeyMenuTest {
    @Test
    public void assignedKeysWorkInTheGameAndClearAllDropsThem() throws Exception {
        NESCanvas canvas = Phone.play();
        byte[] ram = Phone.core(canvas).RAM;
        // Menu, キー設定, A button: key 9; セーブ: key 7; back to the game.
        Phone.press(Display.KEY_SOFT1, Display.KEY_6, Display.KEY_1, Display.KEY_9);
        Phone.press(Display.KEY_0, Display.KEY_7, Display.KEY_SOFT1, Display.KEY_SOFT1);
        Display.keyPressed(Display.KEY_9);
        // Two frames let the held key reach the running program before its RAM is read.
        Phone.frames(canvas, 2);
        assertEquals(1, ram[0x310]);
        Display.keyReleased(Display.KEY_9);
        Phone.press(Display.KEY_7);
        assertEquals("ﾃﾞｰﾀ削除", canvas.getSoftLabel(1)); // the save menu is up
        // キー設定: clear all, then the B button: key 3; back to the game.
        Phone.answer(Boolean.TRUE);
        Phone.press(Display.KEY_SOFT1, Display.KEY_6, Display.KEY_SOFT2, Display.KEY_2, Display.KEY_3);
        Phone.press(Display.KEY_SOFT1, Display.KEY_SOFT1);
        Display.keyPressed(Display.KEY_9);
        Display.keyPressed(Display.KEY_3);
        Phone.frames(canvas, 2);
        // After clear all only the B button has a key. Key 9 no longer presses A, and key 3
        // presses B.
        assertEquals("A, B", "0, 1", ram[0x310] + ", " + ram[0x311]);
        Display.keyReleased(Display.KEY_9);
        Display.keyReleased(Display.KEY_3);
    }
}
