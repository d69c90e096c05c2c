/*
 * Runs a mapper 10 program. PRG bytes are 8K bank numbers and CHR bytes are 1K bank numbers.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class Mapper010Test {
    /** 16k PRG banking, and a frame with background tile $FD in table $0000 flips latch 0 only. */
    @Test
    public void fdTileSwitchesLowChrHalf() throws Exception {
        TestRom.Code c = new TestRom.Code()
                .write(0xa000, 1).copy(0x8000, 0x300).copy(0xa000, 0x301)
                .write(0xb000, 1).write(0xc000, 2).write(0xd000, 3).write(0xe000, 4)
                .readChr(0x0000, 0x302).readChr(0x1000, 0x303)
                .write(0x2006, 0x20).write(0x2006, 0).write(0x2007, 0xfd)
                .write(0x2006, 0).write(0x2006, 0)
                .write(0x2000, 0).write(0x2001, 0x08).frames(7).write(0x2001, 0)
                .readChr(0x0000, 0x304).readChr(0x1000, 0x305);
        // $A000=1 maps 16K bank 1, so $8000 and $A000 read 2 and 3. $2001=$08 draws no sprites, so
        // after the frames latch 0 moves from $C000's bank 2 (8) to $B000's bank 1 (4), while
        // $1000 stays on $E000's bank 4 (16).
        NESCore core = TestRom.run(TestRom.ines(10, 4, 4, 0, c));
        int[] got = new int[6];
        for (int i = 0; i < 6; i++) got[i] = TestRom.out(core, i);
        assertArrayEquals(new int[] {2, 3, 8, 16, 4, 16}, got);
    }
}
