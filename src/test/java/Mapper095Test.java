/*
 * Runs a mapper 95 program that checks nametable page selection through the CHR registers.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper095Test {
    @Test
    public void bit5OfTheLowChrBanksPicksNametables() throws Exception {
        TestRom.Code c = new TestRom.Code();
        // Bit 5 of register 0 picks the page for $2000-$27FF, and bit 5 of register 1 picks it for
        // $2800-$2FFF. So $2400 reads page 0 ($11) and $2800 reads page 1 ($22). $25 as a 2K bank
        // reads $24 at $0800. Register 0 set to $20 moves $2000 to page 1.
        c.write(0x8000, 0).write(0x8001, 0x02).write(0x8000, 1).write(0x8001, 0x25)
                .write(0x2006, 0x20).write(0x2006, 0).write(0x2007, 0x11)
                .write(0x2006, 0x2c).write(0x2006, 0).write(0x2007, 0x22)
                .readChr(0x2400, 0x300).readChr(0x2800, 0x301).readChr(0x0800, 0x302)
                .write(0x8000, 0).write(0x8001, 0x20).readChr(0x2000, 0x303);
        NESCore core = TestRom.run(TestRom.ines(95, 4, 8, 0, c));
        assertEquals(0x11, TestRom.out(core, 0));
        assertEquals(0x22, TestRom.out(core, 1));
        assertEquals(0x24, TestRom.out(core, 2));
        assertEquals(0x22, TestRom.out(core, 3));
    }
}
