/*
 * Runs a mapper 88 program and checks CHR and PRG banks.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper088Test {
    @Test
    public void upperPatternTableComesFromSecond64k() throws Exception {
        TestRom.Code c = new TestRom.Code();
        // $45 in the 2K register reads 4 and 5 at $0000 and $0400, keeping it in the first 64K.
        // Register 2's bank 3 at $1000 reads $43, which is 3 plus 64.
        c.write(0x8000, 0).write(0x8001, 0x45).readChr(0x0000, 0x300).readChr(0x0400, 0x301)
                .write(0x8000, 2).write(0x8001, 3).readChr(0x1000, 0x302)
                .write(0x8000, 6).write(0x8001, 5).copy(0x8000, 0x303);
        NESCore core = TestRom.run(TestRom.ines(88, 4, 16, 0, c));
        assertEquals(4, TestRom.out(core, 0));
        assertEquals(5, TestRom.out(core, 1));
        assertEquals(0x43, TestRom.out(core, 2));
        assertEquals(5, TestRom.out(core, 3));
    }
}
