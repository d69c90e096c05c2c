/*
 * Tests discrete boards: each test builds a program, runs it through check and compares the bytes
 * stored at OUT. PRG bytes are 8K bank numbers and CHR bytes are 1K bank numbers. The two reads in
 * mirror show which nametable pages are shared.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** MapperOther's boards with their register at $8000-$FFFF: each program copies what it reads to OUT. */
public class MapperOtherTest {
    static final int O = TestRom.OUT;

    /** Runs the image and checks the bytes the program left at OUT. */
    static void check(int mapper, int prg16k, int chr8k, int flags6, TestRom.Code c, int... want) throws Exception {
        // prg16k counts 16K PRG units and chr8k counts 8K CHR units, as the bank numbers expected
        // by the tests below bear out.
        NESCore core = TestRom.run(TestRom.ines(mapper, prg16k, chr8k, flags6, c));
        int[] got = new int[want.length];
        for (int i = 0; i < want.length; i++) got[i] = TestRom.out(core, i);
        // Comparing whole arrays shows every stored byte when any one of them differs.
        assertArrayEquals(want, got);
    }

    static TestRom.Code code() {
        return new TestRom.Code();
    }

    /** Writes v to the PPU at addr. */
    static TestRom.Code ppu(TestRom.Code c, int addr, int v) {
        // PPUADDR takes the high byte first.
        return c.write(0x2006, addr >> 8).write(0x2006, addr & 0xff).write(0x2007, v);
    }

    /** Writes $77 to nametable $2000, then reads $2400 and $2800 into OUT+i and OUT+i+1. */
    static TestRom.Code mirror(TestRom.Code c, int i) {
        // With vertical mirroring only $2800 reads $77, with horizontal mirroring only $2400 does,
        // and with one screen both do.
        return ppu(c, 0x2000, 0x77).readChr(0x2400, O + i).readChr(0x2800, O + i + 1);
    }

    @Test public void nrom128Mirrors16K() throws Exception {
        // A single 16K bank appears at both $8000 and $C000, so both read 0 and $A000 reads 1.
        check(0, 1, 1, 0, code().copy(0x8000, O).copy(0xc000, O + 1).copy(0xa000, O + 2).readChr(0x1c00, O + 3), 0, 0, 1, 7);
    }

    @Test public void uxrom() throws Exception {
        // $C000 keeps the last 16K bank, which is 8K bank 6 of 0-7.
        check(2, 4, 0, 0, code().write(0x8000, 2).copy(0x8000, O).copy(0xa000, O + 1).copy(0xc000, O + 2), 4, 5, 6);
    }

    @Test public void cnrom() throws Exception {
        // CHR bank 2 spans 1K banks 16-23.
        check(3, 2, 4, 0, code().write(0x8000, 2).readChr(0, O).readChr(0x1c00, O + 1), 16, 23);
    }

    @Test public void axromOneScreen() throws Exception {
        TestRom.Code c = code().write(0x8000, 0x13).copy(0x8000, O);
        // Bit 4 of $13 selects the upper page, so $2C00 reads the $5A written at $2000. After
        // writing 3, $2000 shows the lower page, which was never written.
        ppu(c, 0x2000, 0x5a).readChr(0x2c00, O + 1).write(0x8000, 3).readChr(0x2000, O + 2);
        check(7, 8, 0, 0, c, 12, 0x5a, 0);
    }

    @Test public void bnrom() throws Exception {
        // 32K bank 2 spans 8K banks 8-11.
        check(34, 8, 0, 0, code().write(0x8000, 2).copy(0x8000, O).copy(0xe000, O + 1), 8, 11);
    }

    @Test public void bandai70AndOneScreenVariant() throws Exception {
        // In $22 the high nibble is 16K bank 2 (4) and the low nibble is CHR bank 2 (16). With
        // flags6 8 and bit 7 set, both mirror reads see $77.
        check(70, 4, 4, 0, code().write(0x8000, 0x22).copy(0x8000, O).copy(0xc000, O + 1).readChr(0, O + 2), 4, 6, 16);
        check(70, 4, 4, 8, mirror(code().write(0x8000, 0xa2).copy(0x8000, O).readChr(0, O + 1), 2), 4, 16, 0x77, 0x77);
    }

    @Test public void jf17LoadsOnRisingBits() throws Exception {
        // Registers load only when bit 7 or bit 6 rises. $81 after $82 leaves PRG on bank 2, while
        // $43 after 0 loads CHR bank 3 (24).
        check(72, 4, 4, 0, code().write(0x8000, 0x82).copy(0x8000, O).write(0x8000, 0x81).copy(0x8000, O + 1)
                .write(0x8000, 0).write(0x8000, 0x43).readChr(0, O + 2).copy(0xc000, O + 3), 4, 4, 24, 6);
    }

    @Test public void irem77ChrRomBelowChrRam() throws Exception {
        // $31 gives 32K bank 1 (4) and 2K CHR bank 3 at $0000 (6 and 7). $0800 reads 0.
        check(77, 4, 1, 0, code().write(0x8000, 0x31).copy(0x8000, O).readChr(0, O + 1).readChr(0x400, O + 2)
                .readChr(0x800, O + 3), 4, 6, 7, 0);
    }

    @Test public void irem78OneScreenOrHolyDiverVertical() throws Exception {
        // $2A gives 16K bank 2 (4), CHR bank 2 (16) and, through bit 3, one screen. With flags6 8
        // the same bit gives vertical mirroring, so $2400 reads 0.
        check(78, 4, 4, 0, mirror(code().write(0x8000, 0x2a).copy(0x8000, O).readChr(0, O + 1), 2), 4, 16, 0x77, 0x77);
        check(78, 4, 4, 8, mirror(code().write(0x8000, 0x2a), 0), 0, 0x77);
    }

    @Test public void sunsoft2Chr89() throws Exception {
        // In $9B, bits 4-6 give 16K bank 1 (2), bits 0-2 with bit 7 give CHR bank 11 (88), and bit
        // 3 gives one screen.
        check(89, 8, 16, 0, mirror(code().write(0x8000, 0x9b).copy(0x8000, O).readChr(0, O + 1), 2), 2, 88, 0x77, 0x77);
    }

    @Test public void sunsoft2Prg93() throws Exception {
        // $31 selects 16K bank 3 (6), and $C000 stays on the last bank, 14.
        check(93, 8, 0, 0, code().write(0x8000, 0x31).copy(0x8000, O).copy(0xc000, O + 1), 6, 14);
    }

    @Test public void un1rom() throws Exception {
        // Bits 2-4 of $0C select 16K bank 3, and $C000 reads the last bank, 14.
        check(94, 8, 0, 0, code().write(0x8000, 0x0c).copy(0x8000, O).copy(0xc000, O + 1), 6, 14);
    }

    @Test public void unromAtC000() throws Exception {
        // $8000 stays on bank 0 while $C000 takes bank 2, which reads 4.
        check(180, 8, 0, 0, code().write(0x8000, 2).copy(0x8000, O).copy(0xc000, O + 1), 0, 4);
    }

    @Test public void cnromChrDisable() throws Exception {
        // The test expects $FF after $13 and the real 1K bank 1 after $21.
        check(185, 2, 1, 0, code().write(0x8000, 0x13).readChr(0x400, O).write(0x8000, 0x21).readChr(0x400, O + 1), 0xff, 1);
    }

    @Test public void karaokeInternalAndExternal() throws Exception {
        // $12 reads 16K bank 2 (4), 3 reads 16K bank 11 (22), and $C000 reads 14.
        check(188, 16, 0, 0, code().write(0x8000, 0x12).copy(0x8000, O).write(0x8000, 3).copy(0x8000, O + 1)
                .copy(0xc000, O + 2), 4, 22, 14);
    }
}
