/*
 * Runs one program under mappers 66 and 140, and each mapper ignores the write that falls outside
 * its own range.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper066Test {
    /** GxROM takes the register at $8000-$FFFF; mapper 140 takes it at $6000-$7FFF instead. */
    @Test
    public void registerRangeFollowsMapperNumber() throws Exception {
        TestRom.Code c = new TestRom.Code()
                .write(0x6000, 0x2b).write(0x8000, 0x13).copy(0xa000, 0x300).readChr(0x0400, 0x301);
        // For mapper 66, $13 selects 32K bank 1, so $A000 is 8K bank 5, and CHR bank 3, so $0400
        // is 1K bank 25. For mapper 140, $2B gives 32K bank 2 (9) and CHR bank 11 (89).
        NESCore gx = TestRom.run(TestRom.ines(66, 8, 16, 0, c));
        assertEquals(5, TestRom.out(gx, 0));
        assertEquals(25, TestRom.out(gx, 1));
        NESCore jf = TestRom.run(TestRom.ines(140, 8, 16, 0, c));
        assertEquals(9, TestRom.out(jf, 0));
        assertEquals(89, TestRom.out(jf, 1));
    }
}
