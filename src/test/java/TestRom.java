import com.nttdocomo.io.PhoneConnector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Builds small iNES images for the mapper tests and runs them in NESCore as NESCanvas.loadRom
 * does. Every 8K PRG bank holds its own number in $x000-$x7FF of its window and the same program
 * from bank offset $1800 ($F800 when mapped at $E000) with the vectors, so the code keeps running
 * whatever bank is switched in under it. Every 1K CHR bank is filled with its own number.
 */
final class TestRom {
    /** Where a program's results go, and the byte it sets when it is done. */
    static final int OUT = 0x300, DONE = 0x7ff;

    private TestRom() {}

    /** A 6502 program at $F800 with an IRQ handler after it. */
    static final class Code {
        final ByteArrayOutputStream main = new ByteArrayOutputStream(), irq = new ByteArrayOutputStream();
        private ByteArrayOutputStream cur = main;

        Code op(int... bytes) {
            for (int b : bytes) cur.write(b);
            return this;
        }

        /** LDA #v; STA addr. */
        Code write(int addr, int v) {
            // The operand address goes low byte first, as the 6502 reads it.
            return op(0xa9, v, 0x8d, addr & 0xff, addr >> 8);
        }

        /** LDA from; STA to. */
        Code copy(int from, int to) {
            return op(0xad, from & 0xff, from >> 8, 0x8d, to & 0xff, to >> 8);
        }

        /** Reads CHR at PPU address ppu (after a dummy read) into RAM at to. */
        Code readChr(int ppu, int to) {
            // The first $2007 read after setting the address gives the PPU's old read buffer; the
            // second gives the byte at ppu.
            return write(0x2006, ppu >> 8).write(0x2006, ppu & 0xff).op(0xad, 0x07, 0x20).copy(0x2007, to);
        }

        /** Spins until the byte at addr is non-zero. */
        Code waitFor(int addr) {
            // BEQ -5 goes back over the 2-byte branch and the 3-byte LDA.
            return op(0xad, addr & 0xff, addr >> 8, 0xf0, 0xfb);
        }

        /** Writes the code that follows into the IRQ handler, which ends with RTI. */
        Code inIrq() {
            cur = irq;
            return this;
        }

        Code inMain() {
            cur = main;
            return this;
        }

        /**
         * The bank's last $800 bytes: the program, a tail that marks it done and loops, the IRQ
         * handler, RTI and the vectors.
         */
        byte[] bank() {
            byte[] m = main.toByteArray();
            byte[] q = irq.toByteArray();
            // The program, the 8-byte tail, the handler and the RTI must fit below offset $7FA,
            // where the vectors go.
            byte[] b = new byte[0x800];
            System.arraycopy(m, 0, b, 0, m.length);
            int p = m.length;
            int done = 0xf800 + p;
            byte[] tail = {(byte) 0xa9, 0x5a, (byte) 0x8d, (byte) (DONE & 0xff), (byte) (DONE >> 8),
                    0x4c, (byte) ((done + 5) & 0xff), (byte) ((done + 5) >> 8)};
            System.arraycopy(tail, 0, b, p, tail.length);
            p += tail.length;
            int irqAt = 0xf800 + p;
            System.arraycopy(q, 0, b, p, q.length);
            p += q.length;
            b[p] = 0x40; // RTI, also the NMI handler
            int rti = 0xf800 + p;
            // NMI, RESET and IRQ go at $FFFA, $FFFC and $FFFE, which are bank offsets $7FA-$7FF.
            int[] vectors = {rti, 0xf800, irqAt};
            for (int i = 0; i < 3; i++) {
                b[0x7fa + 2 * i] = (byte) vectors[i];
                b[0x7fb + 2 * i] = (byte) (vectors[i] >> 8);
            }
            return b;
        }

        /** Waits for n vblanks: LDX #n; BIT $2002; BPL; DEX; BNE. */
        Code frames(int n) {
            // BIT $2002 puts the vblank flag in N; BPL -5 and BNE -8 both go back to the BIT. n =
            // 0 wraps to 256 frames.
            return op(0xa2, n, 0x2c, 0x02, 0x20, 0x10, 0xfb, 0xca, 0xd0, 0xf8);
        }

        /** Busy-waits about 1286 * k CPU cycles (k 1-255); uses X and Y. */
        Code delay(int k) {
            // X counts down from 0, giving 256 rounds of DEX/BNE for each Y; k = 0 would also
            // wrap, to 256 rounds.
            return op(0xa0, k, 0xa2, 0, 0xca, 0xd0, 0xfd, 0x88, 0xd0, 0xf8);
        }
    }

    /** An iNES image: 16K PRG banks, 8K CHR banks (0 for CHR RAM), header byte 6 flags (mirroring). */
    static byte[] ines(int mapper, int prg16k, int chr8k, int flags6, Code code) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The mapper's low nibble goes in the top of byte 6 and its high nibble in byte 7, so
        // flags6 must stay in the low nibble. Mapper 85 ($55) gives $50 | flags6 and $50.
        out.writeBytes(new byte[] {'N', 'E', 'S', 0x1a, (byte) prg16k, (byte) chr8k,
                (byte) ((mapper & 0x0f) << 4 | flags6), (byte) (mapper & 0xf0), 0, 0, 0, 0, 0, 0, 0, 0});
        byte[] tail = code.bank();
        for (int bank = 0; bank < prg16k * 2; bank++) {
            byte[] b = new byte[0x2000];
            // Bank numbers are cast to a byte, so each 8K bank's first $1800 bytes hold its own
            // number.
            java.util.Arrays.fill(b, 0, 0x1800, (byte) bank);
            System.arraycopy(tail, 0, b, 0x1800, 0x800);
            out.writeBytes(b);
        }
        for (int bank = 0; bank < chr8k * 8; bank++) {
            byte[] b = new byte[0x400];
            java.util.Arrays.fill(b, (byte) bank);
            out.writeBytes(b);
        }
        return out.toByteArray();
    }

    /** A fresh phone data folder for one test, with the phone's URL schemes registered. */
    static File freshPhone() throws IOException {
        File dir = Files.createTempDirectory("doja").toFile();
        System.setProperty("doja.data", dir.getPath());
        PhoneConnector.register();
        return dir;
    }

    /** Loads the image and runs it as NESCanvas.loadRom does until the program is done; returns the core. */
    static NESCore run(byte[] image) throws Exception {
        freshPhone();
        NESCore core = start(image);
        long end = System.currentTimeMillis() + 10000;
        while (core.RAM[DONE] != 0x5a && System.currentTimeMillis() < end) Thread.sleep(5);
        stop(core);
        // The core is stopped before failing, so its thread does not run on into the next test.
        if (core.RAM[DONE] != 0x5a) throw new AssertionError("the program did not finish");
        return core;
    }

    /** Loads the image and starts it as NESCanvas.loadRom does (load_rom, reset, start, request(REQUEST_START,0)). */
    static NESCore start(byte[] image) throws Exception {
        NESCore core = new NESCore(new NESCanvas(), new PSGi());
        core.init();
        if (core.load_rom(new ByteArrayInputStream(image)) != 0) throw new IllegalStateException("load_rom");
        core.reset();
        core.start();
        core.request(NESCore.REQUEST_START, 0);
        return core;
    }

    /** Stops the core as NESCanvas does and waits until its thread has ended. */
    static void stop(NESCore core) throws InterruptedException {
        core.request(NESCore.REQUEST_STOP, 0);
        while (core.exist) Thread.sleep(1);
    }

    /** The byte the program left at OUT + i. */
    static int out(NESCore core, int i) {
        return core.RAM[OUT + i] & 0xff;
    }
}
