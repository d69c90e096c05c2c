import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper068Test {
    /** With $E000 bit 4 and vertical mirroring, $2000 and $2400 show the CHR ROM banks of $C000 and $D000 (bit 7 set). */
    @Test
    public void banksAndRomNametables() throws Exception {
        TestRom.Code c = new TestRom.Code()
                .write(0xf000, 3).copy(0xa000, 0x300)
                .write(0x9000, 5).readChr(0x0c00, 0x301)
                .write(0xc000, 1).write(0xd000, 2).write(0xe000, 0x10)
                .readChr(0x2000, 0x302).readChr(0x2400, 0x303).readChr(0x2800, 0x304);
        NESCore core = TestRom.run(TestRom.ines(68, 8, 32, 0, c));
        // $2000 and $2400 read banks 1 and 2 with bit 7 set. Vertical mirroring makes $2800 repeat
        // $2000's $81.
        int[] want = {7, 11, 0x81, 0x82, 0x81};
        for (int i = 0; i < want.length; i++) assertEquals("byte " + i, want[i], TestRom.out(core, i));
    }
}
