/*
 * Runs a mapper 5 program and checks fourteen bytes it stores from $0300 up, plus the battery
 * SRAM. The expected PRG bytes are 8K bank numbers and the expected CHR bytes are 1K bank numbers.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class Mapper005Test {
    /** PRG ROM/RAM banking, a CHR bank, fill mode, the multiplier, ExRAM and the scanline IRQ. */
    @Test
    public void banksMultiplierAndScanlineIrq() throws Exception {
        // $5102=2 and $5103=1 allow RAM writes. $5105=$FF fills every nametable with the $5106
        // tile. $12×$34 is $03A8, so the product registers read $A8 and $03.
        TestRom.Code c = new TestRom.Code()
                .write(0x5114, 0x82).write(0x5115, 0x83).write(0x5116, 0x84)
                .copy(0x8000, 0x300).copy(0xa000, 0x301).copy(0xc000, 0x302)
                .write(0x5102, 2).write(0x5103, 1)
                .write(0x5113, 1).write(0x6000, 0x11).write(0x5113, 2).write(0x6000, 0x22)
                .write(0x5113, 1).copy(0x6000, 0x303).write(0x5114, 0x02).copy(0x8000, 0x304)
                .write(0x5101, 3).write(0x5123, 5).readChr(0x0c00, 0x305)
                .write(0x5105, 0xff).write(0x5106, 0xab).readChr(0x2000, 0x306)
                .write(0x5205, 0x12).write(0x5206, 0x34).copy(0x5205, 0x307).copy(0x5206, 0x308)
                .write(0x5104, 2).write(0x5c10, 0x77).copy(0x5c10, 0x309)
                .write(0x5100, 1).write(0x5115, 0x84).copy(0x8000, 0x30c).copy(0xa000, 0x30d)
                .write(0x5203, 100).write(0x5204, 0x80).write(0x2001, 0x08).op(0x58).waitFor(0x30a)
                .inIrq().copy(0x5204, 0x30b).write(0x5204, 0).op(0xee, 0x0a, 0x03);
        NESCore core = TestRom.run(TestRom.ines(5, 4, 2, 0, c));
        int[] got = new int[14];
        for (int i = 0; i < 14; i++) got[i] = TestRom.out(core, i);
        // $5114=$02 has bit 7 clear, so $8000 shows RAM bank 2 and reads $22. In PRG mode 1,
        // $5115=$84 maps a 16K bank, so $8000 and $A000 read 4 and 5. $C0 is the $5204 status the
        // handler saw, and byte 10 is its count of 1.
        assertArrayEquals(new int[] {2, 3, 4, 0x11, 0x22, 5, 0xab, 0xa8, 0x03, 0x77, 1, 0xc0, 4, 5}, got);
        // The battery SRAM holds each RAM bank at its place; bank 0 was never written.
        assertArrayEquals(new byte[] {-1, 0x11, 0x22}, new byte[] {core.SRAM[0], core.SRAM[0x2000], core.SRAM[0x4000]});
    }
}
