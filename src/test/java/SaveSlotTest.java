/*
 * Works save slots through the menu, with confirmations answered yes ahead of time. A slot saved
 * from the running game restores RAM when loaded. The test checks the slot's label in scratchpad
 * bytes 340 to 373 as it is set, renamed and cleared on delete, and loading the emptied slot then
 * reports invalid data. It also carries slot 1 through an image into slot 2 and checks the 240 by
 * 224 screenshot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Display;

import java.util.Arrays;

import org.junit.Test;

public class SaveSlotTest {
    /** Saves to slot 1 from the menu, with the confirmation answered yes. */
    private static byte[] saveSlot1() throws Exception {
        Phone.answer(Boolean.TRUE);
        Phone.press(Display.KEY_SOFT1, Display.KEY_3, Display.KEY_SELECT);
        // await blocks until the core has written the file, or for up to 10 s.
        return Phone.await(Phone.sd("NO01.SAV"));
    }

    @Test
    public void slotIsSavedLoadedRenamedAndDeleted() throws Exception {
        NESCanvas canvas = Phone.play();
        NESCore core = Phone.core(canvas);
        // The test game never touches $03F0, so only a load can change it back to this value.
        core.RAM[0x3f0] = 0x11;
        saveSlot1();
        // A fresh slot is labelled with two-digit groups split by a slash, a space and a colon,
        // then spaces up to 34 bytes.
        assertTrue(new String(Phone.scratchpad(340, 34)).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d +"));
        core.RAM[0x3f0] = 0x22;
        Phone.press(Display.KEY_SOFT1, Display.KEY_2, Display.KEY_SELECT);
        Phone.frames(canvas, 1);
        // Loading slot 1 turns the 0x22 written after the save back into 0x11.
        assertEquals(0x11, core.RAM[0x3f0]);

        Phone.answer("Boss");
        Phone.press(Display.KEY_SOFT1, Display.KEY_2, Display.KEY_SOFT2);
        assertEquals("Boss", new String(Phone.scratchpad(340, 34)).trim());

        Phone.answer(Boolean.TRUE);
        Phone.press(Display.KEY_SOFT1, Display.KEY_3, Display.KEY_SOFT2);
        assertFalse(Phone.sd("NO01.SAV").exists());
        assertEquals("", new String(Phone.scratchpad(340, 34)).trim());
        Phone.press(Display.KEY_SOFT1, Display.KEY_2, Display.KEY_SELECT);
        assertEquals("有効なデータではありません。", Phone.lastDialog());
    }

    @Test
    public void slotGoesToGifAndBackAndScreenToJpeg() throws Exception {
        NESCanvas canvas = Phone.play();
        byte[] saved = saveSlot1();
        Phone.press(Display.KEY_SOFT1, Display.KEY_0, Display.KEY_1, Display.KEY_1);
        // The queued 0 is the image number picked for the import into slot 2.
        Phone.answer(0);
        Phone.press(Display.KEY_SOFT1, Display.KEY_2, Display.KEY_2);
        // Arrays.copyOf cuts or zero-pads the first save to 60000 bytes, and the slot read back
        // from the image must equal that.
        assertArrayEquals(Arrays.copyOf(saved, 60000), Phone.await(Phone.sd("NO02.SAV")));
        Phone.press(Display.KEY_SOFT1, Display.KEY_3);
        // The screenshot is saved as phone image 1 and must be 240 by 224.
        java.awt.image.BufferedImage shot = javax.imageio.ImageIO.read(new java.io.File(Phone.dir, "images/1.img"));
        assertEquals(240, shot.getWidth());
        assertEquals(224, shot.getHeight());

        Phone.press(Display.KEY_SOFT1, Display.KEY_SOFT1, Display.KEY_2, Display.KEY_2);
        int before = Phone.core(canvas).RAM[0x300];
        Phone.frames(canvas, 2);
        // RAM $0300 is the game's frame counter, so a change here shows that play goes on after
        // the menus.
        assertTrue(Phone.core(canvas).RAM[0x300] != before);
    }
}
