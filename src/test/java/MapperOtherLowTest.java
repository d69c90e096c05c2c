/*
 * Tests mappers with registers at $6000-$7FFF by passing programs and expected OUT bytes to
 * MapperOtherTest.check. PRG bytes are 8K bank numbers and CHR bytes are 1K bank numbers.
 */
import org.junit.Test;

/** MapperOther's boards with registers at $6000-$7FFF, the SMB2j IRQ and the Oeka Kids CHR latch. */
public class MapperOtherLowTest {
    static final int O = TestRom.OUT;

    static TestRom.Code code() {
        return new TestRom.Code();
    }

    @Test public void nina001() throws Exception {
        // $7FFD=1 maps 32K bank 1, which is 8K bank 4. 4K CHR banks 3 and 5 read 12 and 20.
        MapperOtherTest.check(34, 4, 4, 0, code().write(0x7ffd, 1).write(0x7ffe, 3).write(0x7fff, 5).copy(0x8000, O)
                .readChr(0, O + 1).readChr(0x1000, O + 2), 4, 12, 20);
    }

    @Test public void smb2jLayoutAndIrq() throws Exception {
        // $6000 reads bank 6 and $8000 reads bank 4. $E000=1 puts bank 1 at $C000. Byte 3 counts
        // IRQs and must end at 1.
        TestRom.Code c = code().copy(0x6000, O).copy(0x8000, O + 1).write(0xe000, 1).copy(0xc000, O + 2)
                .write(0xa000, 0).op(0x58).waitFor(O + 3);
        // Java applies + before & and >>, so the operands are the low and high bytes of OUT+3 for
        // INC absolute.
        c.inIrq().op(0xee, O + 3 & 0xff, O + 3 >> 8).write(0x8000, 0);
        MapperOtherTest.check(40, 4, 1, 0, c, 6, 4, 1, 1);
    }

    @Test public void taitoX1005() throws Exception {
        // $7EF0=5 is a 2K bank covering 1K banks 4 and 5, so $0400 reads 5. $E000 stays on the
        // last of sixteen 8K banks, which is 15.
        MapperOtherTest.check(80, 8, 4, 0, code().write(0x7ef0, 5).write(0x7ef3, 9).write(0x7efa, 3).write(0x7efd, 9)
                .write(0x7efe, 10).readChr(0x400, O).readChr(0x1400, O + 1).copy(0x8000, O + 2).copy(0xa000, O + 3)
                .copy(0xc000, O + 4).copy(0xe000, O + 5), 5, 9, 3, 9, 10, 15);
    }

    @Test public void jf13() throws Exception {
        // In $61, bits 4-5 give 32K bank 2 (8), and bits 0-1 with bit 6 give CHR bank 5 (40).
        MapperOtherTest.check(86, 8, 8, 0, code().write(0x6000, 0x61).copy(0x8000, O).readChr(0, O + 1), 8, 40);
    }

    @Test public void j87SwappedBits() throws Exception {
        // Values 1 and 2 read CHR banks 2 and 1, which are 16 and 8.
        MapperOtherTest.check(87, 2, 4, 0, code().write(0x6000, 1).readChr(0, O).write(0x6000, 2).readChr(0, O + 1), 16, 8);
    }

    @Test public void jf10InOrder() throws Exception {
        MapperOtherTest.check(101, 2, 4, 0, code().write(0x6000, 3).readChr(0, O), 24);
    }

    @Test public void sunsoft1() throws Exception {
        // $12 puts 4K bank 2 at $0000 (8) and bank 5 at $1000 (20).
        MapperOtherTest.check(184, 2, 4, 0, code().write(0x6000, 0x12).readChr(0, O).readChr(0x1000, O + 1), 8, 20);
    }

    /** Shows the screen (PPUMASK mask) for ten frames, then turns it off. */
    static TestRom.Code show(TestRom.Code c, int mask) {
        // LDX #10, then BIT $2002 with BPL spins until the vblank flag is set, and DEX with BNE
        // repeats that ten times.
        return c.write(0x2006, 0).write(0x2006, 0).write(0x2001, mask)
                .op(0xa2, 10, 0x2c, 0x02, 0x20, 0x10, 0xfb, 0xca, 0xd0, 0xf8).write(0x2001, 0);
    }

    @Test public void oekaKidsLatchesNametableRow() throws Exception {
        // Rows 24-29 of the background pick inner bank 3 (the RAM at $1000); sprites pick bank 0.
        TestRom.Code c = MapperOtherTest.ppu(code().write(0x8000, 1).copy(0x8000, O), 0x1000, 0x5a).readChr(0, O + 1);
        show(c, 0x08).readChr(0, O + 2);
        show(c, 0x18).readChr(0, O + 3);
        MapperOtherTest.check(96, 4, 0, 0, c, 4, 0, 0x5a, 0);
    }
}
