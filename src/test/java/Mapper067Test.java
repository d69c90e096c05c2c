import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper067Test {
    /** 16K PRG and 2K CHR banks; $C800 takes the count high byte first, so 1000 cycles pass before the IRQ. */
    @Test
    public void banksAndCycleIrq() throws Exception {
        // $C800 takes $03 then $E8: $03E8 = 1000 cycles. $D800 = $10 starts the count.
        TestRom.Code c = new TestRom.Code()
                .write(0xf800, 2).copy(0xa000, 0x300)
                .write(0xb800, 7).readChr(0x1c00, 0x301)
                .write(0xc800, 0x03).write(0xc800, 0xe8).write(0xd800, 0x10)
                .op(0x58).delay(2).copy(0x302, 0x303).waitFor(0x302);
        c.inIrq().op(0xee, 0x02, 0x03).write(0x8000, 0);
        NESCore core = TestRom.run(TestRom.ines(67, 8, 2, 0, c));
        int[] want = {5, 15, 1, 1};
        for (int i = 0; i < want.length; i++) assertEquals("byte " + i, want[i], TestRom.out(core, i));
    }
}
