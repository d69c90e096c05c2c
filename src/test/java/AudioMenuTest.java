import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.MediaSound;

import java.nio.file.Files;

import org.junit.Test;

public class AudioMenuTest {
    /** Waits for a melody whose data (in hex) holds want; each frame's events start with delta 3. */
    private static boolean plays(String want) throws Exception {
        // Polls for at most ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            MediaSound m = AudioPresenter.getLastPlayed();
            String s = "";
            // Stays empty until a melody has played.
            if (m != null) for (byte b : m.getData()) s += String.format("%02x", b);
            if (s.contains(want)) return true;
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void apuNotesReachTheMelodyWithTheChosenTonesChannelsAndVolume() throws Exception {
        // A game that sounds A (note 24) on square 1: duty 1/2, constant volume 15, period $0FD.
        TestRom.Code c = new TestRom.Code().write(0x4015, 1).write(0x4000, 0xbf).write(0x4002, 0xfd).write(0x4003, 0);
        Phone.start();
        // Writes the loop to 001.NES, the ROM the presses below load.
        Files.write(Phone.sd("001.NES").toPath(), TestRom.ines(0, 1, 1, 0, c.op(0x4c, 0x14, 0xf8)));
        // ROM 001; menu, 全般設定: sound on, オーディオ詳細設定: 1/2 pulse tone 3, volume 80; back to the game.
        Phone.press(Display.KEY_SELECT, Display.KEY_SOFT1, Display.KEY_5, Display.KEY_6, Display.KEY_0, Display.KEY_4);
        Phone.press(Display.KEY_ASTERISK, Display.KEY_LEFT, Display.KEY_LEFT);
        Phone.press(Display.KEY_SOFT1, Display.KEY_SOFT1, Display.KEY_SOFT1);
        // Square 1: tone 3 (E1, E0), volume 46 (E2), note 24 for 4 ticks.
        assertTrue(plays("03ffe10200ffe00300ffe22e001804fc"));
        // The chosen volume reaches the presenter as set.
        assertEquals(80, AudioPresenter.getLastVolume());
        // Each melody is released when the next one takes its presenter.
        int inUse = MediaSound.inUse();
        // Several melodies play meanwhile. A rise of one means each earlier one was given back.
        Thread.sleep(300);
        assertTrue(MediaSound.inUse() <= inUse + 1);
        // N-MODE: the fixed tone 2 and no E1 event.
        Phone.press(Display.KEY_SOFT1, Display.KEY_5, Display.KEY_0, Display.KEY_1);
        Phone.press(Display.KEY_SOFT1, Display.KEY_SOFT1, Display.KEY_SOFT1);
        // The same note and volume events as above, without the tone event.
        assertTrue(plays("03ffe00200ffe22e001804fc"));
        // Ch1 off: frames without events.
        Phone.press(Display.KEY_SOFT1, Display.KEY_5, Display.KEY_0, Display.KEY_7);
        Phone.press(Display.KEY_SOFT1, Display.KEY_SOFT1, Display.KEY_SOFT1);
        // Each frame is reduced to the same event, repeated.
        assertTrue(plays("03ffde0003ffde00"));
    }
}
