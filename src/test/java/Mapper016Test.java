/*
 * Runs a mapper 16 program and checks five bytes it stores from $0300.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper016Test {
    /** FCG CHR register at $6002, LZ93D50 PRG and IRQ latch at $8000; the IRQ comes after 1000 cycles. */
    @Test
    public void banksAndCycleIrq() throws Exception {
        // $8008=3 maps 16K bank 3, which reads as 8K banks 6 and 7. $0C:$0B is $03E8, which is
        // 1000.
        TestRom.Code c = new TestRom.Code()
                .write(0x8008, 3).copy(0x8000, 0x300).copy(0xa000, 0x301)
                .write(0x6002, 9).readChr(0x0800, 0x302)
                .write(0x800b, 0xe8).write(0x800c, 0x03).write(0x800a, 1)
                .op(0x58).delay(2).copy(0x303, 0x304).waitFor(0x303);
        c.inIrq().op(0xee, 0x03, 0x03).write(0x800a, 0);
        // Byte 3 ending at 1 means the handler ran once. Byte 4 being 1 means it had already run
        // by the copy after the delay.
        NESCore core = TestRom.run(TestRom.ines(16, 8, 2, 0, c));
        int[] want = {6, 7, 9, 1, 1};
        for (int i = 0; i < want.length; i++) assertEquals("byte " + i, want[i], TestRom.out(core, i));
    }
}
