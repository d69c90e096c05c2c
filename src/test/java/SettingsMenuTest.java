import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.MediaSound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SettingsMenuTest {
    @Test
    public void eachRowChangesItsSettingAndKeepsItAcrossARestart() throws Exception {
        NESCanvas canvas = Phone.play();
        // Menu, 全般設定: FPS off, frame skip 6, speed LIMIT, start-up ROM on, rotation 180°,
        // sound on, right soft key サウンド, mic key 9, menu transparency on.
        Phone.press(Display.KEY_SOFT1, Display.KEY_5, Display.KEY_1, Display.KEY_2, Display.KEY_3, Display.KEY_4);
        Phone.press(Display.KEY_5, Display.KEY_5, Display.KEY_6, Display.KEY_7, Display.KEY_4, Display.KEY_8);
        Phone.press(Display.KEY_9, Display.KEY_9);
        assertEquals(0x121e67, canvas.getScreenRGB(120, 200)); // the game shows through the menu
        Phone.press(Display.KEY_SOFT2); // menu colour gray
        assertEquals(0x888888, canvas.getScreenRGB(230, 2));
        byte[] before = Phone.scratchpad(0, 100);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(before, 5, 95));
        // The settings start at byte 5: eleven 4-byte ints and two booleans, 46 bytes in all, read
        // in this order.
        assertEquals("6 true 1 2 254 0 1 true 10 1 3 1 1", in.readInt() + " " + in.readBoolean() + " " + in.readInt() + " "
                + in.readInt() + " " + in.readInt() + " " + in.readInt() + " " + in.readInt() + " " + in.readBoolean() + " "
                + in.readInt() + " " + in.readInt() + " " + in.readInt() + " " + in.readInt() + " " + in.readInt());
        MediaSound played = AudioPresenter.getLastPlayed();
        Phone.answer(Boolean.TRUE);
        Phone.press(Display.KEY_SOFT1, Display.KEY_SOFT2); // exit
        canvas = Phone.restart(); // the game starts at once, turned 180°, with sound
        Phone.frames(canvas, 20);
        // ○ in the label means sound is on; the × further down means off.
        assertEquals(" ♪○ ", canvas.getSoftLabel(1));
        assertEquals("game below, black strip above", "60a0ff 0",
                Integer.toHexString(canvas.getScreenRGB(120, 200)) + " " + canvas.getScreenRGB(120, 5));
        // A different last-played sound shows that sound came on after the restart.
        assertNotSame(played, AudioPresenter.getLastPlayed());
        Display.keyPressed(Display.KEY_9);
        Phone.frames(canvas, 2);
        // 4 is bit 2, where the mic shows in the $4016 reads, with A in bit 0 released.
        assertEquals(4, Phone.core(canvas).RAM[0x310]); // the mic bit
        Display.keyReleased(Display.KEY_9);
        Phone.press(Display.KEY_SOFT1, Display.KEY_5, Display.KEY_SOFT2, Display.KEY_SOFT2); // written again
        // Writing the same settings again must give the same 100 bytes.
        assertArrayEquals(before, Phone.scratchpad(0, 100));
        Phone.press(Display.KEY_SOFT1, Display.KEY_SOFT1, Display.KEY_SOFT2); // the right soft key: sound off
        assertEquals(" ♪× ", canvas.getSoftLabel(1));
    }
}
