import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mapper019Test {
    /**
     * PRG, CHR and a CHR ROM nametable at $2400; the counter, started at $7C00, reaches $7FFF
     * after 1023 cycles and the handler reads $5800 back before disabling it.
     */
    @Test
    public void banksRomNametableAndCycleIrq() throws Exception {
        // $5800 = $FC sets bit 7 and high bits $7C. From $7C00 to $7FFF is $3FF = 1023 cycles.
        TestRom.Code c = new TestRom.Code()
                .write(0xe000, 5).write(0xf000, 10).copy(0x8000, 0x300).copy(0xc000, 0x301)
                .write(0x9800, 13).readChr(0x0c00, 0x302)
                .write(0xc800, 6).readChr(0x2400, 0x303)
                .write(0x5000, 0x00).write(0x5800, 0xfc)
                .op(0x58).delay(2).copy(0x304, 0x306).waitFor(0x304);
        c.inIrq().op(0xee, 0x04, 0x03).copy(0x5800, 0x305).write(0x5800, 0);
        NESCore core = TestRom.run(TestRom.ines(19, 8, 2, 0, c));
        // Byte 5 is $5800 read in the handler: $FF, bit 7 with the counter's high bits at $7F.
        int[] want = {5, 10, 13, 6, 1, 0xff, 1};
        for (int i = 0; i < want.length; i++) assertEquals("byte " + i, want[i], TestRom.out(core, i));
    }
}
