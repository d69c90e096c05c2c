import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper064Test {
    /**
     * PRG swap puts R15 at $8000 and R6 at $A000; CHR swap with 1K mode puts R8 at $1400. In CPU
     * cycle mode latch 20 fires after 88 cycles, long before 22 scanlines.
     */
    @Test
    public void banksAndCycleIrq() throws Exception {
        // $46 and $4F select R6 and R15 with bit 6 set, which is PRG swap. $A8 selects R8 with
        // bits 7 and 5 set, CHR swap and 1K mode.
        TestRom.Code c = new TestRom.Code()
                .write(0x8000, 0x46).write(0x8001, 3).write(0x8000, 0x4f).write(0x8001, 9)
                .copy(0x8000, 0x300).copy(0xa000, 0x301)
                .write(0x8000, 0xa8).write(0x8001, 11).readChr(0x1400, 0x302)
                .write(0xc000, 20).write(0xc001, 1).write(0xe001, 0)
                .op(0x58).delay(1).copy(0x303, 0x304).waitFor(0x303);
        c.inIrq().op(0xee, 0x03, 0x03).write(0xe000, 0);
        NESCore core = TestRom.run(TestRom.ines(64, 8, 2, 0, c));
        // R15 = 9 shows at $8000, R6 = 3 at $A000, R8 = 11 at $1400, and the handler ran once.
        int[] want = {9, 3, 11, 1, 1};
        for (int i = 0; i < want.length; i++) assertEquals("byte " + i, want[i], TestRom.out(core, i));
    }
}
