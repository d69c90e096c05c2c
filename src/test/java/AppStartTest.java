import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.io.PhoneData;

import java.io.DataInputStream;
import java.io.FileInputStream;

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
        assertEquals(0x5555aa, canvas.getScreenRGB(230, 2));
        assertEquals(0x000055, canvas.getScreenRGB(230, 200));
    }
}
