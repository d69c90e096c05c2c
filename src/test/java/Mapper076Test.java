/*
 * Runs a mapper 76 program that writes a register number to $8000 and its value to $8001, then
 * checks the banks read.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper076Test {
    @Test
    public void registersMapPrgAnd2kChr() throws Exception {
        TestRom.Code c = new TestRom.Code();
        // Command 5 takes a 2K CHR bank: value 9 covers 1K banks 18 and 19, read at $1800 and
        // $1C00.
        c.write(0x8000, 6).write(0x8001, 3).copy(0x8000, 0x300)
                .write(0x8000, 7).write(0x8001, 4).copy(0xa000, 0x301)
                .write(0x8000, 5).write(0x8001, 9).readChr(0x1800, 0x302).readChr(0x1c00, 0x303);
        NESCore core = TestRom.run(TestRom.ines(76, 4, 4, 0, c));
        assertEquals(3, TestRom.out(core, 0));
        assertEquals(4, TestRom.out(core, 1));
        assertEquals(18, TestRom.out(core, 2));
        assertEquals(19, TestRom.out(core, 3));
    }
}
