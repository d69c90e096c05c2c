/*
 * Runs a mapper 69 program that selects a command at $8000 and writes its parameter at $A000, then
 * checks four stored bytes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper069Test {
    @Test
    public void commandsMapBanksAndCycleCounterRaisesIrq() throws Exception {
        TestRom.Code c = new TestRom.Code();
        // Command 8 with $C0 maps RAM at $6000, so $77 reads back. Commands 14 and 15 load the
        // counter with $1000. $81 written to command 13 turns on both counting and the IRQ.
        c.write(0x8000, 9).write(0xa000, 2).copy(0x8000, 0x300)
                .write(0x8000, 8).write(0xa000, 3).copy(0x6000, 0x301)
                .write(0xa000, 0xc0).write(0x6000, 0x77).copy(0x6000, 0x302)
                .write(0x8000, 5).write(0xa000, 6).readChr(0x1400, 0x303)
                .write(0x8000, 14).write(0xa000, 0).write(0x8000, 15).write(0xa000, 0x10)
                .write(0x8000, 13).write(0xa000, 0x81).op(0x58).waitFor(0x310);
        // Command 13 is still selected: disable and acknowledge.
        c.inIrq().op(0xee, 0x10, 0x03).write(0xa000, 0);
        // $0310 is the handler's count, and it lies outside the four checked bytes.
        NESCore core = TestRom.run(TestRom.ines(69, 4, 1, 0, c));
        assertEquals(2, TestRom.out(core, 0));
        assertEquals(3, TestRom.out(core, 1));
        assertEquals(0x77, TestRom.out(core, 2));
        assertEquals(6, TestRom.out(core, 3));
    }
}
