/*
 * Runs a mapper 9 program that reads CHR before and after seven rendered frames. Each expected CHR
 * byte is a 1K bank number, so 4K bank n reads 4n.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class Mapper009Test {
    /** A frame with background tile $FD (table $1000) and sprite tile $FD flips both latches. */
    @Test
    public void fdTilesSwitchBothChrHalves() throws Exception {
        TestRom.Code c = new TestRom.Code()
                .write(0xa000, 2).copy(0x8000, 0x300)
                .write(0xb000, 1).write(0xc000, 2).write(0xd000, 3).write(0xe000, 4)
                .readChr(0x0000, 0x301).readChr(0x1000, 0x302)
                .write(0x2006, 0x20).write(0x2006, 0).write(0x2007, 0xfd)
                .write(0x2006, 0).write(0x2006, 0)
                .write(0x2003, 0).write(0x2004, 10).write(0x2004, 0xfd).write(0x2004, 0).write(0x2004, 8)
                .write(0x2000, 0x10).write(0x2001, 0x18).frames(7).write(0x2001, 0)
                .readChr(0x0000, 0x303).readChr(0x1000, 0x304);
        // Before the frames both latches select $FE: $C000's bank 2 reads 8 and $E000's bank 4
        // reads 16. PPUCTRL $10 puts sprites at $0000, so the sprite moves latch 0 to $B000's bank
        // 1 (4). It puts the background at $1000, which moves latch 1 to $D000's bank 3 (12).
        NESCore core = TestRom.run(TestRom.ines(9, 4, 4, 0, c));
        int[] got = new int[5];
        for (int i = 0; i < 5; i++) got[i] = TestRom.out(core, i);
        assertArrayEquals(new int[] {2, 8, 16, 4, 12}, got);
    }
}
