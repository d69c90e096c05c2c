/*
 * Works the ROM file settings menu by key presses alone, with dialog and text-entry answers queued
 * ahead. The test adds a page and imports and exports names through text entry. It then removes
 * page 2 and checks which SD files go and which stay, and reads the free-space dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;

import org.junit.Test;

public class RomFileMenuTest {
    @Test
    public void pagesNamesAndFreeSpace() throws Exception {
        Phone.start();
        // Menu, 全般設定, ROMファイル設定: add a page.
        Phone.answer(Boolean.TRUE);
        Phone.press(Display.KEY_SOFT1, Display.KEY_5, Display.KEY_ASTERISK, Display.KEY_1);
        // The yes answer confirms the new page, and 024.NES is the last file it makes.
        assertTrue(Phone.sd("024.NES").isFile());
        String names = "";
        for (int i = 1; i <= 13; i++) names += "rom" + i + "\n";
        // The yes goes to the import's confirmation and the 13 names go to its text entry.
        Phone.answer(Boolean.TRUE, names);
        Phone.press(Display.KEY_4, Display.KEY_3); // import, export
        // The export lists 24 rows: the 13 imported names, then 11 empty rows up to 024.
        assertEquals(names + "\n\n\n\n\n\n\n\n\n\n\n", Canvas.lastEntryText);
        // createNewFile gives false for a file that is already there, so both files are made new
        // here.
        assertTrue(Phone.sd("C012.CHT").createNewFile() && Phone.sd("013.DAT").createNewFile());
        Phone.answer(Boolean.TRUE);
        Phone.press(Display.KEY_2, Display.KEY_3); // remove page 2, export
        // After page 2 is gone, the export holds only rom1 to rom12, with no empty rows after
        // them.
        assertEquals(names.substring(0, names.indexOf("rom13")), Canvas.lastEntryText);
        assertFalse(Phone.sd("013.NES").exists() || Phone.sd("C012.CHT").exists() || Phone.sd("013.DAT").exists());
        assertTrue(Phone.sd("012.NES").isFile());
        Phone.press(Display.KEY_5);
        // The pattern asks for a number with no leading zero, so a reported 0 KB fails.
        assertTrue(Phone.lastDialog().matches("SDカード空き容量：[1-9][0-9]*KB"));
    }
}
