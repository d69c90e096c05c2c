/*
 * Runs a mapper 118 program that checks nametable pages, CHR and PRG banks, and a scanline IRQ.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper118Test {
    @Test
    public void chrBit7PicksNametablesAndScanlineIrq() throws Exception {
        // Bit 7 in the $8000 command places registers 2-5 at $0000, and bit 7 of each value picks
        // the page. So $2800 shares $2400's page ($22) and $2C00 shares $2000's page ($11).
        // Register 3's $81 reads bank 1 at $0400.
        TestRom.Code c = new TestRom.Code();
        // 1K banks at $0000: nametable pages A, B, B, A.
        c.write(0x8000, 0x82).write(0x8001, 0x00).write(0x8000, 0x83).write(0x8001, 0x81)
                .write(0x8000, 0x84).write(0x8001, 0x82).write(0x8000, 0x85).write(0x8001, 0x03)
                .write(0x2006, 0x20).write(0x2006, 0).write(0x2007, 0x11)
                .write(0x2006, 0x24).write(0x2006, 0).write(0x2007, 0x22)
                .readChr(0x2800, 0x300).readChr(0x2c00, 0x301).readChr(0x0400, 0x302)
                .write(0x8000, 0x06).write(0x8001, 2).copy(0x8000, 0x303)
                .write(0xc000, 1).write(0xc001, 0).write(0xe001, 0).op(0x58).waitFor(0x310);
        // $C000=1 sets the reload value and $E001 enables the IRQ. The handler counts at $0310 and
        // writes $E000.
        c.inIrq().op(0xee, 0x10, 0x03).op(0x8d, 0x00, 0xe0);
        NESCore core = TestRom.run(TestRom.ines(118, 4, 1, 0, c));
        assertEquals(0x22, TestRom.out(core, 0));
        assertEquals(0x11, TestRom.out(core, 1));
        assertEquals(1, TestRom.out(core, 2));
        assertEquals(2, TestRom.out(core, 3));
    }
}
