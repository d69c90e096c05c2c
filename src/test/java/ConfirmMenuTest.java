import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ConfirmMenuTest {
    /** The confirmation bits as the scratchpad keeps them. */
    private static int stored() throws Exception {
        // Four bytes at offset 18, read big-endian.
        return ByteBuffer.wrap(Phone.scratchpad(18, 4)).getInt();
    }

    @Test
    public void eachRowTogglesItsConfirmationAndAllSwitchesThemTogether() throws Exception {
        Phone.start();
        // Menu, 全般設定, 確認メッセージ設定: load, save, reset, exit, cheat load, cheat save.
        Phone.press(Display.KEY_SOFT1, Display.KEY_5, Display.KEY_POUND);
        Phone.press(Display.KEY_1, Display.KEY_2, Display.KEY_3, Display.KEY_4, Display.KEY_5, Display.KEY_6);
        // The bits start at $FE, and the six rows flip bits 0-5: $FE ^ $3F = $C1.
        assertEquals(0xfe ^ 0x3f, stored());
        Phone.press(Display.KEY_7);
        // Row 7 clears bits 0-5 and leaves bits 6 and 7.
        assertEquals(0xc0, stored()); // all off
        Phone.press(Display.KEY_7, Display.KEY_SOFT1, Display.KEY_SOFT1); // all on, back to the menu
        assertEquals(0xff, stored());
        Dialog.shown.clear();
        Phone.press(Display.KEY_SOFT2); // exit asks first; no
        assertEquals("終了しますか？", Dialog.shown.get(0));
        assertFalse(IApplication.isTerminated());
        // Row 7 again turns every confirmation off before the second exit.
        Phone.press(Display.KEY_5, Display.KEY_POUND, Display.KEY_7, Display.KEY_SOFT1, Display.KEY_SOFT1);
        Phone.press(Display.KEY_SOFT2); // all off: exit at once
        assertTrue(IApplication.isTerminated());
        // Only the first exit showed a dialog.
        assertEquals(1, Dialog.shown.size());
    }
}
