/*
 * Checks app start-up through the simulated phone: a first start creates twelve numbered ROM
 * files, DISKSYS.ROM and a settings scratchpad whose first int is 300, then draws the ROM menu. A
 * later start, after a real game replaces 001.NES, must leave deleted files alone and run that
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.io.PhoneData;
import com.nttdocomo.ui.Display;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;

public class AppStartTest {
    @Test
    public void firstStartMakesRomFilesAndSettingsAndShowsRomMenu() throws Exception {
        NESCanvas canvas = Phone.start();
        for (int i = 1; i <= 12; i++) assertTrue(Phone.sd(String.format("%03d.NES", i)).isFile());
        assertTrue(Phone.sd("DISKSYS.ROM").isFile());
        try (DataInputStream in = new DataInputStream(new FileInputStream(PhoneData.scratchpad()))) {
            assertEquals(300, in.readInt());
        }
        // These two menu pixels are sampled near the top and near the bottom of the screen.
        assertEquals(0x5555aa, canvas.getScreenRGB(230, 2));
        assertEquals(0x000055, canvas.getScreenRGB(230, 200));
    }

    @Test
    public void laterStartReadsSettingsBackAndStartsLastRom() throws Exception {
        Phone.start();
        Files.write(Phone.sd("001.NES").toPath(), Phone.game());
        // The deleted file is checked after the restart, so a second start must not recreate
        // missing ROM files.
        assertTrue(Phone.sd("005.NES").delete());
        Phone.press(Display.KEY_SOFT1, Display.KEY_5, Display.KEY_4);
        NESCanvas canvas = Phone.restart();
        assertFalse(Phone.sd("005.NES").exists());
        // The game needs two frames before its colour reaches the sampled pixel.
        Phone.frames(canvas, 2);
        assertEquals(0x60a0ff, canvas.getScreenRGB(120, 100));
    }
}
