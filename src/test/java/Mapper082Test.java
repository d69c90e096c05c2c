/*
 * Runs a mapper 82 program with its registers at $7EF0-$7EFF and checks three banks.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper082Test {
    @Test
    public void registersAt7efxMapBanksAndRaiseIrq() throws Exception {
        TestRom.Code c = new TestRom.Code();
        // $7EFA holds the PRG bank from bit 2 up, so 3<<2 maps bank 3. With $7EF6=2, the $7EF2
        // bank reads at $0000 and the $7EF1 bank reads 7 at $1C00.
        c.write(0x7efa, 3 << 2).copy(0x8000, 0x300)
                .write(0x7ef6, 2).write(0x7ef2, 5).readChr(0x0000, 0x301)
                .write(0x7ef1, 7).readChr(0x1c00, 0x302)
                .write(0x7efd, 1).write(0x7eff, 0).write(0x7efe, 3).op(0x58).waitFor(0x310);
        // Stop counting, then acknowledge with STA $7EFF.
        c.inIrq().op(0xee, 0x10, 0x03).write(0x7efe, 0).op(0x8d, 0xff, 0x7e);
        NESCore core = TestRom.run(TestRom.ines(82, 4, 1, 0, c));
        assertEquals(3, TestRom.out(core, 0));
        assertEquals(5, TestRom.out(core, 1));
        assertEquals(7, TestRom.out(core, 2));
    }
}
