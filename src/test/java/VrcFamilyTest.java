import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Nibble-wise banks and VRC-style IRQs: mappers 18, 21, 22, 65, 73, 75, 85 and 97. */
public class VrcFamilyTest {
    /**
     * CLI, then waits about 2800 CPU cycles (25 scanlines) for the IRQ handler's INC $0310 and
     * keeps what it finds in $0304.
     */
    private static TestRom.Code irqWait(TestRom.Code c) {
        // LDY #0 gives 256 rounds of the LDA/BNE/DEY/BNE loop, about 11 cycles each; a non-zero
        // $0310 leaves early.
        return c.op(0x58, 0xa0, 0x00, 0xad, 0x10, 0x03, 0xd0, 0x03, 0x88, 0xd0, 0xf8).copy(0x310, 0x304);
    }

    /** An IRQ handler that counts in $0310 and writes v to the acknowledge register ack. */
    private static TestRom.Code irq(TestRom.Code c, int ack, int v) {
        // It ends back in main, so the caller's following ops go into the program.
        return c.inIrq().op(0xee, 0x10, 0x03).write(ack, v).inMain();
    }

    /** Runs the program and compares $0300+; with irq, also that the handler ran once, in time. */
    private static void check(int mapper, int prg16k, int chr8k, TestRom.Code c, boolean irq, int... want) throws Exception {
        NESCore core = TestRom.run(TestRom.ines(mapper, prg16k, chr8k, 0, c));
        for (int i = 0; i < want.length; i++) {
            assertEquals("byte " + i, want[i], TestRom.out(core, i));
        }
        // $0304 holds the count at the end of the wait and $0310 the count when done; both being 1
        // means one IRQ, and in time.
        assertEquals(irq ? 1 : 0, TestRom.out(core, 4));
        assertEquals(irq ? 1 : 0, TestRom.out(core, 0x10));
    }

    @Test
    public void ss88006() throws Exception {
        TestRom.Code c = new TestRom.Code().write(0x8000, 5).write(0x8001, 1).write(0x9000, 2).write(0x9001, 1)
                .write(0xa000, 5).write(0xa001, 3).write(0xd002, 9).write(0xd003, 2)
                .copy(0x8000, 0x300).copy(0xc000, 0x301).readChr(0x0000, 0x302).readChr(0x1c00, 0x303)
                // Reload $FF10 counted in 8 bits: 17 cycles (the 12- and 16-bit counts are too long).
                .write(0xe000, 0).write(0xe001, 1).write(0xe002, 15).write(0xe003, 15).write(0xf000, 0).write(0xf001, 5);
        // Nibble pairs, low first: 5,1 give PRG bank $15 at $8000, 2,1 bank $12 at $C000, 5,3 CHR
        // $35 at $0000 and 9,2 $29 at $1C00.
        check(18, 16, 8, irqWait(irq(c, 0xf001, 0)), true, 0x15, 0x12, 0x35, 0x29);
    }

    @Test
    public void vrc4aAndC() throws Exception {
        // $9004 and $B002 are VRC4a registers 2 and 1, $E080, $E0C0 and $F0C0 VRC4c registers 2-3.
        TestRom.Code c = new TestRom.Code().write(0x9004, 2).write(0x8000, 5)
                .write(0xb000, 5).write(0xb002, 3).write(0xe080, 9).write(0xe0c0, 2)
                .copy(0x8000, 0x300).copy(0xc000, 0x301).readChr(0x0000, 0x302).readChr(0x1c00, 0x303)
                .write(0xf004, 6); // cycle mode, latch 0: 256 cycles
        // $9004 = 2 swaps the PRG windows: bank 5 goes to $C000 and $8000 shows 30, the
        // second-last of 32 8K banks.
        check(21, 16, 8, irqWait(irq(c, 0xf0c0, 0)), true, 30, 5, 0x35, 0x29);
    }

    @Test
    public void vrc2a() throws Exception {
        TestRom.Code c = new TestRom.Code().write(0x8000, 5).write(0xb000, 7).write(0xb002, 4)
                .write(0xb001, 11).write(0xb003, 2)
                .copy(0x8000, 0x300).copy(0xc000, 0x301).readChr(0x0000, 0x302).readChr(0x0400, 0x303);
        // The fixed $C000 bank is 14, the second-last of 16; VRC2a drops the CHR low bit, so $47
        // >> 1 = $23.
        check(22, 8, 8, c, false, 5, 14, 0x47 >> 1, 0x2b >> 1);
    }

    @Test
    public void h3001() throws Exception {
        TestRom.Code c = new TestRom.Code().write(0x8000, 5).write(0x9000, 0x80).write(0xa000, 9).write(0xb003, 0x35)
                .copy(0x8000, 0x300).copy(0xa000, 0x301).copy(0xc000, 0x302).readChr(0x0c00, 0x303)
                .write(0x9005, 0).write(0x9006, 64).write(0x9004, 0).write(0x9003, 0x80);
        // $9000 = $80 puts bank 5 at $C000 and bank 14 at $8000; $9005 and $9006 load 0 × 256 +
        // 64.
        check(65, 8, 8, irqWait(irq(c, 0x9003, 0)), true, 14, 9, 5, 0x35);
    }

    @Test
    public void vrc3() throws Exception {
        // Latch $00F0 counted in 8 bits: 16 cycles (65296 in 16 bits).
        TestRom.Code c = new TestRom.Code().write(0xf000, 3).copy(0x8000, 0x300).copy(0xa000, 0x301)
                .write(0x8000, 0).write(0x9000, 15).write(0xa000, 0).write(0xb000, 0).write(0xc000, 6);
        check(73, 8, 0, irqWait(irq(c, 0xd000, 0)), true, 6, 7);
    }

    @Test
    public void vrc1() throws Exception {
        TestRom.Code c = new TestRom.Code().write(0x8000, 5).write(0xc000, 12).write(0xe000, 3).write(0xf000, 5)
                .write(0x9000, 5)
                .copy(0x8000, 0x300).copy(0xc000, 0x301).readChr(0x0000, 0x302).readChr(0x1c00, 0x303);
        // $9000 bit 2 adds the high bit: 4K bank $15 ends with 1K bank $15 × 4 + 3, and 4K bank 3
        // starts at 1K bank 12.
        check(75, 8, 16, c, false, 5, 12, 12, 0x15 * 4 + 3);
    }

    @Test
    public void vrc7() throws Exception {
        // $8008 and $D008 are VRC7b registers, $A010 a VRC7a one.
        TestRom.Code c = new TestRom.Code().write(0x8000, 5).write(0x8008, 9).write(0xa010, 0x35).write(0xd008, 0x29)
                .copy(0x8000, 0x300).copy(0xa000, 0x301).readChr(0x0400, 0x302).readChr(0x1c00, 0x303)
                .write(0xf000, 6);
        check(85, 16, 8, irqWait(irq(c, 0xf010, 0)), true, 5, 9, 0x35, 0x29);
    }

    @Test
    public void tamS1() throws Exception {
        // Bank 3 at $C000 and horizontal mirroring: $2400 shows what was written at $2000.
        TestRom.Code c = new TestRom.Code().write(0x8000, 0x43).copy(0x8000, 0x300).copy(0xc000, 0x301)
                .write(0x2006, 0x20).write(0x2006, 0).write(0x2007, 0xab).readChr(0x2400, 0x302);
        // $43 puts 16K bank 3 (8K bank 6 first) at $C000, while the last 16K, 8K banks 14-15,
        // stays at $8000.
        check(97, 8, 0, c, false, 14, 6, 0xab);
    }
}
