/*
 * Runs a mapper 90 program that covers PRG and CHR modes, mirroring, the multiplier and the IRQ,
 * then checks nine bytes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper090Test {
    @Test
    public void modesMultiplierAndIrq() throws Exception {
        TestRom.Code c = new TestRom.Code();
        // With $D000=$1A the 8K PRG banks read back as 1, 2 and 3. $D001=0 mirrors vertically, so
        // $2800 shows the $11 written at $2000. $12×$34 is $03A8.
        c.write(0xd000, 0x1a).write(0x8000, 1).write(0x8001, 2).write(0x8002, 3)
                .copy(0x8000, 0x300).copy(0xa000, 0x301).copy(0xc000, 0x302)
                .write(0x9003, 5).readChr(0x0c00, 0x303)
                // PRG mode 3 reverses the bank bits: $60 is bank 3, also mapped at $6000.
                .write(0xd000, 0x8b).write(0x8003, 0x60).copy(0x6000, 0x304)
                .write(0x9004, 1).readChr(0x1400, 0x305)
                .write(0xd001, 0).write(0x2006, 0x20).write(0x2006, 0).write(0x2007, 0x11)
                .readChr(0x2800, 0x306)
                .write(0x5800, 0x12).write(0x5801, 0x34).copy(0x5800, 0x307).copy(0x5801, 0x308)
                .write(0xc001, 0x40).write(0xc005, 0xfe).write(0xc003, 0).op(0x58).waitFor(0x310);
        // The handler counts at $0310 and acknowledges with STA $C002. Only the first nine bytes
        // are checked.
        c.inIrq().op(0xee, 0x10, 0x03).op(0x8d, 0x02, 0xc0);
        NESCore core = TestRom.run(TestRom.ines(90, 4, 1, 0, c));
        int[] want = {1, 2, 3, 5, 3, 5, 0x11, 0xa8, 0x03};
        for (int i = 0; i < want.length; i++) assertEquals(want[i], TestRom.out(core, i));
    }
}
