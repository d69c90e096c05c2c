/*
 * Runs a mapper 17 program and checks five bytes it stores from $0300.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper017Test {
    /** PRG and CHR registers at $4504-$4517; counting up from $FC00 the IRQ comes after 1024 cycles. */
    @Test
    public void banksAndCycleIrq() throws Exception {
        // $4504=3 and $4506=9 map 8K banks that read back as 3 and 9. $4515=12 puts 1K bank 12 at
        // $1400. From $FC00 to the wrap is $400, which is 1024 counts.
        TestRom.Code c = new TestRom.Code()
                .write(0x4504, 3).write(0x4506, 9).copy(0x8000, 0x300).copy(0xc000, 0x301)
                .write(0x4515, 12).readChr(0x1400, 0x302)
                .write(0x4502, 0x00).write(0x4503, 0xfc)
                .op(0x58).delay(2).copy(0x303, 0x304).waitFor(0x303);
        c.inIrq().op(0xee, 0x03, 0x03).write(0x4501, 0);
        // Byte 3 ends at 1, so the handler ran once. Byte 4 is also 1, so it had run before the
        // copy.
        NESCore core = TestRom.run(TestRom.ines(17, 8, 2, 0, c));
        int[] want = {3, 9, 12, 1, 1};
        for (int i = 0; i < want.length; i++) assertEquals("byte " + i, want[i], TestRom.out(core, i));
    }
}
