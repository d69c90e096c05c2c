import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

import org.junit.Test;

public class GameMenuTest {
    private static int boots(NESCanvas canvas) throws Exception {
        Phone.frames(canvas, 2);
        // The test game counts its boots in SRAM[0].
        return Phone.core(canvas).SRAM[0];
    }

    @Test
    public void resetsKeepBatteryRamAndExitWritesIt() throws Exception {
        NESCanvas canvas = Phone.play();
        assertEquals(0, boots(canvas));
        // Confirms the reset dialog.
        Phone.answer(Boolean.TRUE);
        Phone.press(Display.KEY_SOFT1, Display.KEY_4);
        assertEquals(1, boots(canvas));
        // The battery file holds the count from before the reset.
        assertEquals(0, Phone.await(Phone.sd("001.DAT"))[0]);

        // Reset confirmation off, then reset from the menu and from the in-game soft key.
        Phone.press(Display.KEY_SOFT1, Display.KEY_5, Display.KEY_POUND, Display.KEY_3, Display.KEY_SOFT1,
                Display.KEY_7, Display.KEY_3, Display.KEY_SOFT1, Display.KEY_4);
        // Without confirmation, the menu reset needs no answer.
        assertEquals(2, boots(canvas));
        Phone.press(Display.KEY_SOFT2);
        // The in-game soft key resets as well.
        assertEquals(3, boots(canvas));

        Phone.answer(Boolean.TRUE);
        Phone.press(Display.KEY_SOFT1, Display.KEY_SOFT2);
        assertTrue(IApplication.isTerminated());
        // Exit writes the current count of 3.
        assertEquals(3, Phone.await(Phone.sd("001.DAT"))[0]);
        canvas = Phone.restart();
        Phone.press(Display.KEY_SELECT);
        // After a restart the count goes on from the saved file.
        assertEquals(4, boots(canvas));
    }

    @Test
    public void versionAndInGameKeys() throws Exception {
        NESCanvas canvas = Phone.play();
        Phone.press(Display.KEY_SOFT1, Display.KEY_ASTERISK);
        assertTrue(Phone.lastDialog().contains("Ver."));

        // The right soft key opens the pad settings by default; soft key 2 goes back to the game.
        Phone.press(Display.KEY_SOFT1, Display.KEY_SOFT2, Display.KEY_SOFT2);
        Phone.frames(canvas, 1);
        // Sound on the right soft key toggles the sound and its label.
        Phone.press(Display.KEY_SOFT1, Display.KEY_5, Display.KEY_7, Display.KEY_4, Display.KEY_SOFT1, Display.KEY_SOFT1);
        Phone.press(Display.KEY_SOFT2);
        assertEquals(" ♪○ ", canvas.getSoftLabel(Canvas.SOFT_KEY_2));
        // ROM settings on the right soft key: the cycle adjustment is kept per ROM.
        Phone.press(Display.KEY_SOFT1, Display.KEY_5, Display.KEY_7, Display.KEY_7, Display.KEY_SOFT1, Display.KEY_SOFT1);
        Phone.answer(Boolean.TRUE);
        Phone.press(Display.KEY_SOFT2, Display.KEY_3, Display.KEY_4, Display.KEY_SOFT2);
        // The ROM's setting is stored at scratchpad offset 840.
        assertEquals((byte) 0x98, Phone.scratchpad(840, 1)[0]);
        assertEquals(1, canvas.change_method);
        assertEquals(6, canvas.adjust_cycle);
        Phone.frames(canvas, 1);

        Phone.press(Display.KEY_1, Display.KEY_1, Display.KEY_4);
        // These in-game keys set the frame skip.
        assertEquals(6, Phone.field(canvas, "frameSkip_"));
        Phone.press(Display.KEY_8);
        // Key 8 and key 0 switch the soft key label.
        assertEquals("ﾃﾞｰﾀ削除", canvas.getSoftLabel(Canvas.SOFT_KEY_2));
        Phone.press(Display.KEY_SOFT1, Display.KEY_SOFT1, Display.KEY_0);
        assertEquals("名称編集", canvas.getSoftLabel(Canvas.SOFT_KEY_2));
    }
}
